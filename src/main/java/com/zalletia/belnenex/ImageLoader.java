/*
 * Loads video thumbnails into ImageViews with an in-memory LRU cache keyed by the video path.
 * displayImage shows a cached bitmap at once; otherwise an AsyncTask reads the thumbnail already
 * saved for the item, or creates one from the video, caches it and writes it to the item's
 * thumbnail path. The result is applied only if the view's tag still holds the same path, which
 * lets recycled list rows drop results meant for earlier items.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.zalletia.belnenex.filesearch.FileUtils;

import java.io.File;

public class ImageLoader {
    private LruCache<String, Bitmap> memoryCache;
    private String targetUrl;
    private ImageView targetView;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (targetView.getTag().equals(targetUrl)) {
                targetView.setImageBitmap((Bitmap) msg.obj);
            }
        }
    };

    @SuppressLint("NewApi")
    public ImageLoader() {
        //缓存大小为最大可用内存的四分之一
        int maxMemory = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE);
        // Capacity is in bytes because sizeOf reports bytes: with a 256 MB heap limit the cache
        // holds about 64 MB of bitmaps before evicting the least recently used.
        memoryCache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    //存入缓存
    public void cacheBitmap(String key, Bitmap bitmap) {
        // The first bitmap stored under a key stays; later ones for the same key are ignored.
        if (getCachedBitmap(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    //缓存中读取
    public Bitmap getCachedBitmap(String key) {
        return memoryCache.get(key);
    }

    //加载缩略图
    public void displayImage(String url, ImageView imageView,
                             VideoBean item) {
        if (getCachedBitmap(url) == null) {
            new LoadImageTask(imageView, url, item).execute(url);
        } else {
            imageView.setImageBitmap(getCachedBitmap(url));
        }
    }


     //缩略图线程
    class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private String url;
        private VideoBean item;

        public LoadImageTask(ImageView imageView, String url, VideoBean item) {
            this.item = item;
            this.imageView = imageView;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Saved thumbnails are bounded by 150 by 150 and are returned without entering the
            // cache, so they are read from disk on each display.
            if (item.isThumbExists()) {
                bitmap = FileUtils.getSizedBitmap(item.getThumbPath(), 150, 150);
                return bitmap;
            } else {
                bitmap = VideoLoader.createThumbnail(url, 70, 50, MediaStore.Video.Thumbnails.MICRO_KIND);
                if (getCachedBitmap(params[0]) == null) {
                    // With no cached entry, a failed creation ends the task with null before
                    // anything is saved.
                    if (bitmap == null) {
                        return null;
                    }
                    cacheBitmap(url, bitmap);
                }
                FileUtils.saveBitmap(bitmap, new File(item.getThumbPath()));
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            //根据tag判定是否显示缩略图（如果快速滑动时，会加载多张缩略图）
            if (imageView.getTag().equals(url)) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
