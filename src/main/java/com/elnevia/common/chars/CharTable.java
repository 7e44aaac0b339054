/*
 * Holds a full 16-bit character mapping read from a stream and applies it to strings one char at a
 * time. The constructor reads exactly 65536 shorts, one per char value, so the stream must hold
 * 131072 bytes or readShort throws EOFException. translate copies the word into an array and lets
 * CharSubstitution overwrite each position with its mapped char.
 */
package com.elnevia.common.chars;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CharTable {
    private final DataInputStream input;
    private final char[] table;
    private int index;

    public CharTable(InputStream input) throws IOException {
        this.input = new DataInputStream(input);
        this.table = new char[65536];

        for (this.index = 0; this.index < 65536; ++this.index) {
            this.table[this.index] = (char)this.input.readShort();
        }
    }

    public final String translate(String word) {
        char[] chars = word.toCharArray();
        // until excludes the end, so indexes run 0 to length-1, and an empty word gives an empty
        // range and returns "".
        IntRange range = RangesKt.until(0, chars.length);
        Function1<Object, Unit> substitution = new CharSubstitution(this, chars);
        // Substitute every character through the table
        if (!range.isEmpty()) {
            int position = range.getFirst();
            while (true) {
                substitution.invoke(position);
                if (position == range.getLast()) {
                    break;
                }
                position += range.getStep();
            }
        }
        return new String(chars);
    }

    /**
     * Returns the live array rather than a copy; CharSubstitution indexes it directly with each
     * char value.
     */
    public final char[] getTable() {
        return this.table;
    }

}
