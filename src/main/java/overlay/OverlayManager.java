/*
 * Keeps one floating ImageView as an application window on top of an activity. attach() builds it
 * at the top-right corner and replaces any earlier one. show() and hide() only switch its
 * visibility, while remove() detaches it, and the listener setters and layout params reach the
 * current view.
 */
package overlay;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The floating handle ("ball") shown over the mirror screen while its side panel is hidden. It is
 * a window of the activity; hide() keeps it attached, remove() takes it away.
 */
public class OverlayManager {

    private static OverlayManager instance;

    private WindowManager windowManager;
    private ImageView view;
    private WindowManager.LayoutParams params;

    public static synchronized OverlayManager getInstance() {
        if (instance == null) {
            instance = new OverlayManager();
        }
        return instance;
    }

    public void attach(Activity activity, int drawableRes) {
        // Detaches any view from an earlier attach so only one is ever added.
        remove();
        windowManager = activity.getWindowManager();
        view = new ImageView(activity);
        view.setImageResource(drawableRes);
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top-right gravity makes params.x and params.y offsets from that corner.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        windowManager.addView(view, params);
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return params;
    }

    /**
     * Must follow attach(); before it or after remove(), view is null.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        view.setOnTouchListener(listener);
    }

    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Nulling view makes a second remove(), show() or hide() do nothing.
     */
    public void remove() {
        if (view != null) {
            windowManager.removeView(view);
            view = null;
        }
    }
}
