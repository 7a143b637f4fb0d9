/*
 * Document entry that, when built, records the file's size, directory flag and a drawable id
 * chosen from its extension. Size and icon are final; the first, last, index and directory values
 * are plain fields that callers set when laying out a list. getSize turns the stored byte count
 * into display text through Android's Formatter.
 */
package com.zalletia.belnenex.filesearch;

import android.content.Context;
import android.text.format.Formatter;

import com.belnenex.client.pdp.R;

import java.io.File;

public class DocumentItem extends FileItem {
    private String date;
    private boolean isDir;
    private boolean isFirst;
    private boolean isLast;
    private int index;
    /**
     * Byte length read once in the constructor; File.length() gives 0 for a file that does not
     * exist.
     */
    private final long size;
    /**
     * Drawable id chosen by the extension switch below.
     */
    private final int resId;

    public DocumentItem(File file) {
        super(file);
        // Starts true, so an item counts as last until setLast(false) is called.
        isLast = true;
        size = file.length();
        isDir = file.isDirectory();

        int icon;
        String extension = FileUtils.getExtension(file);
        // A String switch matches exact, case-sensitive text, so each case lists every spelling it
        // accepts, such as "jpg" and "jpeg".
        switch (extension) {
            case "doc":
            case "docx": {
                icon = R.drawable.doc;
                break;
            }

            case "ppt":
            case "pptx": {
                icon = R.drawable.ppt;
                break;
            }

            case "xls":
            case "xlsx": {
                icon = R.drawable.xls;
                break;
            }

            case "jpg":
            case "jpeg":
            case "png":
            case "bmp":
            case "webp": {
                icon = R.drawable.unknownfile;
                break;
            }

            case "mp3":
            case "flac":
            case "m4a":
            case "aac":
            case "ape": {
                icon = R.drawable.audio_x_generic;
                break;
            }

            case "3gp":
            case "3gpp":
            case "mp4":
            case "flv":
            case "rmvb":
            case "mov":
            case "mkv": {
                icon = R.drawable.video_x_generic;
                break;
            }

            case "txt": {
                icon = R.drawable.txt;
                break;
            }

            case "pdf": {
                icon = R.drawable.pdf;
                break;
            }

            default: {
                if (file.isDirectory()) {
                    icon = R.drawable.xls;
                } else {
                    icon = R.drawable.xls;
                }
                break;
            }
        }

        this.resId = icon;
    }

    /**
     * Delegates to the File constructor, so icon and size come from the same checks.
     */
    public DocumentItem(String pathName) {
        this(new File(pathName));
    }

    public String getDate() {
        return this.date;
    }

    public int getIndex() {
        return this.index;
    }

    public int getResId() {
        return this.resId;
    }

    /**
     * Needs a Context for locale-aware units; the result is text such as a value in kB or MB.
     */
    public String getSize(Context context) {
        return Formatter.formatFileSize(context, this.size);
    }

    public boolean isDir() {
        return this.isDir;
    }

    public boolean isFirst() {
        return this.isFirst;
    }

    public boolean isLast() {
        return this.isLast;
    }

    public void parseDate(Context context) {
    }

    public void setDir(boolean dir) {
        this.isDir = dir;
    }

    public void setFirst(boolean first) {
        this.isFirst = first;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLast(boolean last) {
        this.isLast = last;
    }

    @Override
    public String toString() {
        return "DocumentItem <" + this.pathName + " - " + this.date + ">";
    }
}
