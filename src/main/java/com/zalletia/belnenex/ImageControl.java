package com.zalletia.belnenex;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.belnenex.client.pdp.R;

import java.io.File;

/**
 * Casts the chosen image to the box and shows it; previous and next go through the images of
 * the folder it was opened from.
 */
public class ImageControl extends RemotePlayer {

    private ZoomImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        imageView = new ZoomImageView(this);
        super.onCreate(savedInstanceState);
        ((FrameLayout) findViewById(R.id.fl_image)).addView(imageView);
        findViewById(R.id.sb_volume).setVisibility(View.GONE);
        client.openFile(app.getFile());
    }

    @Override
    protected void show(File file) {
        super.show(file);
        imageView.setImageBitmap(file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath()));
    }
}
