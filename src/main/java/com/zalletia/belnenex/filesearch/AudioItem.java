/*
 * Audio entry carrying a duration, an index letter and a first-in-group flag that callers set. The
 * letter is computed only by setTitle, so it stays null until setTitle has run, and
 * AudioComparator relies on that having happened for both items it compares.
 */
package com.zalletia.belnenex.filesearch;

import android.text.TextUtils;

import pinyin.PinyinConverter;

import java.io.File;

public class AudioItem extends FileItem {
    private long duration;
    private String letter;
    private boolean isFirst;

    public AudioItem(File file) {
        super(file);
    }

    public AudioItem(String pathName) {
        super(pathName);
    }

    /**
     * Picks the key from the title's first character: ASCII letters give their upper-case form, so
     * "beat" gives "B"; an empty title or any other first character gives "#".
     */
    private void parseLetter() {
        if (TextUtils.isEmpty(this.title)) {
            this.letter = "#";
            return;
        }

        char start = this.title.charAt(0);

        // Chinese characters are indexed by the first letter of their transliteration
        if (PinyinConverter.isChinese(start)) {
            this.letter = PinyinConverter.toPinyin(start).substring(0, 1);
            return;
        }

        if (start >= 'A' && start <= 'Z') {
            this.letter = this.title.substring(0, 1);
            return;
        }

        if (start >= 'a' && start <= 'z') {
            this.letter = this.title.substring(0, 1).toUpperCase();
            return;
        }

        this.letter = "#";
    }

    public String getDuration() {
        return null;
    }

    public String getLetter() {
        return this.letter;
    }

    public boolean isFirst() {
        return this.isFirst;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFirst(boolean first) {
        this.isFirst = first;
    }

    /**
     * Recomputes the letter even when the superclass ignores an empty title, keeping it tied to
     * the current title.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        this.parseLetter();
    }

    @Override
    public String toString() {
        return "VideoItem <" + this.pathName + " - " + this.title + " - " + this.duration + ">";
    }
}
