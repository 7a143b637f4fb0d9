package mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private TvBox box;
    private ContextApp app;
    private Socket control;
    private final List<Integer> nalTypes = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> {
                    // the NAL type when the buffer starts with a 4-byte start code, else -1
                    boolean start = in.get(0) == 0 && in.get(1) == 0 && in.get(2) == 0 && in.get(3) == 1;
                    nalTypes.add(start ? in.get(4) & 0x1f : -1);
                    in.position(in.limit());
                }));
        box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.start();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        control = new Socket("127.0.0.1", box.controlPort);
        app.setConnection(control, "127.0.0.1", box.controlPort, false);
    }

    @After
    public void disconnect() {
        VideoDecoder.getInstance().stop();
        app.setConnection(null, null, 0, false);
        box.stop();
    }

    private void command(String text) throws Exception {
        control.getOutputStream().write(text.getBytes());
    }

    @Test
    public void feedsTheCodecTheNalUnitsOfTheBoxStream() throws Exception {
        NetworkMonitor monitor = new NetworkMonitor(app, new NetworkMonitor.NetworkMonitorListener() {
            public void onCloseRequested() { events.add("started"); }
            public void onError() { events.add("error"); }
            public void onClose() { events.add("closed"); }
        });
        monitor.start();
        VideoDecoder.getInstance().start();
        command("TVMirrorStart\r\n1\r\n\r\n");
        for (int i = 0; i < 500 && nalTypes.size() < 3; i++) {
            Thread.sleep(20);
        }
        command("TVMirrorStop\r\n1\r\n\r\n");
        for (int i = 0; i < 250 && !events.contains("closed"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(8, 5, 1), nalTypes.subList(0, 3));
        assertEquals(List.of("started", "closed"), events);
    }
}
