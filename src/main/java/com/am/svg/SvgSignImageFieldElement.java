package com.am.svg;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * Image sign field (signature, initials, stamp). Until it holds an image it is drawn as the
 * labelled placeholder of its sign element; once signed the image is drawn, fitted to the box, with a done border in the
 * signee's field color while signing. The draft value is the image href, saved automatically.
 */
public abstract class SvgSignImageFieldElement extends SvgSignatureElement {

    public SvgSignImageFieldElement() {
        super();
        mKeepRatio = true;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    public void copyWithElement(SvgElement srcElement) {
        super.copyWithElement(srcElement);
        // A plain image source brings its own ratio flag; the field always keeps the ratio.
        mKeepRatio = true;
    }

    /**
     * Signed once it has an href or its local image file exists.
     */
    @Override
    public boolean isLocalSigned() {
        return !TextUtils.isEmpty(href) || fileIsExists(localLink);
    }

    /**
     * Never once marked as completed. Stage 1 always shows the placeholder; stages 2, 3 and 4
     * show it until the field is signed.
     */
    protected boolean shouldDelegateToSignElement() {
        if (AnnotationDataMgr.getInstance().isMarkAsCompleted()) {
            return false;
        }
        switch (AnnotationDataMgr.getInstance().getSignStage()) {
            case 1:
                return true;
            case 2:
            case 3:
            case 4:
                return !isLocalSigned();
            default:
                return false;
        }
    }

    /**
     * Only in stage 2 can a field be mine: its signee is the current signee.
     */
    private boolean isMySign() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            EntityBase signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            BinderSignee current = AnnotationDataMgr.getInstance().getCurrentSignee();
            return signee != null && current != null && signee.equals(current);
        }
        return false;
    }

    private void ensureSignElement() {
        if (mSvgSignElement == null) {
            generateSvgSignElement();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (shouldDelegateToSignElement()) {
            // In stage 2 another signee's unsigned field is not drawn.
            if (AnnotationDataMgr.getInstance().getSignStage() == 2 && !isMySign()) {
                return;
            }
            ensureSignElement();
            mSvgSignElement.draw(canvas);
        } else {
            int stage = AnnotationDataMgr.getInstance().getSignStage();
            mDrawDoneBorder = stage == 2 || stage == 4;
            super.draw(canvas);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        if (shouldDelegateToSignElement()) {
            ensureSignElement();
            mSvgSignElement.drawSelected(canvas);
        } else {
            mDrawBorder = true;
            super.drawSelected(canvas);
            drawSelectPoint(canvas);
        }
    }

    /**
     * The placeholder's handles while it is shown. Otherwise one handle at the top-right corner,
     * none in stage 2.
     */
    @Override
    public List<PointF> getHandles() {
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }
        List<PointF> handles = new ArrayList<>();
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handles;
        }
        handles.add(new PointF(x + width, y));
        return handles;
    }

    /**
     * Resizes from the top-right handle with the bottom-left corner fixed, to at least
     * SignDrawer.SIGN_WIDTH x SIGN_HEIGHT at the current scale. A size that would leave the
     * drawable area is ignored.
     */
    @Override
    public void moveHandle(float toX, float toY) {
        if (mSelectedHandle == null) {
            return;
        }
        float scale = AnnotationDataMgr.getInstance().getScale();
        float bottom = y + height;
        float newWidth = Math.max(width - mSelectedHandle.x + toX, SignDrawer.SIGN_WIDTH * scale);
        float newHeight = Math.max(height + mSelectedHandle.y - toY, SignDrawer.SIGN_HEIGHT * scale);
        RectF box = new RectF(x, bottom - newHeight, x + newWidth, bottom);
        RectF limit = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (limit != null && !limit.contains(box)) {
            return;
        }
        y = box.top;
        width = newWidth;
        height = newHeight;
        setCenterPt(new PointF(x + width / 2f, y + height / 2f));
        generatePath();
        mSelectedHandle.x = x + width;
        mSelectedHandle.y = y;
        if (mSvgSignElement != null) {
            mSvgSignElement.setX(x);
            mSvgSignElement.setY(y);
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeight(height);
            mSvgSignElement.generatePath();
        }
    }

    /**
     * A move is applied only if the moved box stays inside the drawable area; with no area set
     * every move is allowed.
     */
    @Override
    public void translate(float dx, float dy) {
        RectF box = new RectF(x + dx, y + dy, x + width + dx, y + height + dy);
        RectF limit = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (limit == null || limit.contains(box)) {
            super.translate(dx, dy);
        }
    }

    /**
     * A plain offset (isTranslateTo false) maps between page and view coordinates and is never
     * limited.
     */
    @Override
    public void translate(float dx, float dy, boolean isTranslateTo) {
        if (isTranslateTo) {
            super.translate(dx, dy, true);
        } else {
            super.translate(dx, dy);
        }
    }
}
