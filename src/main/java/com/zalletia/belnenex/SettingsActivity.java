/*
 * A settings screen that stores the discovery address in default SharedPreferences on every button
 * press and then finishes with one of two results. Find returns result code 1. Connect returns
 * RESULT_OK with an Intent that describes a box by the IP typed in.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belnenex.client.pdp.R;

/**
 * Settings: the discovery address the device picker sends to, a search for boxes (result 1)
 * and a box given by its address (RESULT_OK with the device extras).
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    private EditText addressInput;
    private EditText deviceInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        addressInput = (EditText) findViewById(R.id.discovery_address);
        deviceInput = (EditText) findViewById(R.id.device_ip);
        // When no address has been saved, the field shows the limited broadcast address.
        addressInput.setText(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(FindDeviceActivity.DISCOVERY_ADDRESS, "255.255.255.255"));
        findViewById(R.id.btn_find).setOnClickListener(this);
        findViewById(R.id.btn_connect_ip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The address is saved before the button is told apart. It is saved even when connect then
        // returns early on an empty IP.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(FindDeviceActivity.DISCOVERY_ADDRESS, addressInput.getText().toString().trim()).apply();
        switch (v.getId()) {
            case R.id.btn_find:
                // 1 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
                // tell "search again" apart from a chosen box.
                setResult(1);
                finish();
                break;
            case R.id.btn_connect_ip:
                String ip = deviceInput.getText().toString().trim();
                // With an empty IP the screen stays open and no result is set.
                if (TextUtils.isEmpty(ip)) {
                    return;
                }
                Intent result = new Intent();
                result.putExtra("deviceIp", ip);
                result.putExtra("devicePort", 2012);
                // No name is known for a typed address, so the IP also serves as the device name.
                result.putExtra("deviceName", ip);
                result.putExtra("speakerPort", 25123);
                setResult(RESULT_OK, result);
                finish();
                break;
            default:
                break;
        }
    }
}
