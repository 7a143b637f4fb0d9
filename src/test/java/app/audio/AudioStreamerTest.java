/*
 * Runs AudioStreamer under Robolectric against a local UDP socket that plays the box. A shadow
 * AudioManager accepts the playback-capture policy registration, and a projection built by
 * reflection over a dynamic proxy is placed in MediaProjectionHolder. The test starts the threads,
 * waits for the first datagram that carries more than the 12-byte header, stops them, then checks
 * the header bytes and the ADTS frame behind it.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import com.zalletia.belnenex.MainActivityCastTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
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
        /**
         * Giving the policy a registration and returning SUCCESS lets registration succeed without
         * an audio service.
         */
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("capture");
            return AudioManager.SUCCESS;
        }
    }

    /** A projection over a system-side stand-in that answers every call with its default. */
    static MediaProjection projection(Context context) throws Exception {
        // Every boolean method answers true, every int method 0 and anything else null.
        Object impl = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, a) ->
                        m.getReturnType() == boolean.class ? Boolean.TRUE
                                : m.getReturnType() == int.class ? 0 : null);
        // The constructor is not public, so it is opened by reflection.
        Constructor<MediaProjection> c = MediaProjection.class.getDeclaredConstructor(Context.class, IMediaProjection.class);
        c.setAccessible(true);
        MediaProjection projection = c.newInstance(context, impl);
        projection.registerCallback(new MediaProjection.Callback() { }, null);
        return projection;
    }

    // the mirror's sound (volumeRecord, an E600ORE800 box only)
    @Test
    public void threadsSendEncodedSoundBehindTheHeader() throws Exception {
        MainActivityCastTest.fakeSound();
        // 48 kHz: this SDK's stand-in gives a minimum buffer that fits stereo frames only there
        ShadowBuild.setModel("Infinix X6525");
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionHolder.getInstance().setProjection(projection(context));
        // Port 0 takes any free port; the 3-second timeout makes a missing packet fail the test
        // instead of hanging it.
        try (DatagramSocket box = new DatagramSocket(0)) {
            box.setSoTimeout(3000);
            AudioStreamer streamer = new AudioStreamer((AudioManager) context.getSystemService(Context.AUDIO_SERVICE),
                    "127.0.0.1", box.getLocalPort(), false);
            streamer.startThreads();
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            // Datagrams of exactly 12 bytes carry only the header and are skipped.
            do {
                box.receive(p);
            } while (p.getLength() == 12);
            streamer.stopThreads();

            byte[] header = Arrays.copyOf(p.getData(), 12);
            assertEquals(0x80, header[0] & 0xFF);
            assertEquals(96, header[1]);
            // Bytes 4 to 11 of the header must match exactly, as four zeros then 1 followed by
            // three zeros.
            assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 0, 0, 0}, Arrays.copyOfRange(header, 4, 12));
            // An ADTS frame: sync word, then the 3 encoded bytes
            assertEquals(12 + 7 + 3, p.getLength());
            assertEquals(0xFF, p.getData()[12] & 0xFF);
            // The 0xFFF sync word continues into 0xF1.
            assertEquals(0xF1, p.getData()[13] & 0xFF);
            assertEquals(3, (p.getData()[14] >> 2) & 0xF); // the ADTS sampling index of 48000 Hz
        }
    }
}
