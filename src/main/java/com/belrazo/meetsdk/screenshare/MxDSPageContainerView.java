/*
 * Shows a shared screen page with an annotation layer on top of it and forwards local drawing to
 * the screen-share provider. Views of type MXDSAttendeeView are routed into a separate attendee
 * container, and the first child there becomes pageView, the view that follows the annotation
 * view's zoom and pan through matrixChangedCallback. A finished local shape reaches
 * modelCallback.createElement, which parses its SVG into integer point lists, sends each element
 * to the provider, and deletes the local copy 7000 ms later. The inner ShapeAnnotator is
 * registered with the provider in onAttachedToWindow and cleared in onDetachedFromWindow, so the
 * provider can only drive drawing while the view is attached. The fields pageSize, containerSize
 * and the inherited mScale are shared by measuring, matrix mirroring and touch handling.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSeg;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgRectElement;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.IAnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.core.R;
import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.share.Size;
import com.belrazo.mxds.MXDSAttendeeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MxDSPageContainerView extends PageContainer {
    private static final String TAG = MxDSPageContainerView.class.getSimpleName();

    /**
     * Page size in page units; it stays 0x0 until OnPageSize reports a real size, and
     * onAttachedToWindow uses that 0x0 state to decide whether to fall back to the tag's
     * BinderPage size.
     */
    private Size pageSize = new Size(0, 0);
    /**
     * Latest measured or laid-out size of this view, used by matrixChangedCallback to work out the
     * centring offset of the fitted page.
     */
    private Size containerSize = new Size(0, 0);
    private AnnotationView annotationView;
    private ViewGroup attendeeContainer;
    /**
     * First child of the attendee container, refreshed on every onMeasure; while it is null,
     * touches are swallowed and matrix changes are ignored.
     */
    private View pageView;

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds the
     * view, and the delayed SVG deletions run on that thread.
     */
    private Handler handler = new Handler();

    public MxDSPageContainerView(Context context) {
        super(context);
        // Packs alpha 0xFF and equal red, green and blue of 0x33 into one ARGB int, giving an
        // opaque grey behind the page.
        super.setBackgroundColor(0xFF << 24 | 0x33 << 16 | 0x33 << 8 | 0x33);
        // Java runs instance field initializers after super(context) returns and before this line,
        // so the callbacks and touch listener wired in initViews are already non-null.
        initViews();
    }

    /**
     * Fit-inside scale: the smaller of the two axis ratios, so the whole page fits inside the
     * view. For a 1000x800 view and a 2000x1000 page, scaleW is 0.5 and scaleH is 0.8, giving 0.5.
     */
    private float calculateScale(Size view, Size page) {
        // A page size of 0 or 1 in either axis returns 1, which avoids dividing by zero while the
        // page size is still unknown.
        if (page.width <= 1 || page.height <= 1) {
            return 1f;
        }

        float scaleW = view.width * 1f / page.width;
        float scaleH = view.height * 1f / page.height;

        return Math.min(scaleW, scaleH);
    }

    /**
     * Looks up both children by id, so the layout from getLayoutRes must already be part of this
     * view when the constructor calls it; the cast requires the attendee container to be a
     * FrameLayout.
     */
    private void initViews() {
        attendeeContainer = (FrameLayout) super.findViewById(R.id.ds_attendee_container);
        annotationView = super.findViewById(R.id.ds_annotation_view);
        annotationView.setEraseCallback(eraseCallback);
        annotationView.setModelCallback(modelCallback);
        annotationView.setMatrixChangedCallback(matrixChangedCallback);
        setOnTouchListener(touchListener);
    }

    /**
     * Returns null when there is no session provider, and otherwise whatever the session provider
     * holds, which may itself be null.
     */
    private MxScreenShareProvider getMxScreenShareProvider() {
        return MxSessionManager.getInstance().getSessionProvider() != null ?
                MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider() :
                null;
    }

    /**
     * Expects the point in page coordinates, as produced by the touch listener through mapPoint;
     * the command is dropped without notice when no provider exists.
     */
    private void sendIndicatorCommand(Point point, int color) {
        Log.d(TAG, "sendIndicatorCommand: point={}, color={}", point, color);

        MxScreenShareProvider mxScreenShareProvider = getMxScreenShareProvider();
        if (mxScreenShareProvider == null) {
            return;
        }

        mxScreenShareProvider.annoIndicator(point, color);
    }

    /**
     * Translates the provider's tool type into the annotation view's draw style. RoundRect maps to
     * the plain Rect style, and any type not listed falls back to Points.
     */
    private static ShapeDrawStyle toShapeDrawStyle(MxAnnotationToolProvider.MxAnnotationType type) {
        switch (type) {
            case Handwriting:
                return ShapeDrawStyle.Points;
            case Highlight:
                return ShapeDrawStyle.Highlight;
            case Line:
                return ShapeDrawStyle.Line;
            case Arrow:
                return ShapeDrawStyle.ArrowLine;
            case RoundRect:
                return ShapeDrawStyle.Rect;
            case Eraser:
                return ShapeDrawStyle.Eraser;
            case LaserPointer:
                return ShapeDrawStyle.LaserPointer;
            case Ellipse:
                return ShapeDrawStyle.Ellipse;
            case Select:
                return ShapeDrawStyle.Select;
            case Text:
                return ShapeDrawStyle.Text;
            case Image:
                return ShapeDrawStyle.Image;
            case Signature:
                return ShapeDrawStyle.Signature;
            case AudioBubble:
                return ShapeDrawStyle.AudioBubble;
            case UserPointer:
                return ShapeDrawStyle.UserPointer;
            default:
                return ShapeDrawStyle.Points;
        }
    }


    /**
     * Asks the provider to resend its sharing info; does nothing when there is no session provider
     * or screen-share provider.
     */
    public void restoreScreenShareView() {
        MxScreenShareProvider screenShareProvider;
        if (MxSessionManager.getInstance().getSessionProvider() != null &&
                (screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider()) != null) {
            screenShareProvider.refreshSharingInfo();
        }
    }

    /**
     * Calls the base class removeAllViews, not this class's override, so the attendee container
     * and annotation view are removed from this view without the container itself being emptied;
     * pageView stays null only until the next onMeasure.
     */
    public void releaseResource() {
        super.removeAllViews();
        pageView = null;
    }

    /**
     * A zero width or height hides both the attendee container and the annotation layer, and the
     * visibility is updated on every call. The rest runs only when the size differs from the
     * stored one, so repeating the same size does not rescale or relayout.
     */
    public void OnPageSize(Size size) {
        final boolean gone = size.width == 0 || size.height == 0;
        attendeeContainer.setVisibility(gone ? GONE : VISIBLE);
        annotationView.setVisibility(gone ? GONE : VISIBLE);
        if (size.width != pageSize.width || size.height != pageSize.height) {
            pageSize = size;
            // Uses the view's current width and height for an immediate scale; requestLayout then
            // triggers onMeasure, which recomputes mScale from the measure spec.
            Size containerSize = new Size(getWidth(), getHeight());
            mScale = calculateScale(containerSize, pageSize);
            annotationView.setPageSize(size.width, size.height);
            annotationView.showBackground("");
            requestLayout();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_ds_page;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Keeps containerSize equal to the laid-out bounds, widened to long before subtracting.
        // For r=1080 and l=0 the width is 1080.
        containerSize.height = (long) b - t;
        containerSize.width = (long) r - l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Records the size offered by the parent; the scale and the centring offset both depend on
        // it.
        containerSize.width = MeasureSpec.getSize(widthMeasureSpec);
        containerSize.height = MeasureSpec.getSize(heightMeasureSpec);

        mScale = calculateScale(containerSize, pageSize);

        // getChildAt returns null when the container is empty, which disables touch handling and
        // matrix mirroring until an attendee view is added.
        pageView = attendeeContainer.getChildAt(0);
    }

    /**
     * The other addView overloads in ViewGroup end up in this two-argument form or the
     * three-argument form below, so every MXDSAttendeeView lands in the attendee container rather
     * than in this view.
     */
    @Override
    public void addView(View child, int index) {
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index);
            return;
        }

        super.addView(child, index);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof MXDSAttendeeView) {
            attendeeContainer.addView(child, index, params);
            return;
        }

        super.addView(child, index, params);
    }

    @Override
    public void removeView(View view) {
        if (view instanceof MXDSAttendeeView) {
            attendeeContainer.removeView(view);
        } else {
            super.removeView(view);
        }

        super.removeView(view);
    }

    @Override
    public void removeAllViews() {
        // Clears this view's own children first and then the attendee container, whose reference
        // stays valid after it is detached.
        super.removeAllViews();

        attendeeContainer.removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
            if (screenShareProvider != null) {
                Log.d(TAG, "onAttachedToWindow: attach annotator");
                // Lets the provider call start, setType, setColor and the other annotator methods;
                // the registration is undone in onDetachedFromWindow.
                screenShareProvider.setAnnotator(annotator);
            } else {
                Log.d(TAG, "onAttachedToWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onAttachedToWindow: SessionProvider null");
        }

        // Both dimensions still 0 means OnPageSize has not run yet, so the page size is taken from
        // a BinderPage set as the view's tag.
        if (pageSize.width == 0 && pageSize.height == 0) {
            Object tag = super.getTag();
            if (tag == null) {
                Log.d(TAG, "onAttachedToWindow: tag is null");
                // With no tag, the annotation view gets neither a page size nor a background.
                return;
            }
            if (tag instanceof BinderPage) {
                mPage = (BinderPage) tag;
                Log.d(TAG, "Page width = " + mPage.getWidth() + ", height = " + mPage.getHeight());
            } else {
                // mPage is inherited and keeps whatever value it had, so a page set earlier can
                // still size the annotation view below.
                Log.d(TAG, "onAttachedToWindow: not BinderPage");
            }

            if (annotationView != null) {
                if (mPage != null) {
                    annotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
                }
                annotationView.showBackground("");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxScreenShareProvider screenShareProvider = MxSessionManager.getInstance().getSessionProvider().getScreenShareProvider();
            if (screenShareProvider != null) {
                Log.d(TAG, "onAttachedToWindow: detach annotator");
                // Clears the annotator so the provider stops driving a view that is off screen.
                screenShareProvider.setAnnotator(null);
            } else {
                Log.d(TAG, "onDetachedFromWindow: ScreenShareProvider null");
            }
        } else {
            Log.d(TAG, "onDetachedFromWindow: SessionProvider null");
        }

        // Stops annotating and passes true so that pending drawing is committed instead of
        // dropped.
        annotationView.stopAnnotation(true);
    }

    @Override
    public boolean isEditing() {
        // While a sign stage other than 0 is active, edit mode alone is not enough and an element
        // must also be selected; outside signing, edit mode alone counts as editing.
        if (AnnotationDataMgr.getInstance().getSignStage() != 0)
            return annotationView.isEditMode() && annotationView.isElementSelected(); // sign edit mode

        return annotationView.isEditMode(); // other edit mode
    }

    @Override
    public boolean isScaled() {
        return annotationView.isScaled();
    }

    @Override
    public boolean isElementSelected() {
        return annotationView.isElementSelected();
    }

    @Override
    public void startEdit() {
        // Enters annotation mode with the None tool, so no shape is drawn until a tool is set.
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
    }

    @Override
    public void doneEdit(boolean isCommitData) {
        // Stops the annotation view before the base class finishes the edit, so the commit choice
        // reaches the layer first.
        annotationView.stopAnnotation(isCommitData);

        super.doneEdit(isCommitData);
    }

    @Override
    public void startAssignFields() {
        super.startAssignFields();

        // The base class enters its assign state first, then the annotation view switches to the
        // Sign tool; startSign below follows the same order.
        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneAssignFields() {
        // Finishes any drawing in progress before the base class leaves the assign state; doneSign
        // does the same.
        annotationView.onDrawFinished();

        super.doneAssignFields();
    }

    @Override
    public void startSign(boolean isFromSignHere) {
        super.startSign(isFromSignHere);

        annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneSign() {
        annotationView.onDrawFinished();

        super.doneSign();
    }

    @Override
    public void startBeforeSign() {
        super.startBeforeSign();

        annotationView.invalidate();
    }

    @Override
    public void addSignField(int fieldId, float normalizedX, float normalizedY, float width, float height) {
        annotationView.addSignField(fieldId, mLastSingleTapX, mLastSingleTapY, width, height);
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle shapeDrawStyle) {
        Log.d(TAG, "setAnnotationTool: " + shapeDrawStyle);
        super.setAnnotationTool(shapeDrawStyle);

        // The laser pointer is passed only to the base class, so the annotation view keeps its
        // previous tool.
        if (shapeDrawStyle != ShapeDrawStyle.LaserPointer) {
            annotationView.setShapeDrawTool(shapeDrawStyle);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        annotationView.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setColor(int color) {
        annotationView.setColor(color);
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        Log.w(TAG, "setPageControl pageControl=" + pageControl);
        super.setPageControl(pageControl);

        annotationView.setPageControl(pageControl);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        annotationView.setTextTagData(textTagData);
    }

    @Override
    public void doneEditText() {
        annotationView.doneEditText();
    }

    @Override
    public void addImage(String path) {
        annotationView.addImage(path);
    }

    @Override
    public void onSignatureSaved(String path) {
        annotationView.onSignatureSaved(path);
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        annotationView.onAudioBubbleSaved(bubbleTagData);
    }

    @Override
    public void bringSelectedElementToFront() {
        annotationView.bringSelectedElementToFront();
    }

    @Override
    public void editSelectedElement() {
        annotationView.editSelectedElement();
    }

    @Override
    public void deleteSelectedElement() {
        annotationView.deleteSelectedElement();
    }

    @Override
    public void doneSelectedElement() {
        annotationView.doneSelectedElement();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        annotationView.doneSelectedElement(callback);
    }

    /**
     * Maps through the annotation view's current matrix; the touch listener calls it with isDraw
     * false to turn view coordinates into page coordinates.
     */
    @Override
    protected void mapPoint(float[] point, boolean isDraw) {
        annotationView.mapPoint(point, isDraw);
    }

    @Override
    public void setPrimary(boolean isPrimary) {
        annotationView.setPrimary(true);
    }

    @Override
    public String getCurrentElementId() {
        // Falls back to the base class answer only while annotationView is null.
        return annotationView != null ? annotationView.getCurrentElementId() : super.getCurrentElementId();
    }

    @Override
    public void selectElementById(String elementId) {
        if (annotationView != null) {
            annotationView.selectElementById(elementId);
        }
    }

    @Override
    public void resetSuppMatrix() {
        if (annotationView != null) {
            annotationView.resetSuppMatrix();
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (annotationView != null) {
            annotationView.invalidateSvgLayer();
        }
    }

    /**
     * Scale gestures are not handled here; zoom reaches pageView only as matrix changes reported
     * by the annotation view.
     */
    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

        return false;
    }

    /**
     * Returning false from onScaleBegin makes ScaleGestureDetector ignore the rest of that
     * gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }

    /**
     * Holds the tool, colour and stroke width that the screen-share provider sends, and applies
     * them to the annotation view only between start and cancel or stop.
     */
    private class ShapeAnnotator implements IMxScreenShareAnnotator {

        private ShapeDrawStyle drawStyle;
        private int color;
        private float strokeWidth;

        /**
         * Setters always store their values but apply them only while this is true, so settings
         * sent before start take effect when start runs.
         */
        boolean started = false;

        private void applyDrawSettings() {
            // UserPointer never reaches the annotation view; the touch listener sees this style
            // and sends indicator commands instead of drawing.
            if (drawStyle == ShapeDrawStyle.UserPointer) {
                return;
            }

            annotationView.setShapeDrawTool(drawStyle);
            annotationView.setColor(color);
            // Arrow lines and the filled shapes always get a stroke width of 1, and every other
            // style uses the stored width; a stored width of 8 with ArrowLine still yields 1.
            switch (drawStyle) {
                case ArrowLine:
                case FilledRect:
                case FilledRoundRect:
                case FilledEllipse:
                    annotationView.setStrokeWidth(1);
                    break;
                default:
                    annotationView.setStrokeWidth(strokeWidth);
                    break;
            }
        }

        ShapeDrawStyle getDrawStyle() {
            return this.drawStyle;
        }

        int getColor() {
            return this.color;
        }

        @Override
        public void start() {
            Log.d(TAG, "IMxScreenShareAnnotator: start...");
            // Enters annotation mode with no tool before applying the stored settings, so the
            // stored style replaces None.
            annotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
            started = true;

            applyDrawSettings();
        }

        @Override
        public void setColor(int color) {
            Log.d(TAG, "IMxScreenShareAnnotator: setColor - " + color);
            this.color = color;

            if (started) {
                annotationView.setColor(this.color);
            }
        }

        @Override
        public void setType(MxAnnotationToolProvider.MxAnnotationType type) {
            Log.d(TAG, "IMxScreenShareAnnotator: setType - " + type);
            this.drawStyle = toShapeDrawStyle(type);

            if (started) {
                applyDrawSettings();
            }
        }

        @Override
        public void setStrokeWidth(float width) {
            Log.d(TAG, "IMxScreenShareAnnotator: setStrokeWidth - " + width);
            this.strokeWidth = width;

            if (started) {
                applyDrawSettings();
            }
        }

        @Override
        public void undo() {
            // Clears every locally drawn SVG before asking the provider to undo; redo below
            // follows the same order.
            annotationView.deleteAllSvgs();

            MxScreenShareProvider mxScreenShareProvider = getMxScreenShareProvider();
            if (mxScreenShareProvider != null) {
                mxScreenShareProvider.annoUndo();
            }
        }

        @Override
        public void redo() {
            annotationView.deleteAllSvgs();

            MxScreenShareProvider mxScreenShareProvider = getMxScreenShareProvider();
            if (mxScreenShareProvider != null) {
                mxScreenShareProvider.annoRedo();
            }
        }

        @Override
        public void cancel() {
            Log.d(TAG, "IMxScreenShareAnnotator: cancel...");
            started = false;
        }

        @Override
        public void stop() {
            Log.d(TAG, "IMxScreenShareAnnotator: stop...");
            // Removes the local SVGs, then stops annotation with a commit before marking the
            // annotator idle.
            annotationView.deleteAllSvgs();
            annotationView.stopAnnotation(true);
            started = false;
        }
    }

    private ShapeAnnotator annotator = new ShapeAnnotator();

    /**
     * Called by the annotation view for each erased point; the float coordinates are truncated to
     * int before being sent to the provider.
     */
    private IAnnotationView.EraseCallback eraseCallback = (x, y) -> {
        Log.d(TAG, "onPointErased: " + x + ", " + y);

        MxScreenShareProvider mxScreenShareProvider = getMxScreenShareProvider();
        if (mxScreenShareProvider == null) {
            return;
        }

        mxScreenShareProvider.annoEraser(new Point((int) x, (int) y));
    };

    /**
     * Receives model changes from the annotation view. Only createElement sends anything to the
     * provider, and every callback is completed with null without storing data.
     */
    private ModelCallback modelCallback = new ModelCallback() {
        @Override
        public void createElement(String elementId, String svgText, int version, List<String> eleTags, List<String> previousDetails, Interactor.Callback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: createElement, id=" + elementId + ", svgTag=" + svgText + "type=" + version);

            MxScreenShareProvider mxScreenShareProvider = getMxScreenShareProvider();
            if (mxScreenShareProvider == null) {
                // With no provider, nothing is sent, but the callback still runs and the local SVG
                // is still scheduled for deletion.
                if (callback != null) {
                    callback.onCompleted(null);
                }
                handler.postDelayed(() -> annotationView.deleteSvg(elementId), 7000);
                return;
            }

            // Type and point list are set again for each element; an element type that is not
            // handled leaves the list empty, so nothing is sent for it.
            MxScreenShareProvider.DSAnnotationType dsAnnoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_NONE;
            List<Point> points = new ArrayList<>();
            Point closePoint = null;

            try {
                SvgImage parser = SvgParser.parse(svgText);
                // Each SVG element becomes a separate annoElement call, so one SVG holding two
                // shapes sends two events.
                for (SvgElement e : parser.getElements()) {
                    points.clear();
                    closePoint = null;
                    if (e.getType() == SvgElement.Type.svgRect) {
                        SvgRectElement rect = (SvgRectElement) e;
                        // A rectangle is sent as two opposite corners, truncated to int. For
                        // x=10.7, y=20, width=100, height=50 the points are (10,20) and (110,70).
                        points.add(new Point((int) rect.getX(), (int) rect.getY()));
                        points.add(new Point((int) (rect.getX() + rect.getWidth()), (int) (rect.getY() + rect.getHeight())));
                        dsAnnoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_RECTANGLE;
                    } else if (e.getType() == SvgElement.Type.svgPath) {
                        SvgPathElement path = (SvgPathElement) e;
                        for (SvgPathSeg seg : path.getSegments()) {
                            // Quadratic segments send only their end point, while cubic segments
                            // below send both control points followed by the end point.
                            if (seg.getType() == SvgPathSeg.Type.curveToQuadratic) {
                                SvgPathSegCurveToQuadratic quadratic = (SvgPathSegCurveToQuadratic) seg;
                                points.add(new Point((int) quadratic.getX(), (int) quadratic.getY()));
                            } else if (seg.getType() == SvgPathSeg.Type.moveTo) {
                                SvgPathSegMoveTo moveTo = (SvgPathSegMoveTo) seg;
                                // With version 10 the first moveTo is remembered and appended
                                // after all segments, so the point list ends where it started.
                                if (closePoint == null && version == 10)
                                    closePoint = new Point((int) moveTo.getX(), (int) moveTo.getY());
                                points.add(new Point((int) moveTo.getX(), (int) moveTo.getY()));
                            } else if (seg.getType() == SvgPathSeg.Type.curveToCubic) {
                                SvgPathSegCurveToCubic bezier = (SvgPathSegCurveToCubic) seg;
                                points.add(new Point((int) bezier.getX1(), (int) bezier.getY1()));
                                points.add(new Point((int) bezier.getX2(), (int) bezier.getY2()));
                                points.add(new Point((int) bezier.getX(), (int) bezier.getY()));
                            } else if (seg.getType() == SvgPathSeg.Type.lineTo) {
                                SvgPathSegLineTo lineTo = (SvgPathSegLineTo) seg;
                                points.add(new Point((int) lineTo.getX(), (int) lineTo.getY()));
                            }
                        }

                        if (closePoint != null) {
                            points.add(closePoint);
                        }

                        // Version 10 paths are sent as filled point lists and all other paths as
                        // stroked point lists.
                        dsAnnoType = version == 10 ? MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_FILL_POINTS : MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                    } else if (e.getType() == SvgElement.Type.svgEllipse) {
                        SvgEllipseElement ellipse = (SvgEllipseElement) e;
                        // An ellipse is sent as the corners of its bounding box. For cx=50, rx=20,
                        // cy=40, ry=10 the points are (30,30) and (70,50).
                        points.add(new Point((int) (ellipse.getCx() - ellipse.getRx()), (int) (ellipse.getCy() - ellipse.getRy())));
                        points.add(new Point((int) (ellipse.getCx() + ellipse.getRx()), (int) (ellipse.getCy() + ellipse.getRy())));
                        dsAnnoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_ELLIPSE;
                    } else if (e.getType() == SvgElement.Type.svgLine) {
                        SvgLineElement line = (SvgLineElement) e;
                        points.add(new Point((int) line.getX1(), (int) line.getY1()));
                        points.add(new Point((int) line.getX2(), (int) line.getY2()));
                        dsAnnoType = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                    } else {
                        Log.d(TAG, "unsupported SvgElement: " + e);
                    }

                    int color = 0;
                    // Alpha comes from the stroke alpha masked to 8 bits and colour from the low
                    // 24 bits of the stroke colour; a missing stroke colour gives black at that
                    // alpha.
                    int alpha = 0xFF & e.getStrokeAlpha();
                    if (e.getStrokeColor() != null)
                        color = e.getStrokeColor();

                    // For alpha 0x80 and colour 0xFF0000 the result is 0x80FF0000.
                    int finalColor = (alpha << 24) | (color & 0xFFFFFF);
                    int strokeWidth = (int) e.getStrokeWidth();
                    if (!points.isEmpty()) {
                        mxScreenShareProvider.annoElement(dsAnnoType, finalColor, strokeWidth, points);
                    }

                }
            } catch (Exception e) {
                // A parse or cast failure is logged and the remaining elements are skipped, but
                // the callback and the delayed deletion below still run.
                Log.w(TAG, "", e);
            }

            if (callback != null) {
                callback.onCompleted(null);
            }

            // remove the locally drawn svg after a delay
            handler.postDelayed(() -> annotationView.deleteSvg(elementId), 7000);
        }

        @Override
        public void updateElement(String elementId, String svgText, int version, List<String> eleTags, List<String> previousDetails, Interactor.Callback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: updateElement, id=" + elementId + ", svgTag=" + svgText + "type=" + version);

            // Completes at once and sends nothing to the provider; deleteElement and
            // getResourcePath below behave the same way.
            if (callback != null) {
                callback.onCompleted(null);
            }
        }

        @Override
        public void deleteElement(String elementId, int type, Interactor.Callback<Void> callback) {
            Log.d(TAG, "MxDSPageContainerView: deleteElement, id=" + elementId + "type=" + type);

            if (callback != null) {
                callback.onCompleted(null);
            }
        }

        @Override
        public boolean canDeleteElement(String elementId) {

            return true;
        }

        @Override
        public void updateDraftValue(String elementId, int type, String key, String value, Interactor.Callback<Void> callback) {

        }

        @Override
        public void getResourcePath(String elementId, String resourceType, Interactor.Callback<String> callback) {
            Log.d(TAG, "MxDSPageContainerView: getResourcePath, id=" + elementId + "type=" + resourceType);

            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    };

    /**
     * Turns the annotation view's matrix into scale and translation on pageView, relative to the
     * fitted page size that mScale gives.
     */
    private IAnnotationView.MatrixChangedCallback matrixChangedCallback = new IAnnotationView.MatrixChangedCallback() {
        @Override
        public void onMatrixChanged(Matrix matrix) {
            if (pageView != null) {
                float[] values = new float[9];
                matrix.getValues(values);
                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];
                // This is the margin of a page centred at the matrix scale. For a 1000x800
                // container, a 2000x1000 page and a scale of 0.5, offsetX is 0 and offsetY is 150.
                float offsetX = (containerSize.width - pageSize.width * scaleX) / 2f;
                float offsetY = (containerSize.height - pageSize.height * scaleY) / 2f;
                Log.d(TAG, "onMatrixChanged: {}, offset={}, {}", matrix, offsetX, offsetY);

                // Dividing by mScale makes the fitted state a view scale of 1; with mScale 0.5, a
                // matrix scale of 1.0 gives pageView a scale of 2.
                pageView.setScaleX(values[Matrix.MSCALE_X] / mScale);
                pageView.setScaleY(values[Matrix.MSCALE_Y] / mScale);

                // Subtracting the centring offset leaves only the pan beyond the centred position,
                // so a matrix translation of (0,150) in the example above gives a translation of
                // (0,0).
                pageView.setTranslationX(values[Matrix.MTRANS_X] - offsetX);
                pageView.setTranslationY(values[Matrix.MTRANS_Y] - offsetY);
            }
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no attendee view yet, every touch is consumed and nothing else happens.
            if (pageView == null) {
                return true;
            }

            // In UserPointer mode each event, moves included, is mapped to page coordinates and
            // sent as an indicator in the annotator's colour instead of being drawn.
            if (isEditing() && annotator.getDrawStyle() == ShapeDrawStyle.UserPointer) {
                final float x = event.getX();
                final float y = event.getY();

                final float[] point = new float[]{x, y};
                annotationView.mapPoint(point, false); /* point -> page coordinate */
                sendIndicatorCommand(new Point((int) point[0], (int) point[1]), annotator.getColor());

                return true;
            }

            // Otherwise the annotation view handles the event; the event is consumed only when
            // editing and the view handled it, and any other event falls through to performClick.
            boolean handled = annotationView.handleTouchEvent(event);

            if (isEditing() && handled) {
                return true;
            }

            return v.performClick();
        }
    };
}
