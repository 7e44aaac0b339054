/*
 * Widens a list of word candidates with the other members of each word's cycle in the parents
 * array, keeping the lowest cost for each word index.
 */
package com.elnevia.autosuggest;

import com.elnevia.autosuggest.fuzzy.Candidate;
import com.elnevia.autosuggest.fuzzy.CandidateComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PermutationCycles {
    private final int[] parents;

    public PermutationCycles(int[] parents) {
        this.parents = parents;
    }

    /**
     * Follows parents from start until it returns there, collecting every other member; start must
     * lie on a cycle, and a fixed point gives an empty list.
     */
    private List<Integer> cycleOf(int start) {
        List<Integer> cycle = new ArrayList<>();
        for (int next = parents[start]; next != start; next = parents[next]) {
            cycle.add(Integer.valueOf(next));
        }
        return cycle;
    }

    final List<Candidate> expandSuggestions(List<Candidate> suggestions) {
        // The first pass keeps the lowest cost for each word index, so duplicate inputs collapse
        // into one.
        Map<Integer, Candidate> best = new HashMap<>(suggestions.size() * 3);
        for (Candidate candidate : suggestions) {
            if (!best.containsKey(Integer.valueOf(candidate.wordIndex)) || best.get(Integer.valueOf(candidate.wordIndex)).cost > candidate.cost) {
                best.put(Integer.valueOf(candidate.wordIndex), candidate);
            }
        }
        // Every other word in a candidate's cycle is added with a cost penalty of 6
        for (Candidate candidate2 : suggestions) {
            List<Integer> cycleOf = cycleOf(candidate2.wordIndex);
            // For example, word 7 at cost 3 on the cycle 7→12→30 adds 12 and 30 at cost 9, unless
            // either is already present more cheaply.
            int cost = candidate2.cost + 6;
            for (Integer num : cycleOf) {
                int intValue = num.intValue();
                Candidate candidate3 = new Candidate(intValue, cost);
                if (!best.containsKey(Integer.valueOf(intValue)) || best.get(Integer.valueOf(intValue)).cost > cost) {
                    best.put(Integer.valueOf(intValue), candidate3);
                }
            }
        }
        List<Candidate> expanded = new ArrayList<>(best.values());
        Collections.sort(expanded, new CandidateComparator());
        return expanded;
    }
}
