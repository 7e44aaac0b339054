/*
 * Carries one word-index triple with its search cost; rank later fills in location and score, and
 * fills in distance only when an origin is given.
 */
package com.elnevia.autosuggest;

import com.elnevia.common.LatLng;

final class ScoredCandidate {
    LatLng location;
    Double distance;
    double score;
    final int[] indices;
    int baseScore;

    public ScoredCandidate(int[] indices, int baseScore) {
        this.indices = indices;
        this.baseScore = baseScore;
    }
}
