/*
 * Keeps a remote-control link alive from a background thread and acts on the control replies the
 * peer sends back. The constructor passes sender.sendRaw a '#'-separated greeting with the device
 * name, local IP, Wi-Fi speed and signal level. run then loops while running is true, sending
 * numbered heartbeats and reading replies from the app's transfer socket. start must be called
 * before the loop begins, or run returns at once, and stop ends the loop after the current pass.
 */
package belnenex.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivityV2;
import belnenex.remote2.RemoteControlClient;
import deviceinfo.DeviceInfo;
import netinfo.WifiNetworkInfo;

import java.io.InputStream;

public class HeartbeatClient implements Runnable {

	private Context context;
	private ContextApp app;
	private RemoteControlClient sender;
	private int counter;
	/**
	 * volatile so that a stop() from another thread is seen by the loop.
	 */
	private volatile boolean running;
	/**
	 * Shared by all instances; while it is null, the password and mirror-control replies are
	 * ignored.
	 */
	public static Listener listener;
	public interface Listener 
    { 
        public void onScreenRequest(int type);
    }
	
	public HeartbeatClient(Context context, ContextApp app) {
		this.context = context;
		this.app = app;
		sender = new RemoteControlClient(app);
		String deviceName = DeviceInfo.getDeviceName(context);
		String localIp = WifiNetworkInfo.getLocalIp(context);
		int signalLevel = WifiNetworkInfo.getWifiSignalLevel(context);
		int wifiSpeed = WifiNetworkInfo.getWifiSpeed(context);
		String greeting = "sayHi#1#" + localIp + "#" + wifiSpeed + "#" + signalLevel + "#" + deviceName;
		sender.sendRaw(greeting);
	}

	private void handleCommand(String command) {
		if (!TextUtils.isEmpty(command)) {
			// Commands are lowercased before the substring checks, and only the first matching
			// branch runs for a given reply.
			command = command.toLowerCase().trim();
			if (command.contains("disconnectscreenmirror")) {
				if (RemoteMainActivity.getInstance() != null) {
					RemoteMainActivity.getInstance().finish();
				}
				if (RemoteMainActivityV2.getInstance() != null) {
					RemoteMainActivityV2.getInstance().finish();
				}
			} else if (command.contains("needcheckscreenpwd")){
				if (listener != null) {
					// For "needcheckscreenpwd#1" the text after "pwd#" is "1", which gives state
					// 1. A non-digit or empty remainder throws, and the exception is caught in
					// heartbeatLoop.
					String[] result = command.split("pwd#");
					if (result.length > 1) {
						int state = Integer.parseInt(result[1].substring(0, 1));
						listener.onScreenRequest(state);
					}
				}
			} else if (command.contains("checkmirrorcontrol")){
				if (listener != null) {
					// For "checkmirrorcontrol#0" the mode is 0; parse failures are handled as in
					// the password branch.
					String[] result = command.split("control#");
					if (result.length > 1) {
						int mode = Integer.parseInt(result[1].substring(0, 1));
						// The toast is posted to the main looper because this code runs on the
						// heartbeat thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								// Mode 1, mode 0 and any other digit each show a different long
								// toast.
								if (mode == 1) {
									Toast.makeText(context, "此时接收端可以连接", Toast.LENGTH_LONG).show();
								} else if (mode == 0) {
									Toast.makeText(context, "此时接收端拒绝连接", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(context, "此时接收端没有开启控制权限 拒绝连接", Toast.LENGTH_LONG).show();
								}
							}
						});

					}
				}
			} 

		}

	}

	// Sends a heartbeat about every 1.5 s (a read of up to 500 ms, then 1 s of rest, also after a
	// failed read) and handles any reply read within the socket timeout.
	private void heartbeatLoop() {
		while (running) {
			try {
				// The counter wraps to 0 instead of overflowing, so after Integer.MAX_VALUE the
				// next message is "heartbeat#0".
				if (counter < Integer.MAX_VALUE)
					counter++;
				else {
					counter = 0;
				}
				String heartbeat = "heartbeat#" + counter;
				sender.sendRaw(heartbeat);
				
				InputStream is = app.getTransferSocket().getInputStream();
				byte[] buf =  new byte[1024];
				// Without the timeout, read could block with no limit and no further heartbeats
				// would be sent; a timeout throws and is caught below.
				app.getTransferSocket().setSoTimeout(500);
				// A single read of up to 1024 bytes, decoded with the default charset; a reply
				// split across reads is handled piece by piece.
				int n = is.read(buf);
				if (n > 0) {
					String command = new String(buf, 0, n);
					handleCommand(command);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// An interrupt is ignored, so only stop() ends the loop.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

	}

	public void start() {
		running = true;
	}
	
	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		heartbeatLoop();
	}
}
