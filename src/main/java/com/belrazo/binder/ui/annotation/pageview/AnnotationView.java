/*
 * Shows one document page as a stack of layers: a background image, the saved SVG annotation
 * elements, a drawing layer for the element being edited, a text-editing layer and a
 * position-comment layer, with four edge masks on top that cover the area outside the page. The
 * background layer owns the display matrix and sends every change to the other layers and to this
 * view, which keeps an inverse for point mapping and resizes the masks. An element picked by tap,
 * rectangle, id or double tap is hidden in the SVG layer and handed to the drawing layer.
 * onDrawFinished later commits it back and clears the drawing layer. The AnnotationDataMgr sign
 * stage and the UndoRedoManager singleton are shared state that change how selection, deletion and
 * saving behave.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.BitmapCompat;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgSignCheckboxElement;
import com.am.svg.SvgSignDateElement;
import com.am.svg.SvgSignEmailElement;
import com.am.svg.SvgSignFullNameElement;
import com.am.svg.SvgSignPhoneNumberElement;
import com.am.svg.SvgSignStampElement;
import com.am.svg.SvgSignTextElement;
import com.am.svg.SvgSignUserIdElement;
import com.am.svg.SvgSignUserTitleElement;
import com.am.svg.SvgSignatureElement;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caverock.androidsvg.SVG;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.control.PDFDropDownCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;
import com.belrazo.binder.ui.annotation.pageview.layer.MovableLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.binder.ui.annotation.util.DDRUtil;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.BitMapUtils;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Serves as the draw, select and movable callback for its own layers and as a matrix listener of
 * the background layer, so commits, selections and transform changes from the layers all come back
 * through this class.
 */
public class AnnotationView extends PageViewBase implements IAnnotationView, DrawCallback, SelectCallback,
        MovableCallback, ILayer.MatrixListener {
    private static final String TAG = "AnnotationView";

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; a decoded original image or a rendered SVG above this
     * size is shrunk before display.
     */
    public static final int MAX_BITMAP_SIZE = 100 * 1024 * 1024; // 100M
    /**
     * 94,371,840 bytes, the size a shrunk bitmap aims for; aiming 10% under the cap keeps the
     * result below MAX_BITMAP_SIZE after the dimensions are truncated or rounded.
     */
    public static final double GOAL_BITMAP_SIZE = 0.9 * MAX_BITMAP_SIZE; // 90M

    private BackgroundLayer backgroundLayer;
    private SvgLayer svgLayer;
    private DrawLayer drawLayer;
    private MovableLayer movableLayer;
    private PositionCommentLayer positionCommentLayer;
    /**
     * Cleared on every ACTION_DOWN and set when a second pointer goes down, so it stays true for
     * the rest of that gesture and stops the drawing layer from receiving it.
     */
    private boolean multipleTouch = false;
    /**
     * Null until setPageControl is called; many editing methods dereference it without a check, so
     * it must be set before editing starts.
     */
    private IPageControl pageControl;
    private ModelCallback modelCallback;
    private EraseCallback eraseCallback = null;
    private MatrixChangedCallback matrixChangedCallback = null;
    /**
     * Populated in initView with keys 1 to 3 for the SVG, drawing and movable layers.
     */
    private Map<Integer, Undoable> undoableMap = new HashMap<>();

    /**
     * Unrotated page size from setPageSize; showBackground(String...) swaps it into the rotated
     * pair when the angle is a quarter turn.
     */
    private float pageWidth, pageHeight;
    /**
     * Page size after rotation; every layer receives this pair, and it is the rectangle mapped
     * through the display matrix for masks and render size.
     */
    private float rotatedPageWidth, rotatedPageHeight;

    /**
     * Plain views pinned to the four edges; onDisplayMatrixChanged sizes them to cover whatever
     * lies outside the transformed page.
     */
    private View leftMask, rightMask, topMask, bottomMask;

    /**
     * Null until the first onDisplayMatrixChanged; it holds the background layer's own Matrix
     * object, not a copy.
     */
    private Matrix displayMatrix;
    /**
     * Starts as identity, so mapping from view to page leaves points unchanged until the first
     * matrix change arrives.
     */
    private Matrix inverseMatrix = new Matrix();
    /**
     * Soft references let the garbage collector reclaim a bitmap early; the ones still alive are
     * recycled in recycleBitmaps when the view detaches.
     */
    private List<SoftReference<Bitmap>> bitmapReferences = new ArrayList<>();
    /**
     * Set only while the sign stage is 2, so getCurrentElementId can still name the element after
     * the drawing layer has been cleared, for example when a background reload re-opens editing.
     */
    private String savedElementId;


    public AnnotationView(Context context) {
        super(context);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();

    }

    /**
     * Example: an 8000x8000 ARGB_8888 bitmap takes 256,000,000 bytes, giving sqrt(94,371,840 /
     * 256,000,000) ≈ 0.607 and a 4857x4857 result of about 94.4 million bytes. Callers here only
     * use it above MAX_BITMAP_SIZE, so the factor stays below 1 and the image only shrinks.
     */
    private Bitmap scaleBitmapToLimit(@NonNull Bitmap originalBitmap) {
        double imageSize = BitmapCompat.getAllocationByteCount(originalBitmap);
        imageSize = Math.sqrt(GOAL_BITMAP_SIZE / imageSize); // byte count grows with the square of the scale

        return Bitmap.createScaledBitmap(originalBitmap,
                (int) (originalBitmap.getWidth() * imageSize),
                (int) (originalBitmap.getHeight() * imageSize), true);
    }

    /**
     * Fills only outWidth and outHeight without allocating pixels; they stay non-positive when the
     * file can't be decoded, which the gif branch checks before using them.
     */
    private void decodeBounds(String path, BitmapFactory.Options options){
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,options);
    }

    /**
     * Commits one edited element from the drawing layer into the SVG layer and always ends the
     * edit. A null or invalid element is not added, yet the drawing layer is still reset and
     * cleared, so its content is dropped. The callback only reaches svgLayer.addSvg.
     */
    private void finishDrawing(SvgElement svgElement, Interactor.Callback<Void> callback) {
        Log.i(TAG, "onDrawFinished() called with: svgElement = {}, callback = {}", svgElement, callback);
        if (svgLayer != null && svgElement != null && svgElement.isValid()) {
            // An element drawn in this session has no unique id yet; a random UUID gives it one so
            // later selection, deletion and undo can find it by id.
            if (svgElement.getUniqueId() == null) {
                svgElement.setUniqueId(UUID.randomUUID().toString());
            }

            svgElement.setCacheLargeResourceForRedraw(false);
            pageControl.hideSelectContextMenu();
            svgLayer.unapplyMatrix(svgElement);
            svgLayer.addSvg(svgElement, callback);
        }

        // Runs whether or not the element was added, so the drawing layer never keeps showing an
        // element that now also lives in the SVG layer.
        if (null != drawLayer) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }

        if (null != movableLayer) {
            movableLayer.doneEdit();
        }
    }

    /**
     * Same commit as finishDrawing with no completion callback; onDrawFinished uses it for the
     * single-element case.
     */
    private void finishDrawingElement(SvgElement svgElement) {
        Log.d(TAG, "onDrawFinished() called with: svgElement = [" + svgElement + "]");
        finishDrawing(svgElement, null);
    }

    /**
     * Commits a multi-selection in one svgLayer.addSvg call rather than per element, then clears
     * the drawing layer and ends any text edit just like the single-element path.
     */
    private void finishDrawingElements(List<SvgElement> svgElements) {
        Log.d(TAG, "onDrawFinished() called with: svgElements = [" + svgElements + "]");
        if (null != svgLayer) {
            for (SvgElement svgElement : svgElements) {
                if (svgElement != null && svgElement.isValid()) {
                    svgElement.setCacheLargeResourceForRedraw(false);
                    svgLayer.unapplyMatrix(svgElement);
                }
            }
            svgLayer.addSvg(svgElements);
            pageControl.hideSelectContextMenu();
        }

        if (null != drawLayer) {
            drawLayer.resetDrawer();
            drawLayer.clear();
        }

        if (null != movableLayer) {
            movableLayer.doneEdit();
        }
    }

    /**
     * Moves a saved element into editing: it is hidden in the SVG layer and handed to the drawing
     * layer, with extra preparation for some sign fields and checkbox groups. Returns at once on
     * null, which getElementById gives for an unknown id.
     */
    private void startEditingElement(SvgElement svgElement) {
        if (svgElement == null)
            return;

        // Remembered before the element leaves the SVG layer so getCurrentElementId can return it
        // in stage 2 even when no element is current.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2)
            savedElementId = svgElement.getUniqueId();

        // The flag is raised only around this hide and cleared right after, the same bracket used
        // in startEditText and selectElementByRect, so later layer actions see it false again.
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        svgLayer.hideSvg(svgElement.getUniqueId(), true);
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;
        // Only sign-text elements of type 90 in sign stage 1 reach this block; their contents are
        // emptied and the element is registered with AnnotationDataMgr as one to replace.
        if(svgElement instanceof SvgSignTextElement && svgElement.getElementType() == 90
                && AnnotationDataMgr.getInstance().getSignStage() == 1) {
            // With a DDR value the element is registered with an empty id.
            if(DDRUtil.hasDDRValue(svgElement.getId(), svgElement.getUniqueId())) {
                SvgSignTextElement svgSignTextElement = (SvgSignTextElement)svgElement;
                svgSignTextElement.setContents("");
                AnnotationDataMgr.getInstance().putNeedReplaceElement(svgElement.getUniqueId(), "");
            }

            // With a draft value the element is registered under its id, which is created as a
            // UUID first when empty; if both conditions hold, this second registration is made
            // last with the same unique id.
            if(!TextUtils.isEmpty(svgElement.getParseDraftValue())) {
                SvgSignTextElement svgSignTextElement = (SvgSignTextElement)svgElement;
                svgSignTextElement.setContents("");
                String id = svgElement.getId();
                if(TextUtils.isEmpty(id)) {
                    id = UUID.randomUUID().toString();
                    svgElement.setId(id);
                }
                AnnotationDataMgr.getInstance().putNeedReplaceElement(svgElement.getUniqueId(), id);
            }
        }
        // Tests bit 0x8000 of the field flags; with it set, the element belongs to a group sharing
        // its form name and choosing it clears the other members.
        if ((svgElement.getFieldFlags() & 0x8000) == 32768) {// Uncheck the checkbox in the same group
            List<SvgElement> ret = svgLayer.getGroupSvgElements(svgElement.getFormName());
            if (null != ret) {
                List<SvgElement> updatedList = new ArrayList<SvgElement>();
                for (SvgElement e : ret) {
                    if (!e.getUniqueId().equals(svgElement.getUniqueId())) {
                        // The cast requires every other member of the group to be a checkbox; each
                        // is unchecked and marked signed, and all of them are pushed to the SVG
                        // layer in one updateGroupElements call.
                        SvgSignCheckboxElement checkbox = (SvgSignCheckboxElement) e;
                        checkbox.setChecked(false);
                        checkbox.setSigned(true);
                        updatedList.add(e);
                    }
                }

                if (updatedList.size() > 0) {
                    svgLayer.updateGroupElements(updatedList);
                }
            }
            // The group list passed here still includes the selected element itself, so the
            // drawing layer can show the whole group while one member is edited.
            drawLayer.editSelectedElement(svgElement, ret);// Show the group elements also
        } else {
            drawLayer.editSelectedElement(svgElement, null);
        }
    }

    /**
     * A negative width, such as a page edge already scrolled past the view, is clamped to 0 so the
     * mask collapses instead of getting invalid layout params.
     */
    private void setViewWidth(View view, int width) {
        if (width < 0) width = 0;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
        invalidate();
    }

    private void setViewHeight(View view, int height) {
        if (height < 0) height = 0;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
        invalidate();
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with the computed
     * power-of-two sample size. Returns null when the decode fails or runs out of memory.
     */
    private static Bitmap decodeScaledBitmap(String path, int requestWidth,
                                              int requestHeight, boolean enableMutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap ret = null;
        BitmapFactory.decodeFile(path, options);
        // The requested size is a bound, not an exact result; calculateInSampleSize only returns 1
        // or a power of two.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, requestWidth, requestHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes a pixel against 4 for ARGB_8888, halving memory but dropping
        // alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inMutable = enableMutable;
        // OutOfMemoryError is caught and turned into a null return, so callers can try a smaller
        // size instead of crashing.
        try {
            ret = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            ret = null;
        }
        return ret;
    }

    /**
     * Full-resolution decode with default options; null on failure or when memory runs out, which
     * makes the original-image path fall back to scaled decoding.
     */
    private static Bitmap decodeBitmap(String path) {
        Bitmap ret = null;
        try {
            ret = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decodeFile()", e);
            ret = null;
        }
        return ret;
    }

    /**
     * Example: 4000x3000 requested at 1024x1024. The halving loop stops at 2 because 1500/2 is
     * below 1024. totalPixels is 12,000,000 / 2 = 6,000,000 against a cap of 2,097,152; doubling
     * gives 4 then 8 with 1,500,000 left, which is under 0.85 × cap ≈ 1,782,579, so the result
     * steps back to 4. An image no larger than the request in both directions returns 1.
     */
    private static int calculateInSampleSize(int width, int height,
                                              int requestWidth, int requestHeight) {

        int inSampleSize = 1;

        //Raw height and width of image
        if (height > requestHeight || width > requestWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requestHeight
                    && (halfWidth / inSampleSize) > requestWidth) {
                inSampleSize *= 2;
            }

            // The pixel total is divided by inSampleSize once, and the loop below halves it once
            // for every doubling.
            long totalPixels = width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll shrink some more
            long totalReqPixelsCap = 2 * requestWidth * requestHeight;

            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }

            // Step back once when the result is well below the cap
            if (totalPixels <= totalReqPixelsCap * 0.85)
                inSampleSize /= 2;

            // if round to 0
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }
        }
        Log.d(TAG, "calculateInSampleSize(), inSampleSize=" + inSampleSize);
        return inSampleSize;
    }

    /**
     * Recycles only the tracked bitmaps that have not been collected yet and empties the list,
     * then clears the drawing and background layers so none of them draws a recycled bitmap.
     */
    private void recycleBitmaps() {
        if(bitmapReferences.size()>0) {
            for(SoftReference softReference: bitmapReferences) {
                if(softReference!=null) {
                    Bitmap bitmap = (Bitmap) softReference.get();
                    if(bitmap!=null)
                        bitmap.recycle();
                }
            }
            bitmapReferences.clear();
        }
        if(null!=drawLayer) {
            drawLayer.clear();
        }
        if(null!=backgroundLayer) {
            backgroundLayer.clear();
        }
    }

    /**
     * The cast assumes that element type 90 is always an SvgSignTextElement; any other type, and
     * null, gives false.
     */
    private boolean hasOptions(SvgElement svgElement) {
        if (svgElement != null && svgElement.getElementType() == 90) {
            return !TextUtils.isEmpty(((SvgSignTextElement)svgElement).getOptions());
        }
        return false;
    }

    /**
     * Child add order is drawing order: background at the bottom, then SVG, drawing, movable and
     * position-comment layers, with the four masks last so they cover everything outside the page.
     */
    protected void initView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundLayer = new BackgroundLayer(getContext());
        addView(backgroundLayer, params);

        svgLayer = new SvgLayer(getContext());
        addView(svgLayer, params);

        drawLayer = new DrawLayer(getContext());
        drawLayer.setVisibility(GONE);
        addView(drawLayer, params);

        movableLayer = new MovableLayer(getContext());
        movableLayer.setVisibility(GONE);
        addView(movableLayer, params);

        positionCommentLayer = new PositionCommentLayer(getContext());
        addView(positionCommentLayer, params);

        // Masks start at zero thickness; onDisplayMatrixChanged gives them their size once the
        // page rectangle is known.
        FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        maskParams.gravity = Gravity.LEFT;
        FrameLayout.LayoutParams gestureMaskParams = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        gestureMaskParams.gravity = Gravity.RIGHT;
        FrameLayout.LayoutParams topMaskParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        topMaskParams.gravity = Gravity.TOP;
        FrameLayout.LayoutParams bottomMaskParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bottomMaskParams.gravity = Gravity.BOTTOM;

        leftMask = new View(getContext());
        addView(leftMask, maskParams);

        rightMask = new View(getContext());
        addView(rightMask, gestureMaskParams);

        topMask = new View(getContext());
        addView(topMask, topMaskParams);

        bottomMask = new View(getContext());
        addView(bottomMask, bottomMaskParams);

        undoableMap.put(1, svgLayer);
        undoableMap.put(2, drawLayer);
        undoableMap.put(3, movableLayer);

        // The background layer is the only source of display-matrix changes; every other layer and
        // this view follow it, which keeps saved elements, the edited element and comments aligned
        // while panning and zooming.
        backgroundLayer.addMatrixListener(svgLayer);
        backgroundLayer.addMatrixListener(drawLayer);
        backgroundLayer.addMatrixListener(movableLayer);
        backgroundLayer.addMatrixListener(positionCommentLayer);
        backgroundLayer.addMatrixListener(this);

        // mLayers is the list setPageSize and showBackground walk to send each layer the page
        // size.
        mLayers.add(drawLayer);
        mLayers.add(svgLayer);
        mLayers.add(backgroundLayer);
        mLayers.add(movableLayer);
        if (positionCommentLayer != null) {
            mLayers.add(positionCommentLayer);
        }

        // The drawing layer's callbacks are not set here; startAnnotationWithShapeDrawTool,
        // doubleTapSelect and addSignField register them when editing begins.
        svgLayer.setSelectCallback(this);
        movableLayer.setSelectCallback(this);
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            multipleTouch = false;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            multipleTouch = true;
        }
        drawLayer.setMultipleTouch(multipleTouch);// After multiple touch, don't draw shape element
        if (mEditMode) {
            // Pan and zoom go to the base class when the drawing layer wants gestures or the touch
            // isn't on the edited element, but never while the movable layer is shown.
            if (drawLayer.isSupportGestureDetect() || !drawLayer.isPointValidForElement(event)) {
                if (movableLayer.getVisibility() != View.VISIBLE) {// Not while editing text
                    super.handleTouchEvent(event);
                    detectGeneralGesture(event);
                }
            }
            // Multi-touch events are consumed here without reaching the drawing layer, so a pinch
            // can't start or change a shape.
            if (!multipleTouch && drawLayer != null) {
                return drawLayer.handleTouchEvent(event);
            }
            return true;
        } else {
            super.handleTouchEvent(event);
            detectGeneralGesture(event);
            return false;
        }
    }

    @Override
    public void setPrimary(boolean primary) {
        if (primary && svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    @Override
    public void mapPoint(float[] points, boolean to) {
        if (displayMatrix != null && to) {
            displayMatrix.mapPoints(points);
        }
        if (inverseMatrix != null && !to) {
            inverseMatrix.mapPoints(points);
        }
    }

    @Override
    public int[] getBitmapSizeForPDFRender() {
        RectF rectf = new RectF(0, 0, rotatedPageWidth, rotatedPageHeight);
        displayMatrix.mapRect(rectf);
        int[] ret = {(int) rectf.width(), (int) rectf.height()};
        return ret;
    }

    @Override
    public void setPageSize(float width, float height) {
        Log.d(TAG, "setPageSize: " + width + ", " + height);
        this.pageWidth = width;
        this.pageHeight = height;

        this.rotatedPageWidth = width;
        this.rotatedPageHeight = height;

        for (ILayer layer : mLayers) {
            layer.setPageSize(this.rotatedPageWidth, this.rotatedPageHeight);
        }
    }

    @Override
    public void setColor(int color) {
        if (null != drawLayer) {
            if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.ArrowLine) {
                drawLayer.setFillColor(color);
                drawLayer.setStrokeColor(color);
            } else {
                drawLayer.setStrokeColor(color);
                drawLayer.setFillColor(null);
            }
        }
    }

    @Override
    public void showBackground(String path) {
        if (TextUtils.isEmpty(path)) {
            if (pageWidth != 0 && pageHeight != 0) {
                Bitmap img = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);
                backgroundLayer.setImageBitmapResetBase(img, true);
            }
        } else {
            Bitmap bitmap = decodeScaledBitmap(path, 1024, 1024, true);
            backgroundLayer.setImageBitmapResetBase(bitmap, true);
        }
    }

    @Override
    public void showBackground(String path, int angle, boolean gif, boolean isOriginalImage, String contentType) {
        Log.d(TAG, "showBackground() called with: path = [" + path + "], rotation = [" + angle + "]]," +
                " isGif = [" + gif + "], isOriginalImage={}, contentType={}", isOriginalImage, contentType);

        // Example: a 600x800 page at 90 or 270 degrees becomes 800x600; at 0 or 180 it stays
        // 600x800.
        if(0 != angle % 180) {
            rotatedPageHeight = this.pageWidth;
            rotatedPageWidth = this.pageHeight;
        } else {
            rotatedPageWidth = this.pageWidth;
            rotatedPageHeight = this.pageHeight;
        }

        for (ILayer layer : mLayers) {
            layer.setPageSize(this.rotatedPageWidth, this.rotatedPageHeight);
        }

        // Sizes a placeholder from the file's sampled bounds, or from the page size when the
        // bounds can't be read, then lets Glide fill the background layer.
        if (gif) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            decodeBounds(path,options);
            int width;
            int height;
            if(options.outWidth>0&&options.outHeight>0){
                int sampleSize =  calculateInSampleSize(options.outWidth,options.outHeight,1024,1024);
                width = options.outWidth/sampleSize;
                height = options.outHeight/sampleSize;
            } else {
                width = (int) (pageWidth );
                height = (int) (pageHeight );
            }
            // ALPHA_8 keeps the placeholder at one byte a pixel; it only sets the background's
            // base size and rotation before Glide draws the frames.
            Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            bitmapReferences.add(new SoftReference<Bitmap>(img));
            backgroundLayer.setImageBitmapResetBase(img, true, angle);
            showBackgroundAsGif(path, width, height);
            // Editing is re-opened at once here because the placeholder is already set, unlike the
            // async branches that wait for their bitmap.
            if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                startEditingElement(svgLayer.getElementById(getCurrentElementId()));
            }
        } else if(isOriginalImage && "image/svg+xml".equalsIgnoreCase(contentType)) {
            ThreadHelper.executeByIo(new ThreadHelper.Task<Bitmap>() {
                @Override
                public Bitmap doInBackground() throws Throwable {
                    InputStream stream = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stream = Files.newInputStream(Paths.get(path));
                    } else {
                        stream = new FileInputStream(path);
                    }

                    try (InputStream is = stream) {
                        SVG svg = SVG.getFromInputStream(is);

                        // A width of -1 is thrown as a failure, so no bitmap is created from it.
                        if(svg.getDocumentWidth() == -1) {
                            throw new Throwable("SVG file width is -1");
                        }

                        double documentWidth = Math.ceil(svg.getDocumentWidth());
                        double documentHeight = Math.ceil(svg.getDocumentHeight());
                        double scale = 1;
                        // Example: a 6000x5000 document needs 120,000,000 bytes, over the cap, so
                        // scale = sqrt(94,371,840 / 120,000,000) ≈ 0.887, giving a 5321x4435
                        // bitmap; the canvas is scaled by the same factor so the whole document
                        // still fits.
                        double byteCount = documentWidth * documentHeight * 4; // ARGB_8888
                        if (byteCount > MAX_BITMAP_SIZE) {
                            Log.d(TAG, "showBackground() svg image too large, rescale");
                            scale = Math.sqrt(GOAL_BITMAP_SIZE / byteCount);
                        }

                        Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(documentWidth * scale), (int)Math.ceil(documentHeight * scale), Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(bitmap);
                        if (scale != 1) {
                            canvas.scale((float) scale, (float) scale);
                        }
                        svg.renderToCanvas(canvas);

                        return bitmap;
                    }
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (svgLayer != null) {
                        svgLayer.setVisibility(View.VISIBLE);
                    }
                    if (positionCommentLayer != null) {
                        positionCommentLayer.setVisibility(View.VISIBLE);
                    }

                    // The rendered bitmap is tracked so onDetachedFromWindow can recycle it; reset
                    // is false here, unlike the gif placeholder.
                    bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
                    backgroundLayer.setImageBitmapResetBase(bitmap, false, angle);
                    if(!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                        startEditingElement(svgLayer.getElementById(getCurrentElementId()));
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFail(Throwable error) {
                    Log.e(TAG, "read svg failed for {}", error.getMessage());
                }
            });
        } else {
            // Decoding runs off the main thread; onPostExecute then installs the bitmap and makes
            // the SVG and comment layers visible.
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    String filePath = params[0];
                    Bitmap ret = null;
                    if (isOriginalImage) {
                        // Originals are tried at full size first; on failure they are decoded as
                        // RGB_565 at their own bounds, which keeps sample size 1 but halves the
                        // memory.
                        ret = decodeBitmap(path);
                        if (ret == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            try {
                                BitmapFactory.decodeFile(path, options);
                                ret = decodeScaledBitmap(path, options.outWidth, options.outHeight, true);
                            } catch (Exception error) {
                                Log.e(TAG, "decodeFile error");
                            }
                        }

                        if (ret != null) {
                            // An original that decoded but is larger than the 100 MB cap is shrunk
                            // to about 90 MB with scaleBitmapToLimit.
                            if (BitmapCompat.getAllocationByteCount(ret) > MAX_BITMAP_SIZE) {
                                Log.d(TAG, "showBackground() original image too large, rescale");
                                ret = scaleBitmapToLimit(ret);
                            }
                        } else {
                            // When both full-size attempts fail, decoding falls back to a
                            // 5000x5000 bound and then to 1024x1024.
                            ret = decodeScaledBitmap(path, 5000, 5000, true);
                            if (ret == null) {
                                ret = decodeScaledBitmap(path, 1024, 1024,
                                        true);
                            }
                        }
                    } else {
                        ret = decodeScaledBitmap(path, 1024, 1024,
                                true);
                    }

                    // BitMapUtils reports a rotation for the file; any nonzero value rotates the
                    // decoded bitmap before it is shown.
                    int orientation = BitMapUtils.readPictureDegree(filePath);

                    Log.d(TAG, "rotateImage orientation={}", orientation);
                    if (ret != null && orientation != 0) {
                        ret = BitMapUtils.rotateImage(orientation, ret);
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);

                    if (svgLayer != null) {
                        svgLayer.setVisibility(View.VISIBLE);
                    }
                    if (positionCommentLayer != null) {
                        positionCommentLayer.setVisibility(View.VISIBLE);
                    }

                    // onPostExecute may receive null when every decode failed; that null is still
                    // added as a soft reference and passed to the background layer.
                    bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
                    backgroundLayer.setImageBitmapResetBase(bitmap, false, angle);
                    if (!TextUtils.isEmpty(getCurrentElementId()) && svgLayer != null) {
                        startEditingElement(svgLayer.getElementById(getCurrentElementId()));
                    }
                }
            }.execute(path);
        }
    }

    @Override
    public void showBackground(InputStream is) {
        backgroundLayer.setImageBitmapResetBase(BitmapFactory.decodeStream(is), true);
    }

    @Override
    public void showBackground(Bitmap bitmap) {
        bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, true);
    }

    @Override
    public void showBackground(Bitmap bitmap, boolean reset) {
        bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, reset);
    }

    @Override
    public void showBackground(Bitmap bitmap, int angle, boolean reset) {
        bitmapReferences.add(new SoftReference<Bitmap>(bitmap));
        backgroundLayer.setImageBitmapResetBase(bitmap, reset, angle);
    }

    /**
     * After an 80 ms delay on a new Handler, Glide loads the file into the background layer at the
     * placeholder's size and skips its memory cache.
     */
    public void showBackgroundAsGif(final String path, final int width, final int height) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Glide.with(getContext())
                        .load(path)
                        .apply(RequestOptions.overrideOf(width, height).skipMemoryCache(true))
                        .into(backgroundLayer);
            }
        }, 80);
    }

    @Override
    public void addSvg(String id, int elementType, String svgTag, boolean isFieldLocked, String formName) {
        addSvg(id, elementType, svgTag, false,isFieldLocked, formName);
    }

    @Override
    public void addSvg(String id, int elementType, String svgTag, boolean isLegacySvg,boolean isFieldLocked, String formName) {
        Log.i(TAG, "SVG CRUD: addSvg() called with: id = {}, elementType = {}, svgTag = {}",
                id, elementType, svgTag);
        svgLayer.setVisibility(View.VISIBLE);
        boolean newAdded = false;
        if(isLegacySvg) {
            newAdded = svgLayer.addSvg(id, elementType, svgTag, true, isFieldLocked, formName);
        } else {
            newAdded = svgLayer.addSvg(id, elementType, svgTag, isFieldLocked, formName);
        }
        Log.i(TAG, "addSvg: newAdded = {} id = {} svgTag = {}",newAdded, id, svgTag);
        //Select new Added element
        if (newAdded && SignUtils.isSignElement(elementType) && elementType != 90 &&
                AnnotationDataMgr.getInstance().getSignStage() == 2) {
            // A newly added sign element other than type 90 is selected right away in sign stage
            // 2; the call may scroll the page to bring it into view.
            selectElementById(id);
        }
    }

    @Override
    public void deleteSvg(String id) {
        Log.i(TAG, "SVG CRUD: deleteSvg() called with: id = {}", id);
        svgLayer.removeSvg(id,true);
        if(null!=movableLayer&&4==
                AnnotationDataMgr.getInstance().getSignStage()) {
            movableLayer.doneEdit();
        }
    }

    public void deleteAllSvgs() {
        Log.d(TAG, "SVG CRUD: deleteAllSvgs() called");
        svgLayer.removeAllSvgs();
    }

    @Override
    public void startAnnotationWithShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "startAnnotationWithShapeDrawTool() called with: tool = [" + shapeDrawStyle + "]");

        drawLayer.setVisibility(VISIBLE);

        if (ShapeDrawStyle.None != shapeDrawStyle) {
            drawLayer.setShapeDrawTool(shapeDrawStyle);
        }

        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.setMovableCallback(this);
        mEditMode = true;
    }

    @Override
    public void stopAnnotation(boolean save) {
        Log.i(TAG, "stopAnnotation() called with: save = {}", save);
        if (save) {
            onDrawFinished();
        }

        drawLayer.setVisibility(GONE);


        // The undo history is cleared on every stop, so undo never reaches across editing
        // sessions.
        UndoRedoManager.getInstance().reset();
        mEditMode = false;
    }

    @Override
    public void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "setShapeDrawTool() called with: shapeDrawStyle = [" + shapeDrawStyle + "]");
        onDrawFinished();
        if (null != pageControl) {
            pageControl.hideSelectContextMenu();
        }
        drawLayer.setShapeDrawTool(shapeDrawStyle);
    }

    @Override
    public void stampSelfSign() {
        if (pageControl == null) {
            Log.w(TAG, "mPageControl is null");
            return;
        }
        pageControl.hideSelectContextMenu();
        final SvgElement svgSignElement = drawLayer.getCurrentSvgElement();
        pageControl.getStampPath(path -> {
            if (!TextUtils.isEmpty(path)) {
                ((SvgSignStampElement) svgSignElement).setLocalLink(path);

                ((SvgSignStampElement) svgSignElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(path)));

                svgSignElement.generateSvgSignElement();
                svgSignElement.generatePath();
                invalidateDrawLayer();
            }
        });
    }

    @Override
    public void editSelectedElement() {
        if (pageControl == null) {
            Log.w(TAG, "mPageControl is null");
            return;
        }
        pageControl.hideSelectContextMenu();
        final SvgElement selectedElement = drawLayer.getCurrentSvgElement();

        if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
            drawLayer.setShapeDrawTool(selectedElement.getShapeDrawStyle());
            pageControl.setShapeDrawTool(selectedElement.getShapeDrawStyle());
            drawLayer.editSelectedElement(selectedElement, null);
        }

        if (selectedElement.getShapeDrawStyle() == ShapeDrawStyle.Text) {
            startEditText((SVGTextareaElement) selectedElement);
        } else if (selectedElement.getShapeDrawStyle() == ShapeDrawStyle.Signature) {
            pageControl.editSignature();
        } else if (selectedElement.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
            pageControl.editAudioBubble(((SvgAudioBubbleElement) selectedElement).getBubbleTagData());
        } else if (selectedElement.getShapeDrawStyle() == ShapeDrawStyle.Sign) {
            // Element types 60 and 70 open signature and initials editing through the page
            // control, 90 opens a choice picker or text editing, 100 toggles a checkbox, and the
            // others fill contents from page control values. Unlisted types do nothing.
            switch (selectedElement.getElementType()) {
                case 60:
                    pageControl.editSignature();
                    break;
                case 70:
                    pageControl.editInitials();
                    break;
                // Fills the current date formatted by the page control, redraws only the element's
                // bounds, and refreshes the action bar's right button from isAllElementSigned.
                case 80:
                    ((SvgSignDateElement) selectedElement).setContents(pageControl.formatDate(new Date()));
                    drawLayer.invalidate(selectedElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;
                case 90:
                    // A type 90 element with options opens a picker; the chosen value becomes the
                    // contents and the element is committed at once.
                    if (hasOptions(selectedElement)) {
                        PDFDropDownCallback callback = dropDownCallback -> {
                            if(null!=selectedElement&&selectedElement instanceof SvgSignTextElement) {
                                ((SvgSignTextElement) selectedElement).setContents(dropDownCallback);
                                onDrawFinished();
                            }
                        };

                        SvgSignTextElement svgSignTextElement = (SvgSignTextElement) selectedElement;
                        pageControl.selectChoices(callback, svgSignTextElement.getContents(),
                                svgSignTextElement.getLabel(), svgSignTextElement.getOptions());
                    } else {
                        startEditText((SVGTextareaElement) selectedElement);
                    }
                    break;

                // Toggles the checkbox and shows its context menu again at the element's bounds so
                // the next action is offered without another tap.
                case 100:
                    SvgSignCheckboxElement checkboxElement = (SvgSignCheckboxElement) selectedElement;
                    checkboxElement.setChecked(!checkboxElement.isChecked());
                    drawLayer.invalidate(selectedElement.getBoundsForRedraw());
                    pageControl.showSelectContextMenu(selectedElement.getBounds(),
                            selectedElement.getShapeDrawStyle(), false,
                            selectedElement.getElementType(), false, selectedElement.isFromPDF());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;

                // Types 110, 160, 150, 140 and 130 copy the full name, user title, phone number,
                // email and user display id from the page control, redraw the bounds and refresh
                // the action bar button.
                case 110:
                    ((SvgSignFullNameElement) selectedElement).setContents(pageControl.getFullName());
                    drawLayer.invalidate(selectedElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;

                case 160:
                    ((SvgSignUserTitleElement) selectedElement).setContents(pageControl.getUserTitle());
                    drawLayer.invalidate(selectedElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;

                case 150:
                    ((SvgSignPhoneNumberElement) selectedElement).setContents(pageControl.getPhoneNumber());
                    drawLayer.invalidate(selectedElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;

                case 140:
                    ((SvgSignEmailElement) selectedElement).setContents(pageControl.getEmail());
                    drawLayer.invalidate(selectedElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;

                case 130:
                    ((SvgSignUserIdElement) selectedElement).setContents(pageControl.getUserDisplayId());
                    drawLayer.invalidate(selectedElement.getBoundsForRedraw());
                    pageControl.showActionBarRightButton(isAllElementSigned());
                    break;
            }
        }
    }

    @Override
    public float getScale() {
        return svgLayer.getScale();
    }

    @Override
    public boolean isMovableLayerVisible() {
        return movableLayer != null && movableLayer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void bringSelectedElementToFront() {
        String id = drawLayer.getCurrentSvgElement().getUniqueId();
        onDrawFinished();
        svgLayer.bringToFront(id);
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        if (null != drawLayer) {
            drawLayer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        if (null != drawLayer) {
            drawLayer.setFillColor(fillColor);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        if (null != drawLayer) {
            drawLayer.setFontSize(fontSize);
        }

    }

    @Override
    public void deleteSelectedElement() {

        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        if (null != svgElement) {
            if (svgElement.getUniqueId() == null) {
                drawLayer.clear();
                if (movableLayer.getVisibility() == VISIBLE) {
                    movableLayer.doneEdit();
                }
            } else {
                drawLayer.clear();
                svgLayer.removeSvg(svgElement.getUniqueId());
            }

        } else {
            if (drawLayer.getShapeDrawTool() == ShapeDrawStyle.Select) {
                List<SvgElement> checkboxElementArrayList = drawLayer.getCurrentSvgElements();
                if (checkboxElementArrayList != null && checkboxElementArrayList.size() > 0) {
                    List<String> ids = new ArrayList<>(checkboxElementArrayList.size());
                    for (SvgElement element : checkboxElementArrayList) {
                        ids.add(element.getUniqueId());
                    }
                    svgLayer.removeSvg(ids);
                }
            }
        }

        if (null != pageControl) {
            pageControl.hideSelectContextMenu();
        }

        drawLayer.resetDrawer();

        if (AnnotationDataMgr.getInstance().getSignStage() == 1 ||
                AnnotationDataMgr.getInstance().getSignStage() == 4) {
            if (null != pageControl) {
                pageControl.showActionBarRightButton(isAllElementSigned());
            }
        }


    }

    @Override
    public void doneSelectedElement() {
        onDrawFinished();
        if (null != pageControl) {
            pageControl.hideSelectContextMenu();
            drawLayer.resetDrawer();
            if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                pageControl.showActionBarRightButton(isAllElementSigned());
            }

        }
    }

    @Override
    public void reassignSuccess() {
        //Find the element set previously
        if(null!=drawLayer) {
            SvgElement svgSignElement = drawLayer.getCurrentSvgElement();
            if(null!=svgSignElement) {
                if(svgSignElement 	instanceof SVGTextareaElement) {
                    ((SVGTextareaElement)svgSignElement).setContents("");
                } else if(svgSignElement 	instanceof SvgImageElement) {
                    ((SvgImageElement)svgSignElement).setLocalLink("");
                    ((SvgImageElement)svgSignElement).setHref("");
                    if(svgSignElement instanceof SvgSignCheckboxElement) {
                        ((SvgSignCheckboxElement)svgSignElement).setChecked(false);
                    }
                }
                onDrawFinished();
            }
        }
    }

    @Override
    public void doCheckUncheck() {
        //Find the element set previously
        SvgElement svgSignElement = drawLayer.getCurrentSvgElement();
        if (null != svgSignElement) {
            SvgSignCheckboxElement checkbox = (SvgSignCheckboxElement) svgSignElement;
            checkbox.setChecked(!checkbox.isChecked());
            checkbox.setSigned(true);
            onDrawFinished();
        }
    }

    @Override
    public void deleteGroupsDone() {
        SvgElement svgElement = drawLayer.getCurrentSvgElement();
        if (null != svgElement) {
            if (svgElement.getUniqueId() == null) {//Element not saved yet
                drawLayer.clear();
                if (movableLayer.getVisibility() == VISIBLE) {
                    movableLayer.doneEdit();
                }
            } else {
                drawLayer.clear();
                svgLayer.removeSvg(svgElement.getUniqueId(),true);
            }
        }
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        onDrawFinished(callback);
        pageControl.hideSelectContextMenu();
        drawLayer.resetDrawer();
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        this.pageControl = pageControl;
        drawLayer.setPageControl(pageControl);
        svgLayer.setPageControl(this.pageControl);
        movableLayer.setPageControl(this.pageControl);
        positionCommentLayer.setPageControl(this.pageControl);
        UndoRedoManager.getInstance().setPageControl(pageControl);
    }

    @Override
    public void setModelCallback(ModelCallback modelCallback) {
        this.modelCallback = modelCallback;
        svgLayer.setModelCallback(modelCallback);
    }

    @Override
    public void undo() {
        Log.d(TAG, "undo() called with: ");
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        UndoableAction action = UndoRedoManager.getInstance().getLastUndo();
        if (null != action && action.mLayer == svgLayer) {//Undo the svg add, and show the cached element in draw layer
            onDrawFinished();
        }
        UndoRedoManager.getInstance().undo();
    }

    @Override
    public void redo() {
        Log.d(TAG, "redo() called with: ");
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        UndoableAction action = UndoRedoManager.getInstance().getLastRedo();
        if (null != action && action.mLayer == drawLayer && drawLayer.getCurrentSvgElement()==null) {//Hide the element in svg layer before redoing the draw layer action
            svgLayer.hideSvg(action.mNewSvgElement.getUniqueId(),true);
        }
        UndoRedoManager.getInstance().redo();
    }

    @Override
    public void addImage(String path) {
        drawLayer.addImage(path);
    }

    @Override
    public void onSignatureSaved(String signaturePath) {
        SvgElement svgSignElement = drawLayer.getCurrentSvgElement();
        if (null != svgSignElement&&svgSignElement instanceof SvgSignatureElement) {
            if (TextUtils.isEmpty(signaturePath)) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                    String elementId = svgSignElement.getUniqueId();
                    drawLayer.resetDrawer();
                    svgLayer.removeSvg(elementId);
                } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    svgSignElement.setCacheLargeResourceForRedraw(false);
                    ((SvgSignatureElement) svgSignElement).setLocalLink(null);
                    ((SvgSignatureElement) svgSignElement).setHref(null);
                    float width = ((SvgSignatureElement) svgSignElement).getWidth();
                    float height = ((SvgSignatureElement) svgSignElement).getHeight();
                    // Taking the larger of the two ratios gives the box SignDrawer's aspect ratio
                    // without making its width or height smaller than before.
                    float scale = Math.max(width / SignDrawer.SIGN_WIDTH, height / SignDrawer.SIGN_HEIGHT);
                    ((SvgSignatureElement) svgSignElement).setWidth(scale * SignDrawer.SIGN_WIDTH);
                    ((SvgSignatureElement) svgSignElement).setHeight(scale * SignDrawer.SIGN_HEIGHT);
                    svgSignElement.generatePath();
                    onDrawFinished();
                }

            } else {
                // Caching is turned off while the path is rebuilt from the new image and turned
                // back on afterwards; only the element's bounds are redrawn, then its context menu
                // is shown again.
                svgSignElement.setCacheLargeResourceForRedraw(false);

                ((SvgSignatureElement) svgSignElement).setLocalLink(signaturePath);

                ((SvgSignatureElement) svgSignElement).setHref(SignUtils.getNameForServer(new File(signaturePath).getName()));

                svgSignElement.generatePath();

                svgSignElement.setCacheLargeResourceForRedraw(true);

                drawLayer.invalidate(svgSignElement.getBoundsForRedraw());

                pageControl.showSelectContextMenu(drawLayer.getCurrentSvgElement().getBounds(), drawLayer.getCurrentSvgElement().getShapeDrawStyle(), false, drawLayer.getCurrentSvgElement().getElementType(), false, drawLayer.getCurrentSvgElement().isFromPDF());

            }
            pageControl.showActionBarRightButton(isAllElementSigned());
        }
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        Log.d(TAG, "onAudioBubbleSaved() called with: bubbleTagData = [" + bubbleTagData + "]");
        drawLayer.onAudioBubbleSaved(bubbleTagData);
        pageControl.showSelectContextMenu(drawLayer.getCurrentSvgElement().getBounds(),
                drawLayer.getCurrentSvgElement().getShapeDrawStyle(), false,
                drawLayer.getCurrentSvgElement().getElementType(),
                false, drawLayer.getCurrentSvgElement().isFromPDF());
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        drawLayer.setTextTagData(textTagData);
        if (drawLayer.getCurrentSvgElement() != null) {
            refreshEditText();//Refresh the movable layer after the text style changes
        }
    }

    @Override
    public void doneEditText() {
        drawLayer.setVisibility(VISIBLE);
        onDrawFinished();
    }

    @Override
    public boolean isScaled() {
        return backgroundLayer.isScaled();
    }

    @Override
    public void idMap(String oldId, String newId) {
        svgLayer.idMap(oldId, newId);
        //Check and map the id in undo and redo cache
        UndoRedoManager.getInstance().idMap(oldId, newId);

    }

    @Override
    public void onDrawFinished() {
        if (null != drawLayer.getCurrentSvgElement()) {
            finishDrawingElement(drawLayer.getCurrentSvgElement());
        } else if (null != drawLayer.getCurrentSvgElements() && drawLayer.getCurrentSvgElements().size() > 0) {
            finishDrawingElements(drawLayer.getCurrentSvgElements());
        }
    }

    /**
     * Same choice as onDrawFinished, with the callback passed on only for a single element.
     */
    public void onDrawFinished(Interactor.Callback<Void> callback) {
        if (null != drawLayer.getCurrentSvgElement()) {
            finishDrawing(drawLayer.getCurrentSvgElement(), callback);
        } else if (null != drawLayer.getCurrentSvgElements() && drawLayer.getCurrentSvgElements().size() > 0) {
            finishDrawingElements(drawLayer.getCurrentSvgElements());
        }
    }

    @Override
    public void invalidateDrawLayer() {
        if (null != drawLayer) {
            drawLayer.invalidate();
        }
    }

    @Override
    public boolean selectGroupElementByXY(float x, float y) {
        SvgElement svgElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectGroupElementByXY: selected element is " + svgElement);
        if (null != svgElement) {
            SvgElement preElement = drawLayer.getCurrentSvgElement();
            //If it's has previous element, and different to current, uncheck it
            if (null != preElement && !preElement.getUniqueId().equals(svgElement.getUniqueId()) &&
                    preElement instanceof SvgSignCheckboxElement) {//Uncheck the checkbox belongs to Group
                ((SvgSignCheckboxElement) preElement).setChecked(false);
            }
            startEditingElement(svgElement);
            return true;

        } else {
            return false;
        }
    }

    @Override
    public boolean selectElementByXY(float x, float y) {
        SvgElement svgElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        Log.d(TAG, "selectElementByXY: selected element is " + svgElement);
        if (null != svgElement) {
            onDrawFinished();
            startEditingElement(svgElement);
            BinderSignee signee = AnnotationDataMgr.getInstance().getSignee(svgElement.getUniqueId());
            // In sign stage 1, touching an element that belongs to a different signee makes that
            // signee the assignee and redraws so the signer display follows the touched field.
            if (signee != null && !signee.equals(AnnotationDataMgr.getInstance().getAssignee())) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    AnnotationDataMgr.getInstance().setAssignee(signee);
                    pageControl.updateSigner();
                    invalidate();
                }
            }
            return true;

        } else {
            return false;
        }
    }

    @Override
    public void selectElementByRect(RectF rectF) {
        List<SvgElement> elements = svgLayer.selectElementsByRect(rectF, drawLayer.getShapeDrawTool());
        if (elements == null || elements.isEmpty()) {
            return;
        }

        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        for (SvgElement element : elements) {
            svgLayer.hideSvg(element.getUniqueId(), true);
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;
        drawLayer.editSelectedElement(elements);
    }

    @Override
    public void eraseElementByXY(float x, float y) {
        SvgElement svgElement = svgLayer.selectElementByXY(x, y, drawLayer.getShapeDrawTool());
        if (null != svgElement) {
            svgLayer.removeSvg(svgElement.getUniqueId());
        }
        if (eraseCallback != null) {
            float points[] = {x, y};
            mapPoint(points, false);
            Log.d(TAG, "eraseElementByXY: " + x + ", " + y + " -> " + points[0] + ", " + points[1]);
            eraseCallback.onPointErased(points[0], points[1]);
        }
    }

    @Override
    public void eraseElementById(String elementId) {
        svgLayer.removeSvg(elementId);
    }

    @Override
    public void doubleTapSelect(SvgElement element) {
        if (drawLayer.getShapeDrawTool() != ShapeDrawStyle.Select) return;
        if (!mEditMode) {
            drawLayer.setVisibility(VISIBLE);
            drawLayer.setDrawCallback(this);
            drawLayer.setSelectCallback(this);
            drawLayer.setMovableCallback(this);
        }

        if (null != drawLayer.getCurrentSvgElement()) {
            onDrawFinished();
        }

        svgLayer.hideSvg(element.getUniqueId(), true);

        drawLayer.setShapeDrawTool(element.getShapeDrawStyle(), true);
        drawLayer.editSelectedElement(element, null);
        pageControl.setShapeDrawTool(element.getShapeDrawStyle());
        // Edit mode is turned on only after the current message finishes, so the touch event still
        // being handled runs through the non-edit branch of handleTouchEvent.
        post(new Runnable() {
            @Override
            public void run() {
                mEditMode = true;
            }
        });
    }

    @Override
    public void startEditText(SVGTextareaElement textElement) {
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        svgLayer.hideSvg(textElement.getUniqueId(), true);
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;
        drawLayer.setVisibility(View.INVISIBLE);
        movableLayer.setVisibility(VISIBLE);
        movableLayer.setDrawCallback(this);
        pageControl.hideSelectContextMenu();
        movableLayer.startEditText(textElement);
    }

    @Override
    public void refreshEditText() {
        movableLayer.refreshEditText(false);
    }

    @Override
    public void showSoftInput() {
        movableLayer.showSoftInput();
    }

    @Override
    public void hideSoftInput() {
        movableLayer.hideSoftInput();
    }

    @Override
    public void selectPosition(MotionEvent event) {
        movableLayer.selectPosition(event);
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        displayMatrix = matrix;
        displayMatrix.invert(inverseMatrix);

        RectF rect = new RectF();
        matrix.mapRect(rect, new RectF(0, 0, rotatedPageWidth, rotatedPageHeight));

        AnnotationDataMgr.getInstance().setDrawableRectF(rect);
        // Example: with the page mapped to left 100, right 980, top 200 and bottom 1700 in a
        // 1080x1920 view, the masks become 100 wide on the left and right, 200 high on top and 220
        // high at the bottom.
        setViewWidth(leftMask, (int) rect.left);
        setViewWidth(rightMask, (int) (getWidth() - rect.right));
        setViewHeight(topMask, (int) rect.top);
        setViewHeight(bottomMask, (int) (getHeight() - rect.bottom));

        if (matrixChangedCallback != null) {
            matrixChangedCallback.onMatrixChanged(matrix);
        }

    }

    @Override
    public void addSignField(int type, float x, float y, float width, float height) {
        drawLayer.setVisibility(VISIBLE);
        drawLayer.setDrawCallback(this);
        drawLayer.setSelectCallback(this);
        drawLayer.addSignField(type, x, y, width, height);
    }

    @Override
    public boolean isElementSelected() {
        return null != drawLayer && (null != drawLayer.getCurrentSvgElement() ||
                (drawLayer.getCurrentSvgElements() != null && drawLayer.getCurrentSvgElements().size() > 0));
    }

    @Override
    protected void onDetachedFromWindow() {
        recycleBitmaps();
        UndoRedoManager.getInstance().setPageControl(null);
        UndoRedoManager.getInstance().reset();
        super.onDetachedFromWindow();
    }

    @Override
    public String getCurrentElementId() {
        if (drawLayer != null && drawLayer.getCurrentSvgElement() != null) {
            return drawLayer.getCurrentSvgElement().getUniqueId();
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return savedElementId;
        } else {
            return null;
        }
    }

    @Override
    public void selectElementById(String id) {
        if (svgLayer == null) return;
        SvgElement element = svgLayer.getElementById(id);
        if (element == null) {
            Log.w(TAG, "selectElementById: Can't select element by ID = {}", id);
            return;
        }

        float offsetX = 0, offsetY = 0;
        RectF bounds = element.getBounds();

        // Element bounds are compared against this view's rectangle in window coordinates taken
        // from getLocationInWindow.
        int location[] = new int[2];
        getLocationInWindow(location);
        RectF recyclerRect = new RectF(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());

        if (bounds.left < recyclerRect.left) {
            offsetX = bounds.left - recyclerRect.left;
        }

        if (bounds.top < recyclerRect.top) {
            // The offsets bring the element bounds inside this view's window rectangle, with the
            // toolbar or sign bar height as extra margin. Right and bottom overrides win over left and top.
            // Example: bottom 1900, view bottom 1800, bar 120 gives offsetY 220 and scrollBy(0,
            // -220).
            offsetY = bounds.top - recyclerRect.top - pageControl.getToolBarHeight();
        }

        if (bounds.right > recyclerRect.right) {
            offsetX = bounds.right - recyclerRect.right;
        }

        if (bounds.bottom > recyclerRect.bottom) {
            offsetY = bounds.bottom - recyclerRect.bottom + pageControl.getSignBarHeight();
        }

        if (offsetX != 0 || offsetY != 0) {
            backgroundLayer.scrollBy(-offsetX, -offsetY);
        }

        // The element is looked up again after the scroll before editing starts, and a type 100
        // element in sign stage 2 is committed right away.
        element = svgLayer.getElementById(id);
        startEditingElement(element);
        if(element.getElementType() == 100&&2==
                AnnotationDataMgr.getInstance().getSignStage()) {
            doneSelectedElement();
        }
    }

    @Override
    public void loadResourceForElement(String elementId) {
        if (svgLayer != null) {
            svgLayer.loadResourceForElement(elementId, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    if (drawLayer == null || TextUtils.isEmpty(result)) {
                        return;
                    }

                    SvgElement element = drawLayer.getCurrentSvgElement();
                    if (element != null && elementId.equals(element.getUniqueId()) &&
                            element instanceof SvgImageElement) {
                        ((SvgImageElement)element).setLocalLink(result);
                        element.generatePath();
                    }
                    drawLayer.invalidate();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "loadResourceForElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void resetSuppMatrix() {
        backgroundLayer.resetSuppMatrix();
    }

    @Override
    public boolean isAllElementSigned() {

        if (AnnotationDataMgr.getInstance().getSignStage() == 1 && drawLayer.getCurrentSvgElement() != null) {
            return true;
        } else {
            String elementId = null;
            if (drawLayer.getCurrentSvgElement() != null) {
                elementId = drawLayer.getCurrentSvgElement().getUniqueId();
            }
            if (pageControl.isAllElementSigned(elementId)) {
                return drawLayer.getCurrentSvgElement() != null ? drawLayer.getCurrentSvgElement().isLocalSigned() : true;
            }
            return false;
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (svgLayer != null) {
            svgLayer.invalidate();
        }
    }

    @Override
    public void showPositionComments(List<BinderPositionComment> list) {
        if (positionCommentLayer != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    positionCommentLayer.showPositionComments(list);
                }
            });
        }
    }

    @Override
    public void showCreatePositionComment(float x, float y) {
        if (positionCommentLayer != null) {
            if (positionCommentLayer.getVisibility() != View.VISIBLE) {
                positionCommentLayer.setVisibility(View.VISIBLE);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    positionCommentLayer.showCreatePositionComment(x, y);
                }
            });
        }
    }

    /**
     * Zooms so the page fills the view, then centers the point on the axis that overflows.
     * Example: a 1080x1920 view with a 612x792 page gives fit scale 1.765, a 1080x1397.6 page
     * bitmap and scaleBitmap 1.374, so the target is about 1484x1920 and only x is scrolled.
     */
    public void showPositionCommentForPreview(int x, int y) {
        if (displayMatrix == null) {
            return;
        }
        int width = getWidth(), height = getHeight();
        float scaleX = width / pageWidth, scaleY = height / pageHeight;
        float pageFitScale = Math.min(scaleX, scaleY);
        float pageBitmapWidth = pageWidth * pageFitScale, pageBitmapHeight = pageHeight * pageFitScale;
        float scaleBitmapX = width / pageBitmapWidth, scaleBitmapY = height / pageBitmapHeight;
        float scaleBitmap = Math.max(scaleBitmapX, scaleBitmapY);
        float targetWidth = pageBitmapWidth * scaleBitmap, targetHeight = pageBitmapHeight * scaleBitmap;
        backgroundLayer.scaleTo(scaleBitmap, pageBitmapWidth / 2, pageBitmapHeight / 2, 0f);
        float points[] = {x, y};
        displayMatrix.mapPoints(points);
        if (targetWidth > width + 1) {
            backgroundLayer.scrollBy(pageBitmapWidth / 2 - points[0], 0);
        }
        if (targetHeight > height + 1) {
            backgroundLayer.scrollBy(0, pageBitmapHeight / 2 - points[1]);
        }
    }

    /**
     * Preview mode is set at once; after 500 ms the one comment is shown and centered.
     */
    public void showPositionCommentForPreview(BinderPositionComment positionComment) {
        positionCommentLayer.setPreviewMode(true);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showPositionComments(Arrays.asList(positionComment));
                showPositionCommentForPreview(positionComment.getX(), positionComment.getY());
            }
        }, 500);
    }

    /**
     * The callback receives each erased point in page coordinates from eraseElementByXY.
     */
    public void setEraseCallback(EraseCallback eraseCallback) {
        this.eraseCallback = eraseCallback;
    }

    /**
     * The callback gets every new display matrix after masks and page bounds are updated.
     */
    public void setMatrixChangedCallback(MatrixChangedCallback matrixChangedCallback) {
        this.matrixChangedCallback = matrixChangedCallback;
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener dragListener) {
        if (positionCommentLayer != null)
            positionCommentLayer.setPositionCommentDragListener(dragListener);
    }

    /**
     * Null when there is no drawing layer; otherwise the drawing layer's own element groups.
     */
    public List<SvgElement> getGroupElements() {
        if (drawLayer != null) {
            return drawLayer.getElementGroups();
        }
        return null;
    }
}
