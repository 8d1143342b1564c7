/*
 * An Android page view that shows one binder page as a background image with annotation elements
 * drawn over it. Most calls for editing, signing, elements and position comments are passed
 * straight to an AnnotationView. An ImagePagePresenterImpl is built with the view and registered
 * as the annotation view's model callback; it lives from onAttachedToWindow to
 * onDetachedFromWindow and calls back through the ImagePageView methods. Long presses on a server
 * page open a position comment at page coordinates, and touches are split between the annotation
 * view and the base container depending on the edit state.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

public class ImagePageContainer extends PageContainer implements ImagePageView, View.OnClickListener {

    private static final String TAG = ImagePageContainer.class.getSimpleName();
    /**
     * Kept from construction so onAttachedToWindow can give it to the presenter, including to a
     * presenter rebuilt after a detach.
     */
    private Context context;

    protected AnnotationView mAnnotationView;
    /**
     * Overlay for progress; onLayout stretches it to cover the whole container.
     */
    private ActionLayer actionLayer;
    /**
     * Set to null on detach; every use outside the attach path checks for null first.
     */
    private ImagePagePresenter presenter;
    /**
     * Starts enabled; setPositionCommentEnable changes it, and onLongPressed reads it before
     * creating a comment.
     */
    private boolean positionCommentEnabled = true;
    private ImageButton playButton;

    public ImagePageContainer(Context context) {
        super(context);
        initViews(context);
    }

    public ImagePageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ImagePageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    //set force dark to false for android api level >= 29
    private void initViews(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            setForceDarkAllowed(false);
        }
        this.context = context;
        actionLayer = (ActionLayer)super.findViewById(R.id.top);
        mAnnotationView = (AnnotationView) findViewById(R.id.annotation_view);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);
        // The same object is both the presenter and the annotation view's model callback, so
        // element changes made in the view reach the presenter that loaded them.
        ImagePagePresenterImpl presenterImpl = new ImagePagePresenterImpl();
        presenter = presenterImpl;
        mAnnotationView.setModelCallback(presenterImpl);

    }

    /**
     * Public and non-final, so a subclass can return false to skip the background download in
     * onAttachedToWindow and the rotated background in showBackground(path, rotation, ...).
     */
    public boolean isShowBackground() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_image_page;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The page comes from the view tag: a BinderPage is used as is, and a BinderFile gives its
        // first page. Any other tag leaves mPage unchanged, which may be null.
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
        } else if (tag instanceof BinderFile) {
            mPage = ((BinderFile) tag).getFirstPage();
        }
        // A detach nulls the presenter, so a view that is attached again gets a new presenter and
        // callback here.
        if (presenter == null) {
            ImagePagePresenterImpl presenterImpl = new ImagePagePresenterImpl();
            presenter = presenterImpl;
            mAnnotationView.setModelCallback(presenterImpl);
        }
        // The presenter is initialized with the page before onViewCreate and before the background
        // download, so both run against this page. If there is no page, only the context,
        // onViewCreate and download steps run.
        if (mPage != null) {
            presenter.initialize(mPage);
        }
        if (mAnnotationView != null && mPage != null) {
            mAnnotationView.setPageSize(mPage.getWidth(), mPage.getHeight());
        }
        presenter.setContext(context);
        presenter.onViewCreate(this);
        if (isShowBackground()) {
            presenter.downloadBackgroundPath();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The presenter is shut down and dropped so it no longer calls back into a detached view;
        // the next attach creates a new one.
        super.onDetachedFromWindow();
        if (presenter != null) {
            presenter.onViewDestroy();
            presenter.cleanup();
            presenter = null;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // In laser pointer mode the annotation view never sees touches; the base container handles
        // them all.
        if (mShapeDrawStyle == ShapeDrawStyle.LaserPointer) {
            return super.onTouchEvent(event);
        }

        // The annotation view always sees the event first. Its result only consumes the event
        // while editing; outside editing the event still goes on to the base container.
        if (mAnnotationView != null) {
            boolean handled = mAnnotationView.handleTouchEvent(event);
            if (isEditing() && handled) {
                return true;
            }
        }
        // At sign stage 0, editing consumes every touch, even ones the annotation view did not
        // handle, so the base container gets none of them.
        if (isEditing() && AnnotationDataMgr.getInstance().getSignStage() == 0)
            return true;

        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Positions are relative to this view, so right minus left gives the width; for bounds
        // 100..500 the layer spans 0..400.
        actionLayer.layout(0, 0, right - left, bottom - top);
    }

    /* * * * * * * * *
     * ACTION LAYER  *
     * * * * * * * * */

    @Override
    public void showProgress() {
        if (actionLayer != null) actionLayer.showProgress();
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) actionLayer.hideProgress();
    }

    @Override
    public void setProgress(int curr, int max) {
        if (actionLayer != null) actionLayer.setProgress(curr, max);
    }

    /* * * * * * * * * *
     * ImagePageView   *
     * * * * * * * * * */
    @Override
    public void showBackground(String path) {
        mAnnotationView.showBackground(path);
    }

    @Override
    public void showWhiteBoardBackground() {

        Log.i(TAG, "width==" + mPage.getWidth() + " ,height==" + mPage.getHeight());
        // A non-positive size falls back to 1024: a page reporting width 0 and height 768 gives a
        // 1024 by 768 white bitmap.
        int w = (int) mPage.getWidth() > 0 ? (int) mPage.getWidth() : 1024;
        int h = (int) mPage.getHeight() > 0 ? (int) mPage.getHeight() : 1024;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        mAnnotationView.showBackground(b);
    }

    @Override
    public void showElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            // Only type 100 elements also pass the signed flag from toSignatureElement; other
            // types use the overload without it.
            if (element.getType() == 100) {
                mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag(), element.toSignatureElement().isSigned(), element.isReadOnly(), element.getDraftValue());
            } else {
                mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag(), element.isReadOnly(), element.getDraftValue());
            }
        }
    }

    @Override
    public void addElements(List<BinderPageElement> elements) {
        for (BinderPageElement element : elements) {
            mAnnotationView.addSvg(element.getId(), element.getType(), element.getSvgTag(), element.isReadOnly(), element.getDraftValue());
        }
    }

    @Override
    public void updateElements(List<BinderPageElement> updateList) {
        //notify page control to update element if it needs.
        if (this.mPageControl != null) {
            this.mPageControl.updateElements(updateList);
        }

        for (BinderPageElement element : updateList) {
            mAnnotationView.deleteSvg(element.getId());
            if (element.getType() == 100) {
                mAnnotationView.addSvg(element.getId(), element.getType(),
                        element.getSvgTag(), element.toSignatureElement().isSigned(), element.isReadOnly(), element.getDraftValue());
            } else {
                mAnnotationView.addSvg(element.getId(), element.getType(),
                        element.getSvgTag(), element.isReadOnly(), element.getDraftValue());
            }
        }
    }

    @Override
    public void deleteElements(List<BinderPageElement> deleteList) {
        for (BinderPageElement element : deleteList) {
            mAnnotationView.deleteSvg(element.getId());
        }
    }

    @Override
    public void idMap(String oldId, String newId) {
        // Swaps an element's id in the annotation view, so later calls by the new id find the same
        // element.
        Log.i(TAG, "idMap called with: oldId = {}, newId = {}", oldId, newId);
        mAnnotationView.idMap(oldId, newId);
    }

    @Override
    public void showBackground(String path, int rotation, boolean fitWidth, boolean isOriginal, String name) {
        if (isShowBackground()) {
            mAnnotationView.showBackground(path, rotation, fitWidth, isOriginal, name);
        }
    }

    @Override
    public boolean isEditing() {
        // At sign stage 0, edit mode alone counts as editing; at any other stage an element must
        // also be selected.
        return AnnotationDataMgr.getInstance().getSignStage() == 0 ? mAnnotationView.isEditMode() : mAnnotationView.isEditMode() && mAnnotationView.isElementSelected();
    }

    @Override
    public boolean isScaled() {
        return mAnnotationView.isScaled();
    }

    @Override
    public boolean isElementSelected() {
        return mAnnotationView.isElementSelected();
    }

    @Override
    public void startEdit() {
        // Begins editing with no shape tool picked and asks the presenter for the background
        // again.
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.None);
        if (presenter != null) {
            presenter.downloadBackgroundPath();
        }
    }

    @Override
    public void doneEdit(boolean isCommit) {
        mAnnotationView.stopAnnotation(isCommit);
        super.doneEdit(isCommit);
    }

    @Override
    public void startAssignFields() {
        super.startAssignFields();
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneAssignFields() {
        mAnnotationView.onDrawFinished();
        super.doneAssignFields();
    }

    @Override
    public void startSign(boolean reassign) {
        super.startSign(reassign);
        mAnnotationView.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Sign);
    }

    @Override
    public void doneSign() {
        mAnnotationView.onDrawFinished();
        super.doneSign();
    }

    @Override
    public void startBeforeSign() {
        super.startBeforeSign();
        mAnnotationView.invalidate();
    }

    @Override
    public void addSignField(int signatureType, float left, float top, float width, float height) {
        mAnnotationView.addSignField(signatureType, left, top, width, height);
    }

    @Override
    public void setAnnotationTool(ShapeDrawStyle style) {
        super.setAnnotationTool(style);

        // Every style except the laser pointer goes to the annotation view as its drawing tool.
        // The laser pointer only clears the matrix callback, so a laser point set in mapPoint no
        // longer redraws on matrix changes.
        if (style != ShapeDrawStyle.LaserPointer) {
            mAnnotationView.setShapeDrawTool(style);
        } else {
            mAnnotationView.setMatrixChangedCallback(null);
        }

    }

    @Override
    public void setStrokeWidth(float width) {
        mAnnotationView.setStrokeWidth(width);
    }

    @Override
    public void setColor(int color) {
        mAnnotationView.setColor(color);
    }

    @Override
    public void setPageControl(IPageControl mPageControl) {
        Log.w("ImagePageContainer", "setPageControl pageControl=" + mPageControl);
        super.setPageControl(mPageControl);
        mAnnotationView.setPageControl(mPageControl);
    }

    @Override
    public void setTextTagData(TextTagData textTagData) {
        mAnnotationView.setTextTagData(textTagData);
    }

    @Override
    public void doneEditText() {
        mAnnotationView.doneEditText();
    }

    @Override
    public void addImage(String path) {
        mAnnotationView.addImage(path);
    }

    @Override
    public void onSignatureSaved(String svgPath) {
        mAnnotationView.onSignatureSaved(svgPath);
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData bubbleTagData) {
        mAnnotationView.onAudioBubbleSaved(bubbleTagData);
    }

    @Override
    public void bringSelectedElementToFront() {
        mAnnotationView.bringSelectedElementToFront();
    }

    @Override
    public void editSelectedElement() {
        mAnnotationView.editSelectedElement();
    }

    @Override
    public void stampSelfSign() {
        mAnnotationView.stampSelfSign();
    }

    @Override
    public void deleteSelectedElement() {
        mAnnotationView.deleteSelectedElement();
    }

    @Override
    public void doneSelectedElement() {
        mAnnotationView.doneSelectedElement();
    }

    @Override
    public void reassignSuccess() {
        mAnnotationView.reassignSuccess();
    }

    @Override
    public void doCheckUnChecked() {
        mAnnotationView.doCheckUncheck();
    }

    @Override
    public void deleteGroupsDone() {
        mAnnotationView.deleteGroupsDone();
    }

    @Override
    public void doneSelectedElement(Interactor.Callback<Void> callback) {
        mAnnotationView.doneSelectedElement(callback);
    }

    @Override
    public void showOriginalImage() {
        if (presenter != null) {
            presenter.downloadOriginalPath(false);
        }
    }

    @Override
    protected void mapPoint(float[] old, boolean invert) {
        // mapPoint writes the mapped point back into the array it is given (onLongPressed reads it
        // after the call), so the raw pair is copied first. The callback then redraws the laser
        // point at those raw coordinates each time the matrix changes.
        final float[] values = new float[]{old[0], old[1]};
        mAnnotationView.mapPoint(old, invert);
        mAnnotationView.setMatrixChangedCallback(m -> showLaserPointFromServer(values[0], values[1]));
    }

    @Override
    public void setPrimary(boolean isPrimary) {
        mAnnotationView.setPrimary(isPrimary);
    }

    @Override
    public void onClick(View v) {
        // Pressing play loads the original image through the presenter and hides the button;
        // showPlayButton can show it again.
        if (v.getId() == R.id.btn_play) {
            showOriginalImage();
            playButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPlayButton(boolean enabled) {
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void loadResourceForElement(String elementId) {
        if (mAnnotationView != null) {
            mAnnotationView.loadResourceForElement(elementId);
        }
    }

    @Override
    public void showNetworkError() {
        mPageControl.showNetworkError();
    }

    @Override
    public void showGenericError() {
        mPageControl.showGenericError();
    }

    @Override
    public boolean isNetworkAvailable() {
        // Counts as online only when an active network exists and its state is CONNECTED; a
        // connecting network returns false.
        ConnectivityManager cm =
            (ConnectivityManager)this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null)
            return false;
        boolean isConnected = activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        return isConnected;
    }


    @Override
    public void showPositionComments(List<BinderPositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        mAnnotationView.showPositionComments(positionComments);
    }

    /**
     * Falls back to the base container's answer only when no annotation view was found.
     */
    @Override
    public String getCurrentElementId() {
        if (mAnnotationView != null) {
            return mAnnotationView.getCurrentElementId();
        }
        return super.getCurrentElementId();
    }

    @Override
    public void selectElementById(String id) {
        if (mAnnotationView != null) {
            mAnnotationView.selectElementById(id);
        }
    }

    @Override
    public void resetSuppMatrix() {
        if (mAnnotationView != null) {
            mAnnotationView.resetSuppMatrix();
        }
    }

    @Override
    public void invalidateSvgLayer() {
        if (mAnnotationView != null) {
            mAnnotationView.invalidateSvgLayer();
        }
    }

    @Override
    protected void onLongPressed(MotionEvent e) {

        // Long presses only do something at sign stage 0.
        if (AnnotationDataMgr.getInstance().getSignStage() != 0)
            return;

        // Position comments are only made on server pages, while enabled, and once a page and an
        // annotation view are present.
        if (mAnnotationView != null && positionCommentEnabled && mPage != null && mPage.isServerPage()) {
            final float x = e.getX();
            final float y = e.getY();
            final float[] values = new float[]{x, y};
            // The press is converted from view coordinates to page coordinates in place, so the
            // values array now holds the page point.
            mAnnotationView.mapPoint(values, false);
            float w, h;
            // When the rotation is not a multiple of 180, the width and height swap. For example,
            // an 800 by 600 page at rotation 90 gives bounds 600 wide and 800 tall.
            if (mPage.getRotation() % 180 != 0) {
                w = mPage.getHeight();
                h = mPage.getWidth();
            } else {
                w = mPage.getWidth();
                h = mPage.getHeight();
            }
            // Bounds are strict, so a point exactly on an edge such as x = 0 is rejected. An
            // accepted point is both drawn as a new comment and sent to the page control.
            if (values[0] > 0 && values[0] < w && values[1] > 0 && values[1] < h) {
                mAnnotationView.showCreatePositionComment(values[0], values[1]);
                mPageControl.addPositionComment(values[0], values[1]);
            }
        }
    }

    @Override
    public void hiddenNewPositionCommets() {
        if (mAnnotationView != null) {
            // Passes -1, -1, a point that is outside the range onLongPressed ever passes to
            // showCreatePositionComment.
            mAnnotationView.showCreatePositionComment(-1, -1);
        }
    }

    @Override
    public void setPositionCommentEnable(boolean enable) {
        positionCommentEnabled = enable;
    }

    public void setPositionCommentDragListener(PositionCommentLayer.PositionCommentDragListener listener) {
        if (mAnnotationView != null) {
            mAnnotationView.setPositionCommentDragListener(listener);
        }
    }

    @Override
    public void checkSigneeHasElement(BinderPageElement element) {
        mPageControl.checkSigneeHasElement(element);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible, the original image is loaded right away if the page has
        // one and is not a TIFF; it does not wait for the play button.
        if (mPage != null && mPage.hasOriginalImage() && !mPage.isTiff() && isVisibleToUser) {
            showOriginalImage();
        }
    }

    @Override
    public List<SvgElement> getGroupElements() {
              return mAnnotationView.getGroupElements();
    }

}
