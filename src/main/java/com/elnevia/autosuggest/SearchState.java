/*
 * Represents one node of CandidateFinder's best-first search: a hypothesis, one position in each
 * of its three word lists, and whether reordered triples are emitted. Its cost is fixed when the
 * node is created.
 */
package com.elnevia.autosuggest;

final class SearchState implements Comparable {
    private int sequence;
    final int hypothesisIndex;
    final int firstIndex;
    final int secondIndex;
    final int thirdIndex;
    final boolean permuted;
    final int cost;

    SearchState(CandidateFinder finder, int sequence, int hypothesisIndex, int firstIndex, int secondIndex, int thirdIndex, boolean permuted) {
        this.sequence = sequence;
        this.hypothesisIndex = hypothesisIndex;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.thirdIndex = thirdIndex;
        this.permuted = permuted;
        Hypothesis hypothesis = finder.hypotheses.get(hypothesisIndex);
        // Positions must be valid in their lists; for example, costs 2, 3 and 4 total 9, or 29
        // when permuted.
        int total = hypothesis.firstWords.get(this.firstIndex).cost;
        total = total + hypothesis.secondWords.get(this.secondIndex).cost;
        total += hypothesis.thirdWords.get(this.thirdIndex).cost;
        // Reordered words carry a fixed penalty
        cost = permuted ? total + 20 : total;
    }

    @Override
    public final int compareTo(Object obj) {
        SearchState searchState = (SearchState) obj;
        int compare = Integer.compare(cost, searchState.cost);
        // Equal costs fall back to the creation sequence, so ties leave the queue in the order
        // they entered it.
        return compare == 0 ? Integer.compare(sequence, searchState.sequence) : compare;
    }
}
