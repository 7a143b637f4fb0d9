package s0;

import java.io.File;

import z.e_2;
import z.f_2;

/**
 * The decoders and encoders for loading a Z from source data of type T.
 */
public interface b_2<T, Z> {
    e_2<File, Z> a();

    z.b_2<T> b();

    f_2<Z> e();

    e_2<T, Z> f();
}
