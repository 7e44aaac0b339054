/*
 * Turns either an exact position or an autosuggest Suggestion into one record with the same
 * fields, so both kinds can sit in one list. The suggestion constructors all end in the
 * four-argument one. That one takes the language from the position or the argument, and the
 * distance from the suggestion unless one is given.
 */
package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/**
 * One entry of a blend: an exact match or a suggestion. country is null for an exact match that
 * has no suggestion yet.
 */
public final class Blend {
  public final String threeWordAddress;
  public final LatLng latLng;
  public final String lang;
  public final String country;
  public final String nearestPlace;
  public final double distanceInKM;

  public Blend(W3wPosition position) {
    this.threeWordAddress = position.threeWordAddr;
    this.latLng = position.centreLatLng;
    this.lang = position.lang;
    // An exact match leaves country and nearest place null and the distance 0.
    this.country = null;
    this.nearestPlace = null;
    this.distanceInKM = 0;
  }

  public Blend(Suggestion suggestion, W3wPosition position) {
    this(suggestion, position.lang);
  }

  public Blend(Suggestion suggestion, W3wPosition position, double distanceInKM) {
    this(suggestion, position.lang, distanceInKM);
  }

  public Blend(Suggestion suggestion, String lang) {
    this(suggestion, lang, suggestion.distance);
  }

  public Blend(Suggestion suggestion, String lang, double distanceInKM) {
    this.threeWordAddress = suggestion.words;
    this.latLng = suggestion.latLng;
    this.lang = lang;
    this.country = suggestion.country;
    this.nearestPlace = suggestion.nearestPlace;
    this.distanceInKM = distanceInKM;
  }
}
