/*
 * Receives the TV's mirrored screen over one TCP connection and shows it on a Surface. start()
 * opens a socket and starts a thread running receive(), which connects on PORT and appends each
 * read to a pending buffer. It cuts out every NAL unit that a following start code closes and
 * passes each one to a per-connection Stream. Stream keeps the latest SPS and PPS, builds a
 * MediaCodec from them once both exist, then queues each unit and renders finished frames. stop()
 * closes the socket, which ends the thread; the monitor hears of start, a close by the TV, or a
 * failure.
 */
package mirror;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.zalletia.belnenex.ContextApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import belnenex.remote.H264Parser;

/**
 * Plays the TV's screen: start() connects to the TV's TCP PORT; after TVMirrorStart the TV sends
 * H.264 there as an Annex-B byte stream (00 00 00 01 before each NAL unit, SPS and PPS first).
 * Each NAL unit goes to a MediaCodec decoder that renders to the given Surface. The TV closing
 * the connection (TVMirrorStop) ends the stream.
 */
public class VideoDecoder {

    public static final int PORT = 8125;

    private static VideoDecoder instance;

    private volatile boolean running;
    private volatile Surface surface;
    private volatile NetworkMonitor monitor;
    /**
     * The current connection's socket, kept so stop() can close it from another thread.
     */
    private volatile Socket client;

    public static synchronized VideoDecoder getInstance() {
        if (instance == null) {
            instance = new VideoDecoder();
        }
        return instance;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    void setMonitor(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * The socket is stored before the thread starts, so a stop() that follows at once already
     * reaches it.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Socket socket = new Socket();
        client = socket;
        new Thread(() -> receive(socket), "VideoDecoder").start();
    }

    /**
     * Closing the socket makes the connect or read in receive() throw; since the socket is then
     * closed, neither onClosed nor onFailed is reported.
     */
    public synchronized void stop() {
        running = false;
        close(client);
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void receive(Socket client) {
        Stream stream = new Stream();
        byte[] pending = new byte[0];
        try {
            // Waits at most 3000 ms; a timeout lands in the catch below.
            client.connect(new InetSocketAddress(ContextApp.serverAddress, PORT), 3000);
            InputStream in = client.getInputStream();
            byte[] chunk = new byte[64 * 1024];
            int n;
            boolean started = false;
            while ((n = in.read(chunk)) != -1) {
                // onStarted fires once, on the first bytes read rather than on connect.
                if (!started && monitor != null) {
                    monitor.onStarted();
                }
                started = true;
                // Joins the new n bytes onto what is left from earlier reads, so a NAL unit split
                // across reads is put back together.
                byte[] joined = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(chunk, 0, joined, pending.length, n);
                pending = joined;
                // every NAL unit that a later start code closes is complete
                int start = H264Parser.findStartCode(pending, 0);
                int next;
                // The search starts 4 bytes past the current start code so that code is not found
                // again. Example: pending = SC A SC B SC C gives decode(SC A) and decode(SC B),
                // and SC C stays, since more of C may still arrive.
                while (start >= 0 && (next = H264Parser.findStartCode(pending, start + 4)) > 0) {
                    stream.decode(Arrays.copyOfRange(pending, start, next));
                    start = next;
                }
                // Keeps only the unit still open; with no start code found (start < 0) all bytes
                // are kept, and at 0 nothing needs moving.
                if (start > 0) {
                    pending = Arrays.copyOfRange(pending, start, pending.length);
                }
            }
            // The last unit has no start code after it; it is decoded only if it holds more than
            // its 4-byte start code.
            if (pending.length > 4) {
                stream.decode(pending);
            }
            // A socket that is still open here means the TV ended the stream, not stop().
            if (!client.isClosed() && monitor != null) {
                monitor.onClosed();
            }
        } catch (IOException | RuntimeException e) {
            if (!client.isClosed() && monitor != null) {
                monitor.onFailed();
            }
        } finally {
            // Runs on every exit path, so each connection's codec is released and its socket
            // closed.
            if (stream.codec != null) {
                stream.codec.release();
            }
            close(client);
        }
    }

    // one connection's decoder and parameter sets
    private class Stream {
        private MediaCodec codec;
        private byte[] sps;
        private byte[] pps;

        private void decode(byte[] nal) {
            // nal still begins with its 4-byte start code, so byte 4 is the NAL header; its low 5
            // bits give the type, 7 for SPS and 8 for PPS.
            int type = nal[4] & 0x1f;
            if (type == 7) {
                sps = nal;
            } else if (type == 8) {
                pps = nal;
            }
            if (codec == null && sps != null && pps != null) {
                // Fallback size, passed in one-element arrays so parseSpsDimensions can write over
                // it from the SPS.
                int[] width = {1280};
                int[] height = {720};
                H264Parser.parseSpsDimensions(sps, width, height);
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", width[0], height[0]);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                try {
                    codec = MediaCodec.createDecoderByType("video/avc");
                } catch (IOException e) {
                    // Turned into a RuntimeException so that receive() reports it as a failure.
                    throw new IllegalStateException(e);
                }
                codec.configure(format, surface, null, 0);
                codec.start();
            }
            // Units that arrive before both an SPS and a PPS are dropped.
            if (codec == null) {
                return;
            }
            // Waits up to 100000 µs (100 ms) for a free input buffer; if none comes free, this
            // unit is dropped.
            int index = codec.dequeueInputBuffer(100000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(nal);
                codec.queueInputBuffer(index, 0, nal.length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            // Drains every finished frame without waiting; a frame is rendered only when a surface
            // is set.
            while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
                codec.releaseOutputBuffer(out, surface != null);
            }
        }
    }
}
