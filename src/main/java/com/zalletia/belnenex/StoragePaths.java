/*
 * Holds the external storage root's absolute path, read once at class load.
 */
package com.zalletia.belnenex;

import android.os.Environment;

public class StoragePaths
{
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
