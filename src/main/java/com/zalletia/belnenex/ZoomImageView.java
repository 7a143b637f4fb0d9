/*
 * Shows a bitmap that can be zoomed and panned by drawing it through an image matrix: the drawn
 * matrix is baseMatrix followed by suppMatrix, and as baseMatrix is left as the identity,
 * suppMatrix carries the scale and translation. Setting a bitmap or changing the view size
 * recomputes a fit scale and zooms to it about the center. Each zoom is clamped between minScale
 * and maxScale, then translateToBounds centers an image smaller than the view or pulls a larger
 * one's edges flush. A back press while zoomed past 1 resets the zoom instead of leaving.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.widget.ImageView;

/**
 * 名称：ZoomImageView
 * 描述：实现图片的放大和缩小
 */

public class ZoomImageView extends ImageView {
    private Bitmap bitmap;
    private Matrix baseMatrix = new Matrix();
    private Matrix suppMatrix = new Matrix(); //实际变换

    private int viewWidth;
    private int viewHeight;
    private float baseScale;
    private int imageHeight;
    private int imageWidth;
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused buffer for Matrix.getValues, so reading a value allocates nothing.
     */
    private final float[] matrixValues = new float[9];
    /**
     * The limits bound the scale of suppMatrix. minScale is recomputed on every matrix read once
     * the view and image sizes are known.
     */
    float maxScale = 8.0f;
    float minScale = 0.8f;
    int pointerIdA = -1;
    int pointerIdB = -1;

    public ZoomImageView(Context context) {
        super(context);
        setupScaleType();
    }

    private float getMatrixScaleX(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    // 读取矩阵中的指定值，同时更新最小缩放比例
    private float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        if (viewWidth > 0 && imageWidth > 0) {
            // A view 1080 wide and an image 2160 wide give 0.25, letting the image shrink to half
            // the view's width.
            minScale = (float) viewWidth / 2.0f / imageWidth;
        }
        return matrixValues[whichValue];
    }

    private void setupScaleType() {
        setScaleType(ScaleType.MATRIX);
    }

    private Matrix getImageViewMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after baseMatrix, so zoom and pan act on the already
        // placed image.
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private void zoomToCenter(float scale) {
        zoomTo(scale, getWidth() / 2.0f, getHeight() / 2.0f);
    }

    public void panBy(float x, float y) {
        suppMatrix.postTranslate(x, y);
        setImageMatrix(getImageViewMatrix());
    }

    public void rotateBy(int angle) {
        Matrix rotation = new Matrix();
        rotation.postRotate(angle);
        // The rotated copy goes through setImageBitmap, which recycles the old bitmap and refits
        // the zoom.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true));
    }

    // 把图片平移回视图范围内，两个参数分别控制水平和垂直方向
    void translateToBounds(boolean horizontal, boolean vertical) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = getImageViewMatrix();
        float deltaX = 0, deltaY = 0;
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        if (vertical) {
            final float viewHeight = getHeight();
            if (height < viewHeight) {
                // For a 1000-high view and a 600-high image with top at 100, deltaY is 200 - 100 =
                // 100, centering it; a taller image is moved only when a gap shows at its top or
                // bottom.
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }
        if (horizontal) {
            final float viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        panBy(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    float getScale() {
        return getMatrixScaleX(suppMatrix);
    }

    public float[] getScrollFractions() {
        float result[] = new float[2];
        Matrix displayMatrix = getImageViewMatrix();
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayMatrix.mapRect(rect);
        // Fractions of the image scrolled past the left and top edges: drawn 2000 wide with left
        // at -500 gives 0.25; bitmap must not be null here.
        result[0] = -1 * rect.left / rect.width();
        result[1] = -1 * rect.top / rect.height();
        return result;
    }

    /**
     * 放大缩小，并调整一下坐标
     */
    void zoomTo(float scale, float focusX, float focusY) {
        // Read first: it brings minScale up to date with the current image.
        float oldScale = getScale();
        if (scale > maxScale) {
            scale = maxScale;
        } else if (scale < minScale) {
            scale = minScale;
        }
        // Clamping before dividing keeps the total in range: oldScale 2 and a request of 10 clamp
        // to 8, so suppMatrix is scaled by 4.
        float deltaScale = scale / oldScale;

        suppMatrix.postScale(deltaScale, deltaScale, focusX, focusY);
        setImageMatrix(getImageViewMatrix());
        translateToBounds(true, true);
    }

    /**
     * 控制重写 back键盘事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    // Tracking the first down lets onKeyUp see isTracking; repeats fall back to
                    // the default handling.
                    event.startTracking();
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Only an uncancelled back press with the zoom above 1 is consumed, zooming back
                // to 1 about the center; anything else gets the default handling.
                if (event.isTracking() && !event.isCanceled() && getScale() > 1.0f) {
                    zoomToCenter(1.0f);
                    result = true;
                } else {
                    result = super.onKeyUp(keyCode, event);
                }
            }
            break;

            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateBaseScale();
        // Before any bitmap, imageWidth is 0, the fit ratio is infinite and zoomTo clamps it to
        // maxScale; setImageBitmap refits once a bitmap arrives.
        zoomTo(baseScale, w / 2.0f, h / 2.0f);
    }

    private void updateBaseScale() {
        // Picks the smaller ratio so the whole image fits: a 1080 by 1920 view and a 2160 by 1440
        // image give min(0.5, 1.33) = 0.5.
        baseScale = Math.min(viewWidth / (float) imageWidth,
                viewHeight / (float) imageHeight);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The view owns each bitmap it is given and recycles the previous one, unless it is given
        // again, so callers must not use a bitmap after replacing it.
        if (this.bitmap != null && this.bitmap != bitmap && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        // A null bitmap clears the view but keeps the old sizes and zoom.
        if (bitmap != null) {
            imageHeight = bitmap.getHeight();
            imageWidth = bitmap.getWidth();
            updateBaseScale();
            zoomTo(baseScale, viewWidth / 2.0f, viewHeight / 2.0f);
            translateToBounds(true, true);
        }
    }

}
