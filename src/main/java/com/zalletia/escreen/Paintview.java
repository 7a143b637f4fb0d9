/*
 * Draws finger strokes into an offscreen bitmap the size of the view and forwards every touch
 * event to the activity that hosts it. onSizeChanged creates the bitmap, onTouchEvent draws a line
 * from the previous touch point to the current one, and onDraw copies the bitmap to the screen.
 * clear, reset and the pen setters change either the bitmap or the one shared Paint, so a new pen
 * color, size or eraser mode applies to the next segment drawn.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivityV2;

/**
 * The pen layer over the mirror: draws the finger's strokes here and hands each touch to the
 * screen that holds it (sendMotionEvent), which sends it to the TV in its own scale.
 */
public class Paintview extends View {

    private final Paint paint = new Paint();
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private float lastX, lastY;

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A new empty bitmap is made on every size change, so earlier strokes are lost when
            // the view is resized.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // A down event starts a new stroke, so no line joins it to where the last stroke ended.
        // Before the first size change bitmapCanvas is null and nothing is drawn, but the point is
        // still recorded and the event still forwarded.
        if (event.getAction() != MotionEvent.ACTION_DOWN && bitmapCanvas != null) {
            bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
            invalidate();
        }
        lastX = x;
        lastY = y;
        // The event goes to whichever of the two activity types hosts this view; under any other
        // context it is drawn but not sent anywhere.
        if (getContext() instanceof RemoteMainActivity) {
            ((RemoteMainActivity) getContext()).sendMotionEvent(event);
        } else if (getContext() instanceof RemoteMainActivityV2) {
            ((RemoteMainActivityV2) getContext()).sendMotionEvent(event);
        }
        // Returning true claims the gesture, so the move and up events that follow the down keep
        // arriving here.
        return true;
    }

    public void clear() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    public void reset() {
        // The eraser is switched off before the bitmap is wiped; pen color and size are kept.
        setEraser(false);
        clear();
    }

    public void setEraser(boolean on) {
        // CLEAR mode makes strokes set bitmap pixels to transparent instead of painting color;
        // null restores normal drawing.
        paint.setXfermode(on ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    public void setPenSize(int size) {
        paint.setStrokeWidth(size);
    }
}
