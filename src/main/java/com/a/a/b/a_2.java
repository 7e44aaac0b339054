package com.a.a.b;

import com.lib.util.bytes.LexicographicalComparatorHolder;

import java.util.Comparator;

public final class a_2 {
    private a_2() {
    }

    /**
     * Compares byte arrays as unsigned bytes, element by element, a shorter prefix first.
     */
    public static Comparator<byte[]> a() {
        return LexicographicalComparatorHolder.BEST_COMPARATOR;
    }
}
