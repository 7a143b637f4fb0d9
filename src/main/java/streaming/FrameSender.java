package streaming;

/**
 * Cuts one JPEG frame into datagrams of at most 1450 bytes for the box. Each piece is written
 * into the caller's scratch buffer behind a 36-byte big-endian header, the one GestureTracker
 * reads: int 1 (a frame packet), int flag (the frame type), int frameIndex, long timestampMs,
 * int orientation, int total JPEG length, int offset of this piece, int piece length.
 */
public class FrameSender {
    public static final int PACKET_SIZE = 1450;
    public static final int HEADER_SIZE = 36;

    public interface PacketCallback {
        void onPacket(byte[] data);
    }

    private PacketCallback packetCallback;

    public void setPacketCallback(PacketCallback callback) {
        this.packetCallback = callback;
    }

    public void sendFrame(int type, long timestampMs, long frameIndex, int orientation, byte[] scratch, byte[] jpeg) {
        int maxChunk = PACKET_SIZE - HEADER_SIZE;
        int offset = 0;
        do {
            int chunk = Math.min(maxChunk, jpeg.length - offset);
            writeInt(scratch, 0, 1);
            writeInt(scratch, 4, type);
            writeInt(scratch, 8, (int) frameIndex);
            writeInt(scratch, 12, (int) (timestampMs >> 32));
            writeInt(scratch, 16, (int) timestampMs);
            writeInt(scratch, 20, orientation);
            writeInt(scratch, 24, jpeg.length);
            writeInt(scratch, 28, offset);
            writeInt(scratch, 32, chunk);
            System.arraycopy(jpeg, offset, scratch, HEADER_SIZE, chunk);
            if (packetCallback != null) {
                packetCallback.onPacket(scratch);
            }
            offset += chunk;
        } while (offset < jpeg.length);
    }

    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }
}
