/*
 * Turns a typed three-word address, or word hypotheses given as JSON, into a ranked list of
 * three-word suggestions with locations. Each typed word is normalised, fuzzy-matched against the
 * vocabulary, widened through PermutationCycles and cut by index rank, and the per-word results
 * are kept in an 80-entry LRU cache. CandidateFinder then combines the three candidate lists into
 * low-cost word triples. rank decodes each triple to a position, drops those the clip rejects and,
 * when an origin is given, adds a distance penalty and re-sorts; toResults maps the indices back
 * to words.
 */
package com.elnevia.autosuggest;

import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.autosuggest.fuzzy.Candidate;
import com.elnevia.autosuggest.fuzzy.FuzzyMatcher;
import com.elnevia.autosuggest.fuzzy.KeyboardDistances;
import com.elnevia.common.LatLng;
import com.elnevia.common.geo.GeoDistance;
import com.elnevia.common.address.AddressParser;
import com.elnevia.common.chars.CharTable;
import com.elnevia.common.words.EncryptedWordList;
import com.elnevia.common.words.WordList;
import com.elnevia.grid.Encoder;
import com.elnevia.grid.PositionLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoSuggester {
    /**
     * Maps a raw, untranslated input word to its trimmed candidate list; LruResultCache evicts the
     * least recently accessed word once there are more than 80.
     */
    private final LinkedHashMap<String, List<Candidate>> cache = new LruResultCache(this, 81, 1.0f, true);
    private WordList vocabulary;
    private final PermutationCycles cycles;
    private final PositionLookup coordinateLookup;
    private final Encoder locator;
    private FuzzyMatcher wordPredictor;
    private final CharTable normaliser;

    /**
     * Builds the cycle expander from the word list's extraCodes, and a fuzzy matcher whose edit
     * costs come from keyboard distances over the list's alphabet and substitutions.
     */
    public AutoSuggester(EncryptedWordList encryptedWordList, PositionLookup positionLookup, CharTable charTable) throws IOException, ClassNotFoundException {
        vocabulary = encryptedWordList;
        cycles = new PermutationCycles(encryptedWordList.extraCodes);
        coordinateLookup = positionLookup;
        locator = new Encoder();
        wordPredictor = new FuzzyMatcher(encryptedWordList, KeyboardDistances.buildCostMatrix(encryptedWordList.alphabet, encryptedWordList.substitutions));
        normaliser = charTable;
    }

    private static List<Candidate> filterByRank(List<Candidate> list) {
        List<Candidate> filtered = new ArrayList<>();
        for (Candidate candidate : list) {
            // Keeps candidates whose word index is below 25000, in their original order.
            if (candidate.wordIndex < 25000) {
                filtered.add(candidate);
            }
        }
        return filtered;
    }

    private List<Suggestion> toResults(List<ScoredCandidate> list, int maxResults) {
        List<Suggestion> results = new ArrayList<>();
        int min = Math.min(list.size(), maxResults);
        for (int index = 0; index < min; index++) {
            ScoredCandidate scoredCandidate = list.get(index);
            results.add(new Suggestion(new String[]{vocabulary.wordAt(scoredCandidate.indices[0]), vocabulary.wordAt(scoredCandidate.indices[1]), vocabulary.wordAt(scoredCandidate.indices[2])}, scoredCandidate.location, scoredCandidate.distance, scoredCandidate.score));
        }
        return results;
    }

    private List<Suggestion> rank(List<ScoredCandidate> list, LatLng origin, IClip clip, int maxResults) {
        List<ScoredCandidate> kept = new ArrayList<>(list.size());
        for (ScoredCandidate scoredCandidate : list) {
            // A triple that decodes to null, or whose location the clip rejects, is dropped before
            // scoring.
            scoredCandidate.location = locator.decodeLatLng(coordinateLookup, scoredCandidate.indices[0], scoredCandidate.indices[1], scoredCandidate.indices[2]);
            if (scoredCandidate.location != null && clip.keep(scoredCandidate.location)) {
                kept.add(scoredCandidate);
            }
        }
        // With no origin, no distance is set and the list keeps the order CandidateFinder
        // returned.
        if (origin == null) {
            for (ScoredCandidate scoredCandidate2 : kept) {
                scoredCandidate2.score = scoredCandidate2.baseScore;
            }
            return toResults(kept, Math.min(maxResults, kept.size()));
        }
        // Without an origin the match cost alone decides; with one, distance adds a penalty
        for (ScoredCandidate scoredCandidate3 : kept) {
            scoredCandidate3.distance = GeoDistance.haversineDistance(origin, scoredCandidate3.location);
            // For example, a base of 10 at distance e−1 gives ln(e) = 1, so the score is 10 +
            // 5·1^1.1 = 15; at distance 0 the score stays 10.
            scoredCandidate3.score = scoredCandidate3.baseScore + (5.0d * Math.pow(Math.log(1.0d + scoredCandidate3.distance.doubleValue()), 1.1d));
        }
        Collections.sort(kept, new ScoreComparator(this, (byte) 0));
        return toResults(kept, Math.min(maxResults, kept.size()));
    }

    /**
     * Returns up to 140 candidates for one typed word; a later call with the same string returns
     * the same cached list instance, so callers must not modify it.
     */
    public List<Candidate> candidatesFor(String word) {
        if (cache.containsKey(word)) {
            return cache.get(word);
        }
        // The matcher is asked for 140 matches, but cycle expansion can grow the list past that
        // before filtering, so the list is trimmed again.
        List<Candidate> candidates = filterByRank(cycles.expandSuggestions(wordPredictor.match(normaliser.translate(word), 140)));
        List<Candidate> subList = candidates.subList(0, Math.min(140, candidates.size()));
        cache.put(word, subList);
        return subList;
    }

    /**
     * The parsed address needs at least three words; only the first three are used, with a search
     * limit of 1200 triples.
     */
    public List<Suggestion> suggest(String address, LatLng origin, IClip clip, int maxResults) {
        List<String> words = new AddressParser(address).getWords();
        return rank(new CandidateFinder(candidatesFor(words.get(0)), candidatesFor(words.get(1)), candidatesFor(words.get(2)), 1200).search(), origin, clip, maxResults);
    }

    public List<Suggestion> suggestFromJson(String json, LatLng origin, IClip clip, int maxResults) {
        try {
            // Expects an object whose _hypotheses array holds entries with an _items array of at
            // least three objects, each having an _orthography string.
            JSONArray hypothesesJson = new JSONObject(json).getJSONArray("_hypotheses");
            List<Hypothesis> hypotheses = new ArrayList<>();
            for (int index = 0; index < hypothesesJson.length(); index++) {
                JSONArray items = hypothesesJson.getJSONObject(index).getJSONArray("_items");
                // JSON words are looked up exactly with cost 0, which skips fuzzy matching and the
                // cache; only cycle expansion and the rank filter apply.
                Candidate first = new Candidate(vocabulary.indexOf(items.getJSONObject(0).getString("_orthography")), 0);
                Candidate second = new Candidate(vocabulary.indexOf(items.getJSONObject(1).getString("_orthography")), 0);
                Candidate third = new Candidate(vocabulary.indexOf(items.getJSONObject(2).getString("_orthography")), 0);
                hypotheses.add(new Hypothesis(filterByRank(cycles.expandSuggestions(Collections.singletonList(first))), filterByRank(cycles.expandSuggestions(Collections.singletonList(second))), filterByRank(cycles.expandSuggestions(Collections.singletonList(third)))));
            }
            return rank(new CandidateFinder(hypotheses, 1200).search(), origin, clip, maxResults);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original exception object propagates; the
        // RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}
