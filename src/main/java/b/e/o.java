package b.e;

import b.a.c.aa;

public final class o {
    private o() {
    }

    /**
     * The positions from up to but not including untilExclusive; empty when untilExclusive <= from.
     */
    public static aa c(int from, int untilExclusive) {
        return new aa(from, untilExclusive - 1, 1);
    }
}
