package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The zoom view that ImageControl, the image screen of the file browser, shows each image in.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

    // laid out before its first image (as when ImageControl's first file is no image), then a small and a wide one
    @Test
    public void eachImageFitsTheViewAndTheShownBitmapStaysUsable() {
        ZoomImageView view = new ZoomImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 600);
        for (int[] size : new int[][]{{100, 100}, {4000, 2000}}) {
            view.setImageBitmap(Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888));
            assertEquals(Math.min(400f / size[0], 600f / size[1]), view.getScale(), 0.0001f);
        }

        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(bitmap);
        view.setImageBitmap(bitmap);
        assertFalse(bitmap.isRecycled());
    }
}
