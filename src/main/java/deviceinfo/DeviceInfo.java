package deviceinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The phone's name as the box shows it.
 */
public class DeviceInfo {

    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MODEL;
    }
}
