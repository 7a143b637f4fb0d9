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

import com.zalletia.belnenex.ContextApp;

import belnenex.remote2.RemoteControlClient;

/**
 * The pen layer over the mirror: draws the finger's strokes here and sends each touch to the TV
 * as PAINT_MSG, in the TV's coordinates.
 */
public class Paintview extends View {

    private final Paint paint = new Paint();
    private final RemoteControlClient sender;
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
        sender = new RemoteControlClient((ContextApp) context.getApplicationContext());
        sender.setScale(1f, 1f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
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
        if (event.getAction() != MotionEvent.ACTION_DOWN && bitmapCanvas != null) {
            bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
            invalidate();
        }
        lastX = x;
        lastY = y;
        sender.sendPaintMsg(event);
        return true;
    }

    public void clear() {
        if (bitmap != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    public void reset() {
        setEraser(false);
        clear();
    }

    public void setEraser(boolean on) {
        paint.setXfermode(on ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    public void setPenSize(int size) {
        paint.setStrokeWidth(size);
    }
}
