package b;

/**
 * A one-argument function on boxed values.
 */
public interface B {
    Object a(Object value);
}
