/*
 * Static pass-through helpers that ask the given Context for a permission's grant state and for
 * the app's external files directories.
 */
package compat;

import android.content.Context;

import java.io.File;

/**
 * Permission state and the app's external files folders.
 */
public class PermissionChecker {

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
