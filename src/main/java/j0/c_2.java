package j0;

import b0.k_2;

/**
 * A resource that simply holds the object it was given.
 */
public class c_2<T> implements k_2<T> {
    protected final T data;

    public c_2(T data) {
        if (data == null) {
            throw new NullPointerException("Data must not be null");
        }
        this.data = data;
    }
}
