/*
 * Tests the screen that shows the box's apps in a grid, against the fake box from the ConnectedBox
 * rule, which records each line the app sends. The box here offers three apps, the second labelled
 * Browser. The tests check that a tap starts an app and closes the screen. They also check that a
 * refreshed list reaches the grid only when the main looper runs, and that a screen finished at
 * once never sends its request.
 */
package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import tvbox.ControlHandler;
import tvbox.RemoteParts;

@RunWith(RobolectricTestRunner.class)
public class AppsHelperActivityTest {
    /**
     * Each test gets a connected app and fake box. box.await(text, ms) returns a recorded line
     * starting with text, waiting up to ms, or null.
     */
    @Rule
    public final ConnectedBox connected = new ConnectedBox();

    @Test
    public void listsTheBoxAppsAndATapStartsOne() throws Exception {
        AppsHelperActivity activity = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
        GridView grid = listShown(activity);
        // With a wait of 0, await only checks lines already recorded; the grid being full means
        // the request was sent.
        assertNotNull(connected.box.await(connected.box.controlPort + " GETAPPINFOSEVNET", 0));
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Browser", ((AppInfoCache.AppInfo) grid.getAdapter().getItem(1)).label);
        // Item 1 is Browser, so the box must record that app starting, and the screen then
        // finishes.
        shadowOf(grid).performItemClick(1);
        assertNotNull(connected.box.await("app started Browser", 3000));
        assertTrue(activity.isFinishing());
    }

    // refresh after an app left the TV: the grid's list changes only when the main thread takes the reply
    @Test
    public void refreshChangesTheShownListOnlyOnTheMainThread() throws Exception {
        AppsHelperActivity activity = Robolectric.buildActivity(AppsHelperActivity.class).setup().get();
        GridView grid = listShown(activity);
        for (ControlHandler handler : connected.box.handlers) {
            if (handler instanceof RemoteParts) {
                ((RemoteParts) handler).apps.remove(0);
            }
        }
        // Clearing the recorded lines lets await below match only the request sent by the refresh.
        connected.box.lines.clear();
        shadowOf(activity).clickMenuItem(0);
        assertNotNull(connected.box.await(connected.box.controlPort + " GETAPPINFOSEVNET", 3000));
        // Without idling the main looper, the grid must still show three apps 300 ms after the
        // request, because the reply is applied only on the main thread.
        Thread.sleep(300);
        assertEquals(3, grid.getAdapter().getCount());
        // Idles the main looper for up to 50 × 20 ms, until the count changes from three.
        for (int i = 0; i < 50 && grid.getAdapter().getCount() == 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Browser", ((AppInfoCache.AppInfo) grid.getAdapter().getItem(0)).label);
    }

    // leaving while the list loads: the fetch stops before it asks the box
    @Test
    public void leavingWhileTheListLoadsAsksTheBoxNothing() throws Exception {
        // The screen finishes right after setup; 1500 ms later, the box must still have recorded
        // no request.
        Robolectric.buildActivity(AppsHelperActivity.class).setup().get().finish();
        Thread.sleep(1500);
        assertNull(connected.box.await(connected.box.controlPort + " GETAPPINFOSEVNET", 0));
    }

    /**
     * Waits up to 250 × 20 ms = 5 s, idling the main looper, for the grid to show three apps. It
     * returns the grid even if the wait runs out.
     */
    private GridView listShown(AppsHelperActivity activity) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.GridView);
        for (int i = 0; i < 250 && grid.getAdapter().getCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return grid;
    }
}
