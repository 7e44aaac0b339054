/*
 * Tests on single characters; NONE rejects every character.
 */
package com.a.a.splitter;

/**
 * A test on single characters, used to trim split results.
 */
abstract class CharPredicate {
    static final CharPredicate NONE = new CharPredicate() {
        @Override
        boolean matches(char c) {
            return false;
        }
    };

    static final CharPredicate WHITESPACE = new CharPredicate() {
        @Override
        boolean matches(char c) {
            // isSpaceChar adds Unicode space separators such as the no-break space, which
            // isWhitespace rejects.
            return Character.isWhitespace(c) || Character.isSpaceChar(c);
        }
    };

    abstract boolean matches(char c);
}
