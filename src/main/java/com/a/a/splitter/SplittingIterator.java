/*
 * Yields the pieces of toSplit, one per computeNext call. A subclass reports where the next
 * separator starts and where it ends. The text between the previous separator and this one is
 * trimmed with the splitter's predicate, then returned, or skipped when it is empty. offset holds
 * where the next search begins, or -1 once the input is used up.
 */
package com.a.a.splitter;

abstract class SplittingIterator extends AbstractIterator {
    private boolean omitEmpty;
    private int limit;
    private int offset = 0;
    private CharPredicate trimmer;
    final CharSequence toSplit;

    protected SplittingIterator(Splitter splitter, CharSequence toSplit) {
        this.trimmer = splitter.trimmer;
        this.omitEmpty = splitter.omitEmpty;
        this.limit = splitter.limit;
        this.toSplit = toSplit;
    }

    abstract int separatorStart(int i);

    abstract int separatorEnd(int i);

    @Override
    protected final Object computeNext() {
        int nextStart = this.offset;
        // Example: split "a,,b" on "," with no trimming. The separator at 1 gives "a" and offset
        // 2, and the one at 2 gives "". Then none is found, so end becomes 4 and "b" is returned.
        // The next call sees -1 and calls endOfData().
        while (this.offset != -1) {
            int end = separatorStart(this.offset);
            if (end == -1) {
                end = this.toSplit.length();
                this.offset = -1;
            } else {
                this.offset = separatorEnd(end);
            }
            // A separator ending where the piece began would leave offset unchanged, so it steps
            // one character to avoid looping forever.
            if (this.offset == nextStart) {
                this.offset++;
                if (this.offset >= this.toSplit.length()) {
                    this.offset = -1;
                }
            } else {
                while (nextStart < end && this.trimmer.matches(this.toSplit.charAt(nextStart))) {
                    nextStart++;
                }
                while (end > nextStart && this.trimmer.matches(this.toSplit.charAt(end - 1))) {
                    end--;
                }
                if (this.omitEmpty && nextStart == end) {
                    nextStart = this.offset;
                } else {
                    if (this.limit == 1) {
                        // Last allowed piece takes the rest of the input
                        end = this.toSplit.length();
                        this.offset = -1;
                        while (end > nextStart && this.trimmer.matches(this.toSplit.charAt(end - 1))) {
                            end--;
                        }
                    } else {
                        this.limit--;
                    }
                    return this.toSplit.subSequence(nextStart, end).toString();
                }
            }
        }
        endOfData();
        return null;
    }
}
