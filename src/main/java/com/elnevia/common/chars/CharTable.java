package com.elnevia.common.chars;

import b.a.c.aa;
import b.e.i;
import b.e.o;
import b.h;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CharTable {
    private final DataInputStream input;
    private final char[] table;
    private int index;

    /**
     * Reads exactly 65536 big-endian 16-bit entries, one per char value. A shorter stream throws
     * EOFException, and the stream is left open.
     */
    public CharTable(InputStream input) throws IOException {
        this.input = new DataInputStream(input);
        this.table = new char[65536];

        for (this.index = 0; this.index < 65536; ++this.index) {
            this.table[this.index] = (char)this.input.readShort();
        }
    }

    /**
     * toCharArray gives a fresh array, so word itself is unchanged. The table covers every char
     * value, so no lookup is out of range.
     */
    public final String translate(String word) {
        char[] chars = word.toCharArray();
        aa range = o.c(0, chars.length);
        h<Object, i> substitution = new CharSubstitution(this, chars);
        // Substitute every character through the table
        if (!range.h()) {
            int position = range.b();
            while (true) {
                substitution.e_(position);
                if (position == range.y()) {
                    break;
                }
                position += range.x();
            }
        }
        return new String(chars);
    }

    public final char[] getTable() {
        return this.table;
    }

}
