package android.support.v7.a;

public final class b {
    /**
     * A compile-time constant, so classes that read it inline the value and must be rebuilt if it
     * changes.
     */
    public static final int default_gap = 2131296271;
}
