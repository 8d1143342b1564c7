package com.belrazo.binder.ui.annotation.pageview.layer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom layer showing the page image, and the owner of the display matrix (page units to view
 * pixels). The page is fitted and centred in the view by a base matrix; zoom and pan are kept in
 * a supplementary matrix on top of it. Every change of the display matrix goes to the matrix
 * listeners. The image itself may have any size and rotation: it is stretched over the page.
 */
public class BackgroundLayer extends ImageView implements ILayer {
    private static final String TAG = "BackgroundLayer";

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final int DOUBLE_TAP_DURATION = 300;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final List<MatrixListener> matrixListeners = new ArrayList<>();

    private int rotation;
    private float pageWidth, pageHeight;
    private Runnable pendingLayout;
    private ValueAnimator zoomAnimator;

    public BackgroundLayer(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public void addMatrixListener(MatrixListener listener) {
        if (listener != null && !matrixListeners.contains(listener)) {
            matrixListeners.add(listener);
        }
    }

    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        setImageBitmapResetBase(bitmap, resetSupp, 0);
    }

    /**
     * Shows the bitmap turned clockwise by angle degrees. Before the first layout the call is
     * kept and replayed once the view has a size.
     */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp, final int angle) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            pendingLayout = () -> setImageBitmapResetBase(bitmap, resetSupp, angle);
            return;
        }
        pendingLayout = null;
        rotation = angle;
        setImageBitmap(bitmap);
        if (resetSupp) {
            suppMatrix.reset();
        }
        updateBaseMatrix();
        applyMatrix();
    }

    public void clear() {
        pendingLayout = null;
        setImageDrawable(null);
    }

    public boolean isScaled() {
        return getScale() > MIN_SCALE + 0.01f;
    }

    public void resetSuppMatrix() {
        suppMatrix.reset();
        applyMatrix();
    }

    /**
     * Zoom on top of the fitted page; 1 when the page just fits.
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingLayout != null) {
            Runnable r = pendingLayout;
            pendingLayout = null;
            r.run();
        } else if (changed && getDrawable() != null) {
            updateBaseMatrix();
            applyMatrix();
        }
    }

    @Override
    public boolean scaleTo(float scale, float focusX, float focusY, float durationMs) {
        if (getDrawable() == null) {
            return false;
        }
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        if (durationMs <= 0) {
            zoomTo(target, focusX, focusY);
        } else {
            zoomAnimator = ValueAnimator.ofFloat(getScale(), target);
            zoomAnimator.setDuration((long) durationMs);
            zoomAnimator.addUpdateListener(animation ->
                    zoomTo((float) animation.getAnimatedValue(), focusX, focusY));
            zoomAnimator.start();
        }
        return true;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        if (getDrawable() == null) {
            return false;
        }
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
        return true;
    }

    /**
     * Zooms in at the point, or back to the fitted page when already zoomed.
     */
    @Override
    public boolean doubleTap(float x, float y) {
        if (isScaled()) {
            return scaleTo(MIN_SCALE, x, y, DOUBLE_TAP_DURATION);
        }
        return scaleTo(DOUBLE_TAP_SCALE, x, y, DOUBLE_TAP_DURATION);
    }

    /**
     * Shows the image turned by the given angle, fitted again.
     */
    @Override
    public boolean rotate(int degree) {
        rotation = degree;
        if (getDrawable() == null) {
            return false;
        }
        suppMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
        return true;
    }

    @Override
    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;
        if (getDrawable() != null && getWidth() > 0) {
            updateBaseMatrix();
            applyMatrix();
        }
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float current = getScale();
        if (current <= 0) {
            return;
        }
        float delta = scale / current;
        suppMatrix.postScale(delta, delta, focusX, focusY);
        applyMatrix();
    }

    /**
     * Page size in page units: the one set by setPageSize, or the turned image size when none.
     */
    private RectF getPageRect() {
        if (pageWidth > 0 && pageHeight > 0) {
            return new RectF(0, 0, pageWidth, pageHeight);
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new RectF();
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix m = new Matrix();
        m.setRotate(rotation);
        m.mapRect(rect);
        rect.offsetTo(0, 0);
        return rect;
    }

    /**
     * Fits the page into the view and centres it.
     */
    private void updateBaseMatrix() {
        baseMatrix.reset();
        RectF page = getPageRect();
        float viewWidth = getWidth(), viewHeight = getHeight();
        if (page.width() <= 0 || page.height() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float scale = Math.min(viewWidth / page.width(), viewHeight / page.height());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - page.width() * scale) / 2f,
                (viewHeight - page.height() * scale) / 2f);
    }

    /**
     * Keeps the zoomed page inside the view: centred along an axis where it is smaller than the
     * view, otherwise with no gap at either edge.
     */
    private void keepInView() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        RectF rect = getPageRect();
        m.mapRect(rect);
        float viewWidth = getWidth(), viewHeight = getHeight();
        float dx = 0, dy = 0;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    /**
     * Rebuilds the display matrix, maps the image onto the page through it and tells the
     * listeners.
     */
    private void applyMatrix() {
        keepInView();
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);

        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // image -> turned image at the origin -> page units -> view
            Matrix imageMatrix = new Matrix();
            RectF turned = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.setRotate(rotation);
            imageMatrix.mapRect(turned);
            imageMatrix.postTranslate(-turned.left, -turned.top);
            RectF page = getPageRect();
            imageMatrix.postScale(page.width() / turned.width(), page.height() / turned.height());
            imageMatrix.postConcat(displayMatrix);
            setImageMatrix(imageMatrix);
        }

        Log.d(TAG, "applyMatrix: display={}", displayMatrix);
        Matrix copy = new Matrix(displayMatrix);
        for (MatrixListener listener : matrixListeners) {
            listener.onDisplayMatrixChanged(copy);
        }
    }
}
