/*
 * Builds a camera preview frame that holds a QR code and checks that CaptureActivity decodes it
 * and finishes with the code's text. The test draws the code into the frame's luminance plane and
 * passes the frame straight to onPreviewFrame. It then reads the result code and intent that
 * Robolectric's activity shadow recorded.
 */
package com.belnenex.zxing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CaptureActivityTest {

    @Test
    public void returnsTheTextOfAQrCodeInAPreviewFrame() throws Exception {
        String text = "http://192.168.1.20:2012?sn=0x00210101&ssid=Home&devicename=TV&pincode=&port=2012";
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 frame: the QR code drawn dark on light into the luminance plane.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling every byte with 200 makes the whole frame light, so only the code's set modules
        // stand out; the chroma bytes after width*height keep this value too.
        Arrays.fill(frame, (byte) 200);
        // The code is square, with the preview height as its side, so it fits inside the frame
        // whenever the width is at least the height.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // The index y * width + x walks the luminance plane row by row; the chroma
                    // part is never touched.
                    frame[y * size.width + x] = 20;
                }
            }
        }
        activity.onPreviewFrame(frame, camera);
        // A decoded frame leaves result code 50, and the decoded text goes under the "result"
        // extra.
        assertEquals(50, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
