/*
 * Runs short text exchanges over a socket the caller already holds. A request is a method name
 * line, one argument line and an empty line, each ended by CRLF, and the reply is taken from a
 * single read. Both exchanges hold ContextApp.socketLock for their whole run, try up to three
 * times with a 2-second read timeout, and set the timeout back to 500 ms after each attempt.
 */
package com.zalletia.belnenex;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public final class SocketUtils {

    /**
     * Discards up to 1024 stale bytes, waiting at most 500 ms, so a later read sees only the reply
     * to its own request; a timeout or error is printed and ignored, and the 500 ms timeout stays
     * set.
     */
    public static void drainSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.setSoTimeout(500);
                byte[] bytes = new byte[1024];
                socket.getInputStream().read(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void requestFeatures(ContextApp app, Socket socket) {
        if (socket != null) {
            synchronized (ContextApp.socketLock) {
                drainSocket(socket);
                int retry = 3;
                // Post-decrement runs the body for retry values 3, 2 and 1, so three attempts.
                while (retry-- > 0) {
                    try {
                        socket.setSoTimeout(2000);
                        String header = "getFeatures";
                        String dev = Build.MODEL;
                        if (dev == null) {
                            dev = "Android";
                        }
                        // A null model falls back to Android; for a model string M the request
                        // reads getFeatures, CRLF, M, CRLF, CRLF.
                        header += "\r\n";
                        header += dev;
                        header += "\r\n";
                        header += "\r\n";
                        OutputStream writer = socket.getOutputStream();
                        writer.write(header.getBytes());
                        writer.flush();
                        byte[] buffer = new byte[1024];
                        // A single read may return only part of a long reply; at end of stream
                        // size is -1 and the String constructor throws, which the catch logs
                        // before the next attempt.
                        int size = socket.getInputStream().read(buffer);
                        String res = new String(buffer, 0, size);
                        if (!TextUtils.isEmpty(res) && res.startsWith("server_features:")) {
                            // A reply of server_features:a,b leaves a,b, which goes to the app;
                            // any other reply starts another attempt at once.
                            res = res.replace("server_features:", "");
                            if (app != null) {
                                app.setFeatures(res);
                            }
                            break;
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        logging.AppLogger.error("getFeatures " + Log.getStackTraceString(e));
                    } finally {
                        try {
                            socket.setSoTimeout(500);
                        } catch (SocketException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static String requestServerInfo(Socket socket) {
        synchronized (ContextApp.socketLock) {
            int retry = 3;
            while (retry-- > 0) {
                if (socket != null) {
                    try {
                        String method = "getServerInfo";
                        String major = "1";
                        String end = "\r\n";
                        String reqString = method + end + major + end + end;
                        OutputStream writer = socket.getOutputStream();
                        writer.write(reqString.getBytes());
                        writer.flush();
                        socket.setSoTimeout(2000);
                        byte[] buffer = new byte[2048];
                        int size = socket.getInputStream().read(buffer);
                        // A closed stream returns an empty string without further attempts; only
                        // exceptions lead to a retry.
                        if (size < 0) {
                            return "";
                        } else {
                            return new String(buffer, 0, size);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            socket.setSoTimeout(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        return "";
    }
}
