package s3;

/**
 * String helpers.
 */
public final class h_2 {
    private h_2() {
    }

    /**
     * The simple class name of o, or "null_object" for null.
     */
    public static String b(Object o) {
        return o == null ? "null_object" : o.getClass().getSimpleName();
    }
}
