/*
 * Listens for Wi-Fi broadcasts and asks the listener to close when Wi-Fi becomes disabled or the
 * network reaches DISCONNECTED.
 */
package streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Ends the live view when Wi-Fi is switched off or its network disconnects.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private final CloseListener listener;

    public WifiStateReceiver(CloseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra gives -1, which never matches, so a broadcast without a state does
            // nothing.
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_DISABLED) {
                listener.onCloseRequested();
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only the DISCONNECTED state closes; states such as DISCONNECTING or CONNECTING are
            // ignored.
            if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                listener.onCloseRequested();
            }
        }
    }
}
