package com.zalletia.belnenex;

import java.io.File;

/**
 * A video from MediaStore: its path, its duration in ms and where its thumbnail is cached.
 */
public class VideoBean {
    private final String filePath;
    private final int duration;
    private final String thumbPath;

    public VideoBean(String filePath, int duration, String thumbPath) {
        this.filePath = filePath;
        this.duration = duration;
        this.thumbPath = thumbPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getDuration() {
        return duration;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public boolean isThumbExists() {
        return new File(thumbPath).exists();
    }
}
