package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.belnenex.client.pdp.R;
import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class AppsHelperActivityTest {
    private TvBox box;
    private ContextApp app;

    @Before
    public void connect() throws Exception {
        box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.start();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(new Socket("127.0.0.1", box.controlPort), "127.0.0.1", box.controlPort, false);
    }

    @After
    public void disconnect() {
        app.setConnection(null, null, 0, false);
        box.stop();
    }

    @Test
    public void listsTheBoxAppsAndATapStartsOne() throws Exception {
        AppsHelperActivity activity = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.GridView);
        for (int i = 0; i < 250 && grid.getAdapter().getCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(box.await(box.controlPort + " GETAPPINFOSEVNET", 0));
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Browser", ((AppInfoCache.AppInfo) grid.getAdapter().getItem(1)).label);
        shadowOf(grid).performItemClick(1);
        assertNotNull(box.await("app started Browser", 3000));
        assertTrue(activity.isFinishing());
    }
}
