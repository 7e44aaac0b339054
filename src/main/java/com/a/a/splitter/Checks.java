/*
 * Returns its argument unchanged and throws NullPointerException when it is null.
 */
package com.a.a.splitter;

final class Checks {
    private Checks() {
    }

    static <T> T notNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
