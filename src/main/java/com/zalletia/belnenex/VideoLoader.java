/*
 * Lists the phone's videos by querying MediaStore for path and duration, newest modified first. It
 * builds a VideoBean for each row whose file is on disk. createThumbnail renders a video frame and
 * scales it for those thumbnail paths.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

/**
 * The phone's videos from MediaStore, and their thumbnails.
 */
public class VideoLoader {

    /**
     * Every listed video whose file exists; thumbnails are cached under the app's cache folder,
     * named like ImageCompressor's copies ('/' becomes '$').
     */
    public static ArrayList<VideoBean> loadVideos(Context context) {
        ArrayList<VideoBean> videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        // A null cursor means the query could not run, and the empty list is returned.
        if (cursor == null) {
            return videos;
        }
        File thumbDir = new File(context.getCacheDir(), "thumbs");
        while (cursor.moveToNext()) {
            String path = cursor.getString(0);
            // Rows whose path is null or whose file no longer exists are skipped.
            if (path == null || !new File(path).exists()) {
                continue;
            }
            // Only the path is built here; no file is written. For example, "/sdcard/a.mp4"
            // becomes "$sdcard$a.mp4.png" in the "thumbs" folder of the cache dir.
            String thumbPath = new File(thumbDir, path.replace("/", "$") + ".png").getAbsolutePath();
            videos.add(new VideoBean(path, cursor.getInt(1), thumbPath));
        }
        cursor.close();
        return videos;
    }

    public static Bitmap createThumbnail(String path, int width, int height, int kind) {
        // null means no frame could be taken from the video, and the caller gets null.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        if (bitmap == null) {
            return null;
        }
        // OPTIONS_RECYCLE_INPUT frees the full-size frame once the scaled copy is made.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
