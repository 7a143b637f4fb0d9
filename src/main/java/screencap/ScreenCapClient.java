/*
 * Sends raw bytes to the box on a socket that it connects lazily, with a 3-second timeout. On that
 * first connect it starts a thread that reads the box's replies line by line. Once close() has set
 * closed, later sends are ignored and any queued finish request is not delivered.
 */
package screencap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalletia.belnenex.ContextApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import streaming.CloseListener;
import streaming.CommandSink;

/**
 * The live view's own connection to the box's control port (the shared control socket is left
 * alone). It connects on the first send. A "finish" from the box asks the owner to close
 * (CloseListener); any other reply is handed to the owner's CommandSink, which wakes its stream.
 */
public class ScreenCapClient {
    private final Context owner;
    private final ContextApp app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Socket socket;
    private volatile boolean closed;

    public ScreenCapClient(Context owner, ContextApp app) {
        this.owner = owner;
        this.app = app;
    }

    /**
     * Synchronized so that the lazy connect and the writes from several threads do not interleave.
     */
    public synchronized void send(byte[] data) {
        if (closed) {
            return;
        }
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(app.getHost(), app.getPort()), 3000);
                // The reader thread keeps its own reference, so close() setting socket to null
                // does not affect it.
                final Socket connection = socket;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readReplies(connection);
                    }
                }).start();
            }
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readReplies(Socket connection) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // The close request runs on the main thread, and closed is checked again there so
                // a close() made in the meantime suppresses it.
                if (line.equals("finish") && owner instanceof CloseListener) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!closed) {
                                ((CloseListener) owner).onCloseRequested();
                            }
                        }
                    });
                } else if (line.length() > 0 && !line.equals("ScreenCap") && owner instanceof CommandSink) {
                    ((CommandSink) owner).enqueueCommand(0);
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * closed is set first, so sends and posted close requests that come later do nothing.
     */
    public synchronized void close() {
        closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
