/*
 * Handles the two cache actions on the IntentService worker thread, one intent at a time. It lists
 * the images of the folder in "dir" through FileManager and passes each one to the shared
 * ImageCompressor.
 */
package com.zalletia.belnenex;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

import common.FileManager;

/**
 * Writes compressed copies of the images in the folder named by the extra "dir":
 * CACHE_480X320 runs ImageCompressor.compress720p, CACHE_1920X1080 compress1080p.
 */
public class ImageCacheService extends IntentService {
    public static final String ACTION_CACHE_480X320 = "com.zalletia.belnenex.intent.CACHE_480X320";
    public static final String ACTION_CACHE_1920X1080 = "com.zalletia.belnenex.intent.CACHE_1920X1080";

    public ImageCacheService() {
        super("ImageCacheService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String dir = intent.getStringExtra("dir");
        // With no folder there is nothing to list, so the intent is dropped.
        if (dir == null) {
            return;
        }
        ImageCompressor compressor = ImageCompressor.getInstance(this);
        // Any action other than the 1920x1080 one, even a missing action, takes the 720p branch.
        boolean fullHd = ACTION_CACHE_1920X1080.equals(intent.getAction());
        for (File image : FileManager.getInstance(this).getImages(new File(dir))) {
            if (fullHd) {
                compressor.compress1080p(image);
            } else {
                compressor.compress720p(image);
            }
        }
    }
}
