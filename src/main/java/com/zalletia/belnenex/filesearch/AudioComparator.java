/*
 * Sorts audio items by index letter, with "#" after every letter, then by title within one letter;
 * for example "A" < "Z" < "#".
 */
package com.zalletia.belnenex.filesearch;

import java.util.Comparator;

public class AudioComparator implements Comparator<AudioItem> {
    @Override
    public int compare(AudioItem o1, AudioItem o2) {
        String letter1 = o1.getLetter();
        String letter2 = o2.getLetter();

        if (letter1.equals("#") && !letter2.equals("#")) {
            return 1;
        }

        if (!letter1.equals("#") && letter2.equals("#")) {
            return -1;
        }

        // Plain string order on the one-letter keys.
        if (!letter1.equals(letter2)) {
            return letter1.compareTo(letter2);
        }

        return o1.getTitle().compareTo(o2.getTitle());
    }
}
