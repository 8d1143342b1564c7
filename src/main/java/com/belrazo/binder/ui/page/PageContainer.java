/*
 * Provides an abstract FrameLayout base for a page view that sends touch input either to a laser
 * pointer overlay or to scale, rotation and tap gesture detectors, and gives subclasses empty
 * hooks for editing and annotation. Each touch reaches onTouchEvent. In laser-pointer mode it
 * moves an overlay image and reports the mapped point through the page control. Otherwise it feeds
 * the enabled detectors and then the general gesture detector. Single taps are recorded and posted
 * on the default EventBus, and signing stages are written to the shared AnnotationDataMgr
 * singleton.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.RotationGestureDetector;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Listens to its own scale and rotation detectors. Every constructor calls init, so all three
 * detectors exist before any touch arrives.
 */
public abstract class PageContainer extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener,
        RotationGestureDetector.OnRotationGestureListener {

    /**
     * Supplies the id sent with laser pointer reports; while null, moves and clears are shown
     * locally but not reported.
     */
    protected BinderPage mPage;
    /**
     * While null, laser pointer moves and clears are not forwarded anywhere.
     */
    protected IPageControl mPageControl;
    private ScaleGestureDetector scaleDetector; // for zoom gesture
    private RotationGestureDetector rotationDetector; // for rotation gesture
    protected GestureDetector mGestureDetector;

    /**
     * Cumulative product of every scale factor, never reset here: two pinch steps of 1.1 give 1 ×
     * 1.1 × 1.1 = 1.21.
     */
    protected float mScale = 1f;

    // Enable or disable the Scale Gesture for this page
    protected boolean mScaleGestureEnabled = true;

    // Enable or disable the Rotate Gesture for this page
    protected boolean mRotateGestureEnabled = true;

    /**
     * View-pixel coordinates of the last confirmed single tap, truncated toward zero by the int
     * cast.
     */
    protected int mLastSingleTapX;
    protected int mLastSingleTapY;

    /**
     * Null until a tool is set; only LaserPointer changes how touches are handled in this class.
     */
    protected ShapeDrawStyle mShapeDrawStyle;

    //laser pointer
    private ImageView laserPointerView;
    private LayoutParams laserPointerParams;
    /**
     * Half the pointer image size, subtracted from a touch point so the image is centred on it
     * rather than hanging below and to the right.
     */
    private float laserPointerOffsetX;
    private float laserPointerOffsetY;

    private class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Consumes scrolls without acting on them.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // init turns long-clicking on, so a subclass that calls setLongClickable(false)
            // suppresses this hook.
            if (PageContainer.this.isLongClickable()) {
                onLongPressed(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            // GestureDetector confirms a single tap only after the double-tap timeout, so a double
            // tap never also posts a single tap.
            postSingleTap(ev);
            return true;
        }


    }

    private void postSingleTap(MotionEvent event) {
        mLastSingleTapX = (int) event.getX();
        mLastSingleTapY = (int) event.getY();
        // Wraps this view and the raw event in a CoreEvent for subscribers on the default bus.
        CoreEvent ce = CoreEvent.obtain(this, 501, event);
        EventBus.getDefault().post(ce);
    }

    //use to show the laser pointer of current user
    private void showLaserPoint(float x, float y) {
        // Converts 15 dp to pixels: at density 2 the image is 30 px square and each offset is 15.
        int size = (int) (15f * getResources().getDisplayMetrics().density);


        // The view is created and added once, then reused by later calls; hiding only makes it
        // GONE.
        if (laserPointerView == null) {
            laserPointerView = new ImageView(getContext());
            laserPointerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            laserPointerView.setImageResource(R.drawable.annotation_laserpointer);
            laserPointerParams = new LayoutParams(size, size);
            laserPointerOffsetX = (size) / 2f;
            laserPointerOffsetY = (size) / 2f;
            laserPointerParams.leftMargin = (int) (x - (size) / 2.0f);
            laserPointerParams.topMargin = (int) (x - (size) / 2.0f);
            this.addView(laserPointerView, laserPointerParams);
        }
        laserPointerView.setVisibility(VISIBLE);
        ((LayoutParams) laserPointerView.getLayoutParams()).leftMargin = (int) (x - laserPointerOffsetX);
        ((LayoutParams) laserPointerView.getLayoutParams()).topMargin = (int) (y - laserPointerOffsetY);
        // Reapplies the edited margins so the new position triggers a layout pass.
        laserPointerView.setLayoutParams(laserPointerView.getLayoutParams());
        // Keeps the pointer above every other child.
        laserPointerView.bringToFront();
        laserPointerView.invalidate();
    }

    private void moveLaserPoint(String pageId, float x, float y) {

        float points[] = {x, y};
        // Passes false, the opposite flag to the one showLaserPointFromServer uses. The base
        // mapPoint leaves the array unchanged, so coordinates go out as given unless a subclass
        // overrides it.
        mapPoint(points, false);

        if (mPageControl != null) {
            mPageControl.onLaserPointerMoved(pageId, (int) points[0], (int) points[1]);
        }
    }

    private void notifyLaserPointerCleared(String pageId) {

        if (mPageControl != null) {
            mPageControl.onLaserPointerCleared(pageId);
        }
    }

    /**
     * Hook that rewrites the two-element array in place; the flag selects the direction of the
     * mapping.
     */
    protected void mapPoint(float[] pt, boolean recovery) {

    }

    //user can use this method to show another user's laser pointer
    public void showLaserPointFromServer(float x, float y) {

        float points[] = {x, y};
        // Maps the received coordinates back with the true flag before drawing them locally.
        mapPoint(points, true);

        showLaserPoint(points[0], points[1]);
    }

    //user can use this method to clear another user's laser pointer
    public void clearLaserPointFromServer() {
        hideLaserPoint();
    }

    //user can use this method to clear current user's laser pointer
    public void hideLaserPoint() {
        if (laserPointerView != null) {
            laserPointerView.setVisibility(GONE);
            laserPointerView.invalidate();
        }
    }

    public PageContainer(Context context) {
        super(context);
        init();
    }

    public PageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageContainer(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from the constructor, before subclass field initializers, so implementations must not
     * depend on subclass fields; returning 0 skips inflation.
     */
    protected abstract int getLayoutRes();

    private void init() {
        // Calls super directly, so any override of setLongClickable is bypassed during
        // construction.
        super.setLongClickable(true);
        if (getLayoutRes() != 0)
            LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);

        scaleDetector = new ScaleGestureDetector(getContext(), this);
        rotationDetector = new RotationGestureDetector(this);
        mGestureDetector = new GestureDetector(getContext(), new PageGestureListener());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Posting defers requestLayout until after the current size-change pass instead of
        // requesting it in the middle of it.
        super.onSizeChanged(w, h, oldw, oldh);

        // Re-layout the whole page view when the size of view changed
        post(this::requestLayout);
    }

    protected void onLongPressed(MotionEvent event) {

    }

    protected void onDoubleTapped() {

    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Laser mode returns before any detector runs, so no zoom, rotation or taps happen while
        // it is active; UP and CANCEL leave the pointer showing.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                showLaserPoint(motionEvent.getX(), motionEvent.getY());
                if (mPage != null) {
                    // Raw view coordinates are passed on; moveLaserPoint maps them before
                    // reporting.
                    moveLaserPoint(mPage.getId(), motionEvent.getX(), motionEvent.getY());
                }
            }
            return true;
        }
        if (mScaleGestureEnabled) {
            scaleDetector.onTouchEvent(motionEvent);
        }
        if (mRotateGestureEnabled) {
            rotationDetector.onTouchEvent(motionEvent);
        }

        // Runs even when scale or rotation is disabled, so taps still work on a page that cannot
        // zoom.
        detectGeneralGesture(motionEvent);

        // Always consumes the event so this view keeps receiving the rest of each gesture.
        return true;
    }

    protected void detectGeneralGesture(MotionEvent event) {
        // Skips tap and long-press detection while a pinch is in progress, so fingers lifting at
        // the end of a zoom are not seen as taps.
        if (!scaleDetector.isInProgress()) {
            Log.d("brad", "detectGeneralGesture: " + event);
            mGestureDetector.onTouchEvent(event);
        }
    }

    public boolean onScale(ScaleGestureDetector detector) {
        mScale *= detector.getScaleFactor();
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
    }

    /**
     * The base page reports no editing, scaling or selection; subclasses override these queries.
     */
    public boolean isEditing() {
        return false;
    }

    public void setPrimary(boolean isPrimary) {
        // do nothing
    }

    public boolean isScaled() {
        return false;
    }

    public boolean isElementSelected() {
        return false;
    }

    public void startEdit() {
    }

    /**
     * Resets the tool to None and clears the pointer both remotely and locally, so a later touch
     * goes back to the gesture detectors.
     */
    public void doneEdit(boolean save) {
        mShapeDrawStyle = ShapeDrawStyle.None;
        if (mPage != null) {
            notifyLaserPointerCleared(mPage.getId());
        }
        hideLaserPoint();
    }

    public void startAssignFields() {
        // Each start method writes its own stage number to the shared manager, and each done
        // method writes 0 back.
        AnnotationDataMgr.getInstance().setSignStage(1);
    }

    public void doneAssignFields() {
        // Clears the replacement list before resetting the stage.
        AnnotationDataMgr.getInstance().clearReplaceDdrWithDraftList();
        AnnotationDataMgr.getInstance().setSignStage(0);
    }

    public void startSign(boolean isTemplate) {
        // Template and regular signing use different stage values.
        if (isTemplate)
            AnnotationDataMgr.getInstance().setSignStage(4);
        else
            AnnotationDataMgr.getInstance().setSignStage(2);
    }

    public void doneSign() {
        AnnotationDataMgr.getInstance().setSignStage(0);
    }

    public void startBeforeSign() {
        AnnotationDataMgr.getInstance().setSignStage(3);
    }

    public void doneBeforeSign() {
        AnnotationDataMgr.getInstance().setSignStage(0);
    }

    public void addSignField(int fieldType, float canvasX, float canvasY, float pinX, float pinY) {

    }

    public String getCurrentElementId() {
        return null;
    }

    public void selectElementById(String elementId) {
    }

    public void resetSuppMatrix() {
    }

    public void invalidateSvgLayer() {
    }

    /**
     * Selecting the laser pointer shows it at the view centre at once. With an 800×600 view at
     * density 2 its margins become 385 and 285. Before layout, width and height are 0 and it lands
     * at −15, −15.
     */
    public void setAnnotationTool(ShapeDrawStyle drawStyle) {
        mShapeDrawStyle = drawStyle;
        if (mShapeDrawStyle != ShapeDrawStyle.LaserPointer) {
            hideLaserPoint();
        } else {
            showLaserPoint(getWidth() / 2f, getHeight() / 2f);
        }
    }

    public ShapeDrawStyle getAnnotationTool() {
        return mShapeDrawStyle;
    }

    public void setStrokeWidth(float width) {

    }

    public void setColor(int color) {

    }

    public void setPageControl(IPageControl pageControl) {
        mPageControl = pageControl;
    }

    public void setTextTagData(TextTagData data) {

    }

    public void doneEditText() {

    }

    public void addImage(String imagePath) {

    }

    public void onSignatureSaved(String path) {

    }

    public void onAudioBubbleSaved(BubbleTagData data) {

    }

    public void onCreate(Bundle savedState) {

    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {

    }

    public void bringSelectedElementToFront() {
    }

    public void editSelectedElement() {
    }

    public void stampSelfSign() {

    }

    public void deleteSelectedElement() {
    }

    public void doneSelectedElement() {
    }

    public void reassignSuccess() {

    }

    public void doCheckUnChecked() {

    }

    public void deleteGroupsDone() {

    }

    /**
     * Overload taking a callback; the base does nothing and never invokes it.
     */
    public void doneSelectedElement(Interactor.Callback<Void> callback) {

    }

    public void showOriginalImage() {

    }

    public void setPositionCommentEnable(boolean enable) {
    }

    public void setValidatingPassword(BinderFile file) {

    }

    public void notifyFileUpdated(BinderFile file) {
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {

    }

    /**
     * Returns null by default, so callers must handle a null list.
     */
    public List<SvgElement> getGroupElements() {
        return null;
    }

    public void onVideoStatusUpdate(BinderPage page, int settingId, long settingValue) {

    }
}
