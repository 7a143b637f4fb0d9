/*
 * Scans MediaStore for audio, video, documents and images on one worker thread and publishes each
 * sorted list through its own LiveData. Each getter creates its LiveData on the first call and
 * starts the matching load; the load queues the query and, on its first run, registers a
 * ContentObserver that queues the same load again when that collection changes. Observer callbacks
 * arrive on the main looper but only queue work, and results go back with postValue, so scanning
 * stays off the main thread. A load must follow its getter, because the query posts into the
 * LiveData field the getter creates.
 */
package com.zalletia.belnenex.filesearch;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileSearchVM extends AndroidViewModel {
    /**
     * Fetched by the first load call and shared by all four queries.
     */
    private ContentResolver mContentResolver;
    private ExecutorService mExecutorService;
    /**
     * Main-looper handler on which every observer's onChange is delivered.
     */
    private Handler mHandler;
    /**
     * Each LiveData stays null until its getter runs; that null check makes the first call the
     * only one that starts a load.
     */
    private MutableLiveData<List<AlbumItem>> albums;
    private MutableLiveData<List<AudioItem>> mAudioItems;
    private MutableLiveData<List<DocumentItem>> mDocItems;
    private MutableLiveData<List<VideoItem>> mVideoItems;
    /**
     * Created and registered inside a load task on its first run; since these fields are touched
     * only on the worker thread, their null checks need no lock.
     */
    private ContentObserver audioContentObserver;
    private ContentObserver documentContentObserver;
    private ContentObserver imageContentObserver;
    private ContentObserver videoContentObserver;

    public FileSearchVM(Application application) {
        super(application);
        // One thread runs the loads in turn, so a later scan of a list always posts after an
        // earlier one.
        this.mExecutorService = Executors.newSingleThreadExecutor();
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds one equality clause, e.g. "application/pdf" gives mime_type='application/pdf';
     * queryDocs joins these with OR.
     */
    private String getTypeSelection(String mime_type) {
        return String.format("%1$s='%2$s'", "mime_type", mime_type);
    }

    /**
     * Keeps rows whose file exists and lasts over five seconds, titles them by display name, drops
     * repeated paths and .ogg paths, then sorts by index letter and posts.
     */
    private void queryAudio() {
        Cursor cursor = null;

        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor = this.mContentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A thrown or null query returns without posting, so observers keep the previous list.
        if (cursor == null) {
            return;
        }

        List<AudioItem> audioItems = new ArrayList<>();

        while (cursor.moveToNext()) {
            // _data holds the file path that the item and its existence check are built from.
            int index = cursor.getColumnIndex("_data");
            String path = cursor.getString(index);
            AudioItem item = new AudioItem(path);

            if (!item.isExists()) {
                continue;
            }

            index = cursor.getColumnIndex("duration");
            long duration = cursor.getLong(index);

            // Duration is in milliseconds: a 5000 ms clip is dropped, a 5001 ms clip kept.
            if (duration <= (5 * 1000L)) {
                continue;
            }

            item.setDuration(duration);
            index = cursor.getColumnIndex("_display_name");
            // Also sets the index letter AudioComparator sorts on; a null display name keeps the
            // file name.
            item.setTitle(cursor.getString(index));

            // contains compares by path, so only the first row for a path is kept; each check
            // scans the list.
            if (audioItems.contains(item)) {
                continue;
            }

            // endsWith is case-sensitive, so "song.OGG" is kept.
            if (item.getPathName().endsWith("ogg")) {
                continue;
            }

            audioItems.add(item);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Sorting runs on the worker thread; postValue hands the list to the main thread.
        Collections.sort(audioItems, new AudioComparator());
        this.mAudioItems.postValue(audioItems);
    }

    /**
     * Asks the Files collection for eight document MIME types, keeps existing files once per path
     * and posts them newest first.
     */
    private void queryDocs() {
        Cursor cursor = null;
        // The Files collection holds every media type, so the selection below narrows it.
        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder builder = new StringBuilder();
        builder.append(getTypeSelection("application/msword"));
        builder.append(" OR ").append(getTypeSelection("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        builder.append(" OR ").append(getTypeSelection("application/vnd.ms-powerpoint"));
        builder.append(" OR ").append(getTypeSelection("application/vnd.openxmlformats-officedocument.presentationml.presentation"));
        builder.append(" OR ").append(getTypeSelection("application/mspowerpoint"));
        builder.append(" OR ").append(getTypeSelection("application/vnd.ms-excel"));
        builder.append(" OR ").append(getTypeSelection("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        builder.append(" OR ").append(getTypeSelection("application/pdf"));

        try {
            cursor = this.mContentResolver.query(uri, null, builder.toString(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return;
        }

        List<DocumentItem> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("_data");
            String path = cursor.getString(index);
            DocumentItem fileItem = new DocumentItem(path);

            if (!fileItem.isExists()) {
                continue;
            }

            // Same path-based duplicate check as queryAudio.
            if (list.contains(fileItem)) {
                continue;
            }

            list.add(fileItem);
            Log.d("miao", "add Doc=" + fileItem);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        Collections.sort(list, new FileComparator());
        this.mDocItems.postValue(list);
    }

    /**
     * Groups image files by parent folder into one album each, then posts the albums with camera
     * albums first.
     */
    private void queryImage() {
        Cursor cursor = null;

        try {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor = this.mContentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return;
        }

        List<AlbumItem> list = new ArrayList<>();
        // Keyed by the folder's absolute path, so photos from one folder join one AlbumItem.
        HashMap<String, AlbumItem> albumItems = new HashMap<>();

        while (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("_data");
            String path = cursor.getString(index);
            File file = new File(path);

            if (!file.exists()) {
                continue;
            }

            File parentFile = file.getParentFile();

            if (!parentFile.exists()) {
                continue;
            }

            PhotoItem photoItem = new PhotoItem(file);
            ArrayList<PhotoItem> photos;
            AlbumItem albumItem;

            // A known folder: the photo is appended to that album's list and the album stored
            // again under the same key.
            if (albumItems.containsKey(parentFile.getAbsolutePath())) {
                albumItem = albumItems.get(parentFile.getAbsolutePath());
                photos = albumItem.getPhotos();

                photos.add(photoItem);
                albumItem.setPhotos(photos);
                albumItems.put(parentFile.getAbsolutePath(), albumItem);
            } else {
                // First row seen for a folder: its path becomes the cover, so the cover is the
                // earliest row the cursor returns for that folder.
                index = cursor.getColumnIndex("_data");
                path = cursor.getString(index);
                albumItem = new AlbumItem(file.getParentFile());
                albumItem.setCoverUri(path);
                albumItem.getPhotos().add(photoItem);
                albumItems.put(file.getParentFile().getAbsolutePath(), albumItem);
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        // HashMap values come out in no set order, so the sort defines the final order.
        list.addAll(albumItems.values());
        Collections.sort(list, new AlbumComparator());
        this.albums.postValue(list);
    }

    /**
     * Same filters as queryAudio except the .ogg check, but sorted newest first by modification
     * time.
     */
    private void queryVideo() {
        Cursor cursor = null;

        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cursor = this.mContentResolver.query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return;
        }

        List<VideoItem> videoItems = new ArrayList<>();

        while (cursor.moveToNext()) {
            int index = cursor.getColumnIndex("_data");
            String path = cursor.getString(index);
            VideoItem item = new VideoItem(path);

            if (!item.isExists()) {
                continue;
            }

            index = cursor.getColumnIndex("duration");
            long duration = cursor.getLong(index);

            // Same five-second minimum as audio: 5000 ms is dropped.
            if (duration <= (5 * 1000L)) {
                continue;
            }

            item.setDuration(duration);
            index = cursor.getColumnIndex("_display_name");
            item.setTitle(cursor.getString(index));

            // Drops repeat rows for a path already listed.
            if (videoItems.contains(item)) {
                continue;
            }

            videoItems.add(item);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        Collections.sort(videoItems, new FileComparator());
        this.mVideoItems.postValue(videoItems);
    }

    @Override
    protected void onCleared() {
        // Queued after the loads, which may still register their observers; a change reported
        // after this starts no load.
        mExecutorService.execute(() -> {
            for (ContentObserver observer : new ContentObserver[]{audioContentObserver,
                    documentContentObserver, imageContentObserver, videoContentObserver}) {
                if (observer != null) {
                    getApplication().getContentResolver().unregisterContentObserver(observer);
                }
            }
        });
        // Tasks already queued, including the unregister task, still run; new execute calls are
        // rejected after this.
        mExecutorService.shutdown();
    }

    /**
     * Later calls return the same LiveData without reloading; a reload comes from the observer or
     * a direct loadAlbums call.
     */
    public MutableLiveData<List<AlbumItem>> getAlbums() {
        if (this.albums == null) {
            this.albums = new MutableLiveData<>();
            loadAlbums();
        }

        return this.albums;
    }

    /**
     * Same lazy create-then-load pattern as getAlbums, for audio.
     */
    public MutableLiveData<List<AudioItem>> getAudios() {
        if (this.mAudioItems == null) {
            this.mAudioItems = new MutableLiveData<>();
            loadAudio();
        }

        return this.mAudioItems;
    }

    public MutableLiveData<List<DocumentItem>> getDocs() {
        if (this.mDocItems == null) {
            this.mDocItems = new MutableLiveData<>();
            loadDocs();
        }

        return this.mDocItems;
    }

    public MutableLiveData<List<VideoItem>> getVideo() {
        if (this.mVideoItems == null) {
            this.mVideoItems = new MutableLiveData<>();
            loadVideo();
        }

        return this.mVideoItems;
    }

    /**
     * Each call queues a full rescan of external images. The resolver is set here before the task
     * is queued, so the worker sees it.
     */
    public void loadAlbums() {
        if (this.mContentResolver == null) {
            this.mContentResolver = getApplication().getContentResolver();
        }

        mExecutorService.execute(()
                -> {
            queryImage();

            // Only the first run registers, so repeated reloads leave one observer in place.
            if (this.imageContentObserver == null) {
                this.imageContentObserver = new ContentObserver(this.mHandler) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);

                        // Skips callbacks without a path and those after shutdown, where execute
                        // would throw RejectedExecutionException.
                        if (uri.getPath() == null || mExecutorService.isShutdown()) {
                            return;
                        }

                        loadAlbums();
                    }
                };
                // With notifyForDescendants true, changes to single image rows under this URI also
                // trigger a reload.
                this.getApplication().getContentResolver()
                    .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.imageContentObserver);
            }
        });
    }

    /**
     * Audio counterpart of loadAlbums, with the same one-time observer and resolver setup.
     */
    public void loadAudio() {
        if (this.mContentResolver == null) {
            this.mContentResolver = getApplication().getContentResolver();
        }

        mExecutorService.execute(()
                -> {
            queryAudio();

            if (this.audioContentObserver == null) {
                this.audioContentObserver = new ContentObserver(this.mHandler) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);

                        if (uri.getPath() == null || mExecutorService.isShutdown()) {
                            return;
                        }

                        loadAudio();
                    }
                };

                this.getApplication().getContentResolver()
                    .registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, this.audioContentObserver);
            }
        });
    }

    /**
     * Watches the whole external Files collection, so a change to any file, not only a document,
     * rescans documents.
     */
    public void loadDocs() {
        if (this.mContentResolver == null) {
            this.mContentResolver = getApplication().getContentResolver();
        }

        this.mExecutorService.execute(()
                -> {
            queryDocs();

            if (this.documentContentObserver == null) {
                this.documentContentObserver = new ContentObserver(this.mHandler) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);

                        if (uri.getPath() == null || mExecutorService.isShutdown()) {
                            return;
                        }

                        loadDocs();
                    }
                };

                // Same Files URI the document query reads.
                Uri uri = MediaStore.Files.getContentUri("external");
                this.getApplication().getContentResolver().registerContentObserver(uri, true, this.documentContentObserver);
            }
        });
    }

    /**
     * Video counterpart of loadAlbums; a video change rescans and re-sorts all videos.
     */
    public void loadVideo() {
        if (this.mContentResolver == null) {
            this.mContentResolver = getApplication().getContentResolver();
        }

        mExecutorService.execute(()
                -> {
            queryVideo();

            if (this.videoContentObserver == null) {
                this.videoContentObserver = new ContentObserver(this.mHandler) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);

                        if (uri.getPath() == null || mExecutorService.isShutdown()) {
                            return;
                        }

                        loadVideo();
                    }
                };

                this.getApplication().getContentResolver()
                    .registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this.videoContentObserver);
            }
        });
    }
}
