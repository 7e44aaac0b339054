package com.elnevia.common.chars;

import b.B;
import b.e.e;
import b.e.i;

import com.a.a.splitter.r;

public final class CharSubstitution extends e implements B {
    private final com.elnevia.common.chars.CharTable charTable;
    private final char[] chars;

    public CharSubstitution(com.elnevia.common.chars.CharTable charTable, char[] chars) {
        this.charTable = charTable;
        this.chars = chars;
    }

    @Override
    public final Object a(Object value) {
        e_(r.g(value));
        return i.a;
    }

    /**
     * Overwrites chars[i] in place in the array shared with CharTable.translate, which builds its
     * result from that array.
     */
    @Override
    public final void e_(int i) {
        this.chars[i] = this.charTable.getTable()[this.chars[i]];
    }
}
