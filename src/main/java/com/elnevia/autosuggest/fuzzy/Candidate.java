/*
 * Immutable pair of a word ordinal and its cost; the constructor fills both name pairs from its
 * two arguments, so the two names in a pair never differ.
 */
package com.elnevia.autosuggest.fuzzy;

/**
 * A word ordinal with its match cost. code and wordIndex name the same ordinal (-1 for a
 * placeholder), distance and cost the same cost.
 */
public final class Candidate {
	public final int code;
	public final int wordIndex;
	public final int distance;
	public final int cost;

	public Candidate(final int code, final int distance) {
		this.code = code;
		this.wordIndex = code;
		this.distance = distance;
		this.cost = distance;
	}
}
