/*
 * Static helpers that pass each message to android.util.Log under one fixed tag, at debug,
 * verbose, info or error level.
 */
package logging;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log.
 */
public final class AppLogger {
    private static final String TAG = "Belnenex";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AppLogger() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
