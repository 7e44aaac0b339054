/*
 * Immutable holder of one autosuggest result; Blend copies its words, position, country and
 * nearest place from it.
 */
package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/** An autosuggest result: the address, its position, score, distance, country and nearest place. */
public final class Suggestion {
  public final String words;
  public final LatLng latLng;
  public final double score;
  /**
   * Blend uses this as distanceInKM when no other distance is passed.
   */
  public final double distance;
  public final String country;
  public final String nearestPlace;

  public Suggestion(String words, LatLng latLng, double score, double distance, String country,
      String nearestPlace) {
    this.words = words;
    this.latLng = latLng;
    this.score = score;
    this.distance = distance;
    this.country = country;
    this.nearestPlace = nearestPlace;
  }
}
