package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.belnenex.client.pdp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tvbox.ConnectedBox;

@RunWith(RobolectricTestRunner.class)
public class AppsHelperActivityTest {
    @Rule
    public final ConnectedBox connected = new ConnectedBox();

    @Test
    public void listsTheBoxAppsAndATapStartsOne() throws Exception {
        AppsHelperActivity activity = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.GridView);
        for (int i = 0; i < 250 && grid.getAdapter().getCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(connected.box.await(connected.box.controlPort + " GETAPPINFOSEVNET", 0));
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Browser", ((AppInfoCache.AppInfo) grid.getAdapter().getItem(1)).label);
        shadowOf(grid).performItemClick(1);
        assertNotNull(connected.box.await("app started Browser", 3000));
        assertTrue(activity.isFinishing());
    }
}
