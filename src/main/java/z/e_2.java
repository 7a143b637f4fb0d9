package z;

import b0.k_2;

import java.io.IOException;

/**
 * Decodes a T, at the given width and height, into a resource holding a Z.
 */
public interface e_2<T, Z> {
    k_2<Z> a(T source, int width, int height) throws IOException;

    String getId();
}
