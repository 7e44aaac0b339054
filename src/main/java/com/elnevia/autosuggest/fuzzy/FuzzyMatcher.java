/*
 * Finds the lexicon words closest to a typed string under a weighted edit distance with adjacent
 * swaps, taking substitution costs from a matrix like the one KeyboardDistances builds. match
 * walks the lexicon in order and fills one table row per word letter, reusing the rows for letters
 * a word shares with the previous word. A fixed-size priority queue keeps the best candidates, and
 * the distance of its worst entry is the cut-off for dropping a word early.
 */
package com.elnevia.autosuggest.fuzzy;

import com.elnevia.common.words.EncryptedWordList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class FuzzyMatcher {
	/**
	 * Maps each alphabet character to its code, which is the row and column it uses in costs.
	 */
	private final Map<Character,Integer> charIndex;
	private final EncryptedWordList lexicon;
	private final int[][] costs;

	public FuzzyMatcher(final EncryptedWordList lexicon, final int[][] costs) {
		this.lexicon = lexicon;
		this.charIndex = new HashMap<Character,Integer>();
		for (int i = 0; i < lexicon.alphabet.length; ++i) {
			charIndex.put(lexicon.alphabet[i], Integer.valueOf(i));
		}
		this.costs = costs;
	}

	public final List<Candidate> match(final String target, final int maxNumResults) {
		final int maxWordLength = 32, maxCandidates = 140;
		final int[][] table = new int[maxWordLength][maxWordLength];
		// Targets are cut to 31 characters, so a 32-column table row has room for column 0 plus
		// every target letter.
		final String maxedOutTarget = target.substring(0, Math.min(maxWordLength-1, target.length()));
		final int[] targetCodes = new int[maxedOutTarget.length()];
		for (int i = 0; i < maxedOutTarget.length(); ++i) {
			final char targetChar = maxedOutTarget.charAt(i);
			// Characters outside the alphabet get code alphabet.length, which is the extra row and
			// column of the cost matrix.
			targetCodes[i] = charIndex.containsKey(Character.valueOf(targetChar)) ? charIndex.get(Character.valueOf(targetChar)) : lexicon.alphabet.length;
		}

		final int wordCount = lexicon.dictionary.size();
		// The queue is reverse-ordered, so its head is the worst entry. The 140 sentinels with
		// distance MAX_VALUE fix its size, and they keep maxDist at MAX_VALUE until 140 real words
		// have been added.
		final PriorityQueue<Candidate> candidatePriorityQueue = new PriorityQueue<Candidate>(maxCandidates+1, new CandidateReverseComparator());
		for (int i = 0; i < maxCandidates; ++i) {
			candidatePriorityQueue.add(new Candidate(-1, Integer.MAX_VALUE));
		}
		for (int i = 0; i < maxWordLength; ++i) { table[i][0] = i*INSERT; }
		for (int i = 0; i < maxWordLength; ++i) { table[0][i] = i*DELETE; }
		final int[] prevMinCosts = new int[maxWordLength];
		prevMinCosts[0] = 0;
		int maxDist = Integer.MAX_VALUE;
		int prevWordLength = 0;
		for (int lexiconWordIndex = 0; lexiconWordIndex < wordCount; ++lexiconWordIndex) {
			final byte[] word = lexicon.dictionary.wordBytes(lexiconWordIndex);
			boolean findFullWord = true;
			// rows of the prefix shared with the previous word are reused
			final int startAtWordIndex = Math.min(prevWordLength, lexicon.wordFlags[lexiconWordIndex]) + 1;
			int lastWordLetterIndex = startAtWordIndex;
			for (; lastWordLetterIndex <= word.length; ++lastWordLetterIndex) {
				// Starts at this row's column 0 value, because INSERT and DELETE are both 12.
				int minCost = lastWordLetterIndex*DELETE;
				final byte wordChar = word[lastWordLetterIndex-1];
				int fromLeftCost = table[lastWordLetterIndex][0];
				for (int i = 1; i <= targetCodes.length; ++i) {
					final int targetCode = targetCodes[i-1];
					final int fromDiagCost = table[lastWordLetterIndex-1][i-1] + costs[wordChar][targetCode];
					final int fromUpCost = table[lastWordLetterIndex-1][i] + INSERT;
					fromLeftCost = fromLeftCost + DELETE;
					int cost = Math.min(fromDiagCost, Math.min(fromLeftCost, fromUpCost));
					// A letter pair swapped between word and target costs TRANSPOSE from two rows
					// and two columns back: word "ba" against target "ab" gives table[2][2] = 0 +
					// 5 = 5.
					if (lastWordLetterIndex >= 2
					&& i >= 2
					&& wordChar == targetCodes[i-2]
					&& word[lastWordLetterIndex-2] == targetCode) {
						cost = Math.min(cost, table[lastWordLetterIndex-2][i-2] + TRANSPOSE);
					}
					table[lastWordLetterIndex][i] = cost;
					fromLeftCost = cost;
					minCost = Math.min(minCost, cost);
				}
				prevMinCosts[lastWordLetterIndex] = minCost;
				if (minCost <= maxDist) continue;
				// The word is dropped only when the previous row's minimum plus TRANSPOSE is also
				// past the cut-off. The index then steps back one row, and that count becomes
				// prevWordLength.
				if (prevMinCosts[lastWordLetterIndex-1] + TRANSPOSE > maxDist) {
					findFullWord = false;
					--lastWordLetterIndex;
					break;
				}
			}
			if (findFullWord) {
				final int dist = table[word.length][targetCodes.length];
				// Only a strictly smaller distance is taken, so a tie never displaces the current
				// worst. Add followed by poll keeps the size at 140, and the new head sets the
				// next cut-off.
				if (dist < maxDist) {
					final Candidate candidate = new Candidate(lexicon.wordCodes[lexiconWordIndex], dist);
					candidatePriorityQueue.add(candidate);
					candidatePriorityQueue.poll();
					maxDist = candidatePriorityQueue.peek().distance;
				}
			} else {
				// only an early stop changes the count of reusable rows
				prevWordLength = lastWordLetterIndex;
			}
		}

		// Holds every queued entry sorted closest first, including sentinels with code -1 when
		// fewer than 140 words qualified.
		final List<Candidate> candidates= new ArrayList<>(candidatePriorityQueue);
		Collections.sort(candidates, new CandidateComparator());
		return candidates;
	}

	/**
	 * Insertion and deletion cost the same as a non-neighbour substitution (12), and a swap costs
	 * less than a neighbour substitution (7).
	 */
	static final int INSERT = 12;
	static final int DELETE = 12;
	static final int TRANSPOSE = 5;
}
