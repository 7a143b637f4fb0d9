package base;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalletia.remotedebug.RemoteServer;

/**
 * The application base: an uncaught exception starts RemoteServer, which uploads the crash
 * report, and is then handed on to the handler that was installed before.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                Intent intent = new Intent(this, RemoteServer.class);
                intent.putExtra("apk_name", getPackageName());
                intent.putExtra("version_code", String.valueOf(
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
                intent.putExtra("main_package", getClass().getPackage().getName());
                intent.putExtra("device_msg", Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT);
                intent.putExtra("stack_trace", Log.getStackTraceString(error));
                startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
