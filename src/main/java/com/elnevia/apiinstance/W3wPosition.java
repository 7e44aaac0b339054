/*
 * Immutable record of a three word address, its language, its centre and the four edges of its
 * square; Blend copies the address, centre and language from it.
 */
package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/** A three word address with the centre and edges of its square. */
public final class W3wPosition {
  public final String threeWordAddr;
  public final LatLng centreLatLng;
  public final String lang;
  public final double south;
  public final double west;
  public final double north;
  public final double east;

  public W3wPosition(String threeWordAddr, LatLng centreLatLng, String lang, double south,
      double west, double north, double east) {
    this.threeWordAddr = threeWordAddr;
    this.centreLatLng = centreLatLng;
    this.lang = lang;
    this.south = south;
    this.west = west;
    this.north = north;
    this.east = east;
  }
}
