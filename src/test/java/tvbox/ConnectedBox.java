package tvbox;

import com.zalletia.belnenex.ContextApp;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

/** A box stand-in on free ports, with the app's control connection open to it, for one test. */
public class ConnectedBox extends ExternalResource {
    public TvBox box;
    public ContextApp app;

    @Override
    protected void before() throws Throwable {
        ContextApp.wdc20Hosts.clear();
        box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.start();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(new Socket("127.0.0.1", box.controlPort), "127.0.0.1", box.controlPort, false);
    }

    @Override
    protected void after() {
        app.setConnection(null, null, 0, false);
        box.stop();
    }
}
