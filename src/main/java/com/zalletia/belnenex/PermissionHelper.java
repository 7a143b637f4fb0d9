package com.zalletia.belnenex;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

/**
 * Request codes: 0 storage, 2 audio, 3 camera. Code 1 is the result code of the overlay settings
 * screen, not a permission request, so onPermissionResult has no case for it.
 */
final class PermissionHelper {
    private static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] OVERLAY_PERMISSIONS = {"android.permission.SYSTEM_ALERT_WINDOW"};
    private static final String[] AUDIO_PERMISSIONS = {"android.permission.RECORD_AUDIO"};
    private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};

    /**
     * Each granted code runs the same action its request method runs directly when the permission
     * is already held.
     */
    static void onPermissionResult(MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (permission.PermissionCompat.verifyPermissions(grantResults)) {
                    activity.connectLastDevice();
                }
                break;
            case 2:
                if (permission.PermissionCompat.verifyPermissions(grantResults)) {
                    activity.openFloatToolPlaceholder();
                }
                break;
            case 3:
                if (permission.PermissionCompat.verifyPermissions(grantResults)) {
                    activity.openQrScanner();
                }
                break;
            default:
                break;
        }
    }

    static void requestAudioPermission(MainActivity activity) {
        if (permission.PermissionCompat.hasPermissions(activity, AUDIO_PERMISSIONS)) {
            activity.openFloatToolPlaceholder();
        } else {
            ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, 2);
        }
    }

    static void requestOverlayPermission(MainActivity activity) {
        // Overlay access is granted from a system settings screen rather than the runtime dialog,
        // so both the permission and Settings.canDrawOverlays are checked.
        if (permission.PermissionCompat.hasPermissions(activity, OVERLAY_PERMISSIONS) || Settings.canDrawOverlays(activity)) {
            activity.startScreenMirror();
        } else {
            // The "package:" URI opens the overlay page for this app only.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 1);
        }
    }

    static void requestStoragePermission(MainActivity activity) {
        if (permission.PermissionCompat.hasPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.connectLastDevice();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 0);
        }
    }

    static void requestCameraPermission(MainActivity activity) {
        if (permission.PermissionCompat.hasPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.openQrScanner();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 3);
        }
    }
}
