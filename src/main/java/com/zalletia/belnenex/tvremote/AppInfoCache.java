/*
 * Fetches a list of apps (package name, label, icon URL, version code, icon bytes) over the
 * application-wide socket, parses it into appInfos, and mirrors the raw reply and the peer address
 * into two files under /sdcard/.esharecache/. load() stops any earlier loader and clears state. It
 * then either serves the stored reply, when the stored address matches the socket's peer and
 * read_cache is true, or starts an AppInfoLoader thread. The loader holds ContextApp.socketLock
 * while it drains stale input, sends the request and reads a length-prefixed reply, then calls
 * back or restarts itself on failure. The stopped flag and thread interrupts keep a replaced
 * loader from parsing, calling back or retrying.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalletia.belnenex.ContextApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppInfoCache {

    public interface LoadCallback {
        public void onLoaded();
    }

    /**
     * A non-static inner class, so each instance belongs to an AppInfoCache. parseAppInfos adds an
     * entry only after all five fields were read, so these defaults never reach appInfos from a
     * cut-short record.
     */
    public class AppInfo {
        public String packageName = "";
        public String label = "";
        public String iconUrl = "";
        public int versionCode = 1;
        public byte[] iconData = null;
    }


    /**
     * Volatile because load() and stop() write it on the caller's thread while the loader thread
     * reads it.
     */
    private volatile boolean stopped;
    private LoadCallback callback;
    /**
     * Holds the newest loader only; a retry from inside a loader replaces it, so stop() interrupts
     * the latest thread.
     */
    private AppInfoLoader loaderThread;
    /**
     * Accumulates one reply; reset() and loadFromSocket both empty it before use.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Written by the loader thread and cleared by load() on the caller's thread, with no
     * synchronization on the list itself.
     */
    public ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();

    /**
     * The directory is made only when external storage is mounted; otherwise later file reads and
     * writes fail and are just logged.
     */
    public AppInfoCache() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cache = new File("/sdcard/.esharecache/");
            if (!cache.exists()) {
                cache.mkdirs();
            }
        }
    }

    class AppInfoLoader extends Thread {

        Socket socket;

        AppInfoLoader(Socket socket) {
            this.socket = socket;
        }

        public void run() {

            // Holding ContextApp.socketLock for the whole exchange keeps other holders of that
            // lock off the socket between request and reply.
            synchronized (ContextApp.socketLock) {
                // Old bytes must be gone so that the first four bytes read next are this reply's
                // length header.
                drainSocket(socket);

                // A loader that stop() or a later load() interrupted while it waited leaves the socket.
                if (socket != null && !isInterrupted()) {
                    try {
                        // A reply that stalls for more than 3 seconds throws inside
                        // loadFromSocket, which counts as failure and leads to a retry.
                        socket.setSoTimeout(3000);
                        socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
                        socket.getOutputStream().flush();
                    } catch (IOException e) {
                        // A failed write is only printed; the read that follows still decides
                        // between success and retry.
                        e.printStackTrace();
                    }
                    if (loadFromSocket(socket)) {
                        if (stopped || isInterrupted()) {
                            return;
                        }
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    } else {
                        Log.e("belnenex", "loading the apps info error,try again");
                        if (stopped || isInterrupted()) {
                            return;
                        }
                        // The new thread blocks on socketLock until this run returns. Retries go
                        // on for as long as the load is neither stopped nor interrupted.
                        startLoader(socket);
                    }

                    try {
                        // Restores the shorter timeout that drainSocket also uses.
                        socket.setSoTimeout(500);
                    } catch (SocketException e) {
                    }
                }
            }
        }
    }

    /**
     * An exception here is only printed, and loaderThread may already point at a thread that never
     * started.
     */
    private void startLoader(Socket socket) {
        try {
            loaderThread = new AppInfoLoader(socket);
            loaderThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Little-endian with no bounds check: bytes 0x10 0x27 0x00 0x00 give 10000. Callers must
     * ensure index + 3 is inside the array.
     */
    public static int readInt(byte[] buffer, int index) {
        return ((buffer[index + 3] & 0xFF) << 24) | ((buffer[index + 2] & 0xFF) << 16)
                | ((buffer[index + 1] & 0xFF) << 8) | ((buffer[index + 0] & 0xFF) << 0);
    }

    /**
     * True only when the header equals the exact array length. A 20-byte array with header 20
     * passes, while header 16 fails, so extra trailing bytes make the whole reply invalid.
     */
    public boolean hasFullLength(byte[] buf) {
        if (buf == null || buf.length < 4) {
            return false;
        }
        if (readInt(buf, 0) == buf.length) {
            return true;
        } else {
            return false;
        }
    }

    public void reset() {
        buffer.reset();
        appInfos.clear();
    }

    // Discards any pending input until a read times out or the stream ends.
    void drainSocket(Socket socket) {
        // A null socket does nothing. Any IOException, including the 500 ms timeout on an idle
        // socket, ends the loop, so each call waits at least that long.
        if (socket != null) {
            try {
                byte[] waste = new byte[1024];
                while (true) {
                    socket.setSoTimeout(500);
                    if (socket.getInputStream().read(waste) == -1) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * With this file gone loadFromCache always misses, because it requires a stored address.
     */
    void deleteIpFile() {
        File ipFile = new File("/sdcard/.esharecache/", "AppsInfoIp");
        if (ipFile.exists()) {
            ipFile.delete();
        }
    }

    // Layout: total length, then per app length-prefixed package name, label, icon url,
    // a length-prefixed version code and length-prefixed icon data.
    public void parseAppInfos(byte[] buf) {
        // One bad field anywhere ends parsing and drops that record, while records parsed before
        // it stay in appInfos.
        int index = 0;
        if (!fits(buf, index, 4)) {
            return;
        }
        int total_len = readInt(buf, index);
        index += 4;
        // A header larger than the buffer is clamped so the loop stays inside it. A smaller header
        // stops the loop early and ignores the bytes after it.
        if (total_len > buf.length) {
            total_len = buf.length;
        }

        while (index < total_len) {
            AppInfo appInfo = new AppInfo();
            if (!fits(buf, index, 4)) {
                return;
            }
            int pkg_len = readInt(buf, index);
            index += 4;
            if (!fits(buf, index, pkg_len)) {
                return;
            }
            byte[] pkg_bytes = new byte[pkg_len];
            System.arraycopy(buf, index, pkg_bytes, 0, pkg_len);
            index += pkg_len;
            // Decodes with the platform default charset, which is UTF-8 on Android.
            appInfo.packageName = new String(pkg_bytes);

            if (!fits(buf, index, 4)) {
                return;
            }
            int label_len = readInt(buf, index);
            index += 4;
            if (!fits(buf, index, label_len)) {
                return;
            }
            byte[] label_bytes = new byte[label_len];
            System.arraycopy(buf, index, label_bytes, 0, label_len);
            index += label_len;
            appInfo.label = new String(label_bytes);

            if (!fits(buf, index, 4)) {
                return;
            }
            int iconUrl_len = readInt(buf, index);
            index += 4;
            if (!fits(buf, index, iconUrl_len)) {
                return;
            }
            byte[] iconUrl_bytes = new byte[iconUrl_len];
            System.arraycopy(buf, index, iconUrl_bytes, 0, iconUrl_len);
            index += iconUrl_len;
            appInfo.iconUrl = new String(iconUrl_bytes);
            if (!fits(buf, index, 4)) {
                return;
            }
            int versionCode_len = readInt(buf, index);
            index += 4;
            // The version value is always read as a 4-byte int, yet index moves by the declared
            // length: with versionCode_len 8, the first 4 bytes give the value and 8 are skipped.
            if (!fits(buf, index, 4) || !fits(buf, index, versionCode_len)) {
                return;
            }
            appInfo.versionCode = readInt(buf, index);
            index += versionCode_len;

            if (!fits(buf, index, 4)) {
                return;
            }
            int iconData_len = readInt(buf, index);
            index += 4;
            if (!fits(buf, index, iconData_len)) {
                return;
            }
            byte[] iconData = new byte[iconData_len];
            System.arraycopy(buf, index, iconData, 0, iconData_len);
            index += iconData_len;

            appInfo.iconData = iconData;
            appInfos.add(appInfo);
        }
    }

    /**
     * Compares len with buf.length - index instead of index + len, so huge lengths cannot
     * overflow. With index 10, len Integer.MAX_VALUE and a 20-byte buffer, the sum would wrap
     * negative, but MAX_VALUE <= 10 is false. Negative lengths are rejected too.
     */
    private static boolean fits(byte[] buf, int index, int len) {
        return len >= 0 && index >= 0 && index <= buf.length && len <= buf.length - index;
    }

    /**
     * A hit needs the stored address text to equal the peer's host address, ignoring case, and a
     * data file whose header equals its size. Only a hit parses into appInfos.
     */
    boolean loadFromCache(Socket sock) {

        byte[] data;
        byte[] ip = readIpFile();

        if (ip != null) {
            String ipStr = new String(ip);
            if (sock.getInetAddress().getHostAddress().equalsIgnoreCase(ipStr)) {
                data = readDataFile();
                if (data != null && hasFullLength(data)) {
                    parseAppInfos(data);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears the buffer and list, then reads until the byte count reaches the header length or the
     * stream ends. Any read exception, including a timeout, reports failure, and so does a reply
     * that a stopped loader read.
     */
    boolean loadFromSocket(Socket socket) {
        byte[] tmp = new byte[4096];
        int ncount = 0;
        buffer.reset();
        appInfos.clear();

        try {
            while (true) {
                int len = socket.getInputStream().read(tmp);
                if (len == -1) {
                    break;
                }
                buffer.write(tmp, 0, len);
                ncount += len;
                // The header is re-read from a fresh copy after each read, and the loop stops once
                // the count reaches it. A 10000-byte reply read as 4096 + 4096 + 1808 stops on the
                // third read. If a read overshoots, hasFullLength then rejects the reply.
                if (ncount >= 4 && ncount >= readInt(buffer.toByteArray(), 0)) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("appinfocache", "exception happened");
            e.printStackTrace();
            return false;
        }

        if (hasFullLength(buffer.toByteArray()) && !Thread.currentThread().isInterrupted()) {
            parseAppInfos(buffer.toByteArray());
            // The data file is written before the address file; loadFromCache needs both of them
            // to hit.
            writeDataFile(buffer.toByteArray());
            writeIpFile(socket.getInetAddress().getHostAddress().getBytes());
            return true;
        } else {
            return false;
        }
    }

    public byte[] readDataFile() {
        File dataFile = new File("/sdcard/.esharecache/", "AppsInfoData");
        byte[] data = null;
        if (dataFile.exists()) {
            try {
                // Sizes the array from the file length and fills it with a single read call. Any
                // exception is logged and null is returned.
                int dataLength = (int) dataFile.length();
                byte[] content = new byte[dataLength];
                try (FileInputStream is = new FileInputStream(dataFile)) {
                    is.read(content, 0, dataLength);
                }
                data = content;
            } catch (Exception e) {
                Log.e("appinfocache", "Create File Failed!\n");
            }
        }
        return data;
    }

    public byte[] readIpFile() {
        File ipFile = new File("/sdcard/.esharecache/", "AppsInfoIp");
        byte[] ip = null;
        if (ipFile.exists()) {
            try {
                // The bytes become a String in loadFromCache and are compared with the peer's host
                // address there.
                int ipLength = (int) ipFile.length();
                byte[] content = new byte[ipLength];
                try (FileInputStream is = new FileInputStream(ipFile)) {
                    is.read(content, 0, ipLength);
                }
                ip = content;
            } catch (Exception e) {
                Log.e("appinfocache", "Create File Failed!\n");
            }
        }
        return ip;
    }

    public void setCallback(LoadCallback cb) {
        callback = cb;
    }

    /**
     * Uses the application-wide socket and does nothing if there is none. loadFromCache parses
     * into appInfos even when read_cache is false, but the loader then clears that list before
     * reading. A cache hit calls back on the caller's thread; a socket load calls back on the
     * loader thread. A loader still running from an earlier load is stopped first.
     */
    public void load(Context context, boolean read_cache) {
        ContextApp app = (ContextApp) context.getApplicationContext();
        Socket socket = app.getSocket();

        if (socket == null) {
            return;
        }
        stop();
        // The replaced loader keeps its interrupt flag, so it still exits even though stopped is
        // cleared here for the new load.
        stopped = false;
        reset();
        if (loadFromCache(socket) && read_cache) {
            if (callback != null) {
                callback.onLoaded();
            }
        } else {
            startLoader(socket);
        }
    }

    /**
     * Interrupting does not end a blocked socket read. The flag, and the interrupt for a loader
     * that a later load() replaced, keep it from parsing, calling back or retrying once the read
     * returns.
     */
    public void stop() {
        stopped = true;
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
        }
    }

    /**
     * Overwrites the whole file with the address bytes; any failure is only logged.
     */
    public void writeIpFile(byte[] ip) {
        File ipFile = new File("/sdcard/.esharecache/", "AppsInfoIp");
        try {
            if (!ipFile.exists())
                ipFile.createNewFile();
            try (FileOutputStream fout = new FileOutputStream(ipFile)) {
                fout.write(ip);
            }
        } catch (Exception e) {
            Log.e("appinfocache", "Create File:/sdcard/.esharecache/AppsInfoIp Failed!\n");
        }
    }

    /**
     * Overwrites the whole file with the raw reply, header included, so readDataFile returns the
     * same bytes that hasFullLength checks.
     */
    public void writeDataFile(byte[] data) {
        File dataFile = new File("/sdcard/.esharecache/", "AppsInfoData");
        try {
            if (!dataFile.exists())
                dataFile.createNewFile();
            try (FileOutputStream fout = new FileOutputStream(dataFile)) {
                fout.write(data);
            }
        } catch (Exception e) {
            Log.e("appinfocache", "Create File Failed!\n");
        }
    }
}
