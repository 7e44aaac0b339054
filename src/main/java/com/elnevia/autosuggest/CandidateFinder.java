/*
 * Enumerates word-index triples from one or more hypotheses in order of cost, using a best-first
 * search over a priority queue of SearchState nodes. Each hypothesis with three non-empty lists
 * seeds two searches: one for the given word order, and one that produces the five other orderings
 * with a penalty. Each polled state adds its triples to results, skipping duplicates through a
 * packed-key set, and queues neighbouring index combinations. This repeats until there are limit
 * results or the queue is empty.
 */
package com.elnevia.autosuggest;

import com.elnevia.autosuggest.fuzzy.Candidate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

final class CandidateFinder {
    final List<Hypothesis> hypotheses;
    private int limit;
    private PriorityQueue<SearchState> queue;
    private List<ScoredCandidate> results;
    private Set<Long> seen;

    CandidateFinder(List<Hypothesis> hypotheses, int limit) {
        this.hypotheses = hypotheses;
        this.limit = limit;
        // PriorityQueue rejects an initial capacity below 1, so limit must be at least 1.
        queue = new PriorityQueue<>(limit);
        results = new ArrayList<>(limit + 5);
        seen = new HashSet<>();
    }

    CandidateFinder(List<Candidate> firstWords, List<Candidate> secondWords, List<Candidate> thirdWords, int limit) {
        this(Collections.singletonList(new Hypothesis(firstWords, secondWords, thirdWords)), limit);
    }

    private void addResult(int first, int second, int third, int cost) {
        // Packs the three word indices into one key so each triple is added only once
        Long key = (((long) first) << 40) + (((long) second) << 20) + ((long) third);
        // Keys stay distinct while each index is below 2^20; for example, (1, 2, 3) packs to 2^40
        // + 2·2^20 + 3.
        if (!seen.contains(key)) {
            results.add(new ScoredCandidate(new int[]{first, second, third}, cost));
            seen.add(key);
        }
    }

    public final List<ScoredCandidate> search() {
        int sequence = 0;
        for (int j = 0; j < hypotheses.size(); j++) {
            // A hypothesis with any empty list is skipped, because a SearchState reads index 0 of
            // all three lists.
            if ((hypotheses.get(j).firstWords.isEmpty() || hypotheses.get(j).secondWords.isEmpty() || hypotheses.get(j).thirdWords.isEmpty()) ? false : true) {
                sequence++;
                queue.add(new SearchState(this, sequence, j, 0, 0, 0, false));
                sequence++;
                queue.add(new SearchState(this, sequence, j, 0, 0, 0, true));
            }
        }
        // A permuted state can add five results at once, so results may pass limit by up to four
        // before this check stops the loop.
        while (results.size() < limit && (!queue.isEmpty())) {
            SearchState searchState = queue.poll();
            Hypothesis hypothesis = hypotheses.get(searchState.hypothesisIndex);
            int firstWord = hypothesis.firstWords.get(searchState.firstIndex).wordIndex;
            int secondWord = hypothesis.secondWords.get(searchState.secondIndex).wordIndex;
            int thirdWord = hypothesis.thirdWords.get(searchState.thirdIndex).wordIndex;
            if (searchState.permuted) {
                // All orderings of the three words except the original one
                addResult(firstWord, thirdWord, secondWord, searchState.cost);
                addResult(secondWord, firstWord, thirdWord, searchState.cost);
                addResult(secondWord, thirdWord, firstWord, searchState.cost);
                addResult(thirdWord, firstWord, secondWord, searchState.cost);
                addResult(thirdWord, secondWord, firstWord, searchState.cost);
            } else {
                addResult(firstWord, secondWord, thirdWord, searchState.cost);
            }
            // The second index advances only from firstIndex 0, and the third only when the first
            // and second are both 0. This gives each index triple one unique parent, so no state
            // is queued twice for the same hypothesis and ordering flag.
            if (searchState.firstIndex + 1 < hypothesis.firstWords.size()) {
                sequence++;
                queue.add(new SearchState(this, sequence, searchState.hypothesisIndex, searchState.firstIndex + 1, searchState.secondIndex, searchState.thirdIndex, searchState.permuted));
            }
            if (searchState.firstIndex == 0 && searchState.secondIndex + 1 < hypothesis.secondWords.size()) {
                sequence++;
                queue.add(new SearchState(this, sequence, searchState.hypothesisIndex, searchState.firstIndex, searchState.secondIndex + 1, searchState.thirdIndex, searchState.permuted));
            }
            if (searchState.firstIndex == 0 && searchState.secondIndex == 0 && searchState.thirdIndex + 1 < hypothesis.thirdWords.size()) {
                sequence++;
                queue.add(new SearchState(this, sequence, searchState.hypothesisIndex, searchState.firstIndex, searchState.secondIndex, searchState.thirdIndex + 1, searchState.permuted));
            }
        }
        // Trims the overshoot that a permuted state can cause.
        return results.subList(0, Math.min(results.size(), limit));
    }
}
