/*
 * The main remote screen. Each key button is bound to an Android key code from the KEYS table, and
 * a click sends that code through RemoteControlClient. A RemoteTouchListener is attached to the
 * touch pad with the same client. Two buttons open the keyboard screen or the app list.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.belnenex.client.pdp.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;

import belnenex.remote2.RemoteControlClient;
import overlay.OverlayEvent;

/**
 * The plain remote: key buttons, a touch pad that moves the TV's pointer, and the ways into the
 * keyboard and the TV's app list.
 */
public class NewRemoteMainActivity extends Activity implements KeyCodeButton.KeyCodeListener, View.OnClickListener {

    /**
     * Each pair is a button view id and the KeyEvent code that button sends.
     */
    private static final int[][] KEYS = {
            {R.id.key_up, KeyEvent.KEYCODE_DPAD_UP}, {R.id.key_down, KeyEvent.KEYCODE_DPAD_DOWN},
            {R.id.key_left, KeyEvent.KEYCODE_DPAD_LEFT}, {R.id.key_right, KeyEvent.KEYCODE_DPAD_RIGHT},
            {R.id.key_ok, KeyEvent.KEYCODE_DPAD_CENTER}, {R.id.key_back, KeyEvent.KEYCODE_BACK},
            {R.id.key_home, KeyEvent.KEYCODE_HOME}, {R.id.key_menu, KeyEvent.KEYCODE_MENU},
            {R.id.key_volume_up, KeyEvent.KEYCODE_VOLUME_UP}, {R.id.key_volume_down, KeyEvent.KEYCODE_VOLUME_DOWN}};

    private RemoteControlClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_remote);
        client = new RemoteControlClient((ContextApp) getApplication());
        // The scale is set on the client before the touch pad is wired to it.
        client.setScale(1.5f, 1.5f);
        for (int[] key : KEYS) {
            KeyCodeButton button = (KeyCodeButton) findViewById(key[0]);
            button.setKeyCode(key[1]);
            button.setKeyCodeListener(this);
        }
        // This activity keeps no reference to the listener.
        new RemoteTouchListener(true, findViewById(R.id.touch_pad), client);
        findViewById(R.id.btn_keyboard).setOnClickListener(this);
        findViewById(R.id.btn_apps).setOnClickListener(this);
    }

    /**
     * Presses are ignored, so each tap sends one key event, on click.
     */
    @Override
    public void onKeyCodePressed(OverlayEvent event) {
    }

    @Override
    public void onKeyCodeClicked(OverlayEvent event) {
        client.sendKeyEvent(event.getKeyCode());
    }

    @Override
    public void onClick(View v) {
        // Only two buttons use this listener. Anything that is not the keyboard button opens the
        // app list.
        startActivity(new Intent(this, v.getId() == R.id.btn_keyboard ? KeyboardActivity.class : AppsHelperActivity.class));
    }
}
