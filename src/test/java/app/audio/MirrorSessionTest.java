package app.audio;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import tvbox.CastParts;
import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MirrorSessionTest {

    /** A projection over a system-side stand-in that answers every call with its default. */
    static MediaProjection projection(Context context) throws Exception {
        Object impl = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, a) ->
                        m.getReturnType() == boolean.class ? Boolean.TRUE
                                : m.getReturnType() == int.class ? 0 : null);
        Constructor<MediaProjection> c = MediaProjection.class.getDeclaredConstructor(Context.class, IMediaProjection.class);
        c.setAccessible(true);
        MediaProjection projection = c.newInstance(context, impl);
        projection.registerCallback(new MediaProjection.Callback() { }, null);
        return projection;
    }

    @Test
    public void streamsEncodedVideoToTheBox() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        TvBox box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.discoveryPort = 0;
        box.speakerPort = 0;
        box.start();
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionHolder.getInstance().setProjection(projection(context));
        MirrorSession session = new MirrorSession(context);
        try {
            session.start("127.0.0.1", false);
            // The display draws into the encoder's surface; here one frame is queued by hand.
            Field f = MirrorSession.class.getDeclaredField("encoder");
            f.setAccessible(true);
            MediaCodec encoder = (MediaCodec) f.get(session);
            int index = encoder.dequeueInputBuffer(1000000);
            ByteBuffer input = encoder.getInputBuffer(index);
            input.put(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3});
            encoder.queueInputBuffer(index, 0, 8, 0, 0);

            assertNotNull(box.await(((CastParts) box.handlers.get(0)).videoPort + " video #1 8 bytes", 3000));
        } finally {
            session.reset();
            box.stop();
        }
    }
}
