/*
 * Video entry for the file-search lists, built on FileItem, that holds a position index, first and
 * last grouping flags, and a duration shown through VideoListAdapter.formatDuration.
 */
package com.zalletia.belnenex.filesearch;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.io.File;

import com.zalletia.belnenex.VideoListAdapter;

public class VideoItem extends FileItem {
    private String date;
    private int index;
    /**
     * Stays 0 until setDuration is called.
     */
    private long duration;
    private boolean isFirst;
    /**
     * Starts true, so a lone item counts as last until setLast changes it.
     */
    private boolean isLast = true;
    private Bitmap thumbnail;

    public VideoItem(File file) {
        super(file);
    }

    public VideoItem(String filePath) {
        this(new File(filePath));
    }

    @Override
    public void parseDate(@Nullable Context context) {
    }

    @Override
    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public void setLast(boolean last) {
        isLast = last;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDate() {
        return date;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDuration() {
        // The long is narrowed to int before formatting, so values beyond Integer.MAX_VALUE wrap
        // around.
        return VideoListAdapter.formatDuration((int) duration);
    }

    @Override
    public String toString() {
        return "VideoItem <" + pathName + " - " + title + " - " + duration + ">";
    }
}
