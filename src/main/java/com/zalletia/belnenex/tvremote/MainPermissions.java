/*
 * Gates three RemoteMainActivity actions on runtime permissions: screen capture on storage, the
 * live connection on storage plus camera, and opening a file on storage. Each request method runs
 * its action at once when PermissionCompat reports the permissions held; otherwise it asks with
 * request code 4, 5 or 6. The activity passes its result to handlePermissionResult, which runs the
 * matching action when PermissionCompat.verifyPermissions accepts the grant results. For file
 * opening, the path and option wait in a static pending callback until that result arrives.
 */
package com.zalletia.belnenex.tvremote;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.PermissionCallback;
import permission.PermissionCompat;

final class MainPermissions {

    private static final String[] storagePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] cameraPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    private static final String[] mediaPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * A WeakReference keeps this statically held callback from keeping the activity reachable; if
     * the activity has been collected, a grant does nothing.
     */
    private static final class PendingStorageAction implements PermissionCallback {
        private final WeakReference<RemoteMainActivity> activityRef;
        private final String filePath;
        private final int option;

        private PendingStorageAction(RemoteMainActivity activity, String filePath, int option) {
            activityRef = new WeakReference<>(activity);
            this.filePath = filePath;
            this.option = option;
        }

        @Override
        public void onGranted() {
            RemoteMainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.openProFile(filePath, option);
        }
    }

    /**
     * Holds one pending file request only, so a second request made before the result replaces the
     * first.
     */
    private static PermissionCallback pendingAction;

    static void requestStoragePermission(RemoteMainActivity activity) {
        if (PermissionCompat.hasPermissions(activity, storagePermissions)) {
            activity.captureScreen();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 4);
        }
    }

    /**
     * Request codes other than 4, 5 and 6 are ignored.
     */
    static void handlePermissionResult(RemoteMainActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 4) {
            if (PermissionCompat.verifyPermissions(grantResults)) {
                activity.captureScreen();
            }
            return;
        }
        if (requestCode == 5) {
            if (PermissionCompat.verifyPermissions(grantResults)) {
                activity.connectAndOpenLive();
            }
            return;
        }
        if (requestCode == 6) {
            if (PermissionCompat.verifyPermissions(grantResults) && pendingAction != null) {
                pendingAction.onGranted();
            }
            // Cleared on denial as well, so a later grant cannot run an old file request.
            pendingAction = null;
        }
    }

    static void requestCameraPermission(RemoteMainActivity activity) {
        if (PermissionCompat.hasPermissions(activity, cameraPermissions)) {
            activity.connectAndOpenLive();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 5);
        }
    }

    static void runWithStoragePermission(RemoteMainActivity activity, String filePath, int option) {
        if (PermissionCompat.hasPermissions(activity, mediaPermissions)) {
            activity.openProFile(filePath, option);
        } else {
            // Stored before asking, so it is already in place when handlePermissionResult receives
            // code 6.
            pendingAction = new PendingStorageAction(activity, filePath, option);
            ActivityCompat.requestPermissions(activity, mediaPermissions, 6);
        }
    }
}
