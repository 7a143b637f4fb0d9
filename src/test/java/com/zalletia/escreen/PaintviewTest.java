package com.zalletia.escreen;

import static org.junit.Assert.assertNotNull;

import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tvbox.ConnectedBox;

@RunWith(RobolectricTestRunner.class)
public class PaintviewTest {
    @Rule
    public final ConnectedBox connected = new ConnectedBox();

    @Test
    public void strokeReachesTheBoxAsPaintMessages() throws Exception {
        Paintview view = new Paintview(connected.app, null);
        view.layout(0, 0, 200, 200);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50f, 60f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50f, 60f, 0));
        assertNotNull(connected.box.await(connected.box.controlPort + " PAINT_MSG 0 ", 3000));
        assertNotNull(connected.box.await(connected.box.controlPort + " PAINT_MSG 2 ", 3000));
        assertNotNull(connected.box.await(connected.box.controlPort + " PAINT_MSG 1 ", 3000));
    }
}
