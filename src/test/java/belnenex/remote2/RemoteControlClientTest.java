/*
 * Checks the bytes that RemoteControlClient writes to the box. Before each test a loopback server
 * socket accepts the app's connection, so the test reads the client's output from the box side.
 * Afterwards the static WDC20 host list is cleared and the connection dropped, so no state carries
 * into the next test.
 */
package belnenex.remote2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlClientTest {
    private ServerSocket server;
    private Socket box;
    private ContextApp app;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the single connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", server.getLocalPort(), false);
        box = server.accept();
        // A read that gets nothing fails after 5 seconds instead of blocking the test run.
        box.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        // wdc20Hosts is static, so it has to be emptied here or the host would stay marked for the
        // following tests.
        ContextApp.wdc20Hosts.clear();
        app.setConnection(null, null, 0, false);
        box.close();
        server.close();
    }

    private void assertReceived(String expected) throws Exception {
        byte[] buffer = new byte[expected.length()];
        InputStream in = box.getInputStream();
        int n = 0;
        // TCP may split the frame, so reading repeats until the expected number of bytes has
        // arrived.
        while (n < buffer.length) {
            n += in.read(buffer, n, buffer.length - n);
        }
        assertEquals(expected, new String(buffer));
    }

    // the WDC20 box's key framing
    @Test
    public void keyEventIsFramedForTheBoxKind() throws Exception {
        ContextApp.addWdc20Host("127.0.0.1");
        new RemoteControlClient(app).sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
        // KEYCODE_VOLUME_UP is 24, sent in decimal between CRLF lines and closed by a blank line.
        assertReceived("KEYEVENT_WDC20\r\n24\r\n\r\n");
    }
}
