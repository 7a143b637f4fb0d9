/*
 * Asks a TV for a screenshot and stores it. capture sends one request datagram and feeds each
 * frame packet of the reply into a GestureTracker. Once the tracker's listener hands over a
 * complete frame, capture writes those bytes unchanged to a new file. loadBitmap only decodes a
 * file path.
 */
package com.zalletia.belnenex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.belnenex.tvremote.GestureTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * TV screenshots: one getScreenCap exchange with the TV on UDP 48689, the frame it sends back
 * saved as a JPEG in the pictures folder.
 */
public class ImageUtils {

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Returns the saved file's path, or null when no whole frame arrives within 3 s.
     */
    public static String capture(String host) {
        // This is a one-slot array because the anonymous listener can only set state through an
        // effectively final local. Its being non-null is what ends the receive loop.
        final ByteArrayOutputStream[] frame = new ByteArrayOutputStream[1];
        GestureTracker tracker = new GestureTracker();
        tracker.setFrameListener(new GestureTracker.FrameListener() {
            @Override
            public void onFrame(int flag, ByteArrayOutputStream bos, boolean newFrame, String ip) {
                frame[0] = bos;
            }
        });
        // Request layout: a big-endian int at 0 chosen by host type, the name's length at 12, and
        // the name bytes from offset 20. The rest of the 50 bytes stay zero.
        byte[] request = new byte[50];
        byte[] name = "getScreenCap".getBytes();
        writeInt(request, 0, ContextApp.isWdc20Host(host) ? 1026 : 26);
        writeInt(request, 12, name.length);
        System.arraycopy(name, 0, request, 20, name.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The timeout applies to each receive. Once the TV sends nothing for 3 s, receive
            // throws an IOException and the catch returns null.
            socket.setSoTimeout(3000);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), 48689));
            byte[] data = new byte[1450];
            while (frame[0] == null) {
                socket.receive(new DatagramPacket(data, data.length));
                // Only datagrams whose first int is 1 are frame pieces. Anything else is skipped
                // and the loop waits for the next one.
                if (GestureTracker.readInt(data, 0) == 1) {
                    tracker.handlePacket(host, data);
                }
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            // The millisecond timestamp in the name gives each capture its own file instead of
            // overwriting the last one.
            File file = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame[0].writeTo(out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // writes value as a big-endian 32-bit int
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }
}
