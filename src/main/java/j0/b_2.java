package j0;

import z.f_2;

/**
 * The encoder that writes nothing.
 */
public final class b_2 {
    private static final f_2<?> NULL_ENCODER = new f_2<Object>() {
    };

    private b_2() {
    }

    @SuppressWarnings("unchecked")
    public static <T> f_2<T> c() {
        return (f_2<T>) NULL_ENCODER;
    }
}
