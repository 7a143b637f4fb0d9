/*
 * Holds the app-wide connection state: the control socket with its host and port, the transfer
 * socket, the speaker and local ports, the chosen file and the values the server reports.
 * setConnection is the one path that swaps the control socket. It closes a still-open previous
 * socket, stores host and port in the "settings" preferences, tunes the new socket and tells
 * ConnectionManager whether a link now exists. The static host list, serverAddress and socketLock
 * are shared by all threads, and other classes synchronize their request-and-reply exchanges on
 * socketLock.
 */
package com.zalletia.belnenex;

import android.text.TextUtils;

import base.BaseApplication;
import connection.ConnectionManager;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContextApp extends BaseApplication {
    private Socket socket;
    private String host;
    private int port;
    private int speakerPort;
    private String deviceName = "";
    private String features;
    
    private File file; //Selected File
    /**
     * Stays 8888 until setLocalPort changes it; HeartBeatServer sends this value in its auth
     * message after reconnecting.
     */
    private int localPort = 8888;
    
    public static final List<String> wdc20Hosts = new CopyOnWriteArrayList<String>();
    
	/**
	 * Static copy of host, overwritten by every setConnection call, even with null.
	 */
	public static String serverAddress;

	// Held by each write-and-read exchange on the control socket, so no thread reads another's reply.
	public static final Object socketLock = new Object();
    
    /**
     * Null, empty and already-listed hosts are ignored, so each host appears at most once. The
     * copy-on-write list lets readers iterate while other threads add.
     */
    public static void addWdc20Host(String host) {
    	if (!TextUtils.isEmpty(host) && !wdc20Hosts.contains(host)) {
			wdc20Hosts.add(host);
		}
    }
    
    /**
     * Null or empty input returns false without searching the list.
     */
    public static boolean isWdc20Host(String host) {
	    return !TextUtils.isEmpty(host) && wdc20Hosts.contains(host);
    }
    
    /**
     * commit writes synchronously, so the stored address is updated before setConnection goes on.
     */
    private void saveServerIp(String ip){
        getApplicationContext().getSharedPreferences("settings",
                MODE_PRIVATE).edit().putString("server_ip", ip)
                .commit();
    }
    
    private void savePort(int port){
    	getApplicationContext().getSharedPreferences("settings",
                MODE_PRIVATE).edit().putInt("server_port", port)
                .commit();
    }
    
    public String getDeviceName(){
        return deviceName;
    }
    
    public String getFeatures(){
        return features;
    }
    
    public File getFile(){
        return file;
    }
    
    private Socket transferSocket;
    
    public Socket getTransferSocket(){
        return transferSocket;
    }
    
    public int getLocalPort(){
        return localPort;
    }

    public String getHost(){
        return host;
    }
    
    public Socket getSocket(){
        return socket;
    }
    
    public int getPort(){
        return port;
    }
    
    public int getSpeakerPort(){
        return speakerPort;
    }
    
    public void setDeviceName(String name){
        deviceName = name;
    }
    
    public void setFeatures(String features){
        this.features = features;
    }
    
    public void setFile(File file){
        this.file = file;
    }
    
    public void setTransferSocket(Socket transfer){
        transferSocket = transfer;
    }
    
    public void setLocalPort(int port){
        localPort = port;
    }
    
    /**
     * Keeps the last host and port, so only the socket changes; the device name is left as it was.
     */
    public void reconnect(Socket socket, Boolean fromImageSharing){
    	setConnection(socket, host , port, fromImageSharing);
    }
    
    public void setConnection(Socket socket, String host, int port, Boolean fromImageSharing){
    	// The old socket is closed only while still open; any exception during closing is logged,
    	// so a broken socket cannot stop the swap.
    	if (this.socket != null && !this.socket.isClosed()) {
			try {
				this.socket.getInputStream().close();
				this.socket.getOutputStream().close();
				this.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        this.socket = socket;
		this.host = host;
		serverAddress = this.host;
		this.port = port;
		saveServerIp(host);
		savePort(port);
		// A null socket means disconnected: fields and preferences are still updated, and
		// ConnectionManager.onDisconnected is called below.
		if (socket != null) {
			try{
				this.socket.setTcpNoDelay(true);
				this.socket.setTrafficClass(0x14);
				// Reads on this socket give up after 500 ms with a SocketTimeoutException, which
				// the callers' retry loops catch.
				this.socket.setSoTimeout(500);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (socket != null) {
			// With a socket but a false flag, ConnectionManager is not told anything.
			if (fromImageSharing) {
				ConnectionManager.getInstance(this).onConnected(host);
			}
		} else {
			ConnectionManager.getInstance(this).onDisconnected();
		}
    }
    
    public void setConnectionWithName(Socket socket, String host, String deviceName, int port, Boolean fromImageSharing){
        this.deviceName = deviceName;
        setConnection(socket, host, port, fromImageSharing);
    }
    
    public void setSpeakerPort(int port){
        speakerPort = port;
    }

    /**
     * Only notifies ConnectionManager; the socket and the stored host and port stay as they are.
     */
    public void disconnect() {
        ConnectionManager.getInstance(this).onDisconnected();
    }
    
    
}
