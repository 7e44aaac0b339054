/*
 * Strategy for a fixed separator string: each call gets a fresh StringSplitIterator with this
 * separator and the splitter's options.
 */
package com.a.a.splitter;

import java.util.Iterator;

final class StringSeparator implements Strategy {
    final String separator;

    StringSeparator(String separator) {
        this.separator = separator;
    }

    @Override
    public final Iterator iterator(Splitter splitter, CharSequence toSplit) {
        return new StringSplitIterator(this, splitter, toSplit);
    }
}
