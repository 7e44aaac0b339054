/*
 * Builds the substitution cost matrix that FuzzyMatcher indexes by character code. Every pair
 * costs SUBSTITUTE, listed neighbour pairs cost NEIGHBOUR, and a letter against itself costs
 * MATCH.
 */
package com.elnevia.autosuggest.fuzzy;

import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KeyboardDistances {
	static {
		// QWERTY rows padded with '-'
		final String[] qwertyNeighbours = new String[] {
			"------------",
			"-qwertyuiop-",
			"-asdfghjkl;-",
			"-zxcvbnm,./-",
			"------------"
		};
	}

	public static int[][] buildCostMatrix(final char[] alphabet, final List<Pair<Character,Character>> neighbours) {
		final Map<Character,Integer> indices = new HashMap<>();
		for (int i = 0; i < alphabet.length; ++i) {
			indices.put(alphabet[i], i);
		}
		// The extra row and column serve characters outside the alphabet, matching FuzzyMatcher's
		// fallback code; their diagonal stays SUBSTITUTE.
		final int[][] costs = new int[alphabet.length+1][alphabet.length+1];
		for (int i = 0; i < alphabet.length+1; ++i) {
			for (int j = 0; j < alphabet.length+1; ++j) {
				costs[i][j] = SUBSTITUTE;
			}
		}
		// Only costs[i][j] is set, so a pair lowers just one direction, and pairs naming a
		// character outside the alphabet are skipped.
		for (final Pair<Character,Character> cpair : neighbours) {
			final char chara = cpair.first.charValue(), charb = cpair.second.charValue();
			final Integer i = indices.containsKey(chara) ? indices.get(chara) : null;
			final Integer j = indices.containsKey(charb) ? indices.get(charb) : null;
			if (i == null || j == null) {
				continue;
			}
			costs[i][j] = NEIGHBOUR;
		}
		// Runs last, so a pair that lists a letter with itself still costs MATCH.
		for (int i = 0; i < alphabet.length; ++i) {
			costs[i][i] = MATCH;
		}
		return costs;
	}

	static final int NEIGHBOUR = 7;
	static final int MATCH = 0;
	static final int SUBSTITUTE = 12;
}
