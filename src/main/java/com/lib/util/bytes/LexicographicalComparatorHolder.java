/*
 * BEST_COMPARATOR is chosen once during static initialization, using a class name built from this
 * class's own name. The '$' marks a nested class.
 */
package com.lib.util.bytes;

import java.util.Comparator;

public class LexicographicalComparatorHolder {
    private static String comparatorClassName;
    public static final Comparator<byte[]> BEST_COMPARATOR;

    static {
        comparatorClassName = LexicographicalComparatorHolder.class.getName().concat("$UnsafeComparator");
        BEST_COMPARATOR = loadBestComparator();
    }

    // Uses the nested UnsafeComparator when it can be loaded, else the plain byte-by-byte comparator
    private static Comparator<byte[]> loadBestComparator() {
        try {
            // Any Throwable, such as a missing class or a getEnumConstants() result of null, falls
            // back to LexicographicalComparator.
            return (Comparator) Class.forName(comparatorClassName).getEnumConstants()[0];
        } catch (Throwable e) {
            return LexicographicalComparator.INSTANCE;
        }
    }
}
