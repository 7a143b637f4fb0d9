package com.zalletia.belnenex.tvremote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AppInfoCacheTest {

    // the box closing the socket while the app list drains it: the app-list job test's box keeps it open
    @Test(timeout = 5000)
    public void drainingEndsWhenTheBoxClosesTheSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            server.accept().close();
            new AppInfoCache().drainSocket(socket);
        }
    }
}
