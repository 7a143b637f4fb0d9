/*
 * Photo entry for the file-search lists, built on FileItem, that adds a position index, first and
 * last flags for grouping, and a size snapshot.
 */
package com.zalletia.belnenex.filesearch;

import android.content.Context;
import android.text.format.Formatter;

import androidx.annotation.Nullable;

import java.io.File;

public class PhotoItem extends FileItem {
    private String date;
    private int index;
    /**
     * Byte length captured once at construction; later changes to the file are not seen, and a
     * missing file gives 0.
     */
    private final long size;
    private boolean isFirst;
    /**
     * Starts true, so a lone item counts as last until setLast changes it.
     */
    private boolean isLast = true;

    public PhotoItem(File file) {
        super(file);
        size = file.length();
    }

    public PhotoItem(String filePath) {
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

    /**
     * Formats the stored byte count with the platform's locale-aware unit formatter.
     */
    public String getSize(Context context) {
        return Formatter.formatFileSize(context, size);
    }

    @Override
    public String toString() {
        return "PhotoItem <" + pathName + " - " + date + " - " + index + ">";
    }
}
