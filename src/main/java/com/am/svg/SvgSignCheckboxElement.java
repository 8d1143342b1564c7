/*
 * Renders a checkbox or radio field on an annotation page as a bitmap image. setChecked swaps
 * between checked and empty images held by AnnotationDataMgr and records the state in
 * otherAttributes. The global sign stage, and whether the field is signed, checked, locally signed
 * or has a draft value, decide whether drawing, selection, moving and handle queries go to a
 * companion sign element instead of the image path. The image path resolves a local file, draws a
 * fill and an outline (a rounded square, or a circle for radio), then draws the bitmap inset by a
 * padding dimension. Resizing keeps the field square and inside the drawable area, and drafts are
 * saved as JSON holding the checked flag and the current user's id.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.core.R;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class SvgSignCheckboxElement extends SvgImageElement {
    public static final String ATTR_CHECK = "sign-checkbox-value";
    /**
     * Checked state, which should change only through setChecked so that the image, href and
     * ATTR_CHECK attribute stay in step with it.
     */
    private boolean checked = false;
    private Paint emptyPaint;
    /**
     * Set from outside through setSigned. isLocalSigned also reports it, it stops delegation in
     * stages 2 to 4, and it lets other users' fields show in stage 2.
     */
    private boolean signed;
    private Paint fieldPaint;

    @Override
    public int getElementType() {
        return 100;
    }

    /**
     * Lazily builds the outline paint, one density-scaled pixel wide. Its colour is this field's
     * own colour, or the manager's default when the lookup returns -1. The colour is fixed at
     * first use, so a later colour change for this field does not show while fieldPaint is kept.
     */
    private Paint getFieldPaint() {
        if (fieldPaint == null) {
            fieldPaint = new Paint();
            fieldPaint.setAntiAlias(true);
            fieldPaint.setStyle(Paint.Style.STROKE);
            fieldPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1.0F);
            int fillColor = getFieldColor(getUniqueId());
            // -1 means no color is set for this field
            fieldPaint.setColor(fillColor == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : fillColor);
        }
        return fieldPaint;
    }

    /**
     * Lazily builds the faint outline used when the field is neither bordered nor the current
     * signee's locally signed field. setAlpha runs after setColor, so it replaces the colour's own
     * alpha with 38 of 255.
     */
    private Paint getEmptyPaint() {
        if (emptyPaint == null) {
            emptyPaint = new Paint();
            emptyPaint.setColor(Color.parseColor("#1F2126"));
            emptyPaint.setAntiAlias(true);
            emptyPaint.setStyle(Paint.Style.STROKE);
            emptyPaint.setAlpha(38);
            emptyPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1.0F);
        }
        return emptyPaint;
    }

    private boolean isRadio() {
        // 32768 equals 0x8000, so this is a plain test of that one flag bit.
        return (getFieldFlags() & 0x8000) == 32768;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    public void setChecked(boolean check) {
        checked = check;
        setCacheLargeResourceForRedraw(false);
        String path;
        // Uses the same flag bit as isRadio to choose between radio images and checkbox images.
        // The local link gets the full path and href only its file name.
        if ((getFieldFlags() & 0x8000) == 32768) {
            path = check ? AnnotationDataMgr.getInstance().getmRadioCheckedPath() : AnnotationDataMgr.getInstance().getmRadioEmptyPath();
        } else {
            path = check ? AnnotationDataMgr.getInstance().getCheckCheckedPath() : AnnotationDataMgr.getInstance().getCheckEmptyPath();
        }
        setLocalLink(path);
        setHref(FilenameUtils.getName(path));
        setCacheLargeResourceForRedraw(true);

        // otherAttributes may still be null on a fresh element, so it is created before the state
        // is written as "1" or "0".
        if (otherAttributes == null) {
            otherAttributes = new HashMap<>();
        }
        otherAttributes.put(ATTR_CHECK, check ? "1" : "0");
    }


    public boolean isChecked() {
        return checked;
    }

    @Override
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint();
            mOutboxPaint.setAntiAlias(true);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(Color.WHITE);
        }
        if (this.isActive(getUniqueId()) && !isLocalSigned()) {
            mOutboxPaint.setColor(Color.WHITE);
        } else {
            mOutboxPaint.setColor(Color.parseColor("#ffffff"));
        }

        return mOutboxPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        // In sign stage 2, a field that is neither the current signee's nor signed is not drawn at
        // all.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            if (!isMySign() && !isSigned()) {
                return;
            }
        }
        // The companion sign element is built on first need and then drawn in place of the image.
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            mSvgSignElement.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        // mDrawBorder is set before drawing, so that on the image path the outline uses the stroke
        // paint when one exists.
        this.mDrawBorder = true;
        if (shouldDelegateToSignElement()) {
            mSvgSignElement.drawSelected(canvas);
        } else {
            super.drawSelected(canvas);
        }
    }

    @Override
    protected void draw(Canvas canvas, boolean drawFill, Paint paint) {
        if (canvas == null) {
            return;
        }
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            if (!isMySign() && !isSigned()) {
                return;
            }
        }
        // When the link is missing or its file is gone, the path is derived again from href
        // through this element's page element, or the parent's when this has none. If the file
        // still does not exist, nothing is drawn.
        String localLink = this.localLink;
        if (localLink == null || !fileIsExists(localLink)) {
            if (getPageElement() != null) {
                this.localLink = getPageElement().getResourcePath(href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                this.localLink = getParent().getPageElement().getResourcePath(href);
            }
        }
        if (!fileIsExists(this.localLink)) {
            return;
        }

        canvas.save();

        if (this.localLink != null) {
            Bitmap bitmap;
            // A live cached bitmap is reused. Otherwise the file is decoded on this draw.
            if (this.cachedBitmap != null && !this.cachedBitmap.isRecycled()) {
                bitmap = this.cachedBitmap;
            } else {
                bitmap = BitmapFactory.decodeFile(this.localLink);
            }
            if (bitmap != null) {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = null;
                // dst is relative to the centre point because the canvas is translated there and
                // rotated below. Example without mKeepRatio: x=100, y=50, width=40, height=40 and
                // centre (120,70) give dst (-20,-20,20,20).
                if (mKeepRatio) {
                    dst = new Rect((int) (mActualX - getCenterPt().x), (int) (mActualY - getCenterPt().y), (int) mActualWidth
                            + (int) (mActualX - getCenterPt().x), (int) mActualHeight
                            + (int) (mActualY - getCenterPt().y));
                } else {
                    dst = new Rect((int) (x - getCenterPt().x), (int) (y - getCenterPt().y), (int) getWidth()
                            + (int) (x - getCenterPt().x), (int) getHeight() + (int) (y - getCenterPt().y));
                }
                canvas.translate(getCenterPt().x, getCenterPt().y);
                canvas.rotate(getRotation());

                final int padding = AnnotationDataMgr.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.e_sign_checkbox_padding);
                int corner = AnnotationDataMgr.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
                if (drawFill) {
                    canvas.drawRect(dst.left, dst.top, dst.right, dst.bottom, paint);
                    // In stage 4 the outline is always a rounded square. It uses the stroke paint
                    // when bordered; otherwise it is drawn with the field paint, and only when
                    // checked.
                    if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                        RectF rect = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                        if (getStrokePaint() != null && mDrawBorder) {
                            canvas.drawRoundRect(rect, (float) corner, (float) corner, getStrokePaint());
                        } else {
                            if (isChecked())
                                canvas.drawRoundRect(rect, (float) corner, (float) corner, getFieldPaint());
                        }
                    } else {
                        // In other stages the outline is the stroke paint when bordered, the field
                        // colour when this is the current signee's field with a local sign status,
                        // and the faint empty paint in every other case.
                        Paint extraoutlinePaint;
                        if (getStrokePaint() != null && mDrawBorder) {
                            extraoutlinePaint = getStrokePaint();
                        } else if (AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId()) && isMySign()) {
                            extraoutlinePaint = getFieldPaint();
                        } else {
                            extraoutlinePaint = getEmptyPaint();
                        }
                        if (isRadio()) {
                            // A radio outline is a circle centred in dst, with a radius of half
                            // its width.
                            canvas.drawCircle((float) dst.left + (float) dst.width() / 2, (float) dst.top + (float) dst.height() / 2, (float) dst.width() / 2, extraoutlinePaint);
                        } else {
                            RectF rect = new RectF(dst.left, dst.top, dst.right, dst.bottom);
                            canvas.drawRoundRect(rect, (float) corner, (float) corner, extraoutlinePaint);
                        }
                    }
                }

                // The image is inset by the padding on every side. For example, dst
                // (-20,-20,20,20) with padding 4 draws into (-16,-16,16,16).
                canvas.drawBitmap(bitmap, src, new Rect(dst.left + padding, dst.top + padding, dst.right - padding, dst.bottom - padding), mPaint);
                // With caching on, the bitmap is kept for later draws. A bitmap that was not kept
                // is recycled at once, so a freshly decoded file is freed after one draw.
                if (getCacheLargeResourceForRedraw() && (cachedBitmap != bitmap)) {
                    cachedBitmap = bitmap;
                }
                if ((cachedBitmap != bitmap) && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        canvas.restore();
    }

    @Override
    public boolean isLocalSigned() {
        return isSigned();
    }

    @Override
    public void copyWithElement(SvgElement svgElement) {
        super.copyWithElement(svgElement);
        if (svgElement instanceof SvgSignCheckboxElement) {
            // Goes through setChecked rather than copying the field, so the image, href and
            // attribute follow the copied state.
            setChecked(((SvgSignCheckboxElement) svgElement).checked);
        }
    }

    @Override
    protected Paint getStrokePaint() {
        return super.getStrokePaint();
    }

    @Override
    public void translate(float dx, float dy) {
        // The move is applied only when the shifted box stays inside the drawable area, or when no
        // area is set; otherwise it is ignored. When delegating, the companion sign element shifts
        // by the same offset so both stay aligned.
        RectF box = new RectF(x + dx, y + dy, x + width + dx, y + height + dy);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() == null || AnnotationDataMgr.getInstance().getDrawableRectF().contains(box)) {
            if (shouldDelegateToSignElement() && mSvgSignElement != null) {
                mSvgSignElement.translate(dx, dy);
            }
            super.translate(dx, dy);
        }
    }

    @Override
    public void translate(float dx, float dy, boolean resetPos) {
        // With resetPos the element moves by its own x and y through the bounds-checked translate.
        // The other branch skips the drawable-area check.
        if (resetPos) {
            translate(x, y);
        } else {
            if (shouldDelegateToSignElement() && mSvgSignElement != null) {
                mSvgSignElement.translate(dx, dy);
            }
            super.translate(dx, dy);
        }
    }


    private boolean isMySign() {
        // A field counts as the user's own only in stage 2, and only when the signee assigned to
        // this field id equals the current signee. It is false when either signee is missing.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            EntityBase binderSignee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            BinderSignee current = AnnotationDataMgr.getInstance().getCurrentSignee();
            return binderSignee != null && current != null && binderSignee.equals(current);
        }
        return false;

    }

    protected boolean shouldDelegateToSignElement() {
        // Never delegates once the document is marked completed, and always delegates in stage 1.
        // Stage 4 delegates only for a PDF-sourced field that is unsigned, unchecked, not locally
        // signed and has no signed element. Stage 3 delegates when none of those conditions holds,
        // and stage 2 also needs an empty parsed draft. Any other stage returns false.
        if (AnnotationDataMgr.getInstance().isMarkAsCompleted()) return false;
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            return true;
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            return isFromPDF() && !isSigned() && !isChecked() && !hasSignedElement() && !AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId());
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            return !(isSigned() || isChecked() || AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId()) || hasSignedElement());
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return !(isSigned() || isChecked() || AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId()) || hasSignedElement() || !TextUtils.isEmpty(getParseDraftValue()));
        }
        return false;
    }


    private boolean hasSignedElement() {
        // Builds a throwaway page element from this field's id and the signee's object id, then
        // asks its signature form whether it is signed or locally signed. With no signee assigned,
        // the result is false.
        EntityBase signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
        if (signee == null) return false;
        BinderPageElement pageElement = new BinderPageElement();
        pageElement.setId(this.getUniqueId());
        pageElement.setObjectId(signee.getObjectId());
        return pageElement.toSignatureElement().isSigned() || pageElement.toSignatureElement().isLocalSigned();
    }

    @Override
    public void moveHandle(float x, float y) {
        // Size follows the vertical drag while the bottom edge stays fixed. Example: mActualHeight
        // 40 at y 100 with the handle at y 100, dragged to y 90, gives h = 40 + 100 - 90 = 50 and
        // top 90. Below the minimum of SIGN_HEIGHT times scale, the top is pinned to bottom minus
        // that minimum.
        float originY = this.y;
        float bottomY = mActualHeight + this.y;
        float w = (mActualWidth - mSelectedHandle.x + x);
        float h = (mActualHeight + mSelectedHandle.y - y);
        float min_w = SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale(), min_h = SignDrawer.SIGN_HEIGHT * AnnotationDataMgr.getInstance().getScale();
        if (w < min_w) {
            mSelectedHandle.x = this.x + min_w;
        } else {
            mSelectedHandle.x = x;
        }
        if (h < min_h) {
            this.y = bottomY - min_h;
            mSelectedHandle.y = this.y;
            h = min_h;
        } else {
            this.y = y;
            mSelectedHandle.y = y;
        }
        // The box uses h for both sides because the field becomes a square of that size.
        RectF box = new RectF(this.x, this.y, this.x + h, this.y + h);
        // If the square would leave the drawable area, the handle and top are restored and nothing
        // changes. With no drawable area set, any resize is allowed.
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(box)) {
            mSelectedHandle.x = this.x + mActualWidth;
            this.y = originY;
            mSelectedHandle.y = originY;
            return;
        }
        // All four size fields take h. The handle moves to the new right edge and the path is
        // rebuilt, and a companion in use gets the same id, position and size.
        this.mActualWidth = h;
        this.mActualHeight = h;
        this.width = h;
        this.height = h;
        mSelectedHandle.x = this.x + h;
        generatePath();
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.setId(this.getId());
            mSvgSignElement.setX(this.x);
            mSvgSignElement.setY(this.y);
            mSvgSignElement.setWidth(this.width);
            mSvgSignElement.setHeight(this.height);
            mSvgSignElement.generatePath();
        }
    }

    @Override
    public List<PointF> getHandles() {
        // Handles come from the companion when it is in use. In stage 2 the list is empty, so the
        // field cannot be resized.
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            return mSvgSignElement.getHandles();
        }
        List<PointF> handles = new ArrayList<PointF>();
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handles;
        }
        // The single handle sits on the top edge, 30 scaled units right of the right edge.
        PointF pointf = new PointF(this.x + width + AnnotationDataMgr.getInstance().getScale() * 30.0F, this.y);
        handles.add(pointf);
        return handles;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public boolean isSigned() {
        return signed;
    }

    @Override
    public String draftValueGenerate() {
        // Any failure, such as the current user lookup throwing, is logged and yields an empty
        // string. Unlike the date element, the result is not stored with setDraftValue.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", isChecked() ? "1" : "0");
            jsonObject.put("userId", MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e("draftValueGenerate", "draftValueGenerate error");
        }
        return "";
    }

    @Override
    public boolean isSupportAutoSave() {
        return true;
    }
}
