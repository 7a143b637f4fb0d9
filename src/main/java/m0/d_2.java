package m0;

import b0.k_2;

import g0.m_2;

import java.io.File;
import java.io.InputStream;

import z.e_2;
import z.f_2;

/**
 * a() gives a File-to-File decoder that returns the file unchanged.
 */
public class d_2 implements s0.b_2<InputStream, File> {
    private static final b_2 d = new b_2();
    private final e_2<File, File> b = new a_2();
    private final z.b_2<InputStream> c = new m_2();

    @Override
    public e_2<File, File> a() {
        return this.b;
    }

    @Override
    public z.b_2<InputStream> b() {
        return this.c;
    }

    @Override
    public f_2<File> e() {
        return j0.b_2.c();
    }

    /**
     * The returned decoder always throws Error, so no File is ever produced from a stream.
     */
    @Override
    public e_2<InputStream, File> f() {
        return d;
    }

    private static class b_2 implements e_2<InputStream, File> {

        @Override
        public k_2<File> a(InputStream inputStream, int width, int height) {
            throw new Error("You cannot decode a File from an InputStream by default, try either #diskCacheStratey(DiskCacheStrategy.SOURCE) to avoid this call or #decoder(ResourceDecoder) to replace this Decoder");
        }

        @Override
        public String getId() {
            return "";
        }
    }
}
