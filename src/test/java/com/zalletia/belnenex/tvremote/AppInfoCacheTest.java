/*
 * Tests AppInfoCache against a loopback ServerSocket that plays the box. drainSocket must return
 * once the box closes its end. A loader that is stopped while waiting for the box's list must not
 * call the callback after a new load starts. On the box side, the test reads each request at its
 * exact length and writes a short reply.
 */
package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;

import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppInfoCacheTest {

    // draining ends when the box closes the socket
    @Test(timeout = 5000)
    public void drainingEndsWhenTheBoxClosesTheSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            // Accepting and closing at once gives the client side end of stream; the 5000 ms
            // timeout fails the test if drainSocket keeps reading.
            server.accept().close();
            new AppInfoCache().drainSocket(socket);
        }
    }

    // stop() and a new load() while the first loader still waits for the box's list: one report
    @Test(timeout = 10000)
    public void aStoppedLoaderDoesNotReportAfterANewLoad() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The app holds the socket the cache sends its requests over; the finally block resets
            // it, so later tests start with no connection.
            app.setConnection(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", server.getLocalPort(), false);
            try (Socket box = server.accept()) {
                DataInputStream in = new DataInputStream(box.getInputStream());
                // The buffer is exactly one request long, so each readFully consumes one whole
                // request.
                byte[] request = new byte["GETAPPINFOSEVNET\r\n1\r\n\r\n".length()];
                AtomicInteger loaded = new AtomicInteger();
                AppInfoCache cache = new AppInfoCache();
                cache.setCallback(loaded::incrementAndGet);
                cache.load(app, false);
                // Waiting for the first request means stop() hits the loader while it waits for
                // the reply.
                in.readFully(request);
                cache.stop();
                cache.load(app, false);
                // One reply is written per request read, so both loaders can finish reading; only
                // the load that was not stopped may report.
                box.getOutputStream().write(new byte[] {4, 0, 0, 0}); // an empty list
                in.readFully(request);
                box.getOutputStream().write(new byte[] {4, 0, 0, 0});
                // Waits for the first report, then 300 ms more, so a late second report would
                // still be counted before the check.
                while (loaded.get() == 0) {
                    Thread.sleep(20);
                }
                Thread.sleep(300);
                assertEquals(1, loaded.get());
            } finally {
                app.setConnection(null, null, 0, false);
            }
        }
    }
}
