/*
 * Registers itself as the touch listener of the given view and handles each event in turn. It
 * notifies optional down/up and raw-motion listeners, then feeds a lazily created gesture detector
 * whose long presses go to RemoteControlClient. Finally it forwards the event to that client,
 * unless either main activity is in paint mode. Every event is consumed.
 */
package com.zalletia.belnenex.tvremote;

import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import belnenex.remote2.RemoteControlClient;

public final class RemoteTouchListener implements View.OnTouchListener {

    public interface MotionListener {
        public void onMotion(MotionEvent event);
    }

    public interface TouchActionListener {
        public void onTouchUp();
        public void onTouchDown();
    }

    private TouchActionListener actionListener;
    private MotionListener motionListener;
    private GestureDetectorCompat gestureDetector;
    private RemoteControlClient remoteHandler;
    private boolean enabled;

    /**
     * Only onLongPress does anything; every other callback returns false and so claims no gesture.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.e("belnenex", "this long press........");
            // Sent in addition to the raw events that onTouch forwards, and sent even while
            // painting, because the detector sees events before the paint check.
            remoteHandler.sendTouchLogPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };

    /**
     * With a null view nothing is registered here, and onTouch runs only if the listener is
     * attached some other way.
     */
    public RemoteTouchListener(boolean enabled, View touchView, RemoteControlClient remoteHandler) {
        this.enabled = enabled;
        this.remoteHandler = remoteHandler;
        if (touchView != null) {
            touchView.setOnTouchListener(this);
        }
    }

    public void setMotionListener(MotionListener motionListener) {
        this.motionListener = motionListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (actionListener != null) {
            // Compares the raw action, so only the first pointer's down and up match. Pointer-down
            // and pointer-up of extra fingers carry index bits and are skipped.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                actionListener.onTouchDown();
            } else if (action == MotionEvent.ACTION_UP) {
                actionListener.onTouchUp();
            }
        }

        if (gestureDetector == null) {
            // Created on the first touch because it needs a Context, taken from the touched view.
            gestureDetector = new GestureDetectorCompat(view.getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }
        gestureDetector.onTouchEvent(event);

        if (motionListener != null) {
            motionListener.onMotion(event);
        }

        // While painting, touches are not forwarded to the remote side.
        if (RemoteMainActivity.getInstance() != null && RemoteMainActivity.getInstance().paintOn) {
            // Returning true while painting still consumes the event, so the view keeps receiving
            // the rest of the gesture for the motion listener.
            return true;
        } else if (RemoteMainActivityV2.getInstance() != null && RemoteMainActivityV2.getInstance().paintMode) {
            return true;
        }

        // Forwards every event in the stream, moves included, after the listeners and the gesture
        // detector have seen it.
        remoteHandler.sendTouchEvent(event);
        return true;
    }
}
