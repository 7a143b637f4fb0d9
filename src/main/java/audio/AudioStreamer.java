package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.belnenex.mirror.AndroidMirrorAACEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Streams the microphone to the box's speaker port: 44100 Hz stereo PCM in 1920-byte blocks,
 * AAC-encoded, each sent as one UDP datagram behind the same 12-byte header as the mirror sound
 * (0x80, 96, 16-bit sequence, timestamp 0, source 1).
 */
public class AudioStreamer extends Thread {
    private static final int FRAME_BYTES = 1920;
    private final String host;
    private final int port;
    private volatile boolean running = true;

    public AudioStreamer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        AndroidMirrorAACEncoder encoder = new AndroidMirrorAACEncoder(44100);
        DatagramSocket socket = null;
        AudioRecord audioRecord = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // A whole number of blocks, at least two
            int bufferSize = Math.max(minSize / FRAME_BYTES + 1, 2) * FRAME_BYTES;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            socket = new DatagramSocket();
            InetAddress address = InetAddress.getByName(host);
            byte[] pcm = new byte[FRAME_BYTES];
            byte[] aac = new byte[4096];
            byte[] packet = new byte[1024];
            packet[0] = (byte) 0x80;
            packet[1] = 96;
            packet[8] = 1;
            int seq = 0;
            while (running) {
                int len = audioRecord.read(pcm, 0, FRAME_BYTES);
                if (len <= 0) {
                    continue;
                }
                int aacLen = encoder.encode(pcm, len, aac);
                if (aacLen <= 0 || aacLen > packet.length - 12) {
                    continue;
                }
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) seq;
                System.arraycopy(aac, 0, packet, 12, aacLen);
                socket.send(new DatagramPacket(packet, aacLen + 12, address, port));
                seq = (seq + 1) & 0xFFFF;
            }
        } catch (Exception e) {
            Log.e("AudioStreamer", "microphone stream ended", e);
        } finally {
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                }
                audioRecord.release();
            }
            if (socket != null) {
                socket.close();
            }
            encoder.finalize();
        }
    }

    /** Asks the thread to end; it stops and releases the recorder itself. */
    public void stopStreaming() {
        running = false;
    }
}
