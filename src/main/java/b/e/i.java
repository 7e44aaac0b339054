package b.e;

/**
 * The unit value returned by functions that give nothing.
 */
public final class i {
    public static final i a = new i();

    private i() {
    }
}
