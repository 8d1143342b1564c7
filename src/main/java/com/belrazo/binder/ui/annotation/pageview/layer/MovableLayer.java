/*
 * Shows one in-place text editor over an SVG text element, placed at the element's coordinates and
 * rescaled with the page display matrix. startEditText builds a MovableEditText for the element,
 * sizes it by element type and the drawable area's bounds, and may add a resize handle. It then
 * calls refreshEditText to position them and raises the keyboard after a delay. Pressing Done
 * writes the text back to the element and notifies drawCallback; doneEdit removes the editor and
 * hides the layer. setDrawCallback must be called before editing because the Done handler
 * dereferences drawCallback, and setPageControl must be called too since pageControl is used in
 * most sign stages.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgSignTextElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.widget.MovableEditText;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.R;
import com.belrazo.isdk.util.TextUtils;

import java.util.List;

public class MovableLayer extends FrameLayout implements ILayer, Undoable, ILayer.MatrixListener, IMovableLayer {
    /**
     * The single active editor; startEditText removes any previous one before creating another.
     */
    private MovableEditText editText;
    /**
     * Created only for non-PDF elements in sign stage 4, otherwise stays null.
     */
    private ImageView resizeHandle;
    /**
     * Element being edited; its x, y, width and height drive every margin and size set on the
     * editor.
     */
    private SVGTextareaElement textElement;
    private IPageControl pageControl;
    /**
     * Last display matrix received; only its X scale (values[0]) is read.
     */
    private Matrix matrix;
    private boolean softInputHidden;
    private SelectCallback selectCallback;
    private DrawCallback drawCallback;

    public MovableLayer(Context context) {
        super(context);
    }

    public MovableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovableLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MovableLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    @Override
    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    /**
     * The gesture hooks below return false, so this layer never handles scaling, scrolling or
     * double taps.
     */
    @Override
    public boolean scaleTo(float focusX, float focusY, float beginSpan, float dis) {
        return false;
    }

    @Override
    public boolean scrollBy(float dx, float dy) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public void onScaleBegin() {
    }

    @Override
    public void onScaleEnd() {
    }

    @Override
    public void startEditText(SVGTextareaElement textElement) {
        // The layer takes focus ahead of its children so focus is held while the editor is
        // rebuilt.
        setFocusableInTouchMode(true);
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        requestFocus();
        this.textElement = textElement;
        // Removing the old editor and handle keeps at most one of each in the layer.
        if (editText != null) {
            removeView(editText);
            editText = null;
        }
        if (resizeHandle != null) {
            removeView(resizeHandle);
            resizeHandle = null;
        }

        editText = new MovableEditText(getContext(), textElement, drawCallback);
        editText.setBackgroundResource(android.R.color.transparent);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setMinWidth(10);
        LayoutParams layoutParams;
        // Sign elements get a stroked focus background and white text, and are sized either as one
        // growing line or as a fixed-width wrapped block.
        if (SignUtils.isSignElement(this.textElement.getElementType())) {
            GradientDrawable gradientDrawable = (GradientDrawable) AnnotationDataMgr
                    .getInstance().getResources().getDrawable(R.drawable.sign_localsigned_focus);
            SvgSignTextElement signTextElement = (SvgSignTextElement) textElement;
            gradientDrawable.setStroke(3, SvgSignTextElement.mSelectedStrokeColor);
            editText.setBackground(gradientDrawable);
            editText.setTextColor(Color.WHITE);
            if (textElement.isTextSingleLine() || isCompactText()) {
                editText.setMinWidth((int) this.textElement.getWidth());
                editText.setHeight((int) this.textElement.getHeight());
                editText.setSingleLine(true);
                // Maximum width runs to the drawable area's right edge; with right 800 and element
                // x 500 the editor may grow to 300.
                int width = (int) (AnnotationDataMgr.getInstance().getDrawableRectF().right - this.textElement.getX());
                editText.setMaxWidth(width);
                if (isCompactText()) {
                    // For compact text, each editor action moves the handle's margins to 26 px
                    // left of the element's right edge and 26 px above its top.
                    editText.setActionListener(() -> {
                        if (resizeHandle != null) {
                            FrameLayout.LayoutParams params = (LayoutParams) resizeHandle.getLayoutParams();
                            params.leftMargin = (int) (MovableLayer.this.textElement.getX() + MovableLayer.this.textElement.getWidth() - 26);
                            params.topMargin = (int) (MovableLayer.this.textElement.getY() - 26);
                        }
                    });
                }
            } else {
                // Multiline sign text keeps its width and grows downward only as far as the
                // drawable area's bottom.
                editText.setWidth((int) this.textElement.getWidth());
                editText.setMinHeight((int) this.textElement.getHeight());
                int height = (int) (AnnotationDataMgr.getInstance().getDrawableRectF().bottom - this.textElement.getY());
                editText.setMaxHeight(height);
            }
        } else {
            // Non-sign text is widened to reach the drawable area's right edge, and the new width
            // is written back into the element too.
            int width = (int) (AnnotationDataMgr.getInstance().getDrawableRectF().right - this.textElement.getX());
            this.textElement.setWidth(width);
            editText.setWidth(width);
            int height = (int) (AnnotationDataMgr.getInstance().getDrawableRectF().bottom - this.textElement.getY());
            editText.setMaxHeight(height);
        }

        // PDF elements get a fixed box equal to the element's size; all others wrap their content.
        if (this.textElement.isFromPDF()) {
            layoutParams = new LayoutParams((int) this.textElement.getWidth(), (int) this.textElement.getHeight());
        } else
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // On Done, sign stage 1 stores the text as the element's label and any other stage as its
        // contents; the handler returns true to consume the action, and false for any other
        // action.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    MovableLayer.this.textElement.setLabel(editText.getText().toString());
                } else
                    MovableLayer.this.textElement.setContents(editText.getText().toString());
                drawCallback.onDrawFinished();
                InputMethodManager im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                return true;
            }
            return false;
        });

        addView(editText, layoutParams);
        if (!textElement.isFromPDF() && AnnotationDataMgr.getInstance().getSignStage() == 4) {
            resizeHandle = new ImageView(getContext());
            resizeHandle.setImageResource(R.drawable.resize_handler);
            LayoutParams resizeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(resizeHandle, resizeLayoutParams);
        }
        // Positions the editor, then drops focus so the delayed call below can take it back.
        refreshEditText(true);
        editText.clearFocus();
        clearFocus();
        // After 300 ms the editor takes focus, shows its caret and asks for the keyboard
        // implicitly.
        postDelayed(() -> {
            editText.requestFocus();
            editText.setCursorVisible(true);
            InputMethodManager im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }, 300);
        // The text style picker appears only outside sign stages 1, 2 and 4, anchored at the
        // element's x.
        if (AnnotationDataMgr.getInstance().getSignStage() != 2
                && AnnotationDataMgr.getInstance().getSignStage() != 4
                && AnnotationDataMgr.getInstance().getSignStage() != 1) {
            pageControl.showTextStyleSelectView(this.textElement.getTextTagData(), this.textElement.getX(), 0);
        }
    }

    /**
     * True only for non-PDF elements in sign stage 4 or 1 whose height divided by the display
     * scale is at most 14; height 30 at scale 2.5 gives 12, so it counts as compact. It also
     * pushes the scale into the editor, so editText and matrix must already be set.
     */
    private boolean isCompactText() {
        if (textElement != null && !textElement.isFromPDF() && (AnnotationDataMgr.getInstance().getSignStage() == 4 || AnnotationDataMgr.getInstance().getSignStage() == 1)) {
            float scale = getMatrixValues(matrix)[0];
            editText.setScale(scale);
            float height = textElement.getHeight() / scale;
            if (height <= 14) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void refreshEditText(boolean sync) {
        if (editText != null) {
            hideSoftInput();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
            layoutParams.leftMargin = (int) textElement.getX();
            layoutParams.topMargin = (int) textElement.getY();
            // Non-compact sign text is centered vertically at fixed height when single-line, or
            // top-left aligned at fixed width otherwise.
            if (SignUtils.isSignElement(this.textElement.getElementType()) && !isCompactText()) {
                if (textElement.isTextSingleLine()) {
                    editText.setGravity(Gravity.CENTER_VERTICAL);
                    layoutParams.height = (int) textElement.getHeight();
                } else {
                    editText.setGravity(Gravity.TOP | Gravity.LEFT);
                    layoutParams.width = (int) textElement.getWidth();
                }
            }
            if (sync) {
                editText.refresh();
            } else {
                editText.setLayoutParams(layoutParams);
                if (textElement.isTextSingleLine() || isCompactText()) {
                    editText.setHeight((int) textElement.getHeight());
                    editText.setSingleLine(true);
                    editText.setMinWidth((int) textElement.getWidth());
                    int width = (int) (AnnotationDataMgr.getInstance().getDrawableRectF().right
                            - textElement.getX());
                    editText.setMaxWidth(width);
                } else {
                    editText.setWidth((int) textElement.getWidth());
                    editText.setSingleLine(false);
                    editText.setMinHeight((int) textElement.getHeight());
                    int height = (int) (AnnotationDataMgr.getInstance().getDrawableRectF().bottom - textElement.getY());
                    editText.setMaxHeight(height);
                }
            }
            if (resizeHandle != null) {
                FrameLayout.LayoutParams params = (LayoutParams) resizeHandle.getLayoutParams();
                // Handle sits 16 px inside the right edge and 16 px above the top; x 100, width
                // 200, y 50 gives left 284 and top 34.
                params.leftMargin = (int) (textElement.getX() + textElement.getWidth()) - 16;
                params.topMargin = (int) (textElement.getY() - 16);
            }

            // 0x1000: multiline field flag
            if (((textElement.getFieldFlags() & 0x1000) == 0 && !TextUtils.isEmpty(textElement.getFormName())) || textElement.isTextSingleLine()) {
                // Runs last, so it overrides setSingleLine(false) from the branch above for named
                // form fields without the flag and for single-line elements.
                editText.setSingleLine(true);
            }
        }
    }

    @Override
    public void showSoftInput() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
            softInputHidden = false;
        }
    }

    @Override
    public void hideSoftInput() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void doneEdit() {
        if (editText != null) {
            InputMethodManager im = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            removeView(editText);
            pageControl.hideTextStyleSelectView();
        }
        setVisibility(GONE);
    }

    @Override
    public boolean rotate(int degree) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    public void setPageControl(IPageControl pageControlView) {
        this.pageControl = pageControlView;
    }

    @Override
    public void setPageSize(float width, float height) {
    }

    /**
     * Undo and redo are no-ops; this layer keeps no history of its own.
     */
    @Override
    public void undo(int elemId, SvgElement elem) {
    }

    @Override
    public void undo(int elemId, List<SvgElement> svgElementList) {
    }

    @Override
    public void redo(int elemId, SvgElement elem) {
    }

    @Override
    public void redo(int elemId, List<SvgElement> svgElementList) {
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        this.matrix = matrix;
        if (editText != null) {
            float scale = getMatrixValues(matrix)[0];
            editText.setScale(scale);
        }
    }

    /**
     * Matrix.getValues fills nine values in row-major order; index 0 is the X scale.
     */
    private float[] getMatrixValues(Matrix mtrx) {
        float[] values = new float[9];
        mtrx.getValues(values);
        return values;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void selectPosition(MotionEvent event) {
        if (editText != null) {
            float x = event.getX();
            float y = event.getY();
            // Converts layer coordinates to the editor's local coordinates. A negative offset is not
            // applied, so the caret stays put.
            int position = editText.getOffsetForPosition(x - editText.getX(), y - editText.getY());
            if (position >= 0) {
                editText.setSelection(position);
            }
        }
    }
}
