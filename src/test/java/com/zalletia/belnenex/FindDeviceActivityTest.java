package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.belnenex.client.pdp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
    private TvBox box;

    @Before
    public void startBox() throws Exception {
        box = new TvBox();
        box.name = "LivingRoomTV";
        box.controlPort = 0;
        box.transferPort = 0;
        box.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(FindDeviceActivity.DISCOVERY_ADDRESS, "127.0.0.1").commit();
    }

    @After
    public void stopBox() {
        box.stop();
    }

    @Test
    public void listsTheRunningBoxAndReturnsItsAddressAndPorts() throws Exception {
        FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(box.await("48689 FindECloudBox", 0));
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("127.0.0.1", result.getStringExtra("deviceIp"));
        assertEquals(box.controlPort, result.getIntExtra("devicePort", 0));
        assertEquals("LivingRoomTV", result.getStringExtra("deviceName"));
        assertEquals(25123, result.getIntExtra("speakerPort", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsCanceled() {
        FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
