/*
 * Orders candidates by ascending distance, breaking ties by ascending code, so after sorting the
 * closest matches come first.
 */
package com.elnevia.autosuggest.fuzzy;

import java.util.Comparator;

public final class CandidateComparator implements Comparator<Candidate> {
	@Override
	public final int compare(final Candidate o1, final Candidate o2) {
		final int c = Integer.valueOf(o1.distance).compareTo(Integer.valueOf(o2.distance));
		if (c == 0) {
			return Integer.valueOf(o1.code).compareTo(Integer.valueOf(o2.code));
		}
		else {
			return c;
		}
	}
}
