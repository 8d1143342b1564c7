/*
 * Represents an SVG <g> element whose children are drawn and exported under one rotation and
 * uniform scale about the center of their combined bounds. originalRectBeforeTranslate unions the
 * children's bounds. That union feeds applayDrawMatrix for drawing, tagGenerate for the transform
 * attribute and getBounds for the rotated, scaled extent, and the last two also overwrite centerPt
 * with its center. translate shifts centerPt and every child, and the resource queries gather URLs
 * from the children.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SvgGroupElement extends SvgElement {
    private float rotation = 0.0f;
    protected PointF centerPt = new PointF();
    private float scale = 1.0f;
    private View hostView = null;

    @Override
    public void copyWithElement(SvgElement source) {
        // Null or non-group sources leave this element untouched. The center is copied into a new
        // PointF so the two groups do not share it, while hostView stays the same reference.
        if (source == null || !(source instanceof SvgGroupElement)) {
            return ;
        }
        super.copyWithElement(source);
        SvgGroupElement sourceGroup = (SvgGroupElement) source;
        rotation = sourceGroup.rotation;
        centerPt = new PointF(sourceGroup.centerPt.x, sourceGroup.centerPt.y);
        scale = sourceGroup.scale;
        hostView = sourceGroup.hostView;
    }

    @Override
    public Type getType() {
        return Type.svgGroup;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * The given PointF itself is stored, so later changes to that object move this group's center.
     */
    public void setCenterPt(PointF centerPt) {
        this.centerPt = centerPt;
    }

    public PointF getCenterPt() {
        return centerPt;
    }

    public void setScale(float r) {
        this.scale = r;
    }

    public float getScale() {
        return this.scale;
    }

    public RectF originalRectBeforeTranslate() {
        RectF ret = new RectF();
        // RectF.union replaces an empty rectangle with the first non-empty child bounds and
        // ignores empty ones, so a group with no drawable children yields (0,0,0,0). Audio
        // children are left out, and a child whose getBounds throws is skipped.
        for (SvgElement each : getChildrens()) {
            try {
                if (each instanceof SvgAudioElement) {
                    continue;
                }
                ret.union(each.getBounds());
            } catch (Exception e) {

            }
        }
        return ret;
    }

    public Bitmap generateImageWithNoRotation() {
        return null;
    }

    @Override
    public void translate(float tx, float ty) {
        centerPt = new PointF(centerPt.x + tx, centerPt.y + ty);
        for (SvgElement e : getChildrens()) {
            e.translate(tx, ty);
        }
    }

    protected void applayDrawMatrix(Canvas canvas) {
        RectF rect = originalRectBeforeTranslate();

        // The canvas calls compose so that child points are shifted to the origin, rotated, scaled
        // and shifted back; rotation and scale thus act about the union center. Example: with
        // center (100,50), scale 2 and no rotation, child point (110,50) is drawn at (120,50).
        PointF origin = new PointF(rect.centerX(), rect.centerY());
        canvas.translate(origin.x, origin.y);
        canvas.scale(scale, scale);
        canvas.rotate(rotation);
        canvas.translate(-origin.x, -origin.y);
    }

    @Override
    public RectF getBoundingRect() {
        return getBounds();
    }

    @Override
    public boolean hasResource() {
        // Returns true only when at least one remote link is found; local links alone do not
        // count.
        ArrayList<String> remoteLinks = new ArrayList<String>();
        ArrayList<String> localLinks = new ArrayList<String>();
        getResources(remoteLinks, localLinks);
        if (remoteLinks.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getResources(ArrayList<String> remoteUrls, ArrayList<String> localUrls) {
        if (remoteUrls == null || localUrls == null) {
            return false;
        }

        List<SvgElement> childrens = getChildrens();
        if (childrens == null || childrens.size() == 0) {
            return false;
        }

        // A child's URLs are merged only when that child reports at least one local URL, so
        // children with only remote URLs add nothing.
        for (SvgElement each : childrens) {
            ArrayList<String> subRemoteUrls = new ArrayList<String>();
            ArrayList<String> subLocalUrls = new ArrayList<String>();
            each.getResources(subRemoteUrls, subLocalUrls);
            if (subLocalUrls.size() > 0) {
                remoteUrls.addAll(subRemoteUrls);
                localUrls.addAll(subLocalUrls);
            }
        }

        // The result also counts any entries the caller's localUrls held before the call.
        return (localUrls.size() > 0) ? true : false;
    }

    @Override
    public String otherSVGAttributeString() {
        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }

        // The transform entry is removed from the map itself, because tagGenerate writes its own
        // transform built from rotation, scale and center.
        otherAttributes.remove("transform");

        if (otherAttributes.size() == 0) {
            return "";
        }

        Boolean first = true;

        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Only the first pair gets a leading space, and every pair ends with one.
            if (first) {
                first = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<g ");

        String otherAttr = otherSVGAttributeString();
        if (otherAttr.length() > 0) {
            buffer.append(otherAttr);
        }

        // rotate(45, 150, 150) translate(300, 0) scale(1.5)
        RectF rect = originalRectBeforeTranslate();
        // A translate by c(1 - s) followed by scale(s) scales about the center, since x becomes
        // s*x + cx*(1 - s). Example: center (100,50) with scale 2 gives translate(-100.000,
        // -50.000) scale(2.000), so (110,50) becomes (120,50), as in the canvas drawing.
        setCenterPt(new PointF(rect.centerX(), rect.centerY()));
        buffer.append(String.format(Locale.US, " transform=\"rotate(%.3f, %.3f, %.3f) translate(%.3f, %.3f) scale(%.3f)\"",
                getRotation(),
                getCenterPt().x, getCenterPt().y,
                getCenterPt().x * (1 - getScale()), getCenterPt().y * (1 - getScale()),
                getScale()
                ));

        if (getId() != null && getId().length() > 0) {
            buffer.append(" id=\"");
            buffer.append(getId());
            buffer.append("\" ");
        }

        buffer.append(">");

        if (getChildrens() != null && getChildrens().size() > 0) {
            for (SvgElement each : getChildrens()) {
                String eachSvg = each.tagGenerate();
                if (eachSvg != null && eachSvg.length() != 0) {
                    buffer.append(eachSvg);
                }
            }
        }

        buffer.append(" </g>");
        return buffer.toString();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, false);
    }

    protected void draw(Canvas canvas, boolean drawSelection) {
        if (!canDraw()) {
            return;
        }

        // save and restore keep the group matrix from applying to whatever is drawn after the
        // group.
        canvas.save();

        applayDrawMatrix(canvas);

        for (SvgElement each : getChildrens()) {
            // Each child is drawn with hidden cleared, and its own flag is put back afterwards.
            boolean childHidden = each.isHidden();
            each.setHidden(false);
            // When drawSelection is set, image children are drawn through drawSelected with their
            // background paint.
            if (each.getShapeDrawStyle() == ShapeDrawStyle.Image && drawSelection) {
                ((SvgImageElement)each).drawSelected(canvas, each.getBackgroundPaint());
            } else {
                each.draw(canvas);
            }
            each.setHidden(childHidden);
        }

        canvas.restore();
    }

    public Boolean hasAudioObject() {
        for (SvgElement each : getChildrens()) {
            if (each instanceof SvgAudioElement) {
                return true;
            }
        }
        return false;
    }

    public void startAnimation() {
    }

    public void stopAnimation() {
    }

    @Override
    public RectF getBounds() {
        // Only the width and height of the mapped rectangle are used, so the translation has no
        // effect, and the result is re-centered on the union center. Example: a 100x50 union
        // rotated 90 degrees at scale 2 becomes 100 wide and 200 high around the same center.
        RectF ret = originalRectBeforeTranslate();

        RectF workTmpRect = new RectF();
        Matrix workMatrix = new Matrix();
        workMatrix.postRotate(rotation);
        centerPt.x = ret.centerX();
        centerPt.y = ret.centerY();
        workMatrix.postTranslate(centerPt.x, centerPt.y);
        workMatrix.postScale(scale, scale);
        workMatrix.mapRect(workTmpRect, ret);

        float w = workTmpRect.width();
        float h = workTmpRect.height();
        ret = new RectF(centerPt.x - w / 2, centerPt.y - h / 2, centerPt.x + w / 2, centerPt.y + h / 2);
        return ret;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    public SvgAudioBubbleElement toAudioBubble() {
        SvgAudioBubbleElement ret = new SvgAudioBubbleElement();
        ret.copyWithElement(this);
        return ret;
    }
}
