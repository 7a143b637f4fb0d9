/*
 * Decodes a file by opening it as a stream and passing that stream to the wrapped stream decoder,
 * then closing it whether decoding returned or threw. The package-private constructor lets the
 * opener be swapped; the public one shares one FileInputStream opener.
 */
package m0;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileToStreamDecoder<T> implements ResourceDecoder<File, T> {
    private static final FileOpener DEFAULT_FILE_OPENER = new FileOpener();
    private ResourceDecoder<InputStream, T> streamDecoder;
    private final FileOpener fileOpener;

    public FileToStreamDecoder(ResourceDecoder<InputStream, T> delegate) {
        this(delegate, DEFAULT_FILE_OPENER);
    }

    FileToStreamDecoder(ResourceDecoder<InputStream, T> delegate, FileOpener opener) {
        this.streamDecoder = delegate;
        this.fileOpener = opener;
    }

    @Override
    public Resource<T> decode(File file, int width, int height) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = this.fileOpener.open(file);
            return this.streamDecoder.decode(inputStream, width, height);
        } finally {
            // Still null when open threw, so nothing is closed and the FileNotFoundException
            // propagates.
            if (inputStream != null) {
                try {
                    // A failed close is swallowed so it cannot replace the decode result or its
                    // exception.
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

    static class FileOpener {
        public InputStream open(File file) throws FileNotFoundException {
            return new FileInputStream(file);
        }
    }
}
