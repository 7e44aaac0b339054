package b;

/**
 * A function taking P and giving R, applied here to int positions.
 */
public interface h<P, R> {
    void e_(int i);
}
