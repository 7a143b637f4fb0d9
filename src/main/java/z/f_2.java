package z;

/**
 * Writes a resource holding a T to the cache.
 */
public interface f_2<T> {
}
