package cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalletia.belnenex.ContextApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.audio.StatusCallback;

/**
 * The cast session with the box: its own connection to the box's control port, opened with
 * "Cast\r\nrequest\r\n\r\n". The box answers "Cast\r\naccept\r\n\r\n" when it takes the session
 * (CastCallback.onConnected, status 0) and ends it by closing the connection
 * (SessionListener.onSessionEnded, status 1). A connection that fails first reports status 2.
 */
public class CastClient {

    public interface CastCallback {
        void onConnected();
    }

    public interface SessionListener {
        void onSessionEnded();
    }

    private static CastClient instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The box's control port, as the last session client read it from the app's connection. */
    private static int boxPort = 2012;
    private int port = boxPort;
    private String host;
    private volatile Socket socket;
    private volatile boolean released;
    private CastCallback castCallback;
    private SessionListener sessionListener;
    private StatusCallback statusCallback;

    public CastClient(Context context) {
        port = ((ContextApp) context.getApplicationContext()).getPort();
        boxPort = port;
        instance = this;
    }

    /** The mirror service's client, on the last session client's box port; it does not become the instance. */
    public CastClient(String host) {
        this.host = host;
    }

    /** The session client made last, or null once it was released. */
    public static CastClient getInstance() {
        return instance;
    }

    public void connect(String host, CastCallback callback) {
        this.host = host;
        this.castCallback = callback;
        start();
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setStatusCallback(StatusCallback callback) {
        this.statusCallback = callback;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                session();
            }
        }).start();
    }

    private void session() {
        boolean accepted = false;
        try {
            Socket connection = new Socket();
            socket = connection;
            connection.connect(new InetSocketAddress(host, port), 3000);
            connection.getOutputStream().write("Cast\r\nrequest\r\n\r\n".getBytes());
            connection.getOutputStream().flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                if (!accepted && line.equals("accept")) {
                    accepted = true;
                    report(0);
                    if (castCallback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                castCallback.onConnected();
                            }
                        });
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (released) {
            return;
        }
        closeSocket();
        if (!accepted) {
            report(2);
            return;
        }
        report(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionListener != null) {
                    sessionListener.onSessionEnded();
                }
            }
        });
    }

    private void report(int status) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(status);
        }
    }

    public boolean isConnected() {
        Socket connection = socket;
        return connection != null && connection.isConnected() && !connection.isClosed();
    }

    /** Ends the session from this side. */
    public void release() {
        if (instance == this) {
            instance = null;
        }
        close();
    }

    /** Ends the session from this side, keeping it as the instance. */
    public void close() {
        released = true;
        closeSocket();
    }

    private void closeSocket() {
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
