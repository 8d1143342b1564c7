/*
 * Represents an SVG image element: where it sits, its size and rotation, the href it is saved
 * under and the local file its bitmap is decoded from. The local path is resolved in one of three
 * ways: synchronously from a page element, asynchronously through the model callback, or on demand
 * inside draw. generatePath turns the geometry into a rotated bounding path and records the
 * mActual values, which draw then uses to paint the bitmap rotated about centerPt. Each transform
 * updates centerPt first, then calls generatePath, then copies the new geometry into any attached
 * sign element. tagGenerate writes the element back out as an image tag, and the to* methods copy
 * it into sign-field subclasses.
 */
package com.am.svg;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.ColorInt;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * An SvgElement whose content is a bitmap file, drawn into a box that is rotated about its own
 * center.
 */
public class SvgImageElement extends SvgElement {

    /**
     * Top-left corner of the box before rotation, in page coordinates.
     */
    protected float x,y;
    protected float width,height;
    /**
     * Rotation in degrees; rotate() subtracts from it, and tagGenerate and draw both apply it
     * about centerPt.
     */
    private int rotation;
    /**
     * Pivot for rotation, kept equal to the middle of the box by calculateCenter.
     */
    private PointF centerPt = new PointF();
    protected String href;
    /**
     * File path on disk that the bitmap is decoded from; href is the name written to the saved
     * SVG.
     */
    protected String localLink;
    /**
     * Held only while large-resource caching is on; otherwise draw recycles each bitmap it
     * decodes.
     */
    protected Bitmap cachedBitmap = null;
    protected Paint mPaint;
    protected boolean mKeepRatio = false; // to keep the ratio of the original photo
    @ColorInt
    public static int mSelectedStrokeColor = Color.parseColor("#5392FF");

    /**
     * Written by generatePath: the unrotated x and y, plus either the rotated bounding size or,
     * when mKeepRatio is set, the size fitted to the bitmap's aspect ratio.
     */
    protected float mActualX;
    protected float mActualY;
    protected float mActualWidth;
    protected float mActualHeight;
    protected Paint mStrokePaint;
    /**
     * Only read while drawing the selected state, and then only when getStrokePaint returns a
     * paint.
     */
    protected boolean mDrawBorder = false;


    public SvgImageElement() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Writes each field attribute that is set as name="value" followed by a space; fieldName and
     * fieldExportValue are XML-escaped, while fieldFlags and dateFormat are written as they are.
     */
    private String buildFieldAttributes() {
        StringBuffer buffer = new StringBuffer();
        if (isHasFlags()) {
            buffer.append("fieldFlags=\"" + fieldFlags + "\" ");
        }

        //date
        if (!TextUtils.isEmpty(dateFormat)) {
            buffer.append("dateFormat=\"").append(dateFormat).append("\" ");
        }

        //fieldName
        if (!TextUtils.isEmpty(fieldName)) {
            buffer.append("fieldName=\"").append(StringEscapeUtils.escapeXml(fieldName)).append("\" ");
        }

        if (fromPDFForm == 1) {
            buffer.append("fromPDFForm=\"1\" ");
        }

        //has export value.
        if (!TextUtils.isEmpty(fieldExportValue)) {
            buffer.append("fieldExportValue=\"" + StringEscapeUtils.escapeXml(fieldExportValue) + "\" ");
        }
        return buffer.toString();
    }

    /**
     * Returns the text after the last dot, e.g. "a.png" gives "png" and ".png" gives "png", while
     * "a.", "abc", an empty string or null give "".
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }

    /**
     * srcElement must be an SvgImageElement or the cast throws ClassCastException; cachedBitmap
     * and the mActual fields are not copied here.
     */
    @Override
    public void copyWithElement(SvgElement srcElement) {
        super.copyWithElement(srcElement);
        SvgImageElement srcImage = (SvgImageElement) srcElement;
        this.x = srcImage.x;
        this.y = srcImage.y;
        this.width = srcImage.width;
        this.height = srcImage.height;
        this.rotation = srcImage.rotation;
        // The center is copied into a new PointF, so each element keeps its own center.
        this.centerPt = new PointF(srcImage.centerPt.x, srcImage.centerPt.y);
        this.href = srcImage.href;
        this.localLink = srcImage.localLink;
        this.mKeepRatio = srcImage.mKeepRatio;

        this.fieldFlags = srcImage.fieldFlags;
        this.autoFill = srcImage.autoFill;
        this.dateFormat = srcImage.dateFormat;

        this.hasFlags = srcImage.hasFlags;
        this.fieldExportValue = srcImage.fieldExportValue;
        this.fieldName = srcImage.fieldName;
        this.fromPDFForm = srcImage.fromPDFForm;
    }

    @Override
    public SvgElement.Type getType() {
        return SvgElement.Type.svgImage;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public PointF getCenterPt() {
        return centerPt;
    }

    /**
     * Stores the caller's PointF itself, so later calls to calculateCenter write into that same
     * object.
     */
    public void setCenterPt(PointF centerPt) {
        this.centerPt = centerPt;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    @Override
    public boolean hasResource() {
        return true;
    }

    /**
     * Returns true whenever both lists and both links are non-null, even if the file is missing.
     * The href/localLink pair is added only when the file exists, so the two lists stay aligned by
     * index.
     */
    @Override
    public boolean getResources(ArrayList<String> arHref, ArrayList<String> arLocalLink) {
        boolean bRet = false;

        if (arHref != null && arLocalLink != null && localLink != null && href != null) {
            File file = new File(localLink);
            if (file.exists()) {
                arHref.add(href);
                arLocalLink.add(localLink);
            }
            bRet = true;
        }
        return bRet;
    }

    /**
     * Resolves localLink synchronously and succeeds only when the page element returns a non-empty
     * path.
     */
    @Override
    public boolean  loadResources(BinderPageElement pageElement) {
        if( (href != null) && (pageElement != null)) {
            localLink = pageElement.getResourcePath(href);
            return !TextUtils.isEmpty(localLink);
        }
        return false;
    }

    /**
     * The center must be recomputed before generatePath and before the sign element is synced, so
     * that draw and the sign overlay both follow the moved box.
     */
    @Override
    public void translate(float x, float y) {
        this.x += x;
        this.y += y;

        calculateCenter();
        generatePath();
        syncSignElement();
    }

    /**
     * Returns the attributes not written elsewhere, as ' key="value" ' pairs with a leading space
     * before the first pair. The keys are removed from otherAttributes itself, so they stay out of
     * the map after this call. Values are written without escaping.
     */
    @Override
    public String otherSVGAttributeString() {
        String ret = "";

        if (otherAttributes == null || otherAttributes.size() == 0) {
            return ret;
        }

        // Notes, these have been written in the tag generator method.
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("width");
        otherAttributes.remove("height");
        otherAttributes.remove("preserveAspectRatio");
        otherAttributes.remove("transform");
        otherAttributes.remove("xlink:href");

        otherAttributes.remove("fieldExportValue");
        otherAttributes.remove("fieldFlags");
        otherAttributes.remove("fieldName");
        otherAttributes.remove("fromPDFForm");


        if (otherAttributes.size()==0) {
            return ret;
        }

        Boolean bFirst = true;

        StringBuffer outString = new StringBuffer();

        for (Map.Entry<?, String> entry : otherAttributes.entrySet()) {
            Object key = entry.getKey();
            String value = entry.getValue();

            if(bFirst){
                bFirst = false;
                outString.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            }else{
                outString.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }

        return outString.toString();
    }

    /**
     * Builds the image tag. Numbers use Locale.US %f, so 10.5 becomes "10.500000", and the
     * rotation pivot is truncated to ints. Order matters: svgAttributes, then href, then field
     * attributes, then the remaining other attributes.
     */
    @Override
    public String tagGenerate(){
        final StringBuffer result = new StringBuffer();
        result.append(String.format(
                Locale.US,
                "<image id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                getId(),x, y, width, height, rotation,(int)centerPt.x, (int)centerPt.y));

        //write other attributes
        result.append(svgAttributes());

        result.append("xlink:href=\"");
        // draft value check
        if (TextUtils.isEmpty(href)) {
            if (AnnotationDataMgr.getInstance().getSignStage() != 1) {
                href = getParseDraftValue();
            }
        }
        result.append(TextUtils.isEmpty(href) ? "" : StringEscapeUtils.escapeXml(href));
        result.append("\" ");
        String attributes = "";

        // The assignment inside the condition keeps the built string for appending.
        if (!TextUtils.isEmpty(attributes = buildFieldAttributes())) {
            result.append(attributes);
        }

        if ((attributes = otherSVGAttributeString()).length()>0) {
            result.append(" ");
            result.append(attributes);
        }

        result.append("/>");
        return result.toString();
    }


    /**
     * Without this, every call would generate a different id for an element that has none.
     */
    @Override
    public String getId() {
        // A missing id is replaced by a random UUID once and stored, so later calls return the
        // same id.
        if (TextUtils.isEmpty(super.getId())) {
            setId(UUID.randomUUID().toString());
        }
        return super.getId();
    }

    /**
     * Reuses the existing Path via rewind, so holders of the same Path object see the new outline.
     */
    @Override
    public void generatePath() {
        if(path==null) {
            path = new Path();
        } else {
            path.rewind();
        }

        RectF rf = new RectF(x,y, (x+width), (y+height));

        // The center is captured before mapRect, because Matrix.mapRect rotates about the origin
        // and moves the rectangle away.
        PointF formerPt = new PointF(rf.centerX(), rf.centerY());

        // Only the size of the rotated bounds is kept from this mapping; the position is rebuilt
        // around formerPt.
        Matrix matrix = new Matrix();
        matrix.postRotate(getRotation());
        matrix.mapRect(rf);

        float currentWidth = rf.width();
        float currentHeight = rf.height();

        // E.g. width 100, height 50, rotation 90: the bounds become 50 by 100 and are centered on
        // (x+50, y+25), so left = x+25 and top = y-25.
        rf.left = formerPt.x - (currentWidth / 2f);
        rf.right = rf.left + currentWidth;

        rf.top = formerPt.y - (currentHeight / 2f);
        rf.bottom = rf.top + currentHeight;

        path.addRect(rf, Path.Direction.CCW);
        // The path holds the rotated bounds, but mActualX and mActualY keep the unrotated corner
        // that draw offsets from.
        mActualX = x;
        mActualY = y;
        mActualWidth = currentWidth;
        mActualHeight = currentHeight;

        Bitmap bitmap = null;

        // A bitmap decoded here is used only for its dimensions when mKeepRatio is set, and is not
        // stored in cachedBitmap.
        if ((cachedBitmap != null) && !cachedBitmap.isRecycled()) {
            bitmap = cachedBitmap;
        } else {
            bitmap = BitmapFactory.decodeFile(localLink);
        }

        // setRealWidthAndHeight replaces the rotated bounding size just stored in mActualWidth and
        // mActualHeight.
        if ((bitmap != null) && mKeepRatio) {
            setRealWidthAndHeight(bitmap);
        }

        setPath(path);
    }
    /**
     * Returns false for a null or empty path instead of building a File from it.
     */
    @SuppressLint("NewApi")
    public boolean fileIsExists(String strFile){
        if(TextUtils.isEmpty(strFile)){
            return false;
        }
        File f = new File(strFile);

        if(f.exists()) {
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false, null);
    }

    /**
     * If localLink is missing or unreadable, it is resolved again from this element's page
     * element, or else from the parent's. Nothing is drawn if the file still cannot be found.
     */
    protected void draw(Canvas canvas, boolean isSelected, Paint paint) {
        if (canvas == null) {
            return;
        }
        if (localLink == null || !fileIsExists(localLink)) {
            if (getPageElement() != null) {
                localLink = getPageElement().getResourcePath(href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                localLink = getParent().getPageElement().getResourcePath(href);
            }
        }
        if(fileIsExists(localLink)==false && fileIsExists(this.localLink)==false){
            return;
        }

        // Paired with canvas.restore() at the end, so the translate and rotate below do not leak
        // into later drawing on the same canvas.
        canvas.save();
        if (localLink != null) {
            Bitmap sourceBitmap = null;

            if ((cachedBitmap != null) && !cachedBitmap.isRecycled()) {
                sourceBitmap = cachedBitmap;
            } else {
                sourceBitmap = BitmapFactory.decodeFile(localLink);
            }

            if (sourceBitmap != null) {
                Rect src = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                Rect dst = null;

                // dst is placed relative to centerPt because the canvas is moved to the center
                // before rotating. E.g. x 10, y 20, width 100, height 50 gives center (60,45) and
                // dst (-50,-25,50,25), a box symmetric about the pivot.
                if( mKeepRatio ) {
                    dst = new Rect((int)(mActualX - getCenterPt().x), (int)(mActualY - getCenterPt().y), (int)(mActualX - getCenterPt().x) + (int)mActualWidth, (int)(mActualY - getCenterPt().y) + (int)mActualHeight);
                } else {
                    dst = new Rect((int)(x - getCenterPt().x), (int)(y - getCenterPt().y), (int)(x - getCenterPt().x) + (int)getWidth(), (int)(y - getCenterPt().y) + (int)getHeight());
                }

                canvas.translate(getCenterPt().x, getCenterPt().y);
                canvas.rotate(getRotation());
                // The selection box is dst grown by 5 pixels on each side, drawn with the caller's
                // paint underneath the bitmap.
                if(isSelected){
                    canvas.drawRect(dst.left - 5, dst.top - 5, dst.right + 5, dst.bottom + 5, paint);
                    if (getStrokePaint() != null && mDrawBorder) {
                        canvas.drawRoundRect(new RectF(dst), 3, 3, getStrokePaint());
                    }
                }
                canvas.drawBitmap(sourceBitmap, src, dst, mPaint);
                // With caching on, the bitmap is kept for the next draw. Otherwise a freshly
                // decoded bitmap is recycled right after drawing, and a cached one is never
                // recycled here.
                if( getCacheLargeResourceForRedraw() ) {
                    if( cachedBitmap != sourceBitmap ) {
                        cachedBitmap = sourceBitmap;
                    }
                }
                if( (cachedBitmap != sourceBitmap) && !sourceBitmap.isRecycled() ){
                    sourceBitmap.recycle();
                }
            }
        }
        canvas.restore();
    }

    /**
     * Turning caching off recycles and drops the held bitmap, so the next draw decodes from disk
     * again.
     */
    @Override
    public void setCacheLargeResourceForRedraw(boolean value) {
        super.setCacheLargeResourceForRedraw(value);
        if(!value && (cachedBitmap != null)) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    /**
     * Scales position and size about the page origin, not about the element's center.
     */
    @Override
    public void scale(float scale){
        super.scale(scale);

        this.x *= scale;
        this.y *= scale;
        this.width *= scale;
        this.height *= scale;
        calculateCenter();
        generatePath();
        syncSignElement();
    }

    /**
     * The box grows about its center. E.g. x 10, width 100, scale 2 gives x -40 and width 200,
     * leaving the center at 60.
     */
    @Override
    public void scaleWithFixedCenter(float scale) {
        x -= ((scale - 1f) * width / 2f);
        y -= ((scale - 1f) * height / 2f);

        width *= scale;
        height *= scale;
        calculateCenter();
        generatePath();

        // The sign element is scaled on its own first; syncSignElement then overwrites its
        // position and size with this element's values.
        if (mSvgSignElement != null) {
            mSvgSignElement.scale(scale);
        }
        syncSignElement();
    }

    private void calculateCenter() {
        centerPt.x = x + width / 2f;
        centerPt.y = y + height / 2f;
    }

    /**
     * The angle is subtracted, so rotate(30) from 0 leaves rotation at -30. The sign element is
     * not synced here.
     */
    @Override
    public void rotate(int angle){
        rotation -= angle;
        calculateCenter();
        generatePath();
    }

    /**
     * Returns null in sign stage 0. Otherwise the paint is created once, and its width and color
     * are reapplied on each call so that a changed density or a changed static color takes effect;
     * setColor also replaces the alpha set earlier.
     */
    @Override
    protected Paint getStrokePaint() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
            return null;
        }
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAlpha((int) 0);
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(1.f * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(mSelectedStrokeColor);
        }
        mStrokePaint.setStrokeWidth(1.f * AnnotationDataMgr.getInstance().getDensity());
        mStrokePaint.setColor(mSelectedStrokeColor);
        return mStrokePaint;
    }

    public void drawSelected(Canvas c, Paint paint) {
        draw(c, true, paint);
    }

    @Override
    public void drawSelected(Canvas c) {
        draw(c, true, getOutboxPaint());
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Image;
    }

    /**
     * Does nothing, and never calls the callback, when mModelCallback is null. It completes at
     * once if localLink is already set. In sign stage 2 an empty href is replaced by the draft
     * value for the lookup.
     */
    @Override
    public void loadResources(final Interactor.Callback<Void> callback) {
        if (mModelCallback != null) {
            if (!TextUtils.isEmpty(localLink)) {
                callback.onCompleted(null);
            } else {
                // Get the resource path.
                mModelCallback.getResourcePath(getUniqueId(),
                        (TextUtils.isEmpty(href) && AnnotationDataMgr.getInstance().getSignStage() == 2) ? getParseDraftValue() : href,
                        new Interactor.Callback<String>() {

                            @Override
                            public void onCompleted(String localPath) {
                                localLink = localPath;
                                callback.onCompleted(null);
                            }

                            @Override
                            public void onError(int i, String s) {
                                // fall back to the anonymous temporary svg folder
                                if (!TextUtils.isEmpty(AnnotationDataMgr.getInstance().getAnonymousTmpSvgPath())) {
                                    String path = AnnotationDataMgr.getInstance().getAnonymousTmpSvgPath() + href;
                                    if (new File(path).exists()) {
                                        localLink = path;
                                    }
                                    callback.onCompleted(null);
                                } else {
                                    callback.onError(i, s);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Unlike the other converters below, this one does not call generateSvgSignElement on the
     * copy.
     */
    public SvgSignatureElement toSignature() {
        SvgSignatureElement svgSignatureElement = new SvgSignatureElement();
        svgSignatureElement.copyWithElement(this);
        return svgSignatureElement;
    }

    public SvgSignSignatureElement toSignSignature() {
        SvgSignSignatureElement svgSignSignatureElement = new SvgSignSignatureElement();
        svgSignSignatureElement.copyWithElement(this);
        svgSignSignatureElement.generateSvgSignElement();
        return svgSignSignatureElement;
    }

    public SvgSignInitialsElement toSignInitials() {
        SvgSignInitialsElement svgSignInitialsElement = new SvgSignInitialsElement();
        svgSignInitialsElement.copyWithElement(this);
        svgSignInitialsElement.generateSvgSignElement();
        return svgSignInitialsElement;
    }

    public SvgSignStampElement toSignStamp() {
        SvgSignStampElement svgSignStampElement = new SvgSignStampElement();
        svgSignStampElement.copyWithElement(this);
        svgSignStampElement.generateSvgSignElement();
        return svgSignStampElement;
    }

    /**
     * The checkbox is checked if the "sign-checkbox-value" attribute is "1", or if the draft value
     * is "1" in sign stage 2.
     */
    public SvgSignCheckboxElement toSignCheckbox() {
        SvgSignCheckboxElement svgSignCheckboxElement = new SvgSignCheckboxElement();
        svgSignCheckboxElement.copyWithElement(this);
        // draft value check.
        boolean isChecked = false;
        String checkedSource = otherAttributes.get("sign-checkbox-value");
        if (!TextUtils.isEmpty(checkedSource) && "1".equals(checkedSource)) {
            isChecked = true;
        }
        if ("1".equals(getParseDraftValue()) && AnnotationDataMgr.getInstance().getSignStage() == 2) {
            isChecked = true;
        }
        svgSignCheckboxElement.setChecked(isChecked);
        svgSignCheckboxElement.generateSvgSignElement();
        return svgSignCheckboxElement;
    }

    /**
     * Builds the overlay sign element from this element's geometry and field data, reusing the
     * same id. The label depends on the element type: 60 gives the signature label, 70 initials,
     * 120 stamp and 100 checkbox; any other type leaves the label unset.
     */
    @Override
    public void generateSvgSignElement() {
        SvgSignElement svgSignElement = new SvgSignElement(this);
        svgSignElement.setId(this.getId());
        svgSignElement.setX(x);
        svgSignElement.setY(y);
        svgSignElement.setWidth(width);
        svgSignElement.setHeight(height);
        svgSignElement.setAlign("center");
        svgSignElement.generatePath();
        svgSignElement.setFillColor(Color.parseColor("#646466"));
        svgSignElement.setStrokeWidth(0.0F);//float strokeWidth
        svgSignElement.setFieldExportValue(fieldExportValue);
        svgSignElement.setFormName(fieldName);
        svgSignElement.setFromPDFForm(fromPDFForm);
        svgSignElement.setFieldFlags(fieldFlags);
        svgSignElement.setAutoFill(autoFill);
        svgSignElement.setDateFormat(dateFormat);
        svgSignElement.setHasFlags(hasFlags);
        svgSignElement.scaleFactor = scaleFactor;
        svgSignElement.setDraftValue(getDraftValue());
        // set weight
        svgSignElement.setWeight(AnnotationDataMgr.getInstance().getLabelFontSize());
        // label depends on the element type
        switch (getElementType()) {
            case 60:
                svgSignElement.setLabel(AnnotationDataMgr.getInstance().getLabelSignature());
                break;
            case 70:
                svgSignElement.setLabel(AnnotationDataMgr.getInstance().getLabelInitials());
                break;
            case 120:
                svgSignElement.setLabel(AnnotationDataMgr.getInstance().getStampLabel());
                break;
            case 100:
                svgSignElement.setLabel(AnnotationDataMgr.getInstance().getLabelCheckbox());
                break;
            default:
                break;
        }
        mSvgSignElement = svgSignElement;
    }

    /**
     * x and y always take the mActual values; width and height take them only with mKeepRatio.
     */
    public void finalTheSize() {
        // This commits the mActual values from the last generatePath. With mKeepRatio that is the
        // fitted size. Without it, the stored width and height are kept.
        x = mActualX;
        y = mActualY;
        if (mKeepRatio) {
            width = mActualWidth;
            height = mActualHeight;
        }

        calculateCenter();
        generatePath();
    }

    /**
     * Moves the box so that it lies inside the drawable rect, without changing its size. The right
     * and bottom checks run last, so a box wider or taller than the rect ends up aligned to the
     * right or bottom edge. Only x and y change here: centerPt, the path and the sign element keep
     * their old values.
     */
    public void adjustSizeToMakeItInScope() {
        RectF rectF = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (rectF.left > x) {
            x = rectF.left;
        }
        if (rectF.top > y) {
            y = rectF.top;
        }
        if ((x + width) > rectF.right) {
            x = rectF.right - width;
        }
        if ((y + height) > rectF.bottom) {
            y = rectF.bottom - height;
        }
    }

    /**
     * Keeps the sign overlay's geometry and scaleFactor equal to this element's after each
     * transform.
     */
    private void syncSignElement() {
        if (mSvgSignElement != null) {
            mSvgSignElement.setX(x);
            mSvgSignElement.setY(y);
            mSvgSignElement.scaleFactor = scaleFactor;
            mSvgSignElement.setWidth(width);
            mSvgSignElement.setHeight(height);
        }
    }

    /**
     * Fits the bitmap inside width by height using the smaller ratio. E.g. a 200 by 100 box and a
     * 400 by 400 bitmap give ratios 0.5 and 0.25, so the fitted size is 100 by 100.
     */
    protected void setRealWidthAndHeight(Bitmap destBitmap) {
        float fitWidthRate = this.width / destBitmap.getWidth();
        float fitHeightRate = this.height / destBitmap.getHeight();
        float scaleRate = (fitWidthRate > fitHeightRate) ? fitHeightRate : fitWidthRate;

        mActualWidth = destBitmap.getWidth() * scaleRate;
        mActualHeight = destBitmap.getHeight() * scaleRate;

        mActualX = this.x;
        mActualY = this.y;
    }
}
