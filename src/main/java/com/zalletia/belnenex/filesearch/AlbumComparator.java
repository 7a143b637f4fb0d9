/*
 * Puts every album whose isCamera() is true before the others, and orders albums within each group
 * by comparing titles.
 */
package com.zalletia.belnenex.filesearch;

import java.util.Comparator;

public class AlbumComparator implements Comparator<AlbumItem> {
    @Override
    public int compare(AlbumItem o1, AlbumItem o2) {
        if (o1.isCamera() && !o2.isCamera()) {
            return -1;
        }

        if (!o1.isCamera() && o2.isCamera()) {
            return 1;
        }

        return o1.getTitle().compareTo(o2.getTitle());
    }
}
