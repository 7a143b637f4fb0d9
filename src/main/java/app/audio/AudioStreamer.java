/*
 * Captures device playback audio, AAC-encodes it and sends it over UDP using two worker threads
 * joined by a shared bounded frame queue. The capture thread reads 1920-byte blocks of 16-bit
 * stereo PCM from an AudioRecord bound to the media projection, optionally scales them by the
 * music stream volume, and enqueues them. The encode thread dequeues blocks, encodes each one and
 * sends the result as one datagram with an RTP-style header. The sample rate is settled in the
 * constructor, before any thread starts, because both threads read it.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.belnenex.mirror.AndroidMirrorAACEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import media.AudioFrame;
import media.FrameQueue;
import media.WorkerThread;

class AudioStreamer {
    private final String logTag = "AudioEncoderQ";
    /**
     * Passed to the queue and also used by the capture thread, which clears every queued frame
     * once the size reaches this value after an enqueue.
     */
    private final int queueCapacity = 20;
    private FrameQueue frameQueue = new FrameQueue(queueCapacity);
    private AudioEncodeThread encodeThread;
    private boolean autoGain;
    private AudioManager audioManager;
    private AudioCaptureThread captureThread;
    /**
     * Starts at 44.1 kHz and may be raised to 48 kHz in the constructor; it sets both the
     * AudioRecord format and the AAC encoder rate.
     */
    private int sampleRate = 44100;
    private final int channelMask = AudioFormat.CHANNEL_IN_STEREO;
    private final int sampleEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * At 16-bit stereo (4 bytes per sample frame) this is 480 frames: 10 ms at 48 kHz or about
     * 10.9 ms at 44.1 kHz.
     */
    private final int frameBytes = 1920;
    private String modelKeyword = "infinix";
    private String remoteAddress;
    private int remotePort;

    public AudioStreamer(AudioManager audioManager, String remoteAddress, int remotePort, boolean autoGain) {
        this.autoGain = autoGain;
        this.audioManager = audioManager;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        // Devices matching the keyword (by model or partition fingerprint) capture at 48 kHz
        if (android.os.Build.MODEL.toLowerCase().contains(this.modelKeyword) || android.os.Build.MODEL.toLowerCase().contains(this.modelKeyword)) {
            this.sampleRate = 48000;
        }
        // The partition search runs only on API 29 and up, and only if the model check has not
        // already chosen 48 kHz; it stops at the first match.
        if (this.sampleRate != 48000 && Build.VERSION.SDK_INT >= 29) {
            for (Build.Partition partition : Build.getFingerprintedPartitions()) {
                if (partition.getFingerprint().toLowerCase().contains(this.modelKeyword)) {
                    this.sampleRate = 48000;
                    break;
                }
            }
        }
        Log.d("screencast", "Android AudioEncoder init");
    }

    /**
     * The high byte keeps its sign through the shift while the low byte is masked to 0..255, so
     * bytes {0x34, 0x12} give 0x1234 and {0x00, 0x80} give -32768.
     */
    public static short readShortLe(byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] << 8) | (bytes[offset + 0] & 255));
    }

    // Sends the payload behind a 12-byte RTP-style header (version 2, payload type 96)
    private void sendPacket(DatagramSocket socket, InetAddress remoteAddress, int remotePort, byte[] data, int dataLen, int seq, int ts) {
        try {
            // The 12-byte header leaves room for at most 1012 payload bytes; a larger dataLen
            // makes arraycopy throw, which the catch only prints, so that packet is not sent.
            byte[] packet = new byte[1024];
            // A port of zero or below skips sending entirely.
            if (remotePort > 0) {
                // 0x80 means version 2 with no padding, extension or CSRCs; byte 1 is payload type
                // 96 with the marker bit clear.
                packet[0] = -128;
                packet[1] = 96;
                // Big-endian sequence number; only its low 16 bits fit in bytes 2 and 3.
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) (seq & 255);
                packet[4] = (byte) (ts >> 24);
                packet[5] = (byte) (ts >> 16);
                packet[6] = (byte) (ts >> 8);
                packet[7] = (byte) (ts >> 0);
                // Bytes 8 to 11 form the source identifier, with 1 in its top byte and the rest
                // left zero.
                packet[8] = 1;
                System.arraycopy(data, 0, packet, 12, dataLen);
                socket.send(new DatagramPacket(packet, dataLen + 12, remoteAddress, remotePort));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Producer side: records playback audio into the shared queue until isRunning turns false.
     */
    public class AudioCaptureThread extends WorkerThread {

        @Override protected void runLoop() {
            Log.d(AudioStreamer.this.logTag, "AudioRecoderThread start");
            int captureBufferSize = AudioRecord.getMinBufferSize(AudioStreamer.this.sampleRate, AudioStreamer.this.channelMask, AudioStreamer.this.sampleEncoding);
            AudioRecord audioRecord = null;
            MediaProjection mediaProjection = MediaProjectionHolder.getInstance().getProjection();
            AudioPlaybackCaptureConfiguration captureConfig = null;
            // Playback capture needs API 29 and matches only media-usage audio from the projection
            // held by MediaProjectionHolder.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                captureConfig = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection).addMatchingUsage(AudioAttributes.USAGE_MEDIA).build();
            }
            AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(AudioStreamer.this.sampleRate).setChannelMask(AudioStreamer.this.channelMask).build();
            // Below API 29 no recorder is built, so startRecording throws on the null reference,
            // the catch prints it and the thread exits without recording.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                AudioRecord.Builder builder = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(captureBufferSize);
                audioRecord = AudioRecordHelper.applyCaptureConfig(builder, captureConfig).build();
            }
            try {
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    // One buffer is reused for every block; each pass overwrites it in place
                    // before wrapping it in a new AudioFrame.
                    byte[] audioData = new byte[AudioStreamer.this.frameBytes];
                    SystemClock.uptimeMillis();
                    while (true) {
                        if (!isRunning()) {
                            break;
                        }
                        int len = audioRecord.read(audioData, 0, AudioStreamer.this.frameBytes);
                        // A short read is topped up by a single second read into the remaining
                        // bytes; if that also falls short, only an error is logged and the full
                        // block is still enqueued.
                        if (len != AudioStreamer.this.frameBytes) {
                            if (AudioStreamer.this.frameBytes - len != audioRecord.read(audioData, len, AudioStreamer.this.frameBytes - len)) {
                                Log.e(AudioStreamer.this.logTag, "There's a bit of a carton in the voice");
                            }
                        }
                        if (AudioStreamer.this.autoGain) {
                            // Map the stream volume onto -30..0 dB; the lowest step mutes
                            float gain;
                            // Example: max 15 and current 10 give 10*30/15 - 30 = -10 dB; current
                            // 15 gives 0 dB; current 0 gives -30, which becomes -144 dB.
                            float maxVolume = AudioStreamer.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            float currentVolume = AudioStreamer.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            float volDB = ((currentVolume * 30.0f) / maxVolume) - 30.0f;
                            if (volDB <= -30.0f) {
                                gain = -144.0f;
                            } else {
                                gain = volDB;
                            }
                            AudioStreamer.this.applyGain(gain, audioData, AudioStreamer.this.frameBytes);
                        }
                        AudioFrame audioFrame = new AudioFrame(audioData, AudioStreamer.this.frameBytes, 0, 0, false);
                        AudioStreamer.this.frameQueue.enqueue(audioFrame);
                        // Checked after enqueueing, so the 20th pending frame triggers a clear of
                        // all queued frames, leaving a gap in the audio.
                        if (AudioStreamer.this.frameQueue.size() >= AudioStreamer.this.queueCapacity) {
                            AudioStreamer.this.frameQueue.clear();
                            Log.e(AudioStreamer.this.logTag, "the quene is full, drop some frames.");
                        }
                    }
                } else {
                    Log.d(AudioStreamer.this.logTag, "AudioRecord instance failed to start recording");
                    throw new IllegalStateException("AudioRecord instance failed to start recording");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Stops and releases the recorder whether the loop ended normally or by exception.
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
            Log.d(AudioStreamer.this.logTag, "AudioRecoderThread exit");
        }
    }

    /**
     * Consumer side: turns queued PCM blocks into AAC and sends each as one UDP datagram to the
     * configured address and port.
     */
    public class AudioEncodeThread extends WorkerThread {

        @Override protected void runLoop() {
            Log.d(AudioStreamer.this.logTag, "AudioEncoderThread start.");
            AndroidMirrorAACEncoder encoder = new AndroidMirrorAACEncoder(AudioStreamer.this.sampleRate);
            int seq = 0;
            byte[] aacPacket = new byte[4096];
            // try-with-resources closes the socket whether the loop ends or an exception, such as
            // a failed host lookup, escapes.
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress remoteAddress = InetAddress.getByName(AudioStreamer.this.remoteAddress);
                while (true) {
                    if (!isRunning()) {
                        break;
                    }
                    // A null result means no frame was ready; the loop then re-checks isRunning.
                    AudioFrame frame = AudioStreamer.this.frameQueue.dequeue(10);
                    if (frame != null) {
                        int aacLength = encoder.encode(frame.getData(), frame.getSize(), aacPacket);
                        int nextSeq = seq + 1;
                        AudioStreamer.this.sendPacket(socket, remoteAddress, AudioStreamer.this.remotePort, aacPacket, aacLength, seq, (int) frame.getTimestamp());
                        // Wrap the sequence number once 65536 has been sent
                        if (seq >= 65536) {
                            nextSeq = 0;
                        }
                        seq = nextSeq;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after the loop or after any caught exception, so the encoder is finalized on
            // every exit.
            encoder.finalize();
            Log.d(AudioStreamer.this.logTag, "AudioEncoderThread exit.");
        }
    }

    // Scales 16-bit little-endian PCM samples by a gain given in dB
    void applyGain(float gain, byte[] raw, int len) {
        // Converts dB to linear as 10^(gain/20): -10 dB gives about 0.316, and -144 dB about
        // 6.3e-8, which truncates every sample to 0.
        float linearGain = (float) Math.pow(10.0d, gain * 0.05f);
        // Two bytes per sample; an odd len leaves its last byte untouched.
        int count = len / 2;
        for (int i = 0; i < count; i++) {
            int index = i * 2;
            // The cast truncates toward zero; with gains at or below 0 dB the product stays within
            // the 16-bit range.
            writeShortLe((short) (readShortLe(raw, index) * linearGain), raw, index);
        }
    }

    /**
     * Inverse of readShortLe: the byte casts keep only the lowest 8 bits of each shifted value.
     */
    public static void writeShortLe(short value, byte[] bytes, int offset) {
        bytes[offset + 1] = (byte) (value >> 8);
        bytes[offset + 0] = (byte) (value >> 0);
    }

    /**
     * Each thread is created only if absent, so repeated calls start no duplicates; capture starts
     * before encoding.
     */
    public void startThreads() {
        if (this.captureThread == null) {
            this.captureThread = new AudioCaptureThread();
            this.captureThread.startWorker();
        }
        if (this.encodeThread == null) {
            this.encodeThread = new AudioEncodeThread();
            this.encodeThread.startWorker();
        }
    }

    /**
     * Clearing the references lets a later startThreads build fresh threads; frames already in
     * frameQueue remain across a stop.
     */
    public void stopThreads() {
        if (this.captureThread != null) {
            this.captureThread.stopWorker();
            this.captureThread = null;
        }
        if (this.encodeThread != null) {
            this.encodeThread.stopWorker();
            this.encodeThread = null;
        }
    }
}
