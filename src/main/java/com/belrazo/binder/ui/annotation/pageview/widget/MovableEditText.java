/*
 * An EditText that edits one SVGTextareaElement in place. The sign stage from AnnotationDataMgr
 * decides which field it edits: at stage 1 it is the element's label, at other stages its
 * contents. Each text change runs through onTextChanged, which trims text that overflows the view,
 * writes the text back to the element, resizes the element where that applies, asks the
 * DrawCallback to redraw and notifies the OnActionListener. onDraw paints an optional outline pass
 * and then a fill pass from the element's colors. Only the constructor that takes an element
 * supplies what refresh and onDraw read.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgSignTextElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.page.sign.SignUtils;

public class MovableEditText extends EditText {

    private OnActionListener actionListener;

    private SVGTextareaElement element;
    private DrawCallback drawCallback;
    private float scale = 1f;

    public MovableEditText(Context context) {
        super(context);
    }

    public MovableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MovableEditText(Context context, SVGTextareaElement textareaElement, DrawCallback callback) {
        super(context);
        this.element = textareaElement;
        this.drawCallback = callback;
        setPadding(0, 0, 0, 0);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // At stage 1 the label is shown only as a hint. At other stages the contents become real
        // text.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            setHint(textareaElement.getLabel());
        } else {
            setText(textareaElement.getContents());
        }
    }


    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * The setText here re-enters onTextChanged, which writes the same text back to the element and
     * triggers a redraw.
     */
    public void refresh() {
        setTextColor(element.getFillColor());
        float textSize = element.getWeight();
        // At stage 2 a font weight taller than the element is cut to three quarters of its height
        // and stored back. For example, height 40 and weight 60 become 30.
        if (textSize > element.getHeight() && AnnotationDataMgr.getInstance().getSignStage() == 2) {
            textSize = 0.75f * element.getHeight();
            element.setWeight(textSize);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setTypeface(element.getTypeface());
        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
            setText(element.getLabel());
        } else {
            setText(element.getContents());
        }
        // Posting runs after the current message, so the cursor lands at the end of the text that
        // was just set.
        post(() -> setSelection(getText().length()));
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // element is still null while the base constructor sets the initial text, so that early
        // callback is skipped.
        if (element != null) {
            if (!TextUtils.isEmpty(text) && !SignUtils.isSignElement(element.getElementType())) {
                element.setHeight(getMeasuredHeight());
            }
            String inputStr = "";
            if (getText() != null) {
                inputStr = getText().toString();
            }
            if (getLayout() != null) {
                // Dropping one character calls setText, which re-enters this method. That repeats
                // until the layout fits within the max height. The return leaves the write-back to
                // the innermost call.
                if (getLayout().getLineCount() > 1 && !isSignNowAssignFieldSingleLine()) {
                    if (getLayout().getHeight() > getMaxHeight()) {
                        setText(inputStr.substring(0, inputStr.length() - 1));
                        setSelection(getText().length());
                        return;
                    }
                } else if (isSignNowAssignFieldSingleLine() || element.isTextSingleLine()) {
                    // Example: max width 200 and text measuring 250 give 268, which is over 200.
                    // breakText then keeps only the characters that fit in 182.
                    float initialWidth = getPaint().measureText(inputStr) + 18f;
                    if (initialWidth > getMaxWidth()) {
                        int count = getPaint().breakText(inputStr, true, getMaxWidth() - 18f, null);
                        setText(inputStr.substring(0, count));
                        setSelection(count);
                        return;
                    }
                }
            }
            if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                element.setLabel(inputStr);
            } else {
                element.setContents(inputStr);
                // At stage 2, clearing an auto-save element regenerates its draft value.
                if (element.isSupportAutoSave() && AnnotationDataMgr.getInstance().getSignStage() == 2 && TextUtils.isEmpty(inputStr)) {
                    element.draftValueGenerate();
                }
            }
            // Type 90 elements are cast to SvgSignTextElement and resized only once attached.
            // Single-line fields pass the same measured width plus 18 that is used above.
            if (element.getElementType() == 90 && isAttachedToWindow()) {
                if (isSignNowAssignFieldSingleLine() || element.isTextSingleLine()) {
                    ((SvgSignTextElement) element).adjustSignNowSize(getPaint().measureText(inputStr) + 18f);
                } else {
                    ((SvgSignTextElement) element).adjustSize();
                }
            }
            // The callback passed to the constructor must be non-null here.
            drawCallback.invalidateDrawLayer();
            if (actionListener != null) {
                actionListener.onAction();
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setTextSize(element.getWeight());
        // An outline pass runs only when a stroke color other than Integer.MIN_VALUE and a
        // positive width are set. The fill pass always follows, so the filled glyphs sit on top of
        // the stroke.
        if (element.getStrokeColor() != null && element.getStrokeColor() != Integer.MIN_VALUE && element.getStrokeWidth() > 0) {
            setTextColor(element.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(element.getStrokeWidth());
            super.onDraw(canvas);
        }
        // draw text on the canvas after setting color and stroke
        setTextColor(element.getFillColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Forces the keyboard action key to Done.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        return conn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // At stage 4 touches are not consumed, so the field cannot be focused or edited there.
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public boolean isSignNowAssignFieldSingleLine() {
        // Before layout the height is 0, so the field is never treated as single-line until it has
        // been measured.
        if (getHeight() == 0) {
            return false;
        }
        boolean isOldField = element.isFromPDF();
        // Height is divided by the view scale to get unscaled units. For example, 28 px at scale 2
        // gives 14, which qualifies at stage 1 or 4 for fields not from the PDF.
        return !isOldField && (getHeight() / scale <= 14) && (AnnotationDataMgr.getInstance().getSignStage() == 4
                || AnnotationDataMgr.getInstance().getSignStage() == 1);
    }

    public interface OnActionListener {
        void onAction();
    }
}
