package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every SVG element: identity, style, paints, cached path, bounds and hit tests, resize
 * handles, group links, copying, and the e-sign field state (flags, auto-fill, draft value).
 * Two elements are equal when they carry the same non-null unique id, so a clone can stand for
 * the element it was cloned from in list lookups.
 */
public abstract class SvgElement implements Cloneable, Serializable {

    private static final String TAG = "SvgElement";

    /**
     * Touch slop around the bounds for hit tests on the element body.
     */
    private static final float HIT_TOLERANCE = 10f;
    /**
     * Touch radius around a handle, in dp.
     */
    private static final float HANDLE_TOUCH_RADIUS = 20f;
    /**
     * Radius of the drawn handle dots, in dp.
     */
    private static final float HANDLE_DRAW_RADIUS = 6f;
    /**
     * Extra room around the bounds for handles and selection frames when redrawing, in dp.
     */
    private static final float REDRAW_PADDING = 40f;
    /**
     * Gap between the shape and its selection box.
     */
    private static final float OUTBOX_PADDING = 5f;

    private static final int SELECTION_COLOR = Color.parseColor("#5392FF");

    public enum Type {
        svgLine, svgEllipse, svgRect, svgPath, svgPolygon, svgPolyline, svgCircle, svgGroup, svgImage, svgText, svgAudio
    }

    /**
     * Parsed "key:value;key:value" style attribute. Keys are matched as written, values are
     * trimmed.
     */
    public static class StyleSheet implements Serializable {
        private final Map<String, String> styles = new LinkedHashMap<>();

        StyleSheet(String style) {
            if (TextUtils.isEmpty(style)) {
                return;
            }
            for (String item : style.split(";")) {
                int colon = item.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String key = item.substring(0, colon).trim();
                String value = item.substring(colon + 1).trim();
                if (key.length() > 0) {
                    styles.put(key, value);
                }
            }
        }

        /**
         * Returns null when the key is absent.
         */
        public String getStyle(String key) {
            return styles.get(key);
        }

        /**
         * Reads "rgb(r,g,b)", "rgba(r,g,b,a)", "#rgb", "#rrggbb", "#aarrggbb" or a color name.
         * "none", an absent key and an unreadable value give null.
         */
        public Integer getColor(String key) {
            String value = getStyle(key);
            if (TextUtils.isEmpty(value) || "none".equalsIgnoreCase(value) || "transparent".equalsIgnoreCase(value)) {
                return null;
            }
            try {
                String lower = value.toLowerCase(Locale.US).replace(" ", "");
                if (lower.startsWith("rgba(") && lower.endsWith(")")) {
                    String[] parts = lower.substring(5, lower.length() - 1).split(",");
                    float alpha = Float.parseFloat(parts[3]);
                    return Color.argb(Math.round(alpha * 255), parseChannel(parts[0]), parseChannel(parts[1]), parseChannel(parts[2]));
                }
                if (lower.startsWith("rgb(") && lower.endsWith(")")) {
                    String[] parts = lower.substring(4, lower.length() - 1).split(",");
                    return Color.rgb(parseChannel(parts[0]), parseChannel(parts[1]), parseChannel(parts[2]));
                }
                if (lower.startsWith("#") && lower.length() == 4) {
                    // #rgb doubles each digit: #f80 is #ff8800.
                    StringBuilder sb = new StringBuilder("#");
                    for (int i = 1; i < 4; i++) {
                        sb.append(lower.charAt(i)).append(lower.charAt(i));
                    }
                    lower = sb.toString();
                }
                return Color.parseColor(lower);
            } catch (Exception e) {
                Log.w(TAG, "unreadable color " + key + ":" + value);
                return null;
            }
        }

        /**
         * "50%" gives 127; plain numbers are clamped to 0..255.
         */
        private static int parseChannel(String value) {
            if (value.endsWith("%")) {
                return clamp((int) (Float.parseFloat(value.substring(0, value.length() - 1)) * 255 / 100));
            }
            return clamp(Math.round(Float.parseFloat(value)));
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(255, value));
        }

        /**
         * null gives "none"; otherwise "rgb(r,g,b)", alpha dropped.
         */
        public static String color2SVGColor(Integer color) {
            if (color == null) {
                return "none";
            }
            return String.format(Locale.US, "rgb(%d,%d,%d)", Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    private String id;
    private String uniqueId;
    private StyleSheet styleSheet = new StyleSheet(null);
    private Integer strokeColor;
    private Integer fillColor;
    private int strokeAlpha = 255;
    private Paint.Cap strokeCap = Paint.Cap.ROUND;
    private boolean hidden = false;
    private boolean cacheLargeResourceForRedraw = false;
    private SvgGroupElement parent;
    private List<SvgElement> childrens = new ArrayList<>();
    private String draftValue;
    private boolean readOnly = false;
    private transient BinderPageElement pageElement;
    private transient Paint mBackgroundPaint;
    private transient Paint mHandlePaint;

    protected transient Path path;
    protected Map<String, String> otherAttributes;
    protected transient PointF mSelectedHandle;
    protected SvgSignElement mSvgSignElement;
    protected transient ModelCallback mModelCallback;
    protected float scaleFactor = 1.0f;
    protected float strokeWidth;
    protected transient Paint mOutboxPaint;

    protected int fieldFlags;
    protected int autoFill;
    protected int fromPDFForm;
    protected boolean hasFlags;
    protected String dateFormat;
    protected String fieldExportValue;
    protected String fieldName;
    protected String formFieldGroupID;
    protected String options;

    public SvgElement() {
    }

    public abstract Type getType();

    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    /**
     * Element type code sent to the model with the tag; plain annotations use 0.
     */
    public int getElementType() {
        return 0;
    }

    // ---------------------------------------------------------------- identity

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SvgElement)) {
            return false;
        }
        String otherId = ((SvgElement) o).uniqueId;
        return uniqueId != null && uniqueId.equals(otherId);
    }

    @Override
    public int hashCode() {
        return uniqueId != null ? uniqueId.hashCode() : System.identityHashCode(this);
    }

    // ---------------------------------------------------------------- copy

    /**
     * Shallow copy; cloneElement() gives the clone its own children, attributes and sign element.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A clone that shares no mutable state with this element. Returns null if cloning fails.
     */
    public SvgElement cloneElement() {
        try {
            SvgElement copy = (SvgElement) clone();
            copy.copyWithElement(this);
            return copy;
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "cloneElement failed", e);
            return null;
        }
    }

    /**
     * Copies the shared state of source into this element. Children and the sign element are
     * cloned, the attribute map is copied, and the cached path is dropped so it is rebuilt from
     * the copied geometry.
     */
    public void copyWithElement(SvgElement source) {
        if (source == null) {
            return;
        }
        id = source.id;
        uniqueId = source.uniqueId;
        styleSheet = source.styleSheet;
        strokeColor = source.strokeColor;
        fillColor = source.fillColor;
        strokeAlpha = source.strokeAlpha;
        strokeCap = source.strokeCap;
        strokeWidth = source.strokeWidth;
        scaleFactor = source.scaleFactor;
        hidden = source.hidden;
        cacheLargeResourceForRedraw = source.cacheLargeResourceForRedraw;
        parent = source.parent;
        draftValue = source.draftValue;
        readOnly = source.readOnly;
        pageElement = source.pageElement;
        mModelCallback = source.mModelCallback;
        otherAttributes = source.otherAttributes != null ? new HashMap<>(source.otherAttributes) : null;

        fieldFlags = source.fieldFlags;
        autoFill = source.autoFill;
        fromPDFForm = source.fromPDFForm;
        hasFlags = source.hasFlags;
        dateFormat = source.dateFormat;
        fieldExportValue = source.fieldExportValue;
        fieldName = source.fieldName;
        formFieldGroupID = source.formFieldGroupID;
        options = source.options;

        List<SvgElement> children = new ArrayList<>();
        if (source.childrens != null) {
            for (SvgElement child : source.childrens) {
                SvgElement childCopy = child.cloneElement();
                if (childCopy != null) {
                    if (this instanceof SvgGroupElement) {
                        childCopy.parent = (SvgGroupElement) this;
                    }
                    children.add(childCopy);
                }
            }
        }
        childrens = children;

        // The sign element only reads type and unique id back from its owner, which a copy shares.
        mSvgSignElement = source.mSvgSignElement != null ? (SvgSignElement) source.mSvgSignElement.cloneElement() : null;
        mSelectedHandle = source.mSelectedHandle != null ? new PointF(source.mSelectedHandle.x, source.mSelectedHandle.y) : null;
        path = null;
    }

    // ---------------------------------------------------------------- style

    /**
     * Parses and keeps the style string. Colors are not taken from it here; parsers read them
     * through getStyles().
     */
    public void setStyle(String style) {
        styleSheet = new StyleSheet(style);
    }

    /**
     * Never null; empty when no style was set.
     */
    public StyleSheet getStyles() {
        return styleSheet;
    }

    public Map<String, String> getOtherAttributes() {
        return otherAttributes;
    }

    public void setOtherAttributes(Map<String, String> otherAttributes) {
        this.otherAttributes = otherAttributes;
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Integer getFillColor() {
        return fillColor;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getStrokeAlpha() {
        return strokeAlpha;
    }

    public void setStrokeAlpha(int strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
    }

    /**
     * Attributes written inside the tag; plain elements have none.
     */
    public String svgAttributes() {
        return "";
    }

    /**
     * The extra attributes as ` key="value" ` pairs, only the first with a leading space.
     */
    public String otherSVGAttributeString() {
        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }
        boolean first = true;
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {
            if (first) {
                first = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", entry.getKey(), entry.getValue()));
            } else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", entry.getKey(), entry.getValue()));
            }
        }
        return buffer.toString();
    }

    /**
     * The element as SVG text; null means it is not written out.
     */
    public String tagGenerate() {
        return null;
    }

    // ---------------------------------------------------------------- paints

    /**
     * Stroke in the stroke color, alpha, width and cap; null without a stroke color.
     */
    protected Paint getStrokePaint() {
        if (strokeColor == null) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setAlpha(strokeAlpha);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(strokeCap);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    Paint getFillPaint() {
        return createFillPaint();
    }

    /**
     * A new fill paint in the fill color, or null without one.
     */
    public Paint createFillPaint() {
        if (fillColor == null) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        return paint;
    }

    /**
     * Translucent fill drawn behind a selected element.
     */
    protected Paint getOutboxPaint() {
        if (mOutboxPaint == null) {
            mOutboxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mOutboxPaint.setStyle(Paint.Style.FILL);
            mOutboxPaint.setColor(SELECTION_COLOR);
            mOutboxPaint.setAlpha(40);
        }
        return mOutboxPaint;
    }

    /**
     * Fill used as the mask behind selected images.
     */
    public Paint getBackgroundPaint() {
        if (mBackgroundPaint == null) {
            mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBackgroundPaint.setStyle(Paint.Style.FILL);
            mBackgroundPaint.setColor(SELECTION_COLOR);
            mBackgroundPaint.setAlpha(40);
        }
        return mBackgroundPaint;
    }

    // ---------------------------------------------------------------- path and drawing

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * Rebuilds the cached path from the geometry; elements without an outline keep none.
     */
    public void generatePath() {
    }

    /**
     * Called once the parser has read the element and attached it to its group.
     */
    public void finishParser() {
        generatePath();
    }

    public boolean canDraw() {
        return !hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Fills and then strokes the cached path.
     */
    public void draw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }
        if (path == null) {
            generatePath();
        }
        if (path == null) {
            return;
        }
        Paint fillPaint = getFillPaint();
        if (fillPaint != null) {
            canvas.drawPath(path, fillPaint);
        }
        Paint strokePaint = getStrokePaint();
        if (strokePaint != null) {
            canvas.drawPath(path, strokePaint);
        }
    }

    /**
     * A translucent box behind the element, the element, then its handles.
     */
    public void drawSelected(Canvas canvas) {
        RectF box = new RectF(getBounds());
        box.inset(-OUTBOX_PADDING, -OUTBOX_PADDING);
        canvas.drawRect(box, getOutboxPaint());
        draw(canvas);
        drawSelectPoint(canvas);
    }

    protected void drawSelectPoint(Canvas canvas) {
        List<PointF> handles = getHandles();
        if (handles == null || handles.isEmpty()) {
            return;
        }
        if (mHandlePaint == null) {
            mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        float radius = HANDLE_DRAW_RADIUS * density();
        for (PointF handle : handles) {
            mHandlePaint.setStyle(Paint.Style.FILL);
            mHandlePaint.setColor(Color.WHITE);
            canvas.drawCircle(handle.x, handle.y, radius, mHandlePaint);
            mHandlePaint.setStyle(Paint.Style.STROKE);
            mHandlePaint.setStrokeWidth(density());
            mHandlePaint.setColor(SELECTION_COLOR);
            canvas.drawCircle(handle.x, handle.y, radius, mHandlePaint);
        }
    }

    private static float density() {
        float density = AnnotationDataMgr.getInstance().getDensity();
        return density > 0 ? density : 1f;
    }

    // ---------------------------------------------------------------- bounds and hit tests

    /**
     * Path bounds, grown by half the stroke width when a stroke is drawn. Empty without a path.
     */
    public RectF getBounds() {
        RectF bounds = getBoundingRect();
        if (getStrokeColor() != null && strokeWidth > 0) {
            bounds.inset(-strokeWidth / 2, -strokeWidth / 2);
        }
        return bounds;
    }

    /**
     * Bounds of the path alone, without the stroke.
     */
    public RectF getBoundingRect() {
        if (path == null) {
            generatePath();
        }
        RectF bounds = new RectF();
        if (path != null) {
            path.computeBounds(bounds, true);
        }
        return bounds;
    }

    /**
     * The area to invalidate for this element drawn selected, handles included.
     */
    public RectF getBoundsForRedraw() {
        RectF bounds = new RectF(getBounds());
        float padding = REDRAW_PADDING * density() + strokeWidth;
        bounds.inset(-padding, -padding);
        return bounds;
    }

    public boolean containsPoint(PointF point) {
        if (point == null) {
            return false;
        }
        return getBounds().contains(point.x, point.y);
    }

    /**
     * True when (x, y) lies in the bounds grown by a small touch slop, so thin lines can be hit.
     */
    public boolean testPointInPath(float x, float y) {
        RectF bounds = new RectF(getBounds());
        bounds.inset(-HIT_TOLERANCE, -HIT_TOLERANCE);
        return bounds.contains(x, y);
    }

    /**
     * Tests the handles in order. On a hit the handle's own position is kept in mSelectedHandle,
     * since moveHandle matches handles by exact position.
     */
    public boolean testPointInHandles(PointF point) {
        List<PointF> handles = getHandles();
        if (point == null || handles == null) {
            return false;
        }
        float radius = HANDLE_TOUCH_RADIUS * density();
        for (PointF handle : handles) {
            float dx = handle.x - point.x;
            float dy = handle.y - point.y;
            if (dx * dx + dy * dy <= radius * radius) {
                mSelectedHandle = new PointF(handle.x, handle.y);
                return true;
            }
        }
        return false;
    }

    /**
     * Resize handles; plain elements have none.
     */
    public List<PointF> getHandles() {
        return new ArrayList<>();
    }

    /**
     * Moves the handle in mSelectedHandle to (x, y).
     */
    public void moveHandle(float x, float y) {
    }

    // ---------------------------------------------------------------- geometry

    public void translate(float tx, float ty) {
    }

    /**
     * With isTranslateTo the bounds' top-left corner is moved to (tx, ty); otherwise this is a
     * plain translate by (tx, ty).
     */
    public void translate(float tx, float ty, boolean isTranslateTo) {
        if (isTranslateTo) {
            RectF bounds = getBounds();
            translate(tx - bounds.left, ty - bounds.top);
        } else {
            translate(tx, ty);
        }
    }

    /**
     * Translates as far as the drawable area allows: the offset is cut so the bounds stay inside
     * it. Bounds larger than the area keep their left and top edges inside.
     */
    public void translateWithLimit(float tx, float ty) {
        RectF limit = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (limit != null) {
            RectF bounds = getBounds();
            if (bounds.right + tx > limit.right) {
                tx = limit.right - bounds.right;
            }
            if (bounds.left + tx < limit.left) {
                tx = limit.left - bounds.left;
            }
            if (bounds.bottom + ty > limit.bottom) {
                ty = limit.bottom - bounds.bottom;
            }
            if (bounds.top + ty < limit.top) {
                ty = limit.top - bounds.top;
            }
        }
        translate(tx, ty);
    }

    /**
     * Scales the stroke width and the accumulated scale factor; subclasses scale their geometry
     * about the origin.
     */
    public void scale(float ratio) {
        strokeWidth *= ratio;
        scaleFactor *= ratio;
    }

    /**
     * Scales about the center of the bounds.
     */
    public void scaleWithFixedCenter(float ratio) {
        RectF bounds = getBounds();
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        scale(ratio);
        translate(cx - cx * ratio, cy - cy * ratio);
    }

    public void rotate(int angle) {
    }

    /**
     * Dragging inside moves the element; handle phases are left to elements that support them.
     */
    public void dragAdjustByOffset(RectF baseBounds, float offsetX, float offsetY, PageSVGElement.DetailTouchPhase mode) {
        if (mode == PageSVGElement.DetailTouchPhase.TouchInsideHandle) {
            translate(offsetX, offsetY);
        }
    }

    // ---------------------------------------------------------------- group

    public SvgGroupElement getParent() {
        return parent;
    }

    public void setParent(SvgGroupElement parent) {
        this.parent = parent;
    }

    public List<SvgElement> getChildrens() {
        return childrens;
    }

    public void setChildens(List<SvgElement> childrens) {
        this.childrens = childrens;
    }

    // ---------------------------------------------------------------- resources

    public boolean hasResource() {
        return false;
    }

    /**
     * Adds remote and local resource links to the lists; plain elements have none.
     */
    public boolean getResources(ArrayList<String> remoteUrls, ArrayList<String> localUrls) {
        return false;
    }

    /**
     * Keeps the page element so resources can be resolved later from getPageElement().
     */
    public boolean loadResources(BinderPageElement pageElement) {
        this.pageElement = pageElement;
        return false;
    }

    /**
     * Loads the children's resources and completes once all of them have; without children it
     * completes at once.
     */
    public void loadResources(final Interactor.Callback<Void> callback) {
        final List<SvgElement> children = childrens;
        if (children == null || children.isEmpty()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        final int[] pending = {children.size()};
        Interactor.Callback<Void> childCallback = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                childDone();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "loadResources child error " + errorCode + " " + message);
                childDone();
            }

            private void childDone() {
                pending[0]--;
                if (pending[0] == 0 && callback != null) {
                    callback.onCompleted(null);
                }
            }
        };
        for (SvgElement child : children) {
            child.loadResources(childCallback);
        }
    }

    public BinderPageElement getPageElement() {
        return pageElement;
    }

    public void setCacheLargeResourceForRedraw(boolean cache) {
        cacheLargeResourceForRedraw = cache;
        if (childrens != null) {
            for (SvgElement child : childrens) {
                child.setCacheLargeResourceForRedraw(cache);
            }
        }
    }

    public boolean getCacheLargeResourceForRedraw() {
        return cacheLargeResourceForRedraw;
    }

    /**
     * Binds a playback or preview view to a resource; plain elements have none.
     */
    void bindView(String resourcePath, View view) {
    }

    /**
     * Set on the children as well, so they can resolve their own resources.
     */
    public void setModelCallback(ModelCallback modelCallback) {
        mModelCallback = modelCallback;
        if (childrens != null) {
            for (SvgElement child : childrens) {
                child.setModelCallback(modelCallback);
            }
        }
    }

    // ---------------------------------------------------------------- e-sign fields

    /**
     * Builds the placeholder drawn for an unfilled sign field; plain elements have none.
     */
    public void generateSvgSignElement() {
    }

    public SvgSignElement getSvgSignElement() {
        return mSvgSignElement;
    }

    public String getFormName() {
        return fieldName;
    }

    public void setFormName(String formName) {
        this.fieldName = formName;
    }

    /**
     * PDF field flag bit 2. Without flags, fields placed in the app are required and fields from a
     * PDF form are not.
     */
    public boolean isRequired() {
        if (!hasFlags) {
            return !isFromPDF();
        }
        return (fieldFlags & 0x2) == 0x2;
    }

    /**
     * Locked by the model through setReadOnly, or PDF field flag bit 1.
     */
    public boolean isReadOnly() {
        return readOnly || (hasFlags && (fieldFlags & 0x1) == 0x1);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isSupportAutoSave() {
        return false;
    }

    public boolean isLocalSigned() {
        return false;
    }

    public boolean isAutoFill() {
        return autoFill > 0;
    }

    public int getAutoFill() {
        return autoFill;
    }

    public void setAutoFill(int autoFill) {
        this.autoFill = autoFill;
    }

    public boolean isFromPDF() {
        return fromPDFForm == 1;
    }

    public void setFromPDFForm(int fromPDFForm) {
        this.fromPDFForm = fromPDFForm;
    }

    public boolean isHasFlags() {
        return hasFlags;
    }

    public void setHasFlags(boolean hasFlags) {
        this.hasFlags = hasFlags;
    }

    public int getFieldFlags() {
        return fieldFlags;
    }

    public void setFieldFlags(int fieldFlags) {
        this.fieldFlags = fieldFlags;
    }

    public void setFieldExportValue(String fieldExportValue) {
        this.fieldExportValue = fieldExportValue;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDraftValue() {
        return draftValue;
    }

    public void setDraftValue(String draftValue) {
        this.draftValue = draftValue;
    }

    /**
     * The draft JSON to save; plain elements have none.
     */
    public String draftValueGenerate() {
        return "";
    }

    /**
     * The "value" of the draft JSON. Outside sign stage 1 a draft written by another user gives
     * "", as do an empty or unreadable draft.
     */
    public String getParseDraftValue() {
        if (TextUtils.isEmpty(draftValue)) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(draftValue);
            if (AnnotationDataMgr.getInstance().getSignStage() != 1
                    && !MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(jsonObject.optString("userId"))) {
                return "";
            }
            return jsonObject.optString("value");
        } catch (Exception e) {
            Log.e(TAG, "getParseDraftValue failed");
        }
        return "";
    }

    /**
     * The field color of the signee the element with this id belongs to, or -1 when there is no
     * signee or its color was never set (0).
     */
    public int getFieldColor(String uniqueId) {
        BinderSignee signee = AnnotationDataMgr.getInstance().getSignee(uniqueId);
        if (signee == null || signee.getSignFieldColor() == 0) {
            return -1;
        }
        return signee.getSignFieldColor();
    }

    /**
     * Whether the element with this id is the one currently being edited.
     */
    public boolean isActive(String uniqueId) {
        SvgElement current = AnnotationDataMgr.getInstance().getCurrentElement();
        return current != null && uniqueId != null && uniqueId.equals(current.getUniqueId());
    }
}
