/*
 * Keeps the control link alive as a started service. Each start fetches the server's features on a
 * separate thread and restarts a heartbeat loop that writes a HeartBeat message on the control
 * socket every 3 seconds. On a SocketException while running, it closes the socket, connects again
 * to the stored host and port, installs the new socket through ContextApp and sends auth. After
 * three straight failed reconnects it sends the user to FindDeviceActivity and stops itself. The
 * stopped flag and the single pending handler message govern the loop.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.belnenex.client.pdp.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service {

	private ContextApp app;

	/**
	 * Starts true. onStart clears it, and onDestroy or giving up sets it; while it is true the
	 * loop neither reconnects nor reschedules.
	 */
	private boolean stopped = true;
	
	/**
	 * Counts consecutive failed reconnects; a successful heartbeat or reconnect resets it to 0.
	 */
	private int failCount = 0;   

	/**
	 * Bound to the looper of the thread that creates the service, so heartbeats, reconnects and
	 * toasts run there, one message at a time.
	 */
	private Handler heartbeatHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (app != null && app.getSocket() != null) {
				Socket socket = app.getSocket();
				try {
					sendHeartBeat(socket);
				} catch (Exception e) {
					e.printStackTrace();
					// Only a SocketException leads to a reconnect; other errors are logged, and
					// the next beat is still scheduled.
					if ((e instanceof SocketException) && !stopped) {
					    if (app.getSocket() != null) {
                            try {
                                app
                                        .getSocket().getInputStream()
                                        .close();
                                app
                                        .getSocket().getOutputStream()
                                        .close();
                                app.getSocket().close();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
					    socket = new Socket();
					    try {
							// Connects to the stored host and port with a 3000 ms limit. reconnect
							// then installs the socket through setConnection, which sets the 500
							// ms timeout again and calls onConnected, and sendAuth announces the
							// client again.
							socket.connect(new InetSocketAddress(InetAddress.getByName(app.getHost()), app.getPort()), 3000);
							socket.setSoTimeout(500);
							app.reconnect(socket, true);
							sendAuth(app.getLocalPort(), "Onelong");
							Log.i("com.zalletia.belnenex", "reconnected");
							failCount = 0;
					    } catch (Exception e2) {
					    	e2.printStackTrace();
					    	failCount++;
					    	// failCount above 2 means the third straight failed reconnect. The
					    	// user is sent to FindDeviceActivity with isReconnect, the loop is
					    	// stopped, and any queued beat is dropped.
					    	if (failCount > 2) {
					    		ToastUtil.show(getApplicationContext(), getString(R.string.disconnect_server));
						    	Intent intent = new Intent(HeartBeatServer.this, FindDeviceActivity.class);
				                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("isReconnect", true);
						    	startActivity(intent);
						    	stopped = true;
						    	stopSelf();
						    	heartbeatHandler.removeMessages(0);
						    } 
						}
					}
				}
			}
			// Reschedules itself every 3000 ms while running, so at most one reconnect attempt
			// happens per beat.
			if (!stopped) {
				sendEmptyMessageDelayed(0, 3000L);
			}
		}
	};
	
	/**
	 * Tries the getFeatures exchange up to three times under socketLock and stops at the first
	 * reply that starts with server_features:. That reply, with the marker removed, becomes the
	 * features. The 800 ms timeout set here is not restored, so later reads use it until
	 * setConnection sets 500 again.
	 */
	private void fetchServerFeatures(){
        if(app.getSocket() != null){
            synchronized (ContextApp.socketLock) {
                int i = 0;
                while(i < 3){
                    String data = null;
                    try {
                        StringBuffer request = new StringBuffer();
                        request.append("getFeatures");
                        request.append("\r\n");
                        request.append(Build.MODEL != null ? Build.MODEL : "BelneNexClient")
                        .append("\r\n\r\n");
                        app.getSocket().setSoTimeout(800);
                        app.getSocket().getOutputStream().write(request.toString().getBytes());
                        app.getSocket().getOutputStream().flush();
                        byte[] buffer = new byte[1024];
                        int len = app.getSocket().getInputStream().read(buffer);
                        data = new String(buffer,0,len);
                        if(data.startsWith("server_features:")){
                            app.setFeatures(data.replace("server_features:", ""));
                            break;
                        }
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                    i++;
                }
            }
        }
	}
	
	/**
	 * Writes auth, then the external storage path, the local port and the name on one line, ending
	 * with a blank line. Nothing is flushed or read, and an IOException is only logged.
	 */
	private void sendAuth(int localPort, String name) {
    	if (app.getSocket() != null) {
			Socket socket = app.getSocket(); 
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("auth\r\n");
				builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
				builder.append(" ");
				builder.append(localPort);
				builder.append(" ");
				builder.append(name);
				builder.append("\r\n\r\n");
				socket.getOutputStream().write(builder.toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Write only, without socketLock, since no reply is read; a normal return counts as a live
	 * link and clears failCount.
	 */
	private void sendHeartBeat(Socket socket) throws IOException {
		StringBuffer heartbeat = new StringBuffer();
		heartbeat.append("HeartBeat");
		heartbeat.append("\r\n");
		heartbeat.append("live");
		heartbeat.append("\r\n\r\n");
		socket.getOutputStream().write(heartbeat.toString().getBytes());
		socket.getOutputStream().flush();
		failCount = 0;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
	}

	public void onDestroy() {
		// A beat already queued may still run once, but it will not reschedule.
		stopped = true;
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		app = (ContextApp) getApplication();
		stopped = false;
        // The features exchange runs on its own thread so its blocking reads stay off the
        // handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchServerFeatures();
            }
        }).start();
		// A new start (each connect, also a reconnect from here) replaces the pending beat, so
		// only one loop runs.
		heartbeatHandler.removeMessages(0);
		heartbeatHandler.sendEmptyMessageDelayed(0, 3000);
	}
}
