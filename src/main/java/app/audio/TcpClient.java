/*
 * Wraps one TCP socket to a host and port: connect opens it with tuned options, send writes raw
 * byte ranges, and close releases it. Failures come back as false or are printed rather than
 * thrown.
 */
package app.audio;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient {
    private String host;
    private int port;
    private Socket socket;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean connect() {
        try {
            // Each call makes a new socket; connect waits up to 5000 ms, then Nagle is disabled
            // and reads time out after 3000 ms.
            this.socket = new Socket();
            InetAddress address = InetAddress.getByName(this.host);
            this.socket.connect(new InetSocketAddress(address, this.port), 5000);
            this.socket.setTcpNoDelay(true);
            this.socket.setTrafficClass(136);
            this.socket.setSoTimeout(3000);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void close() {
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any failure, including a call before connect while socket is null, is caught and returns
     * false.
     */
    public boolean send(byte[] data, int size) {
        try {
            this.socket.getOutputStream().write(data, 0, size);
            this.socket.getOutputStream().flush();
            return true;
        } catch (Exception e) {
            Log.d("screencast", "send data failed.");
            return false;
        }
    }
}
