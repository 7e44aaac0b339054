package b.a.c;

/**
 * The ints from b() to y() inclusive, in steps of x().
 */
public final class aa {
    private final int first;
    private final int last;
    private final int step;

    public aa(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    /**
     * @return true when the range holds no value
     */
    public final boolean h() {
        return step > 0 ? first > last : first < last;
    }

    public final int b() {
        return first;
    }

    public final int y() {
        return last;
    }

    public final int x() {
        return step;
    }
}
