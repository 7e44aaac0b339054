/*
 * Hands out elements that the subclass's computeNext produces one at a time, keeping one element
 * between hasNext and next. A subclass ends the sequence by returning endOfData(), which leaves
 * the state at DONE for good.
 */
package com.a.a.splitter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator whose subclass computes each element on demand and calls endOfData when there are
 * no more.
 */
abstract class AbstractIterator<T> implements Iterator<T> {
    private static final int NOT_READY = 0, READY = 1, DONE = 2;
    private int state = NOT_READY;
    private T next;

    protected abstract T computeNext();

    protected final T endOfData() {
        this.state = DONE;
        return null;
    }

    @Override
    public final boolean hasNext() {
        if (this.state != NOT_READY) {
            return this.state == READY;
        }
        this.next = computeNext();
        if (this.state == DONE) {
            return false;
        }
        this.state = READY;
        return true;
    }

    @Override
    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Going back to NOT_READY makes the next hasNext compute a fresh element, and clearing
        // next drops the reference to the one just returned.
        this.state = NOT_READY;
        T result = this.next;
        this.next = null;
        return result;
    }
}
