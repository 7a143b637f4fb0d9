package com.zalletia.belnenex;

import android.net.Uri;

/**
 * Percent-encodes paths for URLs; '/' is kept, spaces are escaped, since the fields of
 * Openfile and Savefile are separated by spaces.
 */
public final class UrlCodec {
    private UrlCodec() {
    }

    public static String encodePath(String path) {
        return Uri.encode(path, "/");
    }
}
