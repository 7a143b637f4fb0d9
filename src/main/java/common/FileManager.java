/*
 * One shared instance per process lists the storage roots, a directory's entries and the media
 * found on storage. The media lists are filled by one recursive walk from each root, kept until
 * the scanned flag is cleared, and rebuilt on the next getter call after the MediaStore observer
 * clears it. The getters return the internal lists themselves, so a rescan clears and refills
 * lists that callers may still hold. release unregisters the observer and drops the shared
 * instance, so the next getInstance builds a new one.
 */
package common;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalletia.belnenex.MimeTypeHelper;
import com.zalletia.belnenex.filesearch.FileUtils;
import com.zalletia.belnenex.filesearch.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The phone's files for the browser screens: the storage roots, a directory's entries and the
 * media found under the roots. The media lists are scanned once and scanned again after MediaStore
 * reports a change, which is also passed on to the RefreshListener.
 */
public class FileManager {
    public interface RefreshListener {
        void onRefresh();
    }

    private static FileManager instance;

    private final Context context;
    private final ContentObserver mediaObserver;
    private RefreshListener refreshListener;
    private ArrayList<File> roots;
    private boolean scanned;
    private final ArrayList<File> videos = new ArrayList<>();
    private final ArrayList<File> audios = new ArrayList<>();
    private final ArrayList<File> apks = new ArrayList<>();
    private final ArrayList<File> documents = new ArrayList<>();
    private final ArrayList<File> imageFolders = new ArrayList<>();

    /** Folders first, then by name. */
    private static final Comparator<File> ORDER = (a, b) -> a.isDirectory() != b.isDirectory()
            ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());

    private FileManager(Context context) {
        this.context = context.getApplicationContext();
        // The observer runs on the main looper and only clears the flag and notifies; the rescan
        // itself happens inside whichever media getter is called next.
        mediaObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                scanned = false;
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        };
        // With notifyForDescendants true, a change to any item under the external files collection
        // reaches the observer.
        this.context.getContentResolver().registerContentObserver(
                MediaStore.Files.getContentUri("external"), true, mediaObserver);
    }

    /**
     * The context passed on later calls is ignored once the instance exists.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context);
        }
        return instance;
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void release() {
        context.getContentResolver().unregisterContentObserver(mediaObserver);
        refreshListener = null;
        // The instance is only dropped if it is still this one, so releasing an older instance
        // leaves a newer one in place.
        synchronized (FileManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The mounted storage roots, found once per instance. */
    public ArrayList<File> getRootFiles() {
        // Roots are looked up once and never refreshed for the life of this instance.
        if (roots == null) {
            roots = StorageUtils.getStorageDirectories(context);
        }
        return roots;
    }

    public boolean isRoot(File file) {
        String path = file.getAbsolutePath();
        for (File root : getRootFiles()) {
            String rootPath = root.getAbsolutePath();
            // True when the file is a root or an ancestor of one. Example: with root
            // /storage/emulated/0, path /storage becomes the prefix /storage/, which matches, so
            // /storage also counts as a root.
            if (rootPath.equals(path) || rootPath.startsWith(path.endsWith("/") ? path : path + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entries of dir, folders first; the first element is the up-marker, a file named ".#"
     * in dir's parent, except in the one root, which has nothing above it to go up to.
     */
    public ArrayList<File> listFiles(File dir) {
        ArrayList<File> files = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!entry.isHidden()) {
                    files.add(entry);
                }
            }
        }
        // Sorting happens before the up-marker is inserted, so the marker always stays first.
        Collections.sort(files, ORDER);
        // The marker is left out only when there is exactly one root and dir is that root or above
        // it; with several roots even a root's listing gets one.
        if (getRootFiles().size() > 1 || !isRoot(dir)) {
            files.add(0, new File(dir.getParentFile(), ".#"));
        }
        return files;
    }

    public boolean isImage(File file) {
        return FileUtils.isImageFile(file);
    }

    /** The image files directly in dir, by name. */
    public ArrayList<File> getImages(File dir) {
        ArrayList<File> images = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (isImage(entry)) {
                    images.add(entry);
                }
            }
        }
        // Every entry here is a file, so ORDER reduces to a case-insensitive name sort.
        Collections.sort(images, ORDER);
        return images;
    }

    public ArrayList<File> getVideos() {
        scan();
        return videos;
    }

    public ArrayList<File> getAudios() {
        scan();
        return audios;
    }

    public ArrayList<File> getApks() {
        scan();
        return apks;
    }

    public ArrayList<File> getDocuments() {
        scan();
        return documents;
    }

    /** The folders that hold images directly. */
    public ArrayList<File> getImageFolders() {
        scan();
        return imageFolders;
    }

    /**
     * The lists are cleared first, so after a rescan they hold only what this walk found.
     */
    private synchronized void scan() {
        if (scanned) {
            return;
        }
        videos.clear();
        audios.clear();
        apks.clear();
        documents.clear();
        imageFolders.clear();
        for (File root : getRootFiles()) {
            scanDirectory(root);
        }
        scanned = true;
    }

    private void scanDirectory(File dir) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        boolean hasImage = false;
        for (File entry : entries) {
            if (entry.isHidden()) {
                continue;
            }
            if (entry.isDirectory()) {
                // Subfolders are scanned during the loop, so a folder with images is added to
                // imageFolders after any of its subfolders with images.
                scanDirectory(entry);
                continue;
            }
            // Tests run in order video, audio, APK, document, image, and a file matched earlier is
            // not tested later; images are not collected one by one, only their folder is, once.
            String mimeType = MimeTypeHelper.getMimeType(entry.getName());
            if (mimeType.startsWith("video/")) {
                videos.add(entry);
            } else if (mimeType.startsWith("audio/")) {
                audios.add(entry);
            } else if (FileUtils.isApkFile(entry)) {
                apks.add(entry);
            } else if (FileUtils.isDocumentFile(entry)) {
                documents.add(entry);
            } else if (isImage(entry)) {
                hasImage = true;
            }
        }
        if (hasImage) {
            imageFolders.add(dir);
        }
    }
}
