/*
 * Robolectric tests of the full connect flow through the device picker against a TvBox on
 * loopback, and of WifiConnector's handling of a failed join. The first test checks the handshake
 * on the control and transfer ports, the tips screen, the heartbeat rate, a toast for a pushed
 * mirror-control message, and a reconnect through a picker opened with isReconnect. The second
 * uses only Robolectric's WifiManager and a plain Activity.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TvBox box;

    @Before
    public void startBox() throws Exception {
        box = new TvBox();
        box.name = "LivingRoomTV";
        box.controlPort = 0;
        // The box starts before every test, even though wifiJoinThatFailsForgetsItsOwnNetwork
        // never uses it.
        box.start();
    }

    @After
    public void stopBox() {
        ContextApp.wdc20Hosts.clear();
        box.stop();
    }

    @Test
    public void connectsThroughThePickerAndShowsTheTips() throws Exception {
        MainActivity main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        assertNotNull(box.await(box.controlPort + " getFeatures", 3000));
        assertNotNull(box.await(box.controlPort + " auth", 3000));
        assertNotNull(box.await(box.controlPort + " sayHello", 3000));
        // The transfer port has its own greeting, sayHi#1.
        assertNotNull(box.await(box.transferPort + " sayHi#1", 3000));
        assertEquals("LivingRoomTV", ((TextView) main.findViewById(R.id.tv_curdevice)).getText().toString());
        Intent tips = shadowOf(main).getNextStartedActivity();
        // Skips other started activities until TipsActivity, which carries the box name in
        // data_name.
        while (!TipsActivity.class.getName().equals(tips.getComponent().getClassName())) {
            tips = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("LivingRoomTV", tips.getStringExtra("data_name"));

        // the box answers no heartbeat, so one goes out each 1.5 s; its mirror-control answer shows a toast
        box.lines.clear();
        // Three seconds at one heartbeat every 1.5 s gives two, so the limit of three leaves room
        // for timing drift.
        Thread.sleep(3000);
        assertTrue(box.lines.stream().filter(l -> l.startsWith(box.transferPort + " heartbeat#")).count() <= 3);
        int toasts = ShadowToast.shownToastCount();
        // Finds the box's socket whose local port is the transfer port and pushes a message the
        // phone did not ask for.
        for (Closeable c : box.closeables) {
            if (c instanceof Socket && ((Socket) c).getLocalPort() == box.transferPort) {
                ((Socket) c).getOutputStream().write("checkMirrorControl#0".getBytes());
            }
        }
        MainScreen.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        // Exactly one new toast means the message was handled once.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // after a lost link HeartBeatServer opens the picker for a reconnect; its pick connects main again
        FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class,
                new Intent().putExtra("isReconnect", true)).setup().get();
        ListView devices = picker.findViewById(R.id.device_list);
        // Waits for the picker's list to fill, as pickFirstBox does.
        MainScreen.idleUntil(() -> devices.getAdapter().getCount() > 0);
        shadowOf(devices).performItemClick(0);
        box.lines.clear();
        // The picker's next started intent reaches main through onNewIntent, and the reconnect
        // begins with getFeatures again.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(picker).getNextStartedActivity());
        assertNotNull(box.await(box.controlPort + " getFeatures", 3000));
    }

    // a secured join that fails forgets the network it added, not a saved one; cancelling the wait stops it
    @Test
    public void wifiJoinThatFailsForgetsItsOwnNetwork() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs keep their quotes, so the expected list prints as ["home"].
        home.SSID = "\"home\"";
        // A saved network that the failed join must leave in place.
        wifi.addNetwork(home);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog wait = new ProgressDialog(screen);
        WifiConnector joiner = new WifiConnector(screen, wait);
        // connect gets a list holding a MAC-style address, tv-secret and TvWifi.
        ArrayList<String> tv = new ArrayList<>(Arrays.asList("02:00:00:00:00:01", "tv-secret", "TvWifi"));
        joiner.connect(tv, false, false);
        // An authentication error from the supplicant makes the join fail, after which only home
        // may remain configured.
        screen.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[\"home\"]", wifi.getConfiguredNetworks().stream().map(c -> c.SSID).collect(Collectors.toList()).toString());
        // A second join shows the wait dialog, and cancelling it must unregister every receiver
        // the joiner registered.
        joiner.connect(tv, false, false);
        assertTrue(wait.isShowing());
        wait.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
