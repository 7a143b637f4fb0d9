/*
 * A Button that reports its stored key code twice per tap: once as a press on touch-down and once
 * as a click when the button performs its click. Each report wraps the key code in a new
 * OverlayEvent, and the key code is 0 until setKeyCode is called.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import overlay.OverlayEvent;

/**
 * A button that carries an Android key code and hands it to its listener when pressed and when
 * clicked.
 */
public class KeyCodeButton extends Button {

    public interface KeyCodeListener {
        void onKeyCodePressed(OverlayEvent event);

        void onKeyCodeClicked(OverlayEvent event);
    }

    private int keyCode;
    private KeyCodeListener listener;

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setKeyCodeListener(KeyCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN reports a press, and it does so before the superclass sees the touch,
        // so the press always comes before any click the superclass fires on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onKeyCodePressed(new OverlayEvent(keyCode));
        }
        // The superclass still handles every event, so pressed state and click detection keep
        // working.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (listener != null) {
            listener.onKeyCodeClicked(new OverlayEvent(keyCode));
        }
        // The listener is told before the superclass runs the normal click handling.
        return super.performClick();
    }
}
