/*
 * Draws and edits a sign field on an annotation page, and its behaviour depends on the sign stage
 * held by the AnnotationDataMgr singleton. shouldDelegateToSignElement decides, on each call,
 * whether drawing, selection, bounds, moves and handles go to the inherited mSvgSignElement, which
 * is generated on first need. When they don't, the element draws its own rounded border and then
 * its text through the superclass. adjustSize and adjustSignNowSize grow the field to fit its
 * content from baseline dimensions that scale resets. getContents trims non-breaking spaces and
 * falls back to a DDRUtil lookup, and draftValueGenerate stores the value with the current user id
 * as JSON.
 */
package com.am.svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.util.DDRUtil;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SvgSignTextElement extends SVGTextareaElement {
    /**
     * Unscaled lower limits for a handle resize; moveHandle multiplies them by scaleFactor.
     */
    protected float MIN_WIDTH = 40;
    protected float MIN_HEIGHT = 10;
    /**
     * Built once by getBorderPaint, so its colour is fixed by the field colour found on the first
     * call.
     */
    private Paint borderPaint;

    /**
     * Baseline size taken on the first adjustSize or adjustSignNowSize call; zero means not yet
     * taken, and scale sets it back to zero.
     */
    private float initialWidth;
    private float initialHeight;
    @ColorInt
    public static int mSelectedStrokeColor = Color.parseColor("#5392FF");

    public SvgSignTextElement() {
        super();
        mBackgroundRound = 5;
        initSingleLine();
        setFontname("sans-serif");
    }

    /**
     * With draw false (a normal pass) this paints the border and adjusts the size first; with draw
     * true (called from drawSelected after the outline is drawn) it only renders through the
     * superclass.
     */
    private void drawSignField(Canvas canvas, boolean draw) {
        Resources res = AnnotationDataMgr.getInstance().getResources();
        int round = res.getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
        if (!draw) {
            boolean pdfChoice = isPdfChoice();
            Paint paint = null;
            // For PDF choice fields the bounds are filled white under the border, so
            // drawRoundedBorder gets a paint only in that case.
            if (pdfChoice) {
                paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
            }
            if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                drawRoundedBorder(canvas, pdfChoice, round, paint);
            } else {
                // Sizing happens before super.draw so the text is drawn inside the grown bounds;
                // in stage 2 the border is shown only on the current signee's editable field.
                if (!TextUtils.isEmpty(getContents()))
                    adjustSize();
                if (AnnotationDataMgr.getInstance().getSignStage() == 2 && isMySign() && !isReadOnly()) {
                    drawRoundedBorder(canvas, pdfChoice, round, paint);
                }
            }
        }
        super.draw(canvas, draw);
    }

    private void drawRoundedBorder(Canvas canvas, boolean pdfChoice, int round, Paint paint) {
        if (pdfChoice) {
            canvas.drawRoundRect(getBounds(), round, round, paint);
        }
        // Drawn after the fill so the outline stays on top.
        canvas.drawRoundRect(getBounds(), round, round, getBorderPaint());
    }

    private void drawSelectedSignElement(Canvas canvas) {
        if (mSvgSignElement == null) {
            generateSvgSignElement();
        }
        // Reapplied on every selected draw, so the shared static colour always wins over any
        // earlier branding colour.
        mSvgSignElement.setBrandingColor(mSelectedStrokeColor);
        mSvgSignElement.drawSelected(canvas);
    }

    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // One pixel scaled by screen density.
            borderPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1f);
            // A field colour of -1 means none is set for this id, so the manager's default field
            // colour is used.
            int color = getFieldColor(getUniqueId());
            borderPaint.setColor(color == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : color);
        }
        return borderPaint;
    }

    @Nullable
    private String trimNonBreakingSpaces(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.replaceAll("(^\\u00A0+)|(\\u00A0*$)", "").trim();
        }
        return str;
    }

    private boolean isSignatureSigned() {
        // A field with no signee counts as unsigned.
        EntityBase signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
        if (signee == null)
            return false;
        // A temporary page element with this id and the signee's object id is built only to reach
        // its signature element; either a server-side or a local signature counts.
        BinderPageElement pageELe = new BinderPageElement();
        pageELe.setId(getUniqueId());
        pageELe.setObjectId(signee.getObjectId());
        return pageELe.toSignatureElement().isSigned() || pageELe.toSignatureElement().isLocalSigned();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false);
    }

    @Override
    public void draw(Canvas canvas, boolean draw) {
        // Recomputed on every draw because the stage and the line flags can change between draws.
        initSingleLine();
        if (shouldDelegateToSignElement()) {
            if (mSvgSignElement == null) {
                generateSvgSignElement();
            }
            // In stage 2 the delegate gets the latest draft value, and another signee's field is
            // not drawn at all.
            if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                mSvgSignElement.setDraftValue(getDraftValue());
                if (!isMySign())
                    return;
            }
            mSvgSignElement.draw(canvas);
        } else {
            drawSignField(canvas, draw);
        }
    }

    @Override
    public void drawSelected(Canvas canvas) {
        if (shouldDelegateToSignElement()) {
            drawSelectedSignElement(canvas);
        } else {
            Resources res = AnnotationDataMgr.getInstance().getResources();
            int round = res.getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
            // Stage 4 draws the outline plus a resize handle; other stages outline only editable
            // fields, sized to their content first.
            if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                canvas.drawRoundRect(rect, round, round, getStrokePaint());
                if (canDrawResizePoint()) {
                    drawSelectPoint(canvas);
                }
            } else if (!isReadOnly()) {
                if (!TextUtils.isEmpty(getContents()))
                    adjustSize();
                RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);
                canvas.drawRoundRect(rect, round, round, getStrokePaint());
            }
            // Passing true renders the text without repeating the unselected border logic.
            draw(canvas, true);
        }
    }

    @Override
    public RectF getBounds() {
        // While delegating, callers get the delegate's bounds so they match what is drawn.
        if (shouldDelegateToSignElement() && mSvgSignElement != null)
            return mSvgSignElement.getBounds();
        return super.getBounds();
    }

    @Override
    public void translate(float dx, float dy) {
        // The move is rejected whole if the moved rectangle would leave the drawable area, when
        // one is set; for example, a 50x20 field at x=10 moved by dx=-20 would start at -10 and
        // stay put if the area starts at 0.
        final RectF toBe = new RectF(x + dx, y + dy, x + width + dx, y + height + dy);
        if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(toBe)) {
            return;
        } else if (shouldDelegateToSignElement() && mSvgSignElement != null)
            mSvgSignElement.translate(dx, dy);
        // The delegate is shifted by the same delta first so both geometries stay in step.
        super.translate(dx, dy);
    }

    @Override
    public void translate(float dx, float dy, boolean isTranslateTo) {
        if (isTranslateTo) {
            // Converts an absolute target into a delta that goes through the bounds check: x=100
            // with a target of 130 moves by 30.
            translate(dx - x, dy - y);
        } else {
            // The relative branch skips the drawable-area check.
            if (shouldDelegateToSignElement() && mSvgSignElement != null)
                mSvgSignElement.translate(dx, dy);
            super.translate(dx, dy);
        }
    }

    // Whether drawing and handles are handed to the sign element for the current sign stage
    protected boolean shouldDelegateToSignElement() {
        // A completed mark turns delegation off in every stage.
        if (AnnotationDataMgr.getInstance().isMarkAsCompleted()) {
            return false;
        }
        switch (AnnotationDataMgr.getInstance().getSignStage()) {
            case 1:
                return true;
            case 2:
                // Only empty fields or another signee's unsigned field qualify; the test groups as
                // (not PDF and required) or (not locally signed and not signed), and read-only
                // fields never delegate. A filled own field falls through to false.
                if (TextUtils.isEmpty(getContents()) || isNotMySignAndNotSubmitted()) {
                    if (!isFromPDF() && isRequired() || !AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId()) && !isSignatureSigned()) {
                        return !isReadOnly();
                    }
                    return false;
                }
                break;
            case 3:
                // Stage 3 delegates always in edit preview, otherwise until the signature is
                // signed.
                if (AnnotationDataMgr.getInstance().isEditPreview()) {
                    return true;
                }
                return !isSignatureSigned();
            case 4:
                // Stage 4 delegates only for empty PDF fields signed neither locally nor remotely.
                if (isFromPDF() && TextUtils.isEmpty(getContents())) {
                    return !AnnotationDataMgr.getInstance().isLocalSignStatus(getUniqueId()) && !isSignatureSigned();
                }
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    public int getElementType() {
        return 90;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Sign;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getVerticalAlign() {
        return "";
    }

    @Override
    public boolean isLocalSigned() {
        // Optional fields count as locally signed; required ones only once getContents, with its
        // stage-based lookup, returns text.
        if (!isRequired())
            return true;
        return !TextUtils.isEmpty(getContents());
    }

    /**
     * Subclass hook; this class always allows the resize handle in stage 4.
     */
    protected boolean canDrawResizePoint() {
        return true;
    }

    @Override
    public Integer getStrokeColor() {
        return Color.RED;
    }

    @Override
    public void scale(float scale) {
        // Clears the baselines so the next adjustSize takes them again at the new scale instead of
        // comparing against the old size.
        initialWidth = 0;
        initialHeight = 0;
        super.scale(scale);
    }

    public void adjustSize() {
        // PDF fields keep their geometry; their font shrinks in getAdapterTextSize instead.
        if (isFromPDF())
            return;
        // Prepares mTextPaint before measureText uses it.
        initPaint();
        initSingleLine();
        if (initialWidth == 0) {
            initialWidth = getWidth();
        }
        if (initialHeight == 0) {
            initialHeight = getHeight();
        }
        // Single-line outside stage 1 grows the width to the measured text plus 10, never below
        // the baseline: baseline 80 with text 120 gives 130, and text 60 gives 80. Otherwise the
        // height grows the same way, using label height in stage 1.
        if (mSingleLine && AnnotationDataMgr.getInstance().getSignStage() != 1) {
            int width = (int) mTextPaint.measureText(getContents());
            if (width > initialWidth) {
                setWidth(width + 10);
            } else {
                setWidth(initialWidth);
            }
        } else {
            float currentHeight = ((AnnotationDataMgr.getInstance().getSignStage() == 1) ? calculateLabelHeight() : calculateTextHeight());
            if (currentHeight > initialHeight) {
                setHeight(currentHeight);
            } else {
                setHeight(initialHeight);
            }
        }
        generatePath();
    }

    /**
     * Width-only variant with a caller-supplied width and no padding; it shares the same baseline
     * as adjustSize.
     */
    public void adjustSignNowSize(float w) {
        if (initialWidth == 0) {
            initialWidth = getWidth();
        }
        if (w > initialWidth) {
            setWidth(w);
        } else {
            setWidth(initialWidth);
        }
        generatePath();
    }

    @Override
    protected Paint getStrokePaint() {
        // Width and colour are reapplied after creation so changes in density or in the static
        // colour take effect.
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1.0f);
            mStrokePaint.setColor(mSelectedStrokeColor);
        }
        mStrokePaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1.0f);
        mStrokePaint.setColor(mSelectedStrokeColor);
        return mStrokePaint;
    }

    @Override
    public void moveHandle(float x, float y) {
        final float originXLocation = this.x;
        final float originYLocation = this.y;
        final float originWidth = width;
        final float oppositeY = this.y + height;
        // The only handle sits at the top-right (x+width, y): the left edge and the bottom
        // (oppositeY) stay fixed, so width 100 with the handle at 200 dragged to 220 gives 120.
        PointF handle = mSelectedHandle;
        float ratio = width / height;
        float node_width = width - handle.x + x;
        float node_height = height + handle.y - y;
        float min_w = MIN_WIDTH * scaleFactor;
        float min_h = MIN_HEIGHT * scaleFactor;
        // Too narrow pins the handle at the scaled minimum width.
        if (node_width < min_w) {
            mSelectedHandle.x = this.x + min_w;
            node_width = min_w;
        } else {
            mSelectedHandle.x = x;
        }

        // Too short keeps the bottom fixed and moves the top to oppositeY minus the minimum.
        if (node_height < min_h) {
            this.y = oppositeY - min_h;
            mSelectedHandle.y = oppositeY - min_h;
            node_height = min_h;
        } else {
            this.y = y;
            mSelectedHandle.y = y;
        }
        // ratio was taken before resizing, so a kept ratio follows the new height.
        if (shouldKeepRatio()) {
            node_width = ratio * node_height;
        }
        {
            // If the new rectangle leaves the drawable area, the handle and y are restored and
            // width and height stay untouched.
            final RectF toBe = new RectF(this.x, this.y, this.x + node_width, this.y + node_height);
            if (AnnotationDataMgr.getInstance().getDrawableRectF() != null && !AnnotationDataMgr.getInstance().getDrawableRectF().contains(toBe)) {
                mSelectedHandle.x = originXLocation + originWidth;
                this.y = originYLocation;
                mSelectedHandle.y = originYLocation;
                return;
            }
        }
        setWeight(getWeight());
        width = node_width;
        float minNeedHeightToShowText = 0;
        // The height never drops below what the label (stage 1) or the text needs, so a drag
        // cannot clip content.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            minNeedHeightToShowText = calculateLabelHeight();
        } else if (shouldCalculateTextHeight()) {
            minNeedHeightToShowText = calculateTextHeight();
        }
        if (minNeedHeightToShowText > node_height) {
            height = minNeedHeightToShowText;
        } else {
            height = node_height;
        }
        mSelectedHandle.x = this.x + width;
        // "1" when weight divided by 0.75 exceeds the height: weight 12 gives 16, so a height of
        // 14 marks single line.
        singleLine = ((getWeight() / (0.75f)) > (height)) ? "1" : "0";
        generatePath();
        // Pushes the new geometry to the delegate so both draw the same box.
        if (shouldDelegateToSignElement() && mSvgSignElement != null) {
            mSvgSignElement.setX(this.x);
            mSvgSignElement.setY(this.y);
            mSvgSignElement.setWidth(this.width);
            mSvgSignElement.setHeight(this.height);
            mSvgSignElement.setSingleline(singleLine);
            mSvgSignElement.generatePath();
        }
    }

    protected boolean shouldCalculateTextHeight() {
        return true;
    }

    protected boolean shouldKeepRatio() {
        return false;
    }

    @Override
    public List<PointF> getHandles() {
        if (shouldDelegateToSignElement() && mSvgSignElement != null)
            return mSvgSignElement.getHandles();
        final List<PointF> result = new ArrayList<>();
        // Stage 2 has no handles; other stages get the single top-right handle that moveHandle
        // expects.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2)
            return result;
        result.add(new PointF(this.x + width, this.y));
        return result;
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        if (AnnotationDataMgr.getInstance().getSignStage() == 3)
            return;
        List<PointF> handles = getHandles();
        if (handles == null)
            return;
        for (PointF handle : handles) {
            final Bitmap handle_icon = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(), R.drawable.resize_handler);
            // Each icon is centred on its handle point.
            canvas.drawBitmap(handle_icon, handle.x - handle_icon.getWidth() / 2, handle.y - handle_icon.getHeight() / 2, new Paint());
        }
    }

    public boolean isMySign() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            EntityBase signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            BinderSignee currentSignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            // Only stage 2 can match, and both the field's signee and the current signee must
            // exist and be equal.
            return signee != null && currentSignee != null && signee.equals(currentSignee);
        }
        return false;
    }

    public boolean isNotMySignAndNotSubmitted() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            EntityBase signee = AnnotationDataMgr.getInstance().getSignee(getUniqueId());
            BinderSignee currentSignee = AnnotationDataMgr.getInstance().getCurrentSignee();
            // True only in stage 2 for a field whose signee differs from the current one and whose
            // signature element is unsigned.
            if (signee != null && !signee.equals(currentSignee)) {
                BinderPageElement pageELe = new BinderPageElement();
                pageELe.setId(getUniqueId());
                pageELe.setObjectId(signee.getObjectId());
                return !pageELe.toSignatureElement().isSigned();
            }
        }
        return false;
    }

    @Override
    public String getContents() {
        // Stages 0 and 1 return the raw content untrimmed.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1 || AnnotationDataMgr.getInstance().getSignStage() ==
                0) {
            return super.getContents();
        }
        // The literal text "null" counts as missing.
        if (!TextUtils.isEmpty(contents) && !contents.equals("null")) {
            return trimNonBreakingSpaces(super.getContents());
        }
        // With a draft present, the raw content is returned without trimming.
        if (!TextUtils.isEmpty(getDraftValue()))
            return super.getContents();
        // Otherwise the value comes from DDRUtil and is stored back, so a non-empty result takes
        // the first branch next time.
        contents = DDRUtil.getDDRValue(getId(), contents, getUniqueId());
        return trimNonBreakingSpaces(contents);
    }

    @Override
    protected float getAdapterTextSize() {
        float newTextSize;
        int minTextSize;
        if (!isFromPDF()) {

            // In stage 2 a non-PDF weight is capped at 0.75 of the height: a height of 20 limits
            // it to 15.
            if ((weight > height) && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                setWeight(height * 0.75f);
            }
            return super.getAdapterTextSize();
        }
        minTextSize = 6;
        if (mTextPaint == null)
            initPaint();
        // PDF fields start from the unscaled weight and step down by 1 until the text fits; empty
        // single-line content measures as the field width and so fits.
        newTextSize = getWeight() / scaleFactor;
        // shrink the text until it fits the field, but not below the minimum size
        while (newTextSize > minTextSize) {
            mTextPaint.setTextSize(newTextSize * scaleFactor);
            final boolean textOverFlow;
            if (isPdfSupportSingleLine()) {
                float contentWidth = TextUtils.isEmpty(getContents()) ? width : mTextPaint.measureText(getContents());
                textOverFlow = contentWidth > width;
            } else {
                textOverFlow = calculateTextHeight() > height;
            }
            if (textOverFlow) {
                newTextSize--;
            } else {
                break;
            }
        }
        // A fractional start can step below the minimum, for example 6.5 to 5.5, which is raised
        // back to 6.
        if (newTextSize < minTextSize) {
            newTextSize = minTextSize;
        }

        // Stored so later draws reuse the fitted size, and returned scaled.
        setWeight(newTextSize * scaleFactor);
        return newTextSize * scaleFactor;

    }

    void initSingleLine() {
        // Stage 1 forces single line; otherwise the text flags decide, then PDF single-line
        // support.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1)
            mSingleLine = true;
        else if (isTextSingleLine())
            mSingleLine = true;
        else
            mSingleLine = isPdfSupportSingleLine();
    }

    @Override
    public boolean isTextSingleLine() {
        if (isHasSingleLineFlag())
            return true;
        else if (isHasMultiLinesFlag())
            return false;
        // Explicit flags win; otherwise non-PDF fields up to 14.05 unscaled are single-line, for
        // example height 28 at scaleFactor 2 gives 14.
        return !isFromPDF() && (height / scaleFactor) <= 14.05;
    }


    @Override
    public boolean isSupportAutoSave() {
        return true;
    }

    @Override
    public String draftValueGenerate() {
        // The draft is JSON with "value" and "userId" and is saved with setDraftValue; on any
        // exception the error is logged and "" is returned without saving a draft.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("value", contents);
            jsonObject.put("userId", MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
            String value = jsonObject.toString();
            setDraftValue(value);
            return value;
        } catch (Exception e) {
            Log.e("draftValueGenerate", "draftValueGenerate error");
        }
        return "";
    }
}
