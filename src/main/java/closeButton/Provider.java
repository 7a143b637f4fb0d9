package closeButton;

/**
 * Supplies a T.
 */
public interface Provider<T> {
    T get();
}
