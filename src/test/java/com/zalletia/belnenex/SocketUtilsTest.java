/*
 * Checks that SocketUtils.requestFeatures reads replies from a socket until it meets one starting
 * with "server_features" and stores the text after the colon in the app. A loopback peer thread
 * answers each read with the next canned reply. The test therefore sets the order in which replies
 * reach the client.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SocketUtilsTest {

    /** A peer that answers each request it reads with the next of the given replies. */
    private static ServerSocket peer(String... replies) throws Exception {
        // Port 0 lets the system pick a free port, a backlog of 1 suffices for the single client,
        // and binding to loopback keeps the traffic on the machine.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[1024];
                for (String reply : replies) {
                    // Each read stands for one request from the client, and a reply is written
                    // only after something was read, so replies go out one per request in the
                    // given order.
                    in.read(buffer);
                    out.write(reply.getBytes());
                }
                // This last read holds the connection open until the client sends again or closes,
                // so the final reply is not cut off by an early close.
                in.read(buffer);
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    // a reply other than server_features is skipped
    @Test
    public void requestFeaturesSkipsOtherRepliesAndStoresTheFeatures() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // "busy" arrives first and must be skipped; the second reply's text after
        // "server_features:" is the "sn=0x00210101" the assertion expects.
        ServerSocket server = peer("busy", "server_features:sn=0x00210101");
        try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            SocketUtils.requestFeatures(app, socket);
            assertEquals("sn=0x00210101", app.getFeatures());
        }
        server.close();
    }
}
