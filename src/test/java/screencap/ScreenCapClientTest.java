package screencap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tvbox.CastParts;
import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class ScreenCapClientTest {

    @Test
    public void startReachesTheBoxAndItsReplyWakesTheStream() throws Exception {
        TvBox box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.discoveryPort = 0;
        box.speakerPort = 0;
        ((CastParts) box.handlers.get(0)).videoPort = 0;
        box.start();
        try {
            ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
            app.setConnection(null, "127.0.0.1", box.controlPort, false);
            BlockingQueue<Integer> commands = new ArrayBlockingQueue<>(10);
            ScreenCapClient client = new ScreenCapClient(new Owner(app, commands), app);
            client.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

            assertNotNull(box.await(box.controlPort + " ScreenCap start", 2000));
            assertEquals(Integer.valueOf(0), commands.poll(2, TimeUnit.SECONDS));
            client.close();
        } finally {
            box.stop();
        }
    }

    static class Owner extends android.content.ContextWrapper implements streaming.CommandSink {
        final BlockingQueue<Integer> commands;

        Owner(android.content.Context base, BlockingQueue<Integer> commands) {
            super(base);
            this.commands = commands;
        }

        @Override
        public void enqueueCommand(int cmd) {
            commands.offer(cmd);
        }
    }
}
