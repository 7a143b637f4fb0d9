/*
 * Reads and writes single booleans in the app's default SharedPreferences.
 */
package helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Booleans kept in the app's default SharedPreferences.
 */
public class PrefsHelper {

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply saves asynchronously, so this returns at once and a read in the same process
        // already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
