/*
 * Static helpers for file handling: copying a content URI into the app's own storage folder,
 * classifying files by a MIME type derived from the extension, resizing and saving bitmaps, asking
 * the media scanner to index a file, launching a document picker, and reading or writing default
 * shared preferences. Copying starts in copyFileAsOwn, which reads the display name and opens the
 * stream, then moves to copyInputStreamToFile, which writes on a background thread and reports
 * through CopyFileAsOwnCallback. The copy target comes from StorageUtils.appSpecificPath, so
 * StorageUtils.listAllStorage must run first to set it. Every type check goes through getExtension
 * and then getMimeType.
 */
package com.zalletia.belnenex.filesearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();
    /**
     * MIME strings compared against getMimeType results; isDocumentFile matches the DOC, PPT, XLS
     * and PDF ones by substring and the OpenXML ones exactly.
     */
    public static final String MIME_TYPE_TXT = "text/plain";
    public static final String MIME_TYPE_DOC = "application/msword";
    public static final String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_TYPE_PPT = "application/vnd.ms-powerpoint";
    public static final String MIME_TYPE_MSPOWERPOINT = "application/mspowerpoint";
    public static final String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    public static final String MIME_TYPE_XLS = "application/vnd.ms-excel";
    public static final String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Request code that pickFile passes to startActivityForResult; the result delivered back to
     * the activity carries this code.
     */
    public static final int REQ_CODE_PICK_DOCS = 0x2022;
    private FileUtils() {
    }

    /**
     * Returns true when anything already exists at the path, even a plain file; otherwise returns
     * the result of mkdirs, which also creates missing parent folders and is false if creation
     * fails.
     */
    public static boolean checkFolder(String path) {
        File folder = new File(path);
        if (folder.exists()) {
            return true;
        }
        return folder.mkdirs();
    }

    /**
     * 在外部存储模拟拷贝
     */
    public static void copyFileAsOwn(@NonNull Context context, @NonNull Uri uri, @NonNull CopyFileAsOwnCallback callback) {

        // Fallback name, kept if the cursor query or column read throws before a name is assigned.
        String fileName = "default_file_name";

        // The provider is queried for all columns, but only DISPLAY_NAME is read; a null cursor
        // throws inside the try below and is caught, so the fallback name stays.
        Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            // Only the first row of the result is used.
            returnCursor.moveToFirst();

            fileName = returnCursor.getString(nameIndex);

            Log.d(TAG, "file name : " + fileName);

        } catch (Exception e) {
            Log.e(TAG, "error: " + e);

        } finally {
            if (returnCursor != null) {
                returnCursor.close();
            }
        }

        // keep only the last path segment so the name cannot leave the target folder
        if (fileName != null) {
            // For a display name such as ../x/report.pdf this yields report.pdf.
            fileName = new File(fileName).getName();
        }

        // The target is appSpecificPath plus the name, e.g. <dir>/report.pdf; a file already there
        // is replaced by the copy.
        String filePath = String.format(StorageUtils.appSpecificPath + "/%s", fileName);

        File file = new File(filePath);

        InputStream inputStream = null;
        try {
            // If the URI cannot be opened, the exception goes to saveError.
            inputStream = context.getContentResolver().openInputStream(uri);
            // Ownership of the stream passes here: copyInputStreamToFile closes it on its worker
            // thread, so this method must not close it, and it returns before copying finishes.
            copyInputStreamToFile(inputStream, file, callback);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.saveError(e);
        }

    }

    /**
     * Receives the outcome of copyFileAsOwn, at most one call per copy: saveError runs
     * synchronously when the URI cannot be opened, otherwise saveSuccess or saveError runs on the
     * background copy thread, so implementations that touch the UI must switch threads themselves.
     */
    public interface CopyFileAsOwnCallback {
        /**
         * 保存成功，返回的 File 即为所存文件
         */
        void saveSuccess(File file);

        void saveError(Exception e);
    }

    /**
     * 文件拷贝
     */
    private static void copyInputStreamToFile(@NonNull final InputStream in, @NonNull final File file, @NonNull final CopyFileAsOwnCallback callback) {

        // The copy runs on a new thread, so the caller is not blocked; both callbacks also fire on
        // this thread.
        new Thread(() -> {
            OutputStream out = null;
            Exception exception = null;
            try {
                if (file.exists()) {
                    file.delete();
                }

                out = new FileOutputStream(file);
                // Copies in 1 KB chunks until read returns -1 at end of stream; for example a
                // 2500-byte source takes three reads of 1024, 1024 and 452 bytes.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                // The failure is kept so the callback can report it after both streams are closed.
                exception = e;
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    // The input stream is closed here even on success, which is why callers hand
                    // it over and do not close it.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The callback runs only after cleanup, so a saveSuccess receiver gets a closed file.
            if (exception == null) {
                callback.saveSuccess(file);
            } else {
                callback.saveError(exception);
            }
        }).start();

    }

    /**
     * Each preference helper uses the app's default SharedPreferences, so a key written by
     * putBoolean is what getBoolean reads; def is returned only when the key is absent.
     */
    public static boolean getBoolean(@NonNull Context context, @NonNull String key, boolean def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, def);
    }


    /**
     * apply() writes to disk asynchronously, but in-memory reads see the new value at once.
     */
    public static void putBoolean(@NonNull Context context, @NonNull String key, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void saveString(String savePattern, String nextIndex, boolean isVideo) {
    }

    @NonNull
    public static String getString(@NonNull Context context, @NonNull String key, @NonNull String def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, def);
    }

    public static void putString(@NonNull Context context, @NonNull String key, @NonNull String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(key, value).apply();
    }


    public static boolean isDocumentFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        boolean isDocument = false;
        String mimeType = getMimeType(file);
        if (mimeType.contains(MIME_TYPE_DOC) ||
                mimeType.equals(MIME_TYPE_DOCX) ||
                mimeType.contains(MIME_TYPE_PPT) ||
                mimeType.equals(MIME_TYPE_PPTX) ||
                mimeType.contains(MIME_TYPE_XLS) ||
                mimeType.equals(MIME_TYPE_XLSX) ||
                mimeType.contains(MIME_TYPE_PDF)) {
            isDocument = true;
        }

        return isDocument;
    }

    /**
     * Unlike isDocumentFile, requires an existing regular file; any image, audio or video type is
     * accepted by prefix, and the text, office and PDF types only by exact match.
     */
    public static boolean isMediaFile(File file) {
        if (file == null) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        boolean isMedia = false;
        String mimeType = getMimeType(file);
        if (mimeType.contains("image/") ||
                mimeType.contains("audio/") ||
                mimeType.contains("video/") ||
                mimeType.equals(MIME_TYPE_TXT) ||
                mimeType.equals(MIME_TYPE_DOC) ||
                mimeType.equals(MIME_TYPE_DOCX) ||
                mimeType.equals(MIME_TYPE_PPT) ||
                mimeType.equals(MIME_TYPE_PPTX) ||
                mimeType.equals(MIME_TYPE_XLS) ||
                mimeType.equals(MIME_TYPE_XLSX) ||
                mimeType.equals(MIME_TYPE_PDF)) {
            isMedia = true;
        }

        return isMedia;
    }

    /**
     * True for an existing regular file whose extension maps to an image/ type; content is never
     * read, so a PNG renamed to .txt returns false.
     */
    public static boolean isImageFile(File file) {
        if (file == null) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        boolean isImage = false;
        String mimeType = getMimeType(file);
        if (mimeType.contains("image/")) {
            isImage = true;
        }
        return isImage;
    }

    /**
     * Compares the lowercase extension, so APP.APK counts; the file does not have to exist.
     */
    public static boolean isApkFile(File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        if (getExtension(file).equals("apk")) {
            return true;
        }
        return false;
    }

    /**
     * @param file
     * @return lowercase ext, such as jpg, gif
     */
    public static String getExtension(File file) {
        // Text after the last dot of the lowercased final name segment: photo.JPG gives jpg,
        // archive.tar.gz gives gz, and README or photo. give an empty string; dots in folder names
        // are ignored.
        String extension = "";
        String fileName = file.getName().toLowerCase();
        if (!fileName.contains(".")) {
            return extension;
        }
        extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        return extension;
    }

    /**
     * @param file
     * @return mime type, such as image/png, text/plain etc.
     */
    public static String getMimeType(File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mimeType = myMime.getMimeTypeFromExtension(getExtension(file));
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        return mimeType;
    }

    public static void scanFile(Context context, File file) {
        // Asks the media scanner, by broadcast, to index this one file so media queries can find
        // it; the call returns at once.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Retrieves a re-sized bitmap
     *
     * @param filePath  file to retrieve
     * @param maxWidth  of bitmap
     * @param maxHeight of bitmap
     * @return bitmap
     */
    public static Bitmap getSizedBitmap(String filePath, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        // get bounds to check image size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads dimensions into options and allocates no pixels, so decodeFile
        // returns null here and the recycle below usually has nothing to free.
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(filePath, options);
        // set sample-size if needed to resize
        float imageWidth = options.outWidth;
        float imageHeight = options.outHeight;
        // Each ratio is rounded up and the larger wins, so both sides fit: 4000x3000 with max
        // 1000x1000 gives 4 and 3, so sampleSize is 4 and the result is about 1000x750. If the
        // bounds pass fails, outWidth and outHeight are -1, both ratios become 0 and sampleSize
        // stays 1.
        int widthSampleSize = (int) Math.ceil(imageWidth / (float) maxWidth);
        int heightSampleSize = (int) Math.ceil(imageHeight / (float) maxHeight);
        int sampleSize = 1;
        if (widthSampleSize >= heightSampleSize && widthSampleSize >= 1) {
            sampleSize = widthSampleSize;
        } else if (heightSampleSize >= widthSampleSize && heightSampleSize >= 1) {
            sampleSize = heightSampleSize;
        }
        // get image re-sized
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = BitmapFactory.decodeFile(filePath, options);
        return bitmap;
    }


    public static void saveBitmap(Bitmap bitmap, File file) {
        // A null bitmap is ignored; the parent folder is created first so the output stream can
        // open.
        if (bitmap == null) return;
        String parent = file.getParent();
        checkFolder(parent);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect; errors are only printed, and
            // the caller gets no return value to detect them.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 请求选择文件
     *
     * @param activity holder activity
     */
    public static void pickFile(@NonNull Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        Intent chooserIntent;
        try {
            chooserIntent = Intent.createChooser(intent, "Choose file");
            activity.startActivityForResult(chooserIntent, REQ_CODE_PICK_DOCS);
        } catch (Exception e) {
            Log.e("miao", "Unable to resolve Intent.ACTION_OPEN_DOCUMENT");
        }
    }
}
