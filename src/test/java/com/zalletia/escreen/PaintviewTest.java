package com.zalletia.escreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.MotionEvent;

import com.belnenex.client.pdp.R;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tvbox.ConnectedBox;

@RunWith(RobolectricTestRunner.class)
public class PaintviewTest {
    @Rule
    public final ConnectedBox connected = new ConnectedBox();

    @Test
    public void strokeReachesTheBoxAsPaintMessages() throws Exception {
        String port = connected.box.controlPort + " ";
        RemoteMainActivity screen = Robolectric.buildActivity(RemoteMainActivity.class).setup().get();
        try {
            screen.findViewById(R.id.touch_pad).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
            String touch = connected.box.await(port + "TOUCHEVENT 0 ", 3000);
            screen.enablePen();
            Paintview view = (Paintview) screen.findViewById(R.id.my_paint_view);
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50f, 60f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50f, 60f, 0));
            // the stroke's point in the same TV coordinates as the screen's touch at that point
            String[] xy = touch.substring(touch.indexOf("={") + 2, touch.indexOf('}')).split(",");
            assertEquals(port + "PAINT_MSG 0 " + xy[0] + " " + xy[1], connected.box.await(port + "PAINT_MSG 0 ", 3000));
            assertNotNull(connected.box.await(port + "PAINT_MSG 2 ", 3000));
            assertNotNull(connected.box.await(port + "PAINT_MSG 1 ", 3000));
        } finally {
            screen.disablePen(); // the pen mode is static: a later screen would start with it on
            screen.finish();
        }
    }
}
