package com.zalletia.belnenex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import connection.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ContextAppTest {

    @Test
    public void setConnectionTellsConnectionManager() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        ConnectionManager manager = ConnectionManager.getInstance(app);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app.setConnection(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", server.getLocalPort(), true);
            assertTrue(manager.isConnected());
            app.setConnection(null, "127.0.0.1", server.getLocalPort(), true);
            assertFalse(manager.isConnected());
        }
    }
}
