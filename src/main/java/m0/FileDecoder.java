/*
 * Glide decoder that hands a File back as its own resource without reading it; width and height
 * are ignored.
 */
package m0;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;

public class FileDecoder implements ResourceDecoder<File, File> {

    @Override
    public Resource<File> decode(File file, int width, int height) {
        return new FileResource(file);
    }

    @Override
    public String getId() {
        return "";
    }
}
