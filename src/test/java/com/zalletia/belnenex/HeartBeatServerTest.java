/*
 * Connects the app to a local TvBox and checks three things: the connection starts
 * HeartBeatServer, a service started twice still sends only one keep-alive in three seconds, and
 * dropping the connection stops the service. The ports are set to 0 before start, and the test
 * reads box.controlPort afterwards to connect. Beats are counted from the lines that the box logs.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.time.Duration;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatServerTest {

    // started again, as on a reconnect, it still beats once every 3 s
    @Test
    public void connectingStartsTheKeepAliveToTheBox() throws Exception {
        TvBox box = new TvBox();
        // Port 0 lets start bind free ports; the port fields are read only after start.
        box.controlPort = 0;
        box.transferPort = 0;
        box.discoveryPort = 0;
        box.start();
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        try {
            app.setConnection(new Socket("127.0.0.1", box.controlPort), "127.0.0.1", box.controlPort, true);
            // Robolectric records a service start instead of running it, so the test takes the
            // recorded intent and builds the service itself.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(HeartBeatServer.class.getName(), started.getComponent().getClassName());
            // Started again, as on a reconnect: still one beat every 3 s.
            Robolectric.buildService(HeartBeatServer.class, started).create().startCommand(0, 1).startCommand(0, 2);
            // Advancing the main looper's clock by 3 s fires whatever the two start commands
            // posted; only one beat may come of them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNotNull(box.await(box.controlPort + " HeartBeat live", 2000));
            // The pause gives a second beat, if one were sent, time to reach the box before the
            // count is taken.
            Thread.sleep(300);
            assertEquals(1, box.lines.stream().filter(l -> l.endsWith("HeartBeat live")).count());
            // A null socket ends the connection, and the service must then be recorded as stopped.
            app.setConnection(null, "127.0.0.1", box.controlPort, true);
            assertEquals(HeartBeatServer.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            box.stop();
        }
    }
}
