/*
 * On construction adds a text label as an overlay window in the top end corner of the screen, and
 * dismiss removes it. On API 23 and later without permission to draw over other apps, nothing is
 * added and dismiss does nothing.
 */
package floating;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

/**
 * A small overlay label shown while the screen is mirrored; shown only when the app may draw
 * over other apps.
 */
public class FloatingWindow {
    private final WindowManager windowManager;
    private TextView view;

    public FloatingWindow(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            return;
        }
        view = new TextView(context);
        view.setText(R.string.mirror_floating);
        view.setBackgroundResource(R.drawable.mirror_opened);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(view, params);
    }

    public void dismiss() {
        if (view != null) {
            windowManager.removeView(view);
            // Clearing the reference makes a second dismiss do nothing instead of removing a view
            // that is already gone.
            view = null;
        }
    }
}
