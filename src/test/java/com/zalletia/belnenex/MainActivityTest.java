package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnenex.client.pdp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TvBox box;

    @Before
    public void startBox() throws Exception {
        box = new TvBox();
        box.name = "LivingRoomTV";
        box.controlPort = 0;
        box.start();
    }

    @After
    public void stopBox() {
        ContextApp.selectedPaths.clear();
        box.stop();
    }

    @Test
    public void connectsThroughThePickerAndShowsTheTips() throws Exception {
        MainActivity main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        assertNotNull(box.await(box.controlPort + " getFeatures", 3000));
        assertNotNull(box.await(box.controlPort + " auth", 3000));
        assertNotNull(box.await(box.controlPort + " sayHello", 3000));
        assertNotNull(box.await("8122 sayHi#1", 3000));
        assertEquals("LivingRoomTV", ((TextView) main.findViewById(R.id.tv_curdevice)).getText().toString());
        Intent tips = shadowOf(main).getNextStartedActivity();
        while (!TipsActivity.class.getName().equals(tips.getComponent().getClassName())) {
            tips = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("LivingRoomTV", tips.getStringExtra("data_name"));

        // after a lost link HeartBeatServer opens the picker for a reconnect; its pick connects main again
        FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class,
                new Intent().putExtra("isReconnect", true)).setup().get();
        ListView devices = (ListView) picker.findViewById(R.id.device_list);
        MainScreen.idleUntil(() -> devices.getAdapter().getCount() > 0);
        shadowOf(devices).performItemClick(0);
        box.lines.clear();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(picker).getNextStartedActivity());
        assertNotNull(box.await(box.controlPort + " getFeatures", 3000));
    }
}
