/*
 * Base class for listed files that snapshots path, modification time, existence and name from a
 * File once, at construction. Equality and hash use only the absolute path and the exact class,
 * which lets the query loops drop duplicate rows with List.contains. isDirectory asks the file
 * system on every call instead of using the snapshot, and the position hooks default to false or
 * do nothing until a subclass overrides them.
 */
package com.zalletia.belnenex.filesearch;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public abstract class FileItem {
    protected final boolean isExists;
    protected final long lastModified;
    protected final String pathName;
    protected String title;
    protected final File file;

    public FileItem(File file) {
        this.file = file;
        this.pathName = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.isExists = file.exists();
        // Default title is the file name; setTitle may replace it.
        this.title = file.getName();
    }

    public FileItem(String pathName) {
        this(new File(pathName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }

        if ((o == null) || (getClass() != o.getClass())) { return false; }

        FileItem fileItem = (FileItem) o;

        if (this.pathName != null ? (!this.pathName.equals(fileItem.pathName)) : fileItem.pathName != null) {
            return false;
        }

        return true;
    }

    public File getFile() {
        return this.file;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public String getPathName() {
        return this.pathName;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public int hashCode() {
        return this.pathName != null ? this.pathName.hashCode() : 0;
    }

    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    public boolean isExists() {
        return this.isExists;
    }

    public void parseDate(Context context) {
    }

    public boolean isFirst() {
        return false;
    }

    public boolean isLast() {
        return false;
    }

    public void setLast(boolean last) {
    }

    /**
     * Null or empty titles are ignored, so a missing display name keeps the file-name default.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        this.title = title;
    }

    @Override
    public String toString() {
        return "FileItem <" + this.pathName + ">";
    }
}
