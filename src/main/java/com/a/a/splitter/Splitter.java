/*
 * Splits character sequences on a non-empty separator string. on() builds a base Splitter, and
 * trimResults() and omitEmptyStrings() each return a new Splitter with one option changed. split()
 * runs the Strategy's iterator over the input and gathers every piece. The options reach
 * SplittingIterator through the package-visible fields.
 */
package com.a.a.splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Splitter {
    final CharPredicate trimmer;
    final boolean omitEmpty;
    final int limit;
    private final Strategy strategy;

    private Splitter(Strategy strategy) {
        this(strategy, false, CharPredicate.NONE, Integer.MAX_VALUE);
    }

    private Splitter(Strategy strategy, boolean omitEmpty, CharPredicate trimmer, int limit) {
        this.strategy = strategy;
        this.omitEmpty = omitEmpty;
        this.trimmer = trimmer;
        this.limit = limit;
    }

    public static Splitter on(String separator) {
        // An empty separator is refused when the splitter is built, not when it splits.
        boolean nonEmpty = separator.length() != 0;
        if (nonEmpty) {
            return new Splitter(new StringSeparator(separator));
        }
        throw new IllegalArgumentException("The separator may not be the empty string.");
    }

    public final Splitter trimResults() {
        CharPredicate trimmer = CharPredicate.WHITESPACE;
        Checks.notNull(trimmer);
        return new Splitter(this.strategy, this.omitEmpty, trimmer, this.limit);
    }

    public final Splitter omitEmptyStrings() {
        return new Splitter(this.strategy, true, this.trimmer, this.limit);
    }

    public final List<String> split(CharSequence sequence) {
        Checks.notNull(sequence);
        Iterator iterator = this.strategy.iterator(this, sequence);
        List arrayList = new ArrayList();
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        // The list is read-only. An input without the separator gives a single piece, the whole
        // trimmed input, unless omitEmptyStrings() drops it as empty.
        return Collections.unmodifiableList(arrayList);
    }
}
