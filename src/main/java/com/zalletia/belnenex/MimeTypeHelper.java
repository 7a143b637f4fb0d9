package com.zalletia.belnenex;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a file from its extension; never null.
 */
public final class MimeTypeHelper {
    private MimeTypeHelper() {
    }

    public static String getMimeType(String path) {
        String type = null;
        int dot = path.lastIndexOf('.');
        // The dot must come after the last '/'. So "dir.v1/file" has no extension, and "a/b.JPG"
        // looks up "jpg".
        if (dot >= 0 && dot > path.lastIndexOf('/')) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    path.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        return type == null ? "*/*" : type;
    }
}
