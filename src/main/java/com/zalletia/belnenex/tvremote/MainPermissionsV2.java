/*
 * Applies the same permission gating to RemoteMainActivityV2, using request codes 7, 8 and 9.
 * Storage guards screen capture, storage plus camera guards openEMyLive, and storage guards
 * opening a file. Each request method acts at once when PermissionCompat reports the permissions
 * held, or asks the system otherwise. The activity hands the result to handlePermissionResult,
 * which runs the matching action when verifyPermissions accepts it. The file request's path and
 * option wait in a static pending callback until the code 9 result.
 */
package com.zalletia.belnenex.tvremote;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.PermissionCallback;
import permission.PermissionCompat;

final class MainPermissionsV2 {
    private static final String[] cameraPermissions;
    private static final String[] mediaPermissions;
    /**
     * Holds at most one pending file request, separate from the one in MainPermissions; a newer
     * request overwrites it.
     */
    private static PermissionCallback pendingAction;
    private static final String[] storagePermissions;

    /**
     * The weak reference means a grant that arrives after the activity is collected does nothing.
     */
    private static final class PendingStorageActionV2 implements PermissionCallback {
        private final WeakReference<RemoteMainActivityV2> activityRef;
        private final String filePath;
        private final int option;

        private PendingStorageActionV2(RemoteMainActivityV2 activity, String filePath, int option) {
            this.activityRef = new WeakReference<>(activity);
            this.filePath = filePath;
            this.option = option;
        }

        public void onGranted() {
            RemoteMainActivityV2 activity = this.activityRef.get();
            if (activity != null) {
                activity.openProFile(this.filePath, this.option);
            }
        }
    }

    static {
        // Filled in this static block rather than at their declarations, with the same contents as
        // the MainPermissions arrays.
        storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
        cameraPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        mediaPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    }

    static void requestStoragePermission(RemoteMainActivityV2 activity) {
        if (PermissionCompat.hasPermissions(activity, storagePermissions)) {
            activity.captureScreen();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 7);
        }
    }

    /**
     * Codes other than 7, 8 and 9 fall through every branch and do nothing.
     */
    static void handlePermissionResult(RemoteMainActivityV2 activity, int requestCode, int[] grantResults) {
        if (requestCode == 7) {
            if (PermissionCompat.verifyPermissions(grantResults)) {
                activity.captureScreen();
            }
        } else if (requestCode == 8) {
            if (PermissionCompat.verifyPermissions(grantResults)) {
                activity.openEMyLive();
            }
        } else if (requestCode == 9) {
            if (PermissionCompat.verifyPermissions(grantResults)) {
                if (pendingAction != null) {
                    pendingAction.onGranted();
                }
            }
            // Cleared whether or not the grant succeeded, so a stale path is never opened later.
            pendingAction = null;
        }
    }

    static void requestCameraPermission(RemoteMainActivityV2 activity) {
        if (PermissionCompat.hasPermissions(activity, cameraPermissions)) {
            activity.openEMyLive();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 8);
        }
    }

    static void runWithStoragePermission(RemoteMainActivityV2 activity, String filePath, int option) {
        if (PermissionCompat.hasPermissions(activity, mediaPermissions)) {
            activity.openProFile(filePath, option);
            return;
        }
        // Set before the request so that the code 9 result finds it.
        pendingAction = new PendingStorageActionV2(activity, filePath, option);
        ActivityCompat.requestPermissions(activity, mediaPermissions, 9);
    }
}
