package media;

/**
 * One block of PCM audio; the data is copied, since the capture loop reuses its buffer.
 */
public class AudioFrame {
    private final byte[] data;
    private final int size;
    private final long timestamp;

    public AudioFrame(byte[] data, int size, long timestamp, int flags, boolean endOfStream) {
        this.data = new byte[size];
        System.arraycopy(data, 0, this.data, 0, size);
        this.size = size;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
