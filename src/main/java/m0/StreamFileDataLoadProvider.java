/*
 * A Glide data load provider for File results fetched from an InputStream. The source encoder
 * writes the incoming stream to the disk cache, the cache decoder hands back the cached file
 * unchanged, and the resource encoder is Glide's null encoder.
 */
package m0;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.NullResourceEncoder;
import com.bumptech.glide.provider.DataLoadProvider;

import java.io.File;
import java.io.InputStream;

/**
 * getCacheDecoder() gives a File-to-File decoder that returns the file unchanged.
 */
public class StreamFileDataLoadProvider implements DataLoadProvider<InputStream, File> {
    /**
     * The decoder holds no state, so one static instance serves every provider.
     */
    private static final ErrorSourceDecoder ERROR_SOURCE_DECODER = new ErrorSourceDecoder();
    private final ResourceDecoder<File, File> cacheDecoder = new FileDecoder();
    private final Encoder<InputStream> sourceEncoder = new StreamEncoder();

    @Override
    public ResourceDecoder<File, File> getCacheDecoder() {
        return this.cacheDecoder;
    }

    @Override
    public Encoder<InputStream> getSourceEncoder() {
        return this.sourceEncoder;
    }

    @Override
    public ResourceEncoder<File> getEncoder() {
        // Glide's null encoder writes nothing, so no encoded result is kept in the cache.
        return NullResourceEncoder.get();
    }

    /**
     * The returned decoder always throws Error, so no File is ever produced from a stream.
     */
    @Override
    public ResourceDecoder<InputStream, File> getSourceDecoder() {
        return ERROR_SOURCE_DECODER;
    }

    private static class ErrorSourceDecoder implements ResourceDecoder<InputStream, File> {

        @Override
        public Resource<File> decode(InputStream inputStream, int width, int height) {
            throw new Error("You cannot decode a File from an InputStream by default, try either #diskCacheStratey(DiskCacheStrategy.SOURCE) to avoid this call or #decoder(ResourceDecoder) to replace this Decoder");
        }

        @Override
        public String getId() {
            // An empty id, the same as the other decoders here return.
            return "";
        }
    }
}
