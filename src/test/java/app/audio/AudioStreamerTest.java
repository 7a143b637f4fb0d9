package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import android.media.audiopolicy.AudioPolicy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioStreamerTest.PolicyAudioManager.class)
public class AudioStreamerTest {

    /** The system's audio service takes the playback-capture policy (no audio service here). */
    @Implements(AudioManager.class)
    public static class PolicyAudioManager extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("capture");
            return AudioManager.SUCCESS;
        }
    }

    @Test
    public void threadsSendEncodedSoundBehindTheHeader() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(new byte[] {0x21, 0x10, 0x05})));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 1);
                return size;
            }
        });
        // 48 kHz: this SDK's stand-in gives a minimum buffer that fits stereo frames only there
        ShadowBuild.setModel("Infinix X6525");
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionHolder.getInstance().setProjection(MirrorSessionTest.projection(context));
        try (DatagramSocket box = new DatagramSocket(0)) {
            box.setSoTimeout(3000);
            AudioStreamer streamer = new AudioStreamer((AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                    "127.0.0.1", box.getLocalPort(), false);
            streamer.startThreads();
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            do {
                box.receive(p);
            } while (p.getLength() == 12);
            streamer.stopThreads();

            byte[] header = Arrays.copyOf(p.getData(), 12);
            assertEquals(0x80, header[0] & 0xFF);
            assertEquals(96, header[1]);
            assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0, 0}, Arrays.copyOfRange(header, 4, 12));
            // An ADTS frame: sync word, then the 3 encoded bytes
            assertEquals(12 + 7 + 3, p.getLength());
            assertEquals(0xFF, p.getData()[12] & 0xFF);
            assertEquals(0xF1, p.getData()[13] & 0xFF);
            assertEquals(3, (p.getData()[14] >> 2) & 0xF); // the ADTS sampling index of 48000 Hz
        }
    }
}
