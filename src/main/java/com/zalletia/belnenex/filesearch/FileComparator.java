/*
 * Orders items newest first by last-modified time, falling back to titles on ties; a file modified
 * at 2000 sorts before one at 1000.
 */
package com.zalletia.belnenex.filesearch;

import java.util.Comparator;

public class FileComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem o1, FileItem o2) {
        long m1 = o1.getLastModified();
        long m2 = o2.getLastModified();

        if (m1 > m2) {
            return -1;
        } else if (m1 < m2) {
            return 1;
        }

        return o1.getTitle().compareTo(o2.getTitle());
    }
}
