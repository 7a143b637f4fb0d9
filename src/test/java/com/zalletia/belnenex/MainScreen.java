package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.belnenex.client.pdp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Drives MainActivity as a user does: launches it, picks the box in the device picker it opens,
 * and waits until the connection stands.
 */
final class MainScreen {

    private MainScreen() {
    }

    /** Runs the main looper until the condition holds or about five seconds pass. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches MainActivity with the WebServer bound and the permissions granted. */
    static MainActivity launch(String discoveryAddress) {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(FindDeviceActivity.DISCOVERY_ADDRESS, discoveryAddress).commit();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class),
                Robolectric.setupService(WebServer.class).onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks the first box the device picker that main opened lists, and connects to it. */
    static void pickFirstBox(MainActivity main) throws InterruptedException {
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        while (!FindDeviceActivity.class.getName().equals(pick.intent.getComponent().getClassName())) {
            pick = shadowOf(main).getNextStartedActivityForResult();
        }
        FindDeviceActivity picker = Robolectric.buildActivity(FindDeviceActivity.class, pick.intent).setup().get();
        ListView devices = picker.findViewById(R.id.device_list);
        idleUntil(() -> devices.getAdapter().getCount() > 0);
        shadowOf(devices).performItemClick(0);
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ContextApp app = (ContextApp) main.getApplication();
        idleUntil(() -> app.getTransferSocket() != null);
    }
}
