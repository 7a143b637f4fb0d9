package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

import netinfo.WifiNetworkInfo;

/**
 * File share: shows the address of the phone's file server (Wi-Fi address and the "port" extra).
 */
public class UploadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        ((TextView) findViewById(R.id.upload_address)).setText(
                "http://" + WifiNetworkInfo.getLocalIp(this) + ":" + getIntent().getStringExtra("port") + "/");
    }
}
