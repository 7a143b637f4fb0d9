/*
 * Shows the connected message, built from a string resource with the "data_name" extra as its
 * argument. The OK button only closes the screen.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

/**
 * Shown after a connection: names the connected device ("data_name").
 */
public class TipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips);
        ((TextView) findViewById(R.id.tips_text)).setText(
                getString(R.string.tips_connected, getIntent().getStringExtra("data_name")));
        findViewById(R.id.tips_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
