package b.e;

import b.h;

/**
 * Base of function objects over int positions that give the unit value.
 */
public abstract class e implements h<Object, i> {
}
