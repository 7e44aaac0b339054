/*
 * Contract for a word list: size, word lookup that may return null, and the word at an index.
 */
package com.elnevia.common.words;

public interface WordList {
    public abstract int size();

    public abstract Integer indexOf(String string);

    public abstract String wordAt(int index);

}
