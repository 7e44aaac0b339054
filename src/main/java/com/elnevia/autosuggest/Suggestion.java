/*
 * Immutable ranked result of the autosuggest search; words holds the caller's array itself, not a
 * copy.
 */
package com.elnevia.autosuggest;

import com.elnevia.common.LatLng;

/**
 * A ranked triple: its three words, position, distance from the origin (null without one) and
 * score.
 */
public final class Suggestion {
    public final String[] words;
    public final LatLng latLng;
    public final Double distance;
    public final double score;

    public Suggestion(String[] words, LatLng latLng, Double distance, double score) {
        this.words = words;
        this.latLng = latLng;
        this.distance = distance;
        this.score = score;
    }
}
