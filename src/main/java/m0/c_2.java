package m0;

import b0.k_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import z.e_2;

/**
 * Opens the file as a stream and passes it, with width and height unchanged, to the stream
 * decoder.
 */
public class c_2<T> implements e_2<File, T> {
    private static final a_2 c = new a_2();
    private e_2<InputStream, T> a;
    private final a_2 b;

    public c_2(e_2<InputStream, T> delegate) {
        this(delegate, c);
    }

    c_2(e_2<InputStream, T> delegate, a_2 opener) {
        this.a = delegate;
        this.b = opener;
    }

    @Override
    public k_2<T> a(File file, int width, int height) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = this.b.a(file);
            return this.a.a(inputStream, width, height);
        } finally {
            // Null when opening threw. A failing close is ignored so it cannot replace the decode
            // result or exception.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    @Override
    public String getId() {
        return "";
    }

    static class a_2 {
        public InputStream a(File file) throws FileNotFoundException {
            return new FileInputStream(file);
        }
    }
}
