package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.belnenex.client.pdp.R;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCastTest {
    private TvBox box;

    @Before
    public void makeBox() {
        box = new TvBox();
        box.name = "LivingRoomTV";
        box.controlPort = 0;
    }

    @After
    public void stopBox() {
        box.stop();
    }

    private MainActivity connect() throws Exception {
        box.start();
        MainActivity main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        return main;
    }

    /** Waits for main to start the given screen and returns its intent. */
    private static Intent started(MainActivity main, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        MainScreen.idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        assertNotNull(screen.getSimpleName() + " started", found[0]);
        return found[0];
    }

    @Test
    public void mirrorTvShowsTheBoxScreen() throws Exception {
        box.features = "00010101"; // no H.264 mirror (bit 21): the JPEG frames of RemoteMainActivity
        MainActivity main = connect();
        // the tile takes no click within a second of the device's start (uptime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.layout_mirror_tv).performClick();
        Intent intent = started(main, RemoteMainActivity.class);
        assertTrue(intent.getBooleanExtra("startMirror", false));
        RemoteMainActivity mirror = Robolectric.buildActivity(RemoteMainActivity.class, intent).setup().get();
        try {
            ImageView screen = (ImageView) mirror.findViewById(R.id.full_touchPad_mouse);
            MainScreen.idleUntil(() -> screen.getDrawable() != null);
            assertNotNull(box.await("48689 getScreenCap", 1000));
            Bitmap frame = ((BitmapDrawable) screen.getDrawable()).getBitmap();
            assertEquals(1280, frame.getWidth());
            assertEquals(720, frame.getHeight());
        } finally {
            mirror.finish();
        }
    }
}
