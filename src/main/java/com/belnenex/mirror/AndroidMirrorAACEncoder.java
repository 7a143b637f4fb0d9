package com.belnenex.mirror;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder for 44100 or 48000 Hz stereo 16-bit PCM. Each encoded frame is written with an
 * ADTS header, so the receiver can decode it without other configuration.
 */
public class AndroidMirrorAACEncoder {
    private static final int CHANNELS = 2;
    private final int sampleRateIndex; // ADTS: 3 for 48000 Hz, 4 for 44100 Hz
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public AndroidMirrorAACEncoder(int sampleRate) {
        sampleRateIndex = sampleRate == 48000 ? 3 : 4;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            codec = null;
        }
    }

    /**
     * Queues pcmLen bytes of PCM and writes at most one ADTS frame to out. Returns its length, or
     * 0 when the codec has no frame ready yet.
     */
    public int encode(byte[] pcm, int pcmLen, byte[] out) {
        if (codec == null) {
            return 0;
        }
        int inputIndex = codec.dequeueInputBuffer(10000);
        if (inputIndex >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(inputIndex);
            buffer.clear();
            buffer.put(pcm, 0, pcmLen);
            codec.queueInputBuffer(inputIndex, 0, pcmLen, System.nanoTime() / 1000, 0);
        }
        int index = codec.dequeueOutputBuffer(info, 0);
        while (index >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            codec.releaseOutputBuffer(index, false);
            index = codec.dequeueOutputBuffer(info, 0);
        }
        if (index < 0) {
            return 0;
        }
        int frameLen = info.size + 7;
        writeAdtsHeader(out, frameLen);
        ByteBuffer buffer = codec.getOutputBuffer(index);
        buffer.position(info.offset);
        buffer.get(out, 7, info.size);
        codec.releaseOutputBuffer(index, false);
        return frameLen;
    }

    private void writeAdtsHeader(byte[] out, int frameLen) {
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF1;
        out[2] = (byte) (((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6) + (sampleRateIndex << 2) + (CHANNELS >> 2));
        out[3] = (byte) (((CHANNELS & 3) << 6) + (frameLen >> 11));
        out[4] = (byte) ((frameLen & 0x7FF) >> 3);
        out[5] = (byte) (((frameLen & 7) << 5) + 0x1F);
        out[6] = (byte) 0xFC;
    }

    /** Releases the codec. */
    @Override
    public void finalize() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            codec = null;
        }
    }
}
