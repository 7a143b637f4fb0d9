package z;

/**
 * Writes source data of type T to the cache.
 */
public interface b_2<T> {
}
