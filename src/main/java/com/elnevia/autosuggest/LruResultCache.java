/*
 * A LinkedHashMap in access order that drops its least recently used entry once a put makes the
 * size exceed 80, which bounds the per-word candidate cache.
 */
package com.elnevia.autosuggest;

import com.elnevia.autosuggest.fuzzy.Candidate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LruResultCache extends LinkedHashMap<String, List<Candidate>> {

    LruResultCache(AutoSuggester autoSuggester, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(81, 1.0f, true);
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry<String, List<Candidate>> eldest) {
        return size() > 80;
    }
}
