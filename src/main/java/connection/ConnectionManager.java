/*
 * Process-wide holder of the box's address that starts the HeartBeatServer service when a
 * connection is made and stops it on disconnect.
 */
package connection;

import android.content.Context;
import android.content.Intent;

import com.zalletia.belnenex.HeartBeatServer;

/**
 * Keeps the address of the box; while connected, HeartBeatServer keeps the control connection
 * alive.
 */
public class ConnectionManager {
    private static ConnectionManager instance;

    private final Context context;
    private String deviceIp;

    private ConnectionManager(Context context) {
        // The application context is kept, not the caller's, because this instance lives for the
        // whole process.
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
        // The host given here replaces any address stored earlier through setDeviceIp.
        deviceIp = host;
        context.startService(new Intent(context, HeartBeatServer.class));
    }

    public void onDisconnected() {
        // Only the service is stopped; the stored address is kept.
        context.stopService(new Intent(context, HeartBeatServer.class));
    }
}
