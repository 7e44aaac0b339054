/*
 * Finds a literal separator by checking each start position in turn, comparing character by
 * character. separatorEnd is the match start plus the separator length.
 */
package com.a.a.splitter;

final class StringSplitIterator extends SplittingIterator {
    private StringSeparator separator;

    StringSplitIterator(StringSeparator strategy, Splitter splitter, CharSequence toSplit) {
        super(splitter, toSplit);
        this.separator = strategy;
    }

    @Override
    public final int separatorStart(int start) {
        int separatorLength = this.separator.separator.length();
        // This is the last position where a whole match still fits. For "a--b" and "--" it is 2;
        // the scan matches at 1, and separatorEnd then gives 3.
        int lastStart = this.toSplit.length() - separatorLength;
        int p = start;
        positions:
        while (p <= lastStart) {
            for (int i = 0; i < separatorLength; i++) {
                if (this.toSplit.charAt(p + i) != this.separator.separator.charAt(i)) {
                    p++;
                    continue positions;
                }
            }
            return p;
        }
        return -1;
    }

    @Override
    public final int separatorEnd(int separatorPosition) {
        return this.separator.separator.length() + separatorPosition;
    }
}
