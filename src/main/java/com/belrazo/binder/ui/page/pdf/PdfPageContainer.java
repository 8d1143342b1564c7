/*
 * Renders the first page of a PDF as the background of the annotation view. showBackground(path,
 * rotation) opens the file and calls render(), which uses the last known view size. If no size is
 * known yet, onSizeChanged triggers the first render. Rendering runs in an AsyncTask that shows
 * progress and passes the bitmap and rotation to the annotation view. Double tap and scale end
 * re-render at a larger size capped at 4000. Detaching cancels a running task, tears down the
 * presenter and closes the reader.
 */
package com.belrazo.binder.ui.page.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import androidx.annotation.RequiresApi;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.util.Log;

public class PdfPageContainer extends ImagePageContainer implements PdfPageView {
    private static final String TAG = "PdfPageContainer";
    private PdfReader pdfReader;
    private PdfPagePresenter pdfPresenter;
    /**
     * Last positive view size reported by onSizeChanged; both stay 0 until the first layout.
     */
    private int width;
    private int height;
    /**
     * Size of the most recent render request; reRender stops enlarging once either side reaches
     * 4000.
     */
    private int renderWidth;
    private int renderHeight;
    private int rotation = 0;
    /**
     * Only one task runs at a time; renderPage drops new requests while this one is RUNNING.
     */
    private AsyncTask<Void, Void, Bitmap> renderTask;
    private String path;

    private boolean pdfOpened = false;

    public PdfPageContainer(Context context, boolean withNote) {
        super(context);
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PdfPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * First render at view size, with animation and a progress indicator; renderWidth and
     * renderHeight are reset so a later reRender can enlarge again.
     */
    private void render() {
        Log.d(TAG, "render()");
        renderWidth = width;
        renderHeight = height;
        renderPage(width, height, true, true);
    }


    /**
     * Each guard returns silently. If a task is already running, the new request is dropped after
     * progress is shown; that running task hides the progress when it finishes.
     */
    private void renderPage(final int width, final int height, final boolean animate, final boolean isShowProcess) {
        if (mAnnotationView == null) {
            Log.w(TAG, "render(), <mAnnotationView> is null!");
            return;
        }

        if (!pdfOpened) {
            Log.w(TAG, "Pdf file not open");
            return;
        }

        if (width <= 0 || height <= 0) {
            return;
        }

        if (isShowProcess) {
            showProgress();
        }
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        renderTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Log.i(TAG, "doInBackground createBitmap width=" + width + " ,height=" + height);
                if (width <= 0 || height <= 0) {
                    return null;
                }
                // Page index 0 is always used, so only the first page of the document is rendered.
                return pdfReader.getBitmap(0, width, height);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                hideProgress();

                // A null or recycled bitmap clears the background instead of showing a stale
                // image.
                if (bitmap == null || bitmap.isRecycled()) {
                    Log.w(TAG, "render(), <bitmap> is null or recycled!");
                    mAnnotationView.showBackground((Bitmap) null);
                } else {
                    mAnnotationView.showBackground(bitmap, rotation, animate);
                }

                // If the view was detached while rendering, the reader is closed here;
                // NoSuchMethodError is caught because isAttachedToWindow exists only from API 19.
                try {
                    if (!isAttachedToWindow()) {
                        Log.d(TAG, "isAttachedToWindow====false");
                        if (pdfReader != null) {
                            pdfReader.close();
                        }
                    } else {
                        Log.d(TAG, "isAttachedToWindow====TRUE");
                    }
                } catch (NoSuchMethodError e) {
                    Log.w(TAG, "", e);
                }
            }
        };

        renderTask.execute();
    }

    private void reRender() {
        Log.d(TAG, "reRender()");
        if (renderWidth == 4000 || renderHeight == 4000) {
            return;
        }
        // Index 0 is read as width and 1 as height. For example, 5200 by 3900 becomes 4000 by
        // 3900, and renderWidth of 4000 then blocks further reRender calls.
        int[] bitmapSizeForPdf = mAnnotationView.getBitmapSizeForPDFRender();
        renderWidth = Math.min(4000, bitmapSizeForPdf[0]);
        renderHeight = Math.min(4000, bitmapSizeForPdf[1]);
        renderPage(renderWidth, renderHeight, false, false);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first positive size triggers a render, or clears the background when no path is
        // set; later sizes just update the stored values.
        if (width == 0 && height == 0 && w > 0 && h > 0) {
            width = w;
            height = h;

            if (!TextUtils.isEmpty(path)) {
                render();
            } else if (mAnnotationView != null) {
                mAnnotationView.showBackground((Bitmap) null);
            }
        } else if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
    }

    @Override
    protected void onAttachedToWindow() {

        Log.d(TAG, "onAttachedToWindow()");
        Object tag = getTag();
        // The presenter is initialized before super.onAttachedToWindow(). pdfPresenter is created
        // in init(), and again here after a detach has cleared it.
        if (pdfPresenter == null) {
            pdfPresenter = new PdfPagePresenterImpl();
        }
        // The presenter is initialized only when the view's tag is a BinderPage; otherwise
        // onViewCreate is called without initialize.
        if (tag instanceof BinderPage) {
            pdfPresenter.initialize((BinderPage) tag);
        }

        pdfPresenter.onViewCreate(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow(), mReader={}, isPdfOpened={}", pdfReader, pdfOpened);

        // A running task is cancelled so its onPostExecute does not touch the annotation view
        // after detach.
        if (renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING) {
            renderTask.cancel(true);
        }

        if (pdfPresenter != null) {
            pdfPresenter.onViewDestroy();
            pdfPresenter.cleanup();
            // Cleared so that onAttachedToWindow builds a fresh presenter if the view is attached
            // again.
            pdfPresenter = null;
        }
        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap) null);
        }

        super.onDetachedFromWindow();

        if (pdfReader != null && pdfOpened) {
            pdfReader.close();
        }
    }

    @Override
    public boolean isShowBackground() {
        // Always false for this container, whatever has been rendered.
        return false;
    }

    @Override
    public void showBackground(String path, int rotation) {
        Log.d(TAG, "showBackground()");
        this.rotation = rotation;
        this.path = path;
        // pdfOpened becomes true only when open() returns 0. An empty path leaves it unchanged.
        // render() still runs, and it returns early if the PDF is not open or the size is
        // unknown. In that case onSizeChanged renders later.
        if (!TextUtils.isEmpty(path) && pdfReader != null) {
            pdfOpened = pdfReader.open(path, null) == 0;
        } else {
            Log.w(TAG, "path is null");
        }
        if (mAnnotationView != null) {
            mAnnotationView.showBackground((Bitmap) null);
        }


        render();
    }

    protected void init() {
        // Called by every constructor, so the reader and presenter exist before any attach or
        // showBackground call.
        pdfReader = new BartekscPdfReader(getContext());
        Log.d(TAG, "init(), mReader={}", pdfReader);
        pdfPresenter = new PdfPagePresenterImpl();
    }

    @Override
    protected void onDoubleTapped() {
        // Double tap and scale end share reRender, which renders without progress or animation.
        reRender();
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        reRender();

    }
}
