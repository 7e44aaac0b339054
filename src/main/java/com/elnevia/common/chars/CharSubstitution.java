/*
 * A one-argument function that takes a position and replaces the char there, in an array shared
 * with CharTable.translate, with that char's entry in the CharTable's table. translate calls it
 * once for each index of the word.
 */
package com.elnevia.common.chars;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CharSubstitution extends Lambda implements Function1 {
    private final com.elnevia.common.chars.CharTable charTable;
    private final char[] chars;

    public CharSubstitution(com.elnevia.common.chars.CharTable charTable, char[] chars) {
        super(1);
        this.charTable = charTable;
        this.chars = chars;
    }

    @Override
    public final Object invoke(Object value) {
        // Unboxes the Kotlin call's Number argument and returns Unit, as a Function1 must.
        invoke(((Number) value).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(int i) {
        this.chars[i] = this.charTable.getTable()[this.chars[i]];
    }
}
