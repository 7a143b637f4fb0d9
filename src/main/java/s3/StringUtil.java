package s3;

/**
 * String helpers.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The simple class name of o, or "null_object" for null.
     */
    public static String simpleClassName(Object o) {
        return o == null ? "null_object" : o.getClass().getSimpleName();
    }
}
