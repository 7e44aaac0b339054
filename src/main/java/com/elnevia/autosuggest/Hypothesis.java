/*
 * Holds three candidate lists, one for each word position, which CandidateFinder combines into
 * triples; the constructor stores the given lists themselves.
 */
package com.elnevia.autosuggest;

import com.elnevia.autosuggest.fuzzy.Candidate;

import java.util.List;

public final class Hypothesis {
    public final List<Candidate> firstWords;
    public final List<Candidate> secondWords;
    public final List<Candidate> thirdWords;

    public Hypothesis(List<Candidate> firstWords, List<Candidate> secondWords, List<Candidate> thirdWords) {
        this.firstWords = firstWords;
        this.secondWords = secondWords;
        this.thirdWords = thirdWords;
    }
}
