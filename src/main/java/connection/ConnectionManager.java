package connection;

import android.content.Context;

/**
 * Keeps the state of the connection to the box: its address and whether it is connected.
 */
public class ConnectionManager {
    private static ConnectionManager instance;

    private final Context context;
    private String deviceIp;
    private String connectedHost;

    private ConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    public void setDeviceIp(String ip) {
        deviceIp = ip;
    }

    public void onConnected(String host) {
        connectedHost = host;
        deviceIp = host;
    }

    public void onDisconnected() {
        connectedHost = null;
    }

    public boolean isConnected() {
        return connectedHost != null;
    }
}
