/*
 * Draws a signature image loaded from a local file. When the cached path is missing or its file is
 * gone, the path is resolved again from the element's own page element or its parent's. Drawing
 * happens on a canvas translated to the element's centre and rotated, so the target rectangle is
 * built relative to that centre. The frame and the border strokes are drawn before the bitmap, so
 * the image lies over them. The class also draws its own resize handles and builds a JSON draft
 * holding the image reference and the current user id.
 */
package com.am.svg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.List;

import org.json.JSONObject;

public class SvgSignatureElement extends SvgImageElement {

    private Paint doneBorderPaint;

    /**
     * When true, draw adds the field-coloured done border; it is off by default.
     */
    protected boolean mDrawDoneBorder = false;

    /**
     * Created once; its colour comes from the per-field lookup for this unique id, and falls back
     * to the global field colour when that returns -1.
     */
    private Paint getDoneBorderPaint() {
        if (doneBorderPaint == null) {
            doneBorderPaint = new Paint();
            doneBorderPaint.setAntiAlias(true);
            doneBorderPaint.setAlpha(0);
            doneBorderPaint.setStyle(Paint.Style.STROKE);
            doneBorderPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getDensity() * 1f);
            int color = getFieldColor(getUniqueId());
            doneBorderPaint.setColor(color == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : color);
        }
        return doneBorderPaint;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Signature;
    }

    @Override
    protected Paint getOutboxPaint() {
        return getBackgroundPaint();
    }

    @Override
    public int getElementType() {
        return 30;
    }

    @Override
    public void draw(Canvas canvas, boolean drawFrame, Paint default_mask_paint) {
        if (canvas == null) {
            return;
        }
        // The element's own page element is tried before the parent's when the path is resolved
        // from href again.
        if (localLink == null || !fileIsExists(localLink)) {
            if (getPageElement() != null) {
                localLink = getPageElement().getResourcePath(href);
            } else if (getParent() != null && getParent().getPageElement() != null) {
                localLink = getParent().getPageElement().getResourcePath(href);
            }

        }
        if (!fileIsExists(localLink))
            return;
        // save and restore enclose the translate and rotate, so later drawing on the canvas is not
        // affected, including when decoding returns null.
        canvas.save();
        if (localLink != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(localLink);
            if (bitmap != null) {
                final Rect pictureSize = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                final Rect drawTo;
                // With mKeepRatio the actual box (mActualX, mActualY, mActualWidth, mActualHeight)
                // is used instead of the element's own x, y and size. Coordinates are offset by
                // the centre point because the canvas origin moves there next.
                if (mKeepRatio)
                    drawTo = new Rect((int) (mActualX - getCenterPt().x), (int) (mActualY - getCenterPt().y), (int) mActualWidth + (int) (mActualX - getCenterPt().x), (int) mActualHeight + (int) (mActualY - getCenterPt().y));
                else {
                    drawTo = new Rect((int) (this.x - getCenterPt().x), (int) (this.y - getCenterPt().y), (int) this.getWidth() + (int) (this.x - getCenterPt().x), (int) this.getHeight() + (int) (this.y - getCenterPt().y));
                }

                canvas.translate(getCenterPt().x, getCenterPt().y);
                canvas.rotate(getRotation());
                Resources res = AnnotationDataMgr.getInstance().getResources();
                int round = res.getDimensionPixelSize(R.dimen.e_sign_field_default_corner);
                RectF rect = new RectF(drawTo.left, drawTo.top, drawTo.right, drawTo.bottom);
                if (drawFrame) {
                    // The frame fill uses default_mask_paint after forcing its alpha to 0, which
                    // changes the caller's paint. The stroke border also needs a stroke paint and
                    // mDrawBorder.
                    default_mask_paint.setAlpha(0);
                    if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                        canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, default_mask_paint);
                    } else {
                        canvas.drawRect(drawTo.left, drawTo.top, drawTo.right, drawTo.bottom, default_mask_paint);
                    }
                    if (getStrokePaint() != null && mDrawBorder) {
                        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                            canvas.drawRoundRect(rect, round, round, getStrokePaint());
                        } else {
                            RectF rect_ = new RectF(drawTo.left, drawTo.top, drawTo.right, drawTo.bottom);
                            canvas.drawRoundRect(rect_, round, round, getStrokePaint());
                        }
                    }
                }
                if (getDoneBorderPaint() != null && mDrawDoneBorder) {
                    if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
                        canvas.drawRoundRect(rect, round, round, getDoneBorderPaint());
                    } else {
                        canvas.drawRoundRect(new RectF(drawTo), round, round, getDoneBorderPaint());
                    }
                }
                // The bitmap is drawn last so it covers the fill, scaled from its full size into
                // drawTo.
                canvas.drawBitmap(bitmap, pictureSize, drawTo, mPaint);

                // Recycled straight after drawing, since a new bitmap is decoded on each call.
                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
        canvas.restore();
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        // No handles are drawn at stage 3; at other stages the resize bitmap is centred on each
        // handle point.
        if (AnnotationDataMgr.getInstance().getSignStage() == 3)
            return;
        final List<PointF> handles = getHandles();
        if (handles == null)
            return;
        for (PointF handle : handles) {
            final Bitmap handle_icon = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(), R.drawable.resize_handler);
            canvas.drawBitmap(handle_icon, handle.x - handle_icon.getWidth() / 2, handle.y - handle_icon.getHeight() / 2, new Paint());
        }
    }

    @Override
    public boolean isSupportAutoSave() {
        return true;
    }

    @Override
    public String draftValueGenerate() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("value", getHref());
            jsonObject.put("userId", MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e("draftValueGenerate", "draftValueGenerate error");
        }
        return "";
    }
}
