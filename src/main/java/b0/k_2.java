package b0;

/**
 * A loaded resource holding a Z.
 */
public interface k_2<Z> {
}
