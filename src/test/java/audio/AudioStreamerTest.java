package audio;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;

import tvbox.CastParts;
import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamerTest {

    @Test
    public void microphoneReachesTheBoxSpeakerPort() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(new byte[] {0x21, 0x10, 0x05})));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 1);
                return size;
            }
        });
        TvBox box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.discoveryPort = 0;
        box.speakerPort = 0;
        ((CastParts) box.handlers.get(0)).videoPort = 0;
        box.start();
        AudioStreamer streamer = new AudioStreamer("127.0.0.1", box.speakerPort);
        try {
            streamer.start();
            assertNotNull(box.await(box.speakerPort + " audio #1 10 bytes", 3000));
        } finally {
            streamer.stopStreaming();
            box.stop();
        }
    }
}
