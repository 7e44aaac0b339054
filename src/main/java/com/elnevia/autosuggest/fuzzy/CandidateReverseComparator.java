/*
 * Orders candidates by descending distance, then descending code, so in FuzzyMatcher's priority
 * queue the head is the worst candidate kept.
 */
package com.elnevia.autosuggest.fuzzy;

import java.util.Comparator;

public final class CandidateReverseComparator implements Comparator<Candidate> {
	@Override
	public final int compare(final Candidate o1, final Candidate o2) {
		final int c = Integer.valueOf(o2.distance).compareTo(Integer.valueOf(o1.distance));
		if (c == 0) {
			return Integer.valueOf(o2.code).compareTo(Integer.valueOf(o1.code));
		}
		else {
			return c;
		}
	}
}
