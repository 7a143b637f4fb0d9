/*
 * Reads the current Wi-Fi connection's IP address, signal level and link speed from WifiManager.
 */
package netinfo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi address, signal level and link speed.
 */
public class WifiNetworkInfo {

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    public static String getLocalIp(Context context) {
        int ip = wifiInfo(context).getIpAddress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    public static int getWifiSignalLevel(Context context) {
        // Maps RSSI onto 5 levels, 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo(context).getRssi(), 5);
    }

    public static int getWifiSpeed(Context context) {
        // WifiInfo reports this in Mbps.
        return wifiInfo(context).getLinkSpeed();
    }
}
