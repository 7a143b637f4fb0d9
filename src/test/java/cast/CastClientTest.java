package cast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import tvbox.CastParts;
import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class CastClientTest {
    private TvBox box;

    @Before
    public void startBox() throws Exception {
        box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.discoveryPort = 0;
        box.speakerPort = 0;
        ((CastParts) box.handlers.get(0)).videoPort = 0;
        box.start();
    }

    @After
    public void stopBox() {
        box.stop();
    }

    @Test
    public void connectCallsBackWhenTheBoxAcceptsAndHearsTheBoxEndIt() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(null, "127.0.0.1", box.controlPort, false);
        AtomicBoolean connected = new AtomicBoolean();
        AtomicBoolean ended = new AtomicBoolean();
        CastClient client = new CastClient(app);
        client.setSessionListener(() -> ended.set(true));
        client.connect("127.0.0.1", () -> connected.set(true));

        assertTrue(awaitOnMain(connected));
        assertNotNull(box.await(box.controlPort + " Cast request", 1000));
        assertSame(client, CastClient.getInstance());

        ((CastParts) box.handlers.get(0)).endCast();
        assertTrue(awaitOnMain(ended));
    }

    static boolean awaitOnMain(AtomicBoolean flag) throws InterruptedException {
        for (int i = 0; i < 250 && !flag.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return flag.get();
    }
}
