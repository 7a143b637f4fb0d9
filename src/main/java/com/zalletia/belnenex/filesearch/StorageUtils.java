/*
 * Finds storage volumes from the app's external files directories and keeps two pieces of static
 * state: appSpecificPath, used by FileUtils.copyFileAsOwn, and totalStorages, read by
 * isExternalStorage and isInternalStorage. listAllStorage derives the volume roots and sets
 * appSpecificPath. getStorageDirectories calls it, returns the mounted roots and adds every entry
 * to totalStorages, so it must run before either is...Storage check can return true.
 */
package com.zalletia.belnenex.filesearch;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalletia.belnenex.StoragePaths;

import compat.PermissionChecker;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
    /**
     * Empty until listAllStorage finds a directory under StoragePaths.externalStoragePath.
     * FileUtils.copyFileAsOwn builds its target paths from it.
     */
    public static String appSpecificPath = "";

    private static final String TAG = "belnenex";
    /**
     * Filled only by getStorageDirectories and empty until then.
     */
    private static List<StorageInfo> totalStorages = new ArrayList<>();

    /**
     * Checks whether the path starts with any of the given prefixes
     */
    static boolean startsWith(String[] excludePaths, String dir) {
        for (String prefix : excludePaths) {
            if (dir.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a non-null closeable closed without an IOException.
     */
    public static boolean close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    //获取有效sd列表
    public static List<StorageInfo> getAvailableStorage(@NonNull List<StorageInfo> tmpStorages) {
        // Keeps, in input order, the entries whose path exists as a writable directory and whose
        // isMounted() is true.
        List<StorageInfo> availableDevices = new ArrayList<>();
        for (StorageInfo storageInfo : tmpStorages) {
            File file = new File(storageInfo.path);
            if (file.exists() && file.isDirectory()) {
                if (file.canWrite() && storageInfo.isMounted()) {
                    availableDevices.add(storageInfo);
                }
            }
        }

        return availableDevices;
    }

    @NonNull
    public static ArrayList<File> getStorageDirectories(Context context) {
        ArrayList<File> paths = new ArrayList<>();
        List<StorageInfo> tmpStorages = listAllStorage(context);
        for (StorageInfo storageInfo : tmpStorages) {
            if (storageInfo.isMounted()) {
                paths.add(new File(storageInfo.path));
            }
        }

        totalStorages.addAll(tmpStorages);
        return paths;
    }


    public static boolean isExternalStorage(File path) {

        if (path == null) {
            return false;
        }
        for (StorageInfo storageInfo : totalStorages) {
            // Matches only the exact absolute root of a removable entry, so a folder inside a card
            // returns false.
            if (storageInfo.path.equals(path.getAbsolutePath()) && storageInfo.isRemoveable) {
                return true;
            }
        }
        return false;
    }


    public static boolean isInternalStorage(File path) {
        if (path == null) {
            return false;
        }
        for (StorageInfo storageInfo : totalStorages) {
            if (storageInfo.path.equals(path.getAbsolutePath()) && !storageInfo.isRemoveable) {
                return true;
            }
        }
        return false;
    }

    public static List<StorageInfo> listAllStorage(Context context) {
        StorageInfo sdcardInfo;
        ArrayList<StorageInfo> tempStorages = new ArrayList<>();
        // Each external files dir lies inside one volume: if externalStoragePath is
        // /storage/emulated/0, then /storage/emulated/0/Android/data/pkg/files is the internal
        // volume, while /storage/sdcard1/Android/data/pkg/files is cut at /Android to give the
        // removable root /storage/sdcard1. Both kinds are marked mounted without any further
        // check.
        File[] fileDirs = PermissionChecker.getExternalFilesDirs(context, null);
        for (File f : fileDirs) {
            // An unavailable volume, such as an ejected card, has a null entry.
            if (f == null) {
                continue;
            }
            String filePath = f.getPath();
            String externalRoot = StoragePaths.externalStoragePath;
            if (filePath.startsWith(externalRoot)) {
                // If several dirs match the internal root, the last one wins.
                appSpecificPath = filePath;
                Log.d("miao", "appSpecificPath=" + appSpecificPath);
                //is internal storage
                sdcardInfo = new StorageInfo(externalRoot);
                sdcardInfo.state = "mounted";
                tempStorages.add(sdcardInfo);
            } else if (filePath.contains("/Android")) {
                // is external sdcard
                String path = filePath.substring(0, filePath.indexOf("/Android"));
                sdcardInfo = new StorageInfo(path);
                sdcardInfo.isRemoveable = true;
                sdcardInfo.state = "mounted";
                tempStorages.add(sdcardInfo);
            }
        }

        tempStorages.trimToSize();
        return tempStorages;
    }

}
