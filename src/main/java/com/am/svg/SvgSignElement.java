/*
 * Draws one fillable signing field onto an Android Canvas, with a normal look and a selected look,
 * and lets the user resize it from a corner handle. The wrapped SvgElement supplies the unique id
 * and the numeric element type, and that type picks the branch: 120 draws a stamp image, 100 draws
 * a checkbox or radio image, and every other type draws a label. Type 90 lays out multi-line,
 * possibly variable-laden text built by buildLabelSpan and sized by the fit helpers. Colors and
 * behaviour also depend on the shared AnnotationDataMgr singleton: the sign stage, the declined
 * state and the per-field colors.
 */
package com.am.svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.Variables;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.widget.PDFOptionBackgroundSpan;
import com.belrazo.binder.ui.annotation.pageview.widget.RoundedBackgroundSpan;
import com.belrazo.binder.ui.annotation.util.DDRUtil;
import com.belrazo.core.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SvgSignElement extends SVGTextareaElement {
    /**
     * Gates getHandles; when false no resize handle is returned or drawn.
     */
    private boolean handlesVisible = true;
    /**
     * Supplies the unique id used for color and active-state lookups and the element type that
     * every draw branch switches on.
     */
    private SvgElement svgElement;

    /**
     * Lazily built and cached by getBorderPaint, so its color is fixed at the first call and later
     * changes to the sign stage or brandingColor do not reach it.
     */
    private Paint borderPaint;

    /**
     * A value of -1 makes getBorderPaint fall back to the manager's field color outside sign stage
     * 1.
     */
    private int brandingColor;

    /**
     * Set only through setElementType and read only by isRequired; it is separate from
     * svgElement.getElementType(), which drives drawing.
     */
    private int elementType = 0;


    public SvgSignElement(SvgElement svgElement) {
        this.svgElement = svgElement;
        // Enables auto-truncation in the text-area base class and centers text vertically for this
        // field.
        this.mAutoTruncate = true;
        this.setVerticalCenter(true);
    }

    public void setElementType(int elementType) {
        this.elementType = elementType;
    }

    @Override
    protected Paint getStrokePaint() {
        // Built once and then reused; only width and color are reset on each call below.
        if (mStrokePaint == null) {
            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(3 * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        }

        // Both branches use the same 3-density-pixel width; only the color depends on whether this
        // field's unique id is active.
        if (this.isActive(this.svgElement.getUniqueId())) {
            mStrokePaint.setStrokeWidth(3 * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#5392FF"));
        } else {
            mStrokePaint.setStrokeWidth(3 * AnnotationDataMgr.getInstance().getDensity());
            mStrokePaint.setColor(Color.parseColor("#1F2126"));
        }

        return mStrokePaint;
    }

    @Override
    protected Paint getEditPaint() {
        // mEditPaint is shared with getSelectedEditPaint, so it keeps the setup of whichever
        // method creates it first; the blur mask filter is only set when this method creates it.
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL);
            mEditPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.SOLID));
            mEditPaint.setColor(withAlpha(0.9f, AnnotationDataMgr.getInstance().getFieldColor()));
        }

        if (AnnotationDataMgr.getInstance().isDeclined()) {
            mEditPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            // getFieldColor returns -1 when the field has no color of its own, which selects the
            // manager-wide field color instead; both are drawn at 90% alpha, so 0.9 × 255 gives
            // alpha 229.
            @ColorInt int fillColor = getFieldColor(svgElement.getUniqueId());
            mEditPaint.setColor(fillColor == -1 ? withAlpha(0.9f, AnnotationDataMgr.getInstance().getFieldColor()) : withAlpha(0.9f, fillColor));
        }

        return mEditPaint;
    }

    private void drawSignStamp(Canvas canvas, RectF bounds, boolean isSelected) {
        // The corner radius scales with zoom, e.g. scaleFactor 2.5 gives (int) 2.5 = 2 pixels.
        final int radius = (int) (1 * scaleFactor);
        Paint paint = isSelected ? getSelectedEditPaint() : getEditPaint();

        canvas.drawRoundRect(bounds, radius, radius, paint);
        if (isSelected) {
            canvas.drawRoundRect(getBounds(), radius, radius, getBorderPaint());
        }

        Drawable drawable = AnnotationDataMgr.getInstance().getResources().getDrawable(R.drawable.ic_esign_stamp);
        // Multiplying by black zeroes the drawable's own RGB, so every pixel takes the add color's
        // RGB: white when unselected, the fill color when selected.
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, withAlpha(0.2f, isSelected ? paint.getColor() : Color.WHITE)));
        // 102 and 153 are 40% and 60% of 255.
        drawable.setAlpha(isSelected ? 102 : 153);

        // The stamp is scaled to 33/74 of the field width and 45/74 of its height, e.g. a 74 × 74
        // field gets a 33 × 45 bitmap; a new bitmap is allocated on every call.
        Bitmap bitmap = Bitmap.createBitmap((int) (33f * width / 74f), (int) (45f * height / 74f),
                Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
        drawable.draw(bitmapCanvas);

        // Centers the bitmap by offsetting half of the leftover space on each axis.
        canvas.drawBitmap(bitmap, bounds.left + (bounds.width() - bitmap.getWidth()) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight()) / 2f, new Paint());
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = this.getBounds();
        if (this.svgElement.getElementType() == 120) {
            drawSignStamp(canvas, bounds, false);
        } else if (this.svgElement.getElementType() == 100) {
            final int radius = (int) (1 * scaleFactor);
            canvas.drawRoundRect(bounds, radius, radius, getEditPaint());
            // Insets the image by 16.5% of the width on every side, e.g. width 60 gives (int) 9.9
            // = 9 pixels.
            int padding = (int) ((width * 0.33 / 2));
            // 0x8000 marks a radio button field
            if ((getFieldFlags() & 0x8000) == 0x8000) {
                Bitmap bitmap = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getmRadioEmptyPath());
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) (bounds.left + padding), (int) (bounds.top + padding), (int) (bounds.right - padding), (int) (bounds.bottom - padding)), new Paint());
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getCheckEmptyPath());
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) (bounds.left + padding), (int) (bounds.top + padding), (int) (bounds.right - padding), (int) (bounds.bottom - padding)), new Paint());
            }
        } else {
            final int radius = (int) (2 * scaleFactor);
            // A white base is painted first so the translucent fill below is not blended with the
            // page content.
            if (isPdfChoice()) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(bounds, radius, radius, paint);
            }

            // The border is a fresh paint each time, at full alpha and in the field's own color,
            // unlike the cached half-alpha getBorderPaint.
            canvas.drawRoundRect(bounds, radius, radius, createBorderPaint());
            canvas.drawRoundRect(bounds, radius, radius, getEditPaint());
            TextPaint textPaint = geTextPaint(Color.WHITE);
            if (this.svgElement.getElementType() == 90) {
                canvas.save();
                float ht = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;
                // Counts whole lines that fit the field height, never fewer than one; e.g. height
                // 40 and line height 12 give 3 lines.
                int maxLine = (int) (height / ht) < 1 ? 1 : (int) (height / ht);

                Pair<Boolean, SpannableString> pair = buildLabelSpan(Color.WHITE, Color.WHITE);
                SpannableString spanText = pair.second;
                // PDF-sourced fields always shrink to fit on one line; otherwise a true flag
                // (variable spans or a label that differs from the plain label) only caps the size
                // at the field height, and a false flag runs the height fit.
                if (isFromPDF()) {
                    fitTextToWidth(textPaint, spanText.toString());
                } else {
                    if (pair.first) {
                        if (textPaint.getTextSize() >= getHeight()) {
                            textPaint.setTextSize(getHeight());
                        }
                    } else {
                        fitTextToHeight(textPaint, spanText.toString());
                    }
                }

                StaticLayout staticLayout;
                // The builder path adds balanced line breaking, end ellipsizing and the maxLine
                // limit; the legacy constructor gets none of these.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    staticLayout = StaticLayout.Builder.obtain(spanText, 0, spanText.length(), textPaint, Math.round(width))
                            .setAlignment(mLayoutAlignment)
                            .setLineSpacing(1.0f, 1.0f)
                            .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .setEllipsizedWidth(Math.round(width))
                            .setIncludePad(true)
                            .setMaxLines(maxLine)
                            .build();
                } else {
                    staticLayout = new StaticLayout(spanText, textPaint,
                            Math.round(width), mLayoutAlignment, 1.0f, 0.0f, true);
                }

                // StaticLayout draws from its own origin, so the canvas is moved to the field
                // corner between save and restore.
                canvas.translate(bounds.left, bounds.top);
                staticLayout.draw(canvas);
                canvas.restore();
            } else {
                String text = (isRequired() ? "*" : "") + this.getLabel();
                // Subtracting half of ascent plus descent from the vertical center puts the glyph
                // box's middle on that center, since ascent is negative.
                canvas.drawText(text, (bounds.left + (bounds.right - bounds.left) / 2.0F), (bounds.top + (bounds.bottom - bounds.top) / 2.0F - (textPaint.ascent() + textPaint.descent()) / 2.0F), textPaint);
            }
        }
    }

    /**
     * Builds a new paint on each call; the declined state overrides the requested text color.
     */
    public TextPaint geTextPaint(@ColorInt int textColor) {
        TextPaint textPaint = new TextPaint();
        if (AnnotationDataMgr.getInstance().isDeclined()) {
            textPaint.setColor(Color.parseColor("#BCC2CC"));
        } else {
            textPaint.setColor(textColor);
        }

        textPaint.setAntiAlias(true);

        if (svgElement.getElementType() != 90) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Starts at 30% of the height and steps down by 2 while the label is at least as wide
            // as the field; e.g. height 50 starts at 15 and tries 13, 11 and so on, stopping at 1
            // at the smallest.
            float size = height * 0.30f;
            for (; true; size = size - 2) {
                textPaint.setTextSize(size);
                if (size >= 2 && textPaint.measureText(getLabel()) >= width)
                    continue;
                else
                    break;
            }
            textPaint.setTextSize(size);
        } else {
            // Type 90 takes its size from getWeight() unchanged, since its fitting happens later
            // in draw and drawSelected.
            textPaint.setTextSize(getWeight());
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        return textPaint;
    }

    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint();
            int fillColor = getFieldColor(svgElement.getUniqueId());
            // In sign stage 1 the field's own color is used, falling back to the manager color on
            // -1; in other stages brandingColor is used with the same fallback.
            borderPaint.setColor(AnnotationDataMgr.getInstance().getSignStage() == 1 ? fillColor == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : fillColor :
                    brandingColor == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : brandingColor);
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            // Alpha is set after setColor because setColor replaces the alpha too; 127 is about
            // half opacity.
            borderPaint.setAlpha(128 - 1);
            borderPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        }

        return borderPaint;
    }

    /**
     * Builds a new border paint on every call. The cached borderPaint used by getBorderPaint is
     * left untouched.
     */
    private Paint createBorderPaint() {
        Paint borderPaint = new Paint();
        int fillColor = getFieldColor(svgElement.getUniqueId());
        borderPaint.setColor(fillColor == -1 ? AnnotationDataMgr.getInstance().getFieldColor() : fillColor);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AnnotationDataMgr.getInstance().getResources().getDimensionPixelSize(R.dimen.e_sign_field_default_stroke_width));
        return borderPaint;
    }

    private int withAlpha(float alpha, int baseColor) {
        // Clamps alpha to 0 to 255 and puts it in the top byte; e.g. 0.2 gives 51, shifted left by
        // 24.
        int a = Math.min(255, Math.max(0, (int) (alpha * 255))) << 24;
        // Masking clears the top byte, so the addition below acts as a bitwise OR of alpha and
        // RGB.
        int rgb = 0x00ffffff & baseColor;
        return a + rgb;
    }

    @Override
    public void drawSelected(Canvas canvas) {
        RectF bounds = this.getBounds();
        if (this.svgElement.getElementType() == 120) {
            drawSignStamp(canvas, bounds, true);
        } else if (this.svgElement.getElementType() == 100) {
            final int radius = (int) (1 * scaleFactor);
            // The selected look is a 20% alpha fill under the cached border paint.
            canvas.drawRoundRect(getBounds(), radius, radius, getSelectedEditPaint());
            canvas.drawRoundRect(getBounds(), radius, radius, getBorderPaint());

            int padding = (int) ((width * 0.33 / 2));

            // 0x8000 marks a radio button field
            if ((getFieldFlags() & 0x8000) == 0x8000) {
                Bitmap bitmap = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getmRadioEmptyPath());
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) (bounds.left + padding), (int) (bounds.top + padding), (int) (bounds.right - padding), (int) (bounds.bottom - padding)), new Paint());
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(AnnotationDataMgr.getInstance().getCheckEmptyPath());
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int) (bounds.left + padding), (int) (bounds.top + padding), (int) (bounds.right - padding), (int) (bounds.bottom - padding)), new Paint());
            }
        } else {
            final int radius = (int) (2 * scaleFactor);
            if (isPdfChoice()) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                canvas.drawRoundRect(bounds, radius, radius, paint);
            }

            canvas.drawRoundRect(getBounds(), radius, radius, getBorderPaint());

            // In sign stage 4 a PDF-sourced field draws only its border; the fill and text are
            // drawn in every other case.
            if (AnnotationDataMgr.getInstance().getSignStage() != 4 || !isFromPDF()) {
                canvas.drawRoundRect(getBounds(), radius, radius, getSelectedEditPaint());

                TextPaint textPaint = geTextPaint(Color.BLACK);

                if (this.svgElement.getElementType() == 90) {
                    canvas.save();
                    float ht = textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent;
                    int maxLine = (int) (height / ht) < 1 ? 1 : (int) (height / ht);

                    Pair<Boolean, SpannableString> pair = buildLabelSpan(Color.BLACK, Color.parseColor("#616161"));
                    SpannableString spanText = pair.second;
                    // Unlike draw, PDF-sourced fields here also go through the height-based
                    // sizing.
                    if (pair.first) {
                        if (textPaint.getTextSize() >= getHeight()) {
                            textPaint.setTextSize(getHeight());
                        }
                    } else {
                        fitTextToHeight(textPaint, spanText.toString());
                    }

                    StaticLayout staticLayout;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        staticLayout = StaticLayout.Builder.obtain(spanText, 0, spanText.length(), textPaint, Math.round(width))
                                .setAlignment(mLayoutAlignment)
                                .setLineSpacing(1.0f, 1.0f)
                                .setEllipsize(TextUtils.TruncateAt.END)
                                .setEllipsizedWidth(Math.round(width))
                                .setIncludePad(true)
                                .setMaxLines(maxLine)
                                .build();
                    } else {
                        staticLayout = new StaticLayout(spanText, textPaint,
                                Math.round(width), mLayoutAlignment, 1.0f, 0.0f, true);
                    }
                    canvas.translate(bounds.left, bounds.top);
                    staticLayout.draw(canvas);
                    canvas.restore();
                } else {
                    String text = (isRequired() ? "*" : "") + this.getLabel();
                    canvas.drawText(text, (bounds.left + (bounds.right - bounds.left) / 2.0F), (bounds.top + (bounds.bottom - bounds.top) / 2.0F - (textPaint.ascent() + textPaint.descent()) / 2.0F), textPaint);
                }
            }
        }

        // Called for every element type; drawSelectPoint and getHandles decide whether anything
        // appears.
        this.drawSelectPoint(canvas);
    }

    @NonNull
    private Pair<Boolean, SpannableString> buildLabelSpan(int textColor, int bgColor) {
        Pair<Boolean, SpannableString> pair;
        Map<String, List<Variables>> draftMap;
        String draftValue = getParseDraftValue();
        // PDF-sourced fields with no DDR value skip variable substitution and always return false.
        if (isFromPDF() && !DDRUtil.hasDDRValue(getId(), getUniqueId())) {
            if (AnnotationDataMgr.getInstance().getSignStage() == 1 && !TextUtils.isEmpty(draftValue) && this.svgElement.getElementType() == 90) {
                pair = Pair.create(false, new SpannableString(draftValue));
            } else if ((AnnotationDataMgr.getInstance().getSignStage() == 1 || AnnotationDataMgr.getInstance().getSignStage() == 2) && this.svgElement.getElementType() == 90 && !TextUtils.isEmpty(getDraftValue())) {
                pair = Pair.create(false, new SpannableString(getLabel()));
            } else {
                String label = this.getLabel();
                if (isRequired()) {
                    label = "*" + label;
                }

                if (!TextUtils.isEmpty(getOptions())) {
                    SpannableString spannableString = new SpannableString(label);
                    // A non-empty options string makes the whole label one option-styled span
                    // sized to the field.
                    spannableString.setSpan(new PDFOptionBackgroundSpan(textColor, 3, width, height, bgColor), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    pair = Pair.create(false, spannableString);
                } else {
                    pair = Pair.create(false, new SpannableString(label));
                }
            }
        } else {
            draftMap = new HashMap<>();
            if (AnnotationDataMgr.getInstance().getSignStage() == 1 && !TextUtils.isEmpty(draftValue) && this.svgElement.getElementType() == 90) {
                draftMap.put(draftValue, new ArrayList<>());
            } else if ((AnnotationDataMgr.getInstance().getSignStage() == 1 || AnnotationDataMgr.getInstance().getSignStage() == 2) && this.svgElement.getElementType() == 90 && !TextUtils.isEmpty(getDraftValue())) {
                draftMap.put(getLabel(), new ArrayList<>());
            } else {
                // Falls back to DDRUtil, which maps a display label to the variables it
                // references.
                draftMap = DDRUtil.getDDRLabelForEsign(getId(), getLabel(), getUniqueId(), getContents(), draftValue);
            }

            String draftLabel = null;
            List<Variables> list = null;
            if (!draftMap.isEmpty()) {
                // Only the first entry the iterator yields is used; any other entries are ignored.
                Map.Entry<String, List<Variables>> entry = draftMap.entrySet().iterator().next();
                draftLabel = entry.getKey();
                list = entry.getValue();
            }

            if (draftLabel == null) {
                // An empty map yields empty text rather than null, so callers can always build a
                // layout.
                return Pair.create(false, new SpannableString(""));
            }

            if (list != null && !list.isEmpty()) {
                SpannableString spannableString = new SpannableString(draftLabel);
                Iterator<Variables> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Variables variables = iterator.next();
                    String key = "${" + variables.getName() + "}";
                    int index = -1;
                    String name;
                    // Starting at index -1 makes the first search begin at 0; each later search
                    // starts one past the last match, so every occurrence of the placeholder gets
                    // its own span.
                    while ((index = draftLabel.indexOf(key, index + 1)) != -1) {
                        int end = index + key.length();
                        float textSize = width;
                        if (variables.is_source_deleted()) {
                            // Deleted sources show "..." and an empty label shows "undefined"
                            // instead of the raw placeholder.
                            name = "...";
                        } else {
                            name = TextUtils.isEmpty(variables.getLabel()) ? "undefined" : variables.getLabel();
                        }
                        // The span's source text is "parent / source" when a parent name exists,
                        // otherwise just the source name.
                        String sourceName = TextUtils.isEmpty(variables.getParent_source_name()) ? variables.getSource_name() : variables.getParent_source_name() + " / " + variables.getSource_name();
                        spannableString.setSpan(new RoundedBackgroundSpan(Color.WHITE, Color.BLACK, textSize, sourceName, name, this.scaleFactor), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                pair = Pair.create(true, spannableString);
            } else {
                boolean isLabel = true;
                // A label equal to the plain label gets an arrow suffix and flag false, which
                // sends it through fitTextToHeight in the draw methods.
                if (draftLabel.equals(getLabel())) {
                    isLabel = false;
                    if (isHasSingleLineFlag()) {
                        draftLabel = (isRequired() ? "*" : "") + draftLabel + " →";
                    } else if (isHasMultiLinesFlag()) {
                        draftLabel = (isRequired() ? "*" : "") + draftLabel + " ↓";
                    } else if (!(height / this.scaleFactor <= 14.05)) {
                        draftLabel = (isRequired() ? "*" : "") + draftLabel + " ↓";
                    } else {
                        draftLabel = (isRequired() ? "*" : "") + draftLabel + " →";
                    }
                }
                SpannableString spannableString = new SpannableString(draftLabel);
                pair = Pair.create(isLabel, spannableString);
            }
        }
        return pair;
    }

    private void fitTextToWidth(TextPaint textPaint, String label) {
        // Starts at 9 × scaleFactor and shrinks by one scaled unit until the label fits, with a
        // floor of 6 × scaleFactor; e.g. scaleFactor 2 tries 18, 16, 14, then stops at 12.
        textPaint.setTextSize(9f * scaleFactor);
        float textWidth = textPaint.measureText(label);
        while (textWidth > this.width) {
            if (textPaint.getTextSize() - 1 * scaleFactor <= 6f * scaleFactor) {
                textPaint.setTextSize(6f * scaleFactor);
                return;
            }
            textPaint.setTextSize(textPaint.getTextSize() - 1 * scaleFactor);
            textWidth = textPaint.measureText(label);
        }
    }

    private TextPaint fitTextToHeight(TextPaint textPaint, String label) {
        // The plain label is left at its current size; buildLabelSpan appends an arrow to it, so
        // those strings differ and are still fitted.
        if (getLabel().equals(label)) {
            return textPaint;
        }

        textPaint.setTextSize(9f * scaleFactor);
        // Single-line fitting applies when the single-line flag is set or the unscaled height is
        // at most 14.05 without the multi-line flag; otherwise the wrapped layout height is
        // fitted.
        if (isHasSingleLineFlag() || (height / this.scaleFactor <= 14.05 && !isHasMultiLinesFlag())) {
            float textWidth = textPaint.measureText(label);
            while (textWidth > this.width) {
                if (textPaint.getTextSize() - 1 * scaleFactor <= 6f * scaleFactor) {
                    textPaint.setTextSize(6f * scaleFactor);
                    return textPaint;
                }
                textPaint.setTextSize(textPaint.getTextSize() - 1 * scaleFactor);
                textWidth = textPaint.measureText(label);
            }
        } else {
            StaticLayout staticLayout = new StaticLayout(label, textPaint, (int) width, mLayoutAlignment, 1.0f, 0.0f, true);
            // Rebuilds the layout after each one-step shrink, because a StaticLayout keeps the
            // measurements taken when it was built.
            while (staticLayout.getHeight() > height) {
                if (textPaint.getTextSize() - 1 * scaleFactor <= 6f * scaleFactor) {
                    textPaint.setTextSize(6f * scaleFactor);
                    return textPaint;
                }
                textPaint.setTextSize(textPaint.getTextSize() - 1 * scaleFactor);
                staticLayout = new StaticLayout(label, textPaint, (int) width, mLayoutAlignment, 1.0f, 0.0f, true);
            }
        }
        return textPaint;
    }

    @Override
    protected void drawSelectPoint(Canvas canvas) {
        // Sign stage 3 draws no handles.
        if (AnnotationDataMgr.getInstance().getSignStage() == 3) {
            return;
        }

        List<PointF> handles = getHandles();
        if (handles != null) {
            Iterator<PointF> it = handles.iterator();

            while (it.hasNext()) {
                PointF handle = it.next();
                // The handle bitmap is decoded again for each handle on every draw, then centered
                // on the handle point.
                Bitmap bitmap = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance().getResources(), R.drawable.resize_handler);
                canvas.drawBitmap(bitmap, handle.x - bitmap.getWidth() / 2, handle.y - bitmap.getHeight() / 2, new Paint());
            }

        }
    }

    @Override
    public List<PointF> getHandles() {
        List<PointF> handles = new ArrayList<>();
        if (!handlesVisible) {
            return handles;
        }

        // Sign stage 2 and type 100 fields get no handle even when handles are visible.
        if (AnnotationDataMgr.getInstance().getSignStage() == 2 || this.svgElement.getElementType() == 100) {
            return handles;
        }

        // The only handle is the top-right corner.
        handles.add(new PointF(this.x + this.width, this.y));
        return handles;
    }

    @Override
    public void moveHandle(float x, float y) {
        // The selected handle is matched to a corner by exact float equality, and the opposite
        // corner stays fixed; if none matches, only the handle position changes.
        if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y) {
            this.width = this.width + mSelectedHandle.x - x;
            this.height = this.height + mSelectedHandle.y - y;
            this.x = x;
            this.y = y;
        } else if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y + this.height) {
            this.width = this.width + mSelectedHandle.x - x;
            this.height = this.height - mSelectedHandle.y + y;
            this.x = x;
        } else if (mSelectedHandle.x == this.x + this.width && mSelectedHandle.y == this.y) {
            this.width = this.width - mSelectedHandle.x + x;
            this.height = this.height + mSelectedHandle.y - y;
            this.y = y;
        } else if (mSelectedHandle.x == this.x + this.width && mSelectedHandle.y == this.y + this.height) {
            this.width = this.width - mSelectedHandle.x + x;
            this.height = this.height - mSelectedHandle.y + y;
        }
        // The path is rebuilt before the handle is stored, so the next call's equality checks
        // compare against the resized corners.
        generatePath();
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;

    }

    @Override
    public RectF getBounds() {
        // Builds the path on demand; if it is still null the bounds stay an empty RectF.
        if (null == path) {
            generatePath();
        }

        RectF bounds = new RectF();
        if (null != path) {
            path.computeBounds(bounds, true);
        }

        // With a stroke color set, the bounds grow by strokeWidth on every side so the outline is
        // included.
        if (this.getStrokeColor() != null) {
            float sw = strokeWidth;
            bounds.inset(-sw, -sw);
        }

        return bounds;
    }

    /**
     * Shares mEditPaint with getEditPaint and overwrites its color on each call, this time at 20%
     * alpha (51), so whichever method ran last decides the color.
     */
    protected Paint getSelectedEditPaint() {
        if (mEditPaint == null) {
            mEditPaint = new Paint();
            mEditPaint.setAntiAlias(true);
            mEditPaint.setStyle(Paint.Style.FILL);
            mEditPaint.setColor(withAlpha(0.9f, AnnotationDataMgr.getInstance().getFieldColor()));
        }

        if (AnnotationDataMgr.getInstance().isDeclined()) {
            mEditPaint.setColor(Color.parseColor("#F0F2F5"));
        } else {
            @ColorInt int fillColor = getFieldColor(svgElement.getUniqueId());
            mEditPaint.setColor(fillColor == -1 ? withAlpha(0.2f, AnnotationDataMgr.getInstance().getFieldColor()) : withAlpha(0.2f, fillColor));
        }

        return mEditPaint;
    }

    public void setBrandingColor(int brandingColor) {
        this.brandingColor = brandingColor;
    }

    @Override
    public boolean isRequired() {
        // Fields whose elementType is 110, 130, 140, 150 or 160 are never required, which also
        // drops the "*" prefix from their labels.
        if (elementType == 110 || elementType == 140 || elementType == 150 || elementType == 130 || elementType == 160) {
            return false;
        }

        return super.isRequired();
    }
}
