/*
 * Runs a background thread that binds a server socket on the given port and handles one TV
 * connection at a time. Each connection is read byte by byte until it closes. Every message ending
 * in a blank line is passed to the listener without its terminator. stop() closes the server
 * socket, which ends the accept loop through the logged IOException.
 */
package socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import logging.AppLogger;

/**
 * Listens on a local TCP port for the TV's keyboard requests ("NAME\r\nfield\r\n\r\n") and hands
 * each one to the listener. A port already in use only logs.
 */
public class KeyboardSocketClient {

    public interface Listener {
        default void onMessage(String message) {
        }
    }

    private final int port;
    private final String name;
    private volatile Listener listener;
    private volatile ServerSocket server;

    public KeyboardSocketClient(int port, String name) {
        this.port = port;
        this.name = name;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // The thread is named after name, which also prefixes its close log.
        new Thread(this::listen, name).start();
    }

    /**
     * Before listen() has bound the socket, server is still null and nothing is closed.
     */
    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void listen() {
        try (ServerSocket serverSocket = new ServerSocket()) {
            // Set before bind so that a port left in TIME_WAIT by an earlier run can be bound
            // again.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            // Published only after binding, so stop() never closes a socket that is not yet
            // listening.
            server = serverSocket;
            while (true) {
                try (Socket client = serverSocket.accept()) {
                    read(client.getInputStream());
                }
            }
        } catch (IOException e) {
            AppLogger.debug(name + " closed: " + e);
        }
    }

    private void read(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            message.write(b);
            String text = message.toString();
            // Example: "NAME\r\nfield\r\n\r\n" delivers "NAME\r\nfield". Bytes left without a
            // terminator when the stream ends are dropped.
            if (text.endsWith("\r\n\r\n")) {
                if (listener != null) {
                    listener.onMessage(text.substring(0, text.length() - 4));
                }
                message.reset();
            }
        }
    }
}
