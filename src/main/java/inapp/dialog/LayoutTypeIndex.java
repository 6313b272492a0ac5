package inapp.dialog;

// Layout types are stored as 1-based ints; 0 marks a missing layout.
public final class LayoutTypeIndex {

    public static final int[] VALUES = {1, 2, 3, 4, 5, 6};

    /**
     * Gives a 0-based index, e.g. 3 gives 2; 0 throws NullPointerException.
     */
    public static int ordinal(int layout) {
        if (layout != 0) {
            return layout - 1;
        }
        throw null;
    }
}
