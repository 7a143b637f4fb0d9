/*
 * Robolectric tests that launch MainActivity against a TvBox on the loopback address, and check
 * what the box logs for each user action: a scanned QR result, the quad-screen button, keys and
 * touches from the remote screen, the password and screen-password dialogs, the settings screen
 * and Back at the storage root. Each box line starts with the port it arrived on, followed by the
 * command text. makeBox builds a new box before each test, and stopBox stops it afterwards. The
 * helpers pop Robolectric's record of started activities to find one screen, and sent runs the
 * main looper until the box logs a line with a given prefix.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.Socket;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnenex.client.pdp.R;
import com.belnenex.zxing.CaptureActivity;
import com.zalletia.belnenex.tvremote.AppsHelperActivity;
import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityControlTest {
    /**
     * The box for the current test; its lines list is what the assertions read, and tests clear it
     * to look only at commands sent after that point.
     */
    private TvBox box;

    @Before
    public void makeBox() {
        box = new TvBox();
        box.name = "LivingRoomTV";
        // Port 0 before start; after start the tests read the port the box is listening on from
        // controlPort.
        box.controlPort = 0;
    }

    @After
    public void stopBox() {
        // wdc20Hosts is static on ContextApp, so it would outlive the test unless it is cleared
        // here.
        ContextApp.wdc20Hosts.clear();
        box.stop();
    }

    /**
     * Pops recorded for-result starts in order, dropping any for other screens, until one targets
     * screen; returns null if the queue runs out first. Because entries are consumed, a later call
     * sees only starts queued after the match.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> screen) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (started != null && !screen.getName().equals(started.intent.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    /**
     * Same search over plain startActivity records, consuming every entry it passes.
     */
    private static Intent started(Activity activity, Class<?> screen) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started != null && !screen.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    /**
     * Returns the first queued for-result intent whose startMirror extra is true, consuming all
     * entries up to it, so null means no mirror start is queued yet.
     */
    private static Intent mirrorStarted(Activity activity) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getBooleanExtra("startMirror", false)) {
                return started.intent;
            }
        }
        return null;
    }

    /** Runs the main looper until the box prints a line that starts with prefix; returns it or null. */
    private String sent(String prefix) throws Exception {
        // idleUntil gives up after about five seconds, and await with a timeout of 0 then only
        // looks at lines already logged, so null means the line never came.
        MainScreen.idleUntil(() -> box.lines.stream().anyMatch(l -> l.startsWith(prefix)));
        return box.await(prefix, 0);
    }

    @Test
    public void qrResultConnects() throws Exception {
        box.start();
        MainActivity main = MainScreen.launch("127.0.0.1");
        main.findViewById(R.id.btn_qr_code).performClick();
        ShadowActivity.IntentForResult scan = startedForResult(main, CaptureActivity.class);
        // A result in device form: host and control port, sn made of 0x followed by the box's
        // features string, ssid home, devicename QrBox, an empty pincode and the port again.
        Intent result = new Intent().putExtra("result", "http://127.0.0.1:" + box.controlPort + "?sn=0x" + box.features
                + "&ssid=home&devicename=QrBox&pincode=&port=" + box.controlPort);
        // Hands the scan back to MainActivity as though the scanner had returned; the same result
        // code 50 is used for all three scans.
        shadowOf(main).receiveResult(scan.intent, 50, result);
        // A QR connect makes the box see getFeatures, auth and sayHello, the same lines the picker
        // path produces.
        assertNotNull(sent(box.controlPort + " getFeatures"));
        assertNotNull(sent(box.controlPort + " auth"));
        assertNotNull(sent(box.controlPort + " sayHello"));
        // The shown name comes from the devicename parameter, QrBox, and not from the box's own
        // name, LivingRoomTV.
        MainScreen.idleUntil(() -> "QrBox".equals(((TextView) main.findViewById(R.id.tv_curdevice)).getText().toString()));
        assertEquals("QrBox", ((TextView) main.findViewById(R.id.tv_curdevice)).getText().toString());
        // a code that is no device is shown as text
        shadowOf(main).receiveResult(scan.intent, 50, new Intent().putExtra("result", "Hello TV 42"));
        assertEquals("Scan result:\nHello TV 42", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // an address with a five-digit port and no query is no device here
        shadowOf(main).receiveResult(scan.intent, 50, new Intent().putExtra("result", "http://127.0.0.1:20120"));
        assertEquals(main.getString(R.string.str_qr_not_same_net),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void quadButtonTurnsTheQuadScreenOnAndOff() throws Exception {
        box.start();
        MainActivity main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        // The quad button is waited for rather than checked at once, because it shows only after
        // the connection stands.
        MainScreen.idleUntil(() -> main.findViewById(R.id.btn_qr_quad).isShown());
        assertTrue(main.findViewById(R.id.btn_qr_quad).isShown());
        main.findViewById(R.id.btn_qr_quad).performClick();
        assertNotNull(sent(box.controlPort + " TURNONQUAD"));
        // A second click on the same button sends CLOSETURNONQUAD.
        main.findViewById(R.id.btn_qr_quad).performClick();
        assertNotNull(sent(box.controlPort + " CLOSETURNONQUAD"));
        // back on main, which polls the box every 2 s
        box.lines.clear();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertNotNull(sent(box.controlPort + " getServerInfo"));
        // once main is gone its poll stops, also on a new connection
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        ContextApp app = (ContextApp) main.getApplication();
        // A new socket is given to the app after main is destroyed, so a poller still running
        // would have a live link to write on.
        app.setConnection(new Socket("127.0.0.1", box.controlPort), "127.0.0.1", box.controlPort, false);
        box.lines.clear();
        // Four seconds covers two 2-second poll periods, and the 500 ms await must then find no
        // getServerInfo at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(box.await(box.controlPort + " getServerInfo", 500));
    }

    @Test
    public void keyAndMouseSendsKeysAndTouches() throws Exception {
        box.features = "00000101";
        box.start();
        MainActivity main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        main.findViewById(R.id.layout_key_mouse).performClick();
        // Robolectric only records the start, so the test builds NewRemoteMainActivity itself from
        // the recorded intent.
        Intent open = started(main, NewRemoteMainActivity.class);
        NewRemoteMainActivity remote = Robolectric.buildActivity(NewRemoteMainActivity.class, open).setup().get();
        remote.findViewById(R.id.key_up).performClick();
        // Up on the D-pad goes out as KEYEVENT followed by Android's key code.
        assertEquals(box.controlPort + " KEYEVENT " + KeyEvent.KEYCODE_DPAD_UP,
                sent(box.controlPort + " KEYEVENT"));
        long now = SystemClock.uptimeMillis();
        remote.findViewById(R.id.touch_pad).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // in the TV's 1280x720, at the pad's scale of 1.5 over the phone's display
        DisplayMetrics display = remote.getResources().getDisplayMetrics();
        // Each coordinate is multiplied by 1.5 times the TV size over the display size, in float
        // arithmetic; on a 320-pixel-wide display, x 10 becomes 10 * (1.5 * 1280 / 320) = 60.0.
        assertEquals(box.controlPort + " TOUCHEVENT 0 [={" + 10 * (1.5f * 1280 / display.widthPixels) + ","
                + 20 * (1.5f * 720 / display.heightPixels) + "}]", sent(box.controlPort + " TOUCHEVENT 0"));
        remote.findViewById(R.id.btn_keyboard).performClick();
        // For the keyboard and apps buttons, only the intent that starts each screen is checked.
        assertNotNull(started(remote, KeyboardActivity.class));
        remote.findViewById(R.id.btn_apps).performClick();
        assertNotNull(started(remote, AppsHelperActivity.class));
    }

    @Test
    public void doubleBackExitsFromTheStorageRoot() throws Exception {
        MainActivity main = MainScreen.launch("127.0.0.1");
        // Opens the directory tab and waits for the list to fill, so Back is pressed at the
        // storage root.
        main.findViewById(R.id.layout_directory).performClick();
        MainScreen.idleUntil(() -> ((ListView) main.findViewById(R.id.file_list)).getAdapter().getCount() > 0);
        // The first Back at the root only shows the outapp toast and keeps the activity open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainScreen.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second Back right after the toast finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsFindOpensThePicker() throws Exception {
        MainActivity main = MainScreen.launch("127.0.0.1");
        // Consumes the picker start that launching MainActivity makes, so the lookup below can
        // only match the one caused by the settings result.
        startedForResult(main, FindDeviceActivity.class);
        main.findViewById(R.id.ll_setting).performClick();
        ShadowActivity.IntentForResult open = startedForResult(main, SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        settings.findViewById(R.id.btn_find).performClick();
        // Passes SettingsActivity's own result code and intent back to main, as the framework
        // would when the settings screen closes.
        shadowOf(main).receiveResult(open.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowActivity.IntentForResult picker = startedForResult(main, FindDeviceActivity.class);
        assertNotNull(picker);
        // The picker opened from settings carries this action on its intent.
        assertEquals("com.zalletia.IP_VIEW", picker.intent.getAction());
    }

    @Test
    public void passwordBoxAsksForThePasswordAndTheRightOneConnects() throws Exception {
        box.password = "2468";
        box.start();
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A saved device entry tied to the current Wi-Fi SSID, so the launch below connects to
        // this box without a pick in the picker.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_config", true)
                .putString("device_network_ssid", wifi.getConnectionInfo().getSSID())
                .putString("device_ip", "127.0.0.1").putInt("device_port", box.controlPort)
                .putString("device_name", "LivingRoomTV").commit();
        MainActivity main = MainScreen.launch("127.0.0.1");
        // With a password set on the box, the connection first sends GETPASSWORDCONFIG and then
        // waits in a dialog.
        assertNotNull(sent(box.controlPort + " GETPASSWORDCONFIG"));
        MainScreen.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // await with 0 only checks lines already logged, so this confirms that sayHello has not
        // gone out before the password is given.
        assertNull(box.await(box.controlPort + " sayHello", 0));
        ((EditText) dialog.findViewById(R.id.txt_password)).setText("2468");
        dialog.findViewById(R.id.btn_connect).performClick();
        // The typed text goes out after CHECKPASSWORD; once it is accepted, sayHello follows and
        // the tips screen starts.
        assertNotNull(sent(box.controlPort + " CHECKPASSWORD 2468"));
        assertNotNull(sent(box.controlPort + " sayHello"));
        assertNotNull(started(main, TipsActivity.class));
    }

    @Test
    public void pickerPasswordDialogChecksOnTheAppsConnection() throws Exception {
        box.password = "2468";
        box.start();
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // The app gets its connection directly, without MainActivity, so the dialog's sendPassword
        // must write on this app-wide socket.
        app.setConnection(new Socket("127.0.0.1", box.controlPort), "127.0.0.1", box.controlPort, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(FindDeviceActivity.DISCOVERY_ADDRESS, "127.0.0.1").commit();
        FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();
        // sendPassword returns the string success when the box accepts 2468.
        assertEquals("success", new FindDevicePasswordDialog(picker).sendPassword("2468"));
        assertNotNull(box.await(box.controlPort + " CHECKPASSWORD 2468", 0));
    }

    @Test
    public void screenPasswordIsAskedBeforeTheTvMirror() throws Exception {
        box.screenPassword = "1357";
        box.start();
        MainActivity main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main); // back from the picker
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // the tile ignores taps within 1 s of the clock's start
        main.findViewById(R.id.layout_mirror_tv).performClick();
        // The mirror tile asks about a screen password on the transfer port, not the control port.
        assertNotNull(sent(box.transferPort + " needCheckScreenPwd#1"));
        MainScreen.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No mirror start may be queued while the dialog waits for the password.
        assertNull(mirrorStarted(main));
        ((EditText) dialog.findViewById(R.id.txt_password)).setText("1357");
        dialog.findViewById(R.id.btn_connect).performClick();
        assertNotNull(sent(box.controlPort + " checkScreenPwd 1357"));
        // A one-element array lets the lambda store the found intent, since a local variable used
        // in a lambda must be effectively final.
        Intent[] mirror = new Intent[1];
        MainScreen.idleUntil(() -> (mirror[0] = mirrorStarted(main)) != null);
        assertNotNull(mirror[0]);
    }
}
