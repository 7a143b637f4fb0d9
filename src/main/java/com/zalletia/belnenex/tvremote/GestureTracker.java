package com.zalletia.belnenex.tvremote;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

import streaming.FrameSender;

/**
 * Reassembles JPEG frames sent as UDP datagrams of at most 1450 bytes. Each datagram starts with
 * a 36-byte big-endian header, the layout streaming.FrameSender writes as well:
 * 0 int 1 (a frame packet), 4 flag, 8 frameIndex, 12 timestampMs (long), 20 orientation,
 * 24 total JPEG length, 28 offset of this piece, 32 piece length, then the piece (at most 1414
 * bytes). A frame is handed on once all its pieces are in; a newer frameIndex drops the
 * incomplete one.
 */
public class GestureTracker {

    public static final int HEADER = FrameSender.HEADER_SIZE;
    public static final int MAX_PAYLOAD = FrameSender.PACKET_SIZE - HEADER;

    public interface FrameListener {
        void onFrame(int flag, ByteArrayOutputStream bos, boolean newFrame, String ip);
    }

    private FrameListener listener;
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private byte[] frame;
    private final BitSet pieces = new BitSet();
    private int received;
    private int frameIndex = -1;

    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    // reads a big-endian 32-bit int
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * data may be reused by the caller after this returns: the payload is copied here.
     */
    public void handlePacket(String ip, byte[] data) {
        int flag = readInt(data, 4);
        int index = readInt(data, 8);
        int total = readInt(data, 24);
        int offset = readInt(data, 28);
        int length = readInt(data, 32);
        if (index != frameIndex || frame == null || frame.length != total) {
            frameIndex = index;
            frame = new byte[total];
            pieces.clear();
            received = 0;
        }
        if (!pieces.get(offset / MAX_PAYLOAD)) {
            pieces.set(offset / MAX_PAYLOAD);
            System.arraycopy(data, HEADER, frame, offset, length);
            received += length;
        }
        if (received == total) {
            bos.reset();
            bos.write(frame, 0, total);
            frame = null;
            if (listener != null) {
                listener.onFrame(flag, bos, true, ip);
            }
        }
    }
}
