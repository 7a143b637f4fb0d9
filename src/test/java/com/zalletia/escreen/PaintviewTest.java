package com.zalletia.escreen;

import static org.junit.Assert.assertNotNull;

import android.view.MotionEvent;

import com.zalletia.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class PaintviewTest {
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
    public void strokeReachesTheBoxAsPaintMessages() throws Exception {
        Paintview view = new Paintview(app, null);
        view.layout(0, 0, 200, 200);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50f, 60f, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50f, 60f, 0));
        assertNotNull(box.await(box.controlPort + " PAINT_MSG 0 ", 3000));
        assertNotNull(box.await(box.controlPort + " PAINT_MSG 2 ", 3000));
        assertNotNull(box.await(box.controlPort + " PAINT_MSG 1 ", 3000));
    }
}
