/*
 * Immutable pair whose toString joins both doubles with a comma, so 51.5 and -0.12 give
 * "51.5,-0.12".
 */
package com.elnevia.common;

/** An immutable latitude/longitude pair in degrees. */
public final class LatLng {
  public final double lat;
  public final double lng;

  public LatLng(double lat, double lng) {
    this.lat = lat;
    this.lng = lng;
  }

  @Override
  public String toString() {
    return lat + "," + lng;
  }
}
