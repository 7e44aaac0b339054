/*
 * Orders ScoredCandidate objects by ascending score with Double.compare, so the lowest combined
 * match-and-distance score comes first when results are ranked near an origin.
 */
package com.elnevia.autosuggest;

import java.util.Comparator;

final class ScoreComparator implements Comparator {
    private ScoreComparator(AutoSuggester autoSuggester) {
    }

    ScoreComparator(AutoSuggester autoSuggester, byte b) {
        this(autoSuggester);
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        ScoredCandidate candidate = (ScoredCandidate) obj;
        ScoredCandidate candidate2 = (ScoredCandidate) obj2;
        return Double.compare(candidate.score, candidate2.score);
    }
}
