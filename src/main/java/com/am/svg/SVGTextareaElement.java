/*
 * Models a text box that is written out as an SVG textArea tag, drawn on an Android Canvas, and
 * copied into sign elements. Its state is a rectangle (x, y, width, height), font settings, the
 * text contents, a placeholder label and form-field metadata. tagGenerate builds the tag in a
 * fixed order: geometry and placeholder, the optional singleline and autoFill attributes, the
 * style from svgAttributes, the field attributes, then the leftover extra attributes and the
 * escaped contents. draw calls initPaint to set up the shared mTextPaint, then lays the text out
 * with StaticLayout, either as an outline or as a fill. translate and scale change the geometry,
 * rebuild the path and push the new values to the sign copy made by generateSvgSignElement.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.widget.PDFOptionBackgroundSpan;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Locale;
import java.util.Map;

public class SVGTextareaElement extends SvgElement {

	public static final float DEFAULT_SIGN_TEXT_HEIGHT = 14;

	float x,y,width,height;
	String fontName = null;
	String align = null;
	String fontWeight = null;
	String fontStyle = null;
	/**
	 * Font size in pixels. initPaint passes it to setTextSize, svgAttributes writes it truncated
	 * to an int, and scale multiplies it along with the geometry.
	 */
	float	weight;
	String verticalAlign = null;

	String contents = "";
	String label = "";

	protected Paint mEditPaint;

	protected Paint mStrokePaint;
	protected TextPaint mTextPaint;
	/**
	 * Derived from align by setAlign; copyWithElement copies both so they stay consistent without
	 * remapping.
	 */
	protected Layout.Alignment mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
	/**
	 * Recomputed on every initPaint call; when true, draw renders outlined text instead of filled
	 * text.
	 */
	protected boolean mNeedStroke;
	private boolean verticalCenter = false;
	/**
	 * Corner radius of the translucent selection background drawn by drawSelected and
	 * drawBackgroundForSelect.
	 */
	protected int	mBackgroundRound = 20;
	/**
	 * Drawing flags read only by draw. Unlike the singleLine string below, they are not copied by
	 * copyWithElement and not serialized.
	 */
	protected boolean mSingleLine = false;
	/**
	 * Holds "1" or "0" when set; isHasSingleLineFlag and isHasMultiLinesFlag test these exact
	 * strings.
	 */
	String singleLine;
	protected boolean mAutoTruncate = false;
	protected boolean mAutoTruncateAtEnd = false;

	/**
	 * Maps null to "" so the style attributes come out empty rather than holding the text null
	 * that String.format prints for a null argument.
	 */
	private String stringOrEmpty(String s){
	    if(s == null){
	        s = "";
        }
        return s;
    }

	/**
	 * Every attribute here is optional and is appended only when set, each followed by a space. An
	 * empty result tells tagGenerate to skip the separating blank. String values are XML-escaped;
	 * the numeric ones are written as they are.
	 */
	private String buildFieldAttributes() {
		StringBuffer out = new StringBuffer();

		if (!TextUtils.isEmpty(options)) {
			// escape the options because they might contain reserved XML characters
			out.append("options=\"" + StringEscapeUtils.escapeXml(options) + "\" ");
		}

		if (isHasFlags()) {
			out.append("fieldFlags=\"" + fieldFlags + "\" ");
		}

		if (!TextUtils.isEmpty(dateFormat)) {
			out.append("dateFormat=\"").append(StringEscapeUtils.escapeXml(dateFormat)).append("\" ");
		}

		if (!TextUtils.isEmpty(fieldName)) {
			out.append("fieldName=\"" + StringEscapeUtils.escapeXml(fieldName) + "\" ");
		}

		if (!TextUtils.isEmpty(fieldExportValue)) {
			out.append("fieldExportValue=\"" + StringEscapeUtils.escapeXml(fieldExportValue) + "\" ");
		}

		// Written only for the value 1; any other value leaves the attribute out.
		if (fromPDFForm == 1) {
			out.append("fromPDFForm=\"" + fromPDFForm + "\" ");

		}
		return out.toString();
	}

	/**
	 * Mirrors geometry, weight, contents and scaleFactor onto the copy stored by
	 * generateSvgSignElement. Font, colour and alignment are not mirrored. This does nothing until
	 * that copy exists.
	 */
	private void syncToSignElement() {
		SVGTextareaElement v = this.mSvgSignElement;
		if(v != null) {
			v.setX(x);
			v.setY(y);
			v.setWidth(width);
			v.setHeight(height);
			v.setWeight(weight);
			v.setContents(contents);
			v.scaleFactor = scaleFactor;
		}
	}

	/**
	 * The cast throws ClassCastException unless element is an SVGTextareaElement. Paints,
	 * mNeedStroke and the boolean drawing flags are not copied; paint settings are rebuilt from
	 * the copied fields on the next initPaint.
	 */
	@Override
	public void copyWithElement(SvgElement element){
		super.copyWithElement(element);
		SVGTextareaElement textElement = (SVGTextareaElement)element ;
		x  = textElement.x;
		y  = textElement.y;
		width = textElement.width;
		height = textElement.height;
		fontName =textElement.fontName;
		align = textElement.align;
		mLayoutAlignment = textElement.mLayoutAlignment;
		fontWeight = textElement.fontWeight;
		fontStyle = textElement.fontStyle;
		weight = textElement.weight;
		contents = textElement.contents;
		label = textElement.label;
		verticalCenter = textElement.verticalCenter;
		verticalAlign = textElement.verticalAlign;

		autoFill = textElement.autoFill;
		dateFormat = textElement.dateFormat;
		fieldFlags = textElement.fieldFlags;
		hasFlags = textElement.hasFlags;
		formFieldGroupID = textElement.formFieldGroupID;
		fieldName  = textElement.fieldName;
		options = textElement.options;
		fieldExportValue = textElement.fieldExportValue;
		fromPDFForm = textElement.fromPDFForm;
		singleLine = textElement.singleLine;
	}

	@Override
	public Type getType() {
		return Type.svgText;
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

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public String getFontname() {
		return fontName;
	}

	public void setFontname(String fontname) {
		this.fontName = fontname;
	}

	public void setSingleline(String singleline) {
		this.singleLine = singleline;
	}

	public String getSingleline(){
		return this.singleLine;
	}

	public String getAlign() {
		return align;
	}

	/**
	 * null and "start" give ALIGN_NORMAL, "center" gives ALIGN_CENTER, and "right" or "end" give
	 * ALIGN_OPPOSITE. Only "end" is matched case-insensitively, so "Center" or any unknown value
	 * is still stored in align but leaves mLayoutAlignment at its previous value.
	 */
	public void setAlign(String align) {
		this.align = align;
		if(align == null) {
			mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
		} else {
			if(align.equals("start")) {
				mLayoutAlignment = Layout.Alignment.ALIGN_NORMAL;
			} else if(this.align.equals("center")) {
				mLayoutAlignment = Layout.Alignment.ALIGN_CENTER;
			} else if(this.align.equals("right")) {
				mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
			} else if(this.align.equalsIgnoreCase("end")) {
				mLayoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
			}
		}
	
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public void setFontStyle(String fontstyle) {
		this.fontStyle = fontstyle;
	}

	public String getFontStyle() {
		return this.fontStyle;
	}
	
	public void setFontWeight(String weight) {
		this.fontWeight = weight;
	}
	
	public String getFontWeight() {
		return this.fontWeight;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getOptions() {
		return this.options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	/**
	 * Locale.US keeps a dot as the decimal separator whatever the device locale is. stroke-opacity
	 * is alpha over 255, for example 128 gives 0.501961. font-size is truncated, so a weight of
	 * 12.7 gives 12. PDF elements take it from getAdapterTextSize, which subclasses can override.
	 */
	@Override
	public String svgAttributes() {
		StringBuffer out = new StringBuffer();

		String strStroke = "none";
		// Stroke is written as none unless the width is positive and the colour is neither null
		// nor the Integer.MIN_VALUE sentinel.
		if(this.getStrokeWidth()>0 && this.getStrokeColor() != null && this.getStrokeColor() != Integer.MIN_VALUE) {
			strStroke = StyleSheet.color2SVGColor(this.getStrokeColor());
		} 
		out.append(String.format(Locale.US, "style=\"" +
							"fill:%s;" +
							"stroke:%s;" +
							"stroke-width:%s;" +
							"stroke-opacity:%f;" +
							"font-family:%s;" +
							"font-weight:%s;" +
							"font-style:%s;" +
							"font-size:%d;" +
							"vertical-align:%s;" +
							"text-align:%s" +
							"\"",
							StyleSheet.color2SVGColor(this.getFillColor()),
							strStroke,
							this.getStrokeWidth()+"px",
							this.getStrokeAlpha()/255.0f,
							StringEscapeUtils.escapeXml(stringOrEmpty(this.getFontname())),
							StringEscapeUtils.escapeXml(stringOrEmpty(this.getFontWeight())),
							StringEscapeUtils.escapeXml(stringOrEmpty(this.getFontStyle())),
							isFromPDF()?(int)this.getAdapterTextSize():(int)this.getWeight(),
							StringEscapeUtils.escapeXml(stringOrEmpty(this.getVerticalAlign())),
							StringEscapeUtils.escapeXml(stringOrEmpty(this.getAlign()))
							));
		return out.toString();
	}

	/**
	 * Removes the reserved keys from otherAttributes itself, so the map stays pruned after this
	 * call. Only values are escaped; keys are written as stored. The result has a leading blank
	 * before the first pair and a trailing blank after each pair.
	 */
	@Override
	public String otherSVGAttributeString() {
		if(this.otherAttributes == null) {
			return "";
		} else if(this.otherAttributes.size() == 0) {
			return "";
		}

		// drop the reserved attributes, they are written by tagGenerate()
		this.otherAttributes.remove("x");
		this.otherAttributes.remove("y");
		this.otherAttributes.remove("width");
		this.otherAttributes.remove("height");
		this.otherAttributes.remove("placeholder");
		this.otherAttributes.remove("formExportValue");
		this.otherAttributes.remove("options");
        this.otherAttributes.remove("fieldExportValue");
        this.otherAttributes.remove("fieldFlags");
        this.otherAttributes.remove("fieldName");
        this.otherAttributes.remove("fromPDFForm");
		this.otherAttributes.remove("singleline");
		this.otherAttributes.remove("autoFill");
		this.otherAttributes.remove("dateFormat");

		if(this.otherAttributes.size() == 0) {
			return "";
		}

		Boolean withBlank = true;
		StringBuffer out = new StringBuffer();
		for(Map.Entry<String, String> e : this.otherAttributes.entrySet()) {
			String key = e.getKey();
			String value = StringEscapeUtils.escapeXml(e.getValue());

			if(withBlank) {
				withBlank = false;
				out.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
			} else {
				out.append(String.format(Locale.US, "%s=\"%s\" ", key, value));	
			}
		}
		return out.toString();
	}

	/**
	 * Only height is rounded, to two decimals. For example 12.345 becomes Math.round(1234.5)/100 =
	 * 12.35, which %f prints as 12.350000. getId never returns null here, so the id attribute
	 * always has a value.
	 */
	@Override
	public String tagGenerate() {
		StringBuffer textTag = new StringBuffer();
		textTag.append(String.format(Locale.US, "<textArea id=\"%s\" x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ",	
				this.getId(),
				this.x,
				this.y,
				this.width,
				Math.round(this.height*100.0f)/100.0f,
				StringEscapeUtils.escapeXml(stringOrEmpty(this.getLabel()))
				 ));

		// singleline is written only when it holds "1" or "0", the element is not from a PDF, and
		// its type is the form text type.
		if(this.isHasSingleLineFlag() || this.isHasMultiLinesFlag()){
			// 90: form text element
			if(!isFromPDF() && this.getElementType() == 90 ){
				textTag.append(" ").append("singleline=\"" + this.singleLine + "\" ");
			}
		}

		if (isAutoFill()) {
			textTag.append("autoFill=\"").append(getAutoFill()).append("\" ");
		}

		// Create attributes String
		textTag.append(this.svgAttributes());
		String data;

		// data is reused, first for the field attributes and then for the contents below.
		if (!TextUtils.isEmpty(data = buildFieldAttributes())) {
			textTag.append(" ");
			textTag.append(data);
		}

		String otherAttrS = this.otherSVGAttributeString();
		if(otherAttrS.length() > 0) {
			textTag.append(" ");
			textTag.append(otherAttrS);
		}

		textTag.append(">");

		// Empty or null contents leave the element body empty, giving <textArea ...></textArea>.
		if (!TextUtils.isEmpty(data = this.getContents())) {
			textTag.append(StringEscapeUtils.escapeXml(data));
		}

		textTag.append("</textArea>");
		return textTag.toString();
	}

	/**
	 * Reuses the existing Path through rewind instead of allocating a new one, then rebuilds the
	 * element rectangle from the current geometry.
	 */
	@Override
	public void generatePath() {
		if(this.path == null) {
			this.path = new Path();
		} else {
			this.path.rewind();
		}
		this.path.addRect(this.x, this.y, this.x + this.width, this.y + this.height, Path.Direction.CCW);
		this.setPath(this.path);
	}

	
	/**
	 * Case-insensitive, so the "bold" written by applyTextTagData matches, while a numeric weight
	 * such as "700" counts as not bold.
	 */
	public boolean isBold() {
		return "Bold".equalsIgnoreCase(this.fontWeight);
	}
	
	public boolean isItalic() {
		return "italic".equalsIgnoreCase(this.fontStyle);
	}

	/**
	 * initPaint runs before the early exits, so the paint is refreshed even when nothing is drawn.
	 * Drawing stops for a failed canDraw, a non-positive width, empty contents (except for PDF
	 * choice fields) or an empty path. Each branch saves the canvas, translates to the box origin
	 * and restores it afterwards, because StaticLayout draws from (0,0).
	 */
	public void draw(Canvas canvas,boolean selected) {
		initPaint();

		if(!this.canDraw()) {
			return;
		}

		if(this.width <= 0) {
			return; // ignore 0 width element
		}

		if(TextUtils.isEmpty(this.getContents()) && !isPdfChoice()) {
			return; // ignore null contents
		}

		if(null == this.path) {
			this.generatePath();
		}

		if(this.path.isEmpty()) {
			return;
		}

        Rect contentRect = new Rect();
        ((Paint) mTextPaint).getTextBounds(this.getContents(), 0, this.getContents().length(), contentRect);
        float textLen = ((Paint) mTextPaint).measureText(this.getContents());
		float x = this.x;
		float y = this.y;
		float layoutWidth = this.width;
        // Widens the layout so a single-line text does not wrap. For example, width 100 with text
        // measuring 140 gives a layout width of 145.
        if(mSingleLine && textLen > layoutWidth && !mAutoTruncateAtEnd){
           layoutWidth=  textLen+5;
        }
		String contents = getContents();
		StaticLayout layout;
		if (mNeedStroke) {

            // Drops one character at a time, appending "..." and measuring again, until the text
            // fits or no characters are left; the shortest result is "...". Where the widening
            // above has already applied, textLen no longer exceeds layoutWidth and nothing is cut.
            if(mAutoTruncate){
                if(textLen > layoutWidth){
                    int charIndex = contents.length();
                    while(textLen > layoutWidth && charIndex > 0){
                        charIndex--;
                        contents = getContents().substring(0,charIndex)+"...";
                        textLen = ((Paint) mTextPaint).measureText(contents);
                    }

                }

            }

			((Paint) mTextPaint).setStyle(Paint.Style.STROKE);
			((Paint) mTextPaint).setStrokeWidth(this.getStrokeWidth());
            ((Paint) mTextPaint).setColor(this.getStrokeColor());

            layout = new StaticLayout(contents, mTextPaint, Math
					.round(layoutWidth), mLayoutAlignment, 1,
					0, false);
			canvas.save();

			// Centres the layout in the box. Height 40 with a layout 20 high moves y down by 10; a
			// layout taller than the box gives a negative offset and starts above it.
			if(verticalCenter || mSingleLine) {
				y = y + (this.height - layout.getHeight()) / 2;
			}
			canvas.translate(x, y);
			layout.draw(canvas);
			canvas.restore();
		} else {
			canvas.save();

			((Paint) mTextPaint).setStyle(Paint.Style.FILL);
            ((Paint) mTextPaint).setColor(this.getFillColor());

			// StaticLayout.Builder is available only from API 23, so older devices use the
			// constructor in the else branch, which has no ellipsizing or line limit.
			if (Build.VERSION.SDK_INT >= 23) {
				CharSequence text = contents;
				// An empty choice is replaced by two spaces so the span has characters to cover
				// and still paints the option background sized to the element.
				if (isPdfChoice()) {
					if (TextUtils.isEmpty(text)) {
						text = "  ";
					}
					SpannableString spannableString = new SpannableString(text);
					spannableString.setSpan(new PDFOptionBackgroundSpan(mTextPaint.getColor(),3,
							this.width, this.height, Color.parseColor("#616161")), 0,
							text.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					text = spannableString;
				}
				StaticLayout.Builder builder = StaticLayout.Builder.obtain(text,0,text.length()
						,mTextPaint,
						mSingleLine?Math.round(layoutWidth):Math.round(this.width)+9)
						.setAlignment(mLayoutAlignment)
						.setLineSpacing(1,1)
						.setIncludePad(true);

				// truncate with an ellipsis to the number of lines that fit into the height
				if(isFromPDF()  || (mAutoTruncateAtEnd && mSingleLine)){
					// ascent is negative, so this is the full line height. maxLines is
					// floor(height / lineHeight) with a minimum of 1: height 50 over 16.4 gives 3,
					// and height 10 gives 0, which is raised to 1.
					float lineHeight = mTextPaint.getFontMetrics().descent -mTextPaint.getFontMetrics().ascent;
					int maxLines = (int) (height / lineHeight)<1 ? 1:(int) (height / lineHeight);
					builder.setEllipsize(TextUtils.TruncateAt.END).setEllipsizedWidth(Math.round(this.width))
							.setMaxLines( (isPdfSupportSingleLine() || mSingleLine) ? 1 : maxLines);

				}
				layout = builder.build();
			}else{
				layout =new StaticLayout(contents, mTextPaint, Math
						.round(layoutWidth)+9, mLayoutAlignment,1, 0, true);
			}
			// Uses the same centring rule as the stroke branch.
			if(verticalCenter || mSingleLine) {
				y = y + (this.height - layout.getHeight()) / 2;
			}
			canvas.translate(x, y);
			layout.draw(canvas);
			canvas.restore();
		}

	}

	@Override
	public void draw(Canvas canvas) {
		this.draw(canvas,false);
	}

	/**
	 * Creates the paint once, then reapplies every setting on each call so edits to the font,
	 * colour or size take effect on the next draw.
	 */
	protected void initPaint() {

		if(null == this.mTextPaint) {
			mTextPaint = new TextPaint();
		}

		int fontStyle = 0;

		if(isBold() && isItalic()) {
			fontStyle = Typeface.BOLD_ITALIC;
		} else if(isBold()) {
			fontStyle = Typeface.BOLD;
		} else if(isItalic()) {
			fontStyle = Typeface.ITALIC;
		}

		mNeedStroke = false;
		
		// getFillColor in this class returns black instead of null.
		Integer fillColor = this.getFillColor();
		if(fillColor == null) {
			fillColor = this.getStrokeColor();
		}

		if(fillColor != null) {
			mTextPaint.setColor(fillColor);
		}

		// Any stroke colour together with a positive width switches draw to the outline branch.
		if(this.getStrokeColor() != null && this.getStrokeWidth()>0) {
			mNeedStroke = true;
		}

		// A named family also gets fake bold and a -0.25 skew for italic, so the style still shows
		// if the family has no such face.
		if(this.fontName != null && !this.fontName.equals("")) {
			Typeface dcFace = Typeface.create(fontName, fontStyle);
			mTextPaint.setTypeface(dcFace);
			mTextPaint.setFakeBoldText(isBold());
			mTextPaint.setTextSkewX(this.isItalic()?-0.25f:0.0f);
		} else {
			mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, fontStyle));
		}
		

		mTextPaint.setDither(true); 
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(getAdapterTextSize());
	}

	/**
	 * Returns weight here; svgAttributes and initPaint both call it, so an override changes the
	 * drawn size and the serialized PDF font size together.
	 */
	protected float getAdapterTextSize(){
		return this.getWeight();
	}



	/**
	 * Returns 0 for empty contents. Unlike calculateLabelHeight, it initializes the paint only
	 * when none exists yet, so it measures with whatever settings were last applied. Width is
	 * truncated to an int.
	 */
	public int calculateTextHeight() {
		if (!TextUtils.isEmpty(getContents())) {
			if (null == mTextPaint) {
				initPaint();
			}
			StaticLayout layout =new StaticLayout(getContents(), mTextPaint, (int)width,
					mLayoutAlignment,1, 0, true);
			return layout.getHeight();
		}
		return 0;
	}

	/**
	 * Calls initPaint every time, so the label is measured with the current font settings.
	 */
	public int calculateLabelHeight() {

		if(!TextUtils.isEmpty(this.label)) {
		
			initPaint();
			StaticLayout layout = new StaticLayout(this.label, mTextPaint, (int) width,
					mLayoutAlignment, 1, 0, true);
			return layout.getHeight();
		}
		return 0;
	}
	
	/**
	 * Rebuilds the path and updates the sign copy after each shift.
	 */
	@Override
	public void translate(float x, float y) {
		this.x += x;
		this.y += y;
		this.generatePath();
		this.syncToSignElement();
	}

	/**
	 * Scales the font size together with the box; weight 12 with sf 2 becomes 24. Each call
	 * compounds on the previous one.
	 */
	@Override
	public void scale(float sf) {
		super.scale(sf);
		this.x *= sf;
		this.y *= sf;

		this.width *= sf;
		this.height *= sf;
		this.weight *= sf;

		this.generatePath();
		this.syncToSignElement();
	}

	/**
	 * Records the factor only; geometry and weight are left as they are.
	 */
	public void setScale(float sf) {
		this.scaleFactor = sf;
	}
	
	/**
	 * Built on first use, so later changes to the stroke width do not reach it. Alpha 64 of 255
	 * makes the grey fill roughly a quarter opaque.
	 */
	protected Paint getEditPaint() {
		if (mEditPaint == null) {
			mEditPaint = new Paint();
			mEditPaint.setAntiAlias(true);
			mEditPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
			mEditPaint.setStrokeWidth(this.getStrokeWidth());  
			mEditPaint.setColor(Color.GRAY);
			mEditPaint.setAlpha(64);
		}
		return mEditPaint;
	}

	@Override
	protected Paint getStrokePaint() {
		return mStrokePaint;
	}

	@Override
	public void drawSelected(Canvas canvas) {
		canvas.drawRoundRect(getBounds(),mBackgroundRound,mBackgroundRound, getEditPaint());
		draw(canvas,true);
	}


	/**
	 * Rebuilds the path first so it matches the current x, y, width and height.
	 */
	public void drawBackgroundForSelect(Canvas canvas) {
		this.generatePath();
		canvas.drawRoundRect(getBounds(),mBackgroundRound,mBackgroundRound, getEditPaint());
	}


	/**
	 * Both null and "" count as invalid.
	 */
	@Override
	public boolean isValid() {
		return !TextUtils.isEmpty(contents);
	}

	@Override
	public ShapeDrawStyle getShapeDrawStyle() {
 		return ShapeDrawStyle.Text;
 	}

	public Typeface getTypeface() {
		return getTextTagData().getTypeface();
	}

	public void setVerticalCenter(boolean isVerticalCenter) {
		this.verticalCenter = isVerticalCenter;
	}

	public boolean isVerticalCenter() {
		return this.verticalCenter;
	}

	/**
	 * Returns a new snapshot on each call. A null align is reported as "center", so applying the
	 * result back turns a null alignment into a centred one.
	 */
	public TextTagData getTextTagData() {
		TextTagData textTagData = new TextTagData();
		textTagData.mFontColor = getFillColor();
		textTagData.mOutlineColor = getStrokeColor();
		textTagData.mIsFontBold = isBold();
		textTagData.mIsFontItalic = isItalic();
		textTagData.mFontName = this.fontName;
		textTagData.mFontSize = getWeight();
		textTagData.mAlign = this.align != null ? this.align : "center";
		textTagData.mStrokeWidth = getStrokeWidth();
		return textTagData;
	}
	
	/**
	 * A null or Integer.MIN_VALUE outline colour clears the stroke. Bold and italic are stored as
	 * lowercase words, which isBold and isItalic match case-insensitively.
	 */
	public void applyTextTagData(TextTagData textTagData) {
		setFillColor(textTagData.mFontColor);
		if(textTagData.mOutlineColor != null && textTagData.mOutlineColor != Integer.MIN_VALUE) {
			setStrokeColor(textTagData.mOutlineColor);
		} else {
			setStrokeColor(null);
		}
		setFontWeight(textTagData.mIsFontBold ?
				"bold" : "normal");
		setFontStyle(textTagData.mIsFontItalic ?
				"italic" : "normal");
		setWeight(textTagData.mFontSize);
		setFontname(textTagData.mFontName);
		setAlign(textTagData.mAlign);
		this.setStrokeWidth(textTagData.mStrokeWidth);
	}

	@Override
	public Integer getFillColor() {
		// default to black when no fill color is set
		return (super.getFillColor() == null) ? Color.BLACK : super.getFillColor();
	}
	
	/**
	 * Each conversion creates a fresh element and copies this one's state into it; toSignText also
	 * sets the weight explicitly.
	 */
	public SvgSignDateElement toSignDate() {
		SvgSignDateElement en = new SvgSignDateElement();
		en.copyWithElement(this);
		return en;
	}

	public SvgSignFullNameElement toFullName() {
		SvgSignFullNameElement en = new SvgSignFullNameElement();
		en.copyWithElement(this);
		return en;
	}

	public SvgSignEmailElement toEmail() {
		SvgSignEmailElement en = new SvgSignEmailElement();
		en.copyWithElement(this);
		return en;
	}

	public SvgSignPhoneNumberElement toPhoneNumber() {
		SvgSignPhoneNumberElement en = new SvgSignPhoneNumberElement();
		en.copyWithElement(this);
		return en;
	}

	public SvgSignUserTitleElement toUserTitle() {
		SvgSignUserTitleElement en = new SvgSignUserTitleElement();
		en.copyWithElement(this);
		return en;
	}

	public SvgSignUserIdElement toUserId() {
		SvgSignUserIdElement en = new SvgSignUserIdElement();
		en.copyWithElement(this);
		return en;
	}

	public SvgSignTextElement toSignText() {
		SvgSignTextElement v = new SvgSignTextElement();
		v.copyWithElement(this);
		v.setWeight(this.weight);
		return v;
	}

	/**
	 * Builds the sign copy that translate and scale later keep in sync through syncToSignElement.
	 * The copy always gets start alignment, no vertical centring, a fixed fill colour and zero
	 * stroke. Its label comes from the annotation data manager according to the element type; the
	 * form text type keeps its own label when one is set, and types without a case get no label
	 * here.
	 */
	@Override
	public void generateSvgSignElement() {
		int elementType = this.getElementType();
		SvgSignElement v = new SvgSignElement(this);
		v.setVerticalCenter(false);

		v.setWeight(weight);
		v.setUniqueId(getUniqueId());
		v.setId(getId());

		v.setX(x);
		v.setY(y);
		v.setContents(this.contents);
		v.setWidth(this.width);
		v.setHeight(this.height);
		v.setAlign("start");
		v.generatePath();
		v.setFillColor(Color.parseColor("#646466")); //Default Color
		v.setStrokeWidth(0);

		v.setOptions(options);
		v.setFormName(fieldName);
		v.setFieldFlags(fieldFlags);
		v.setDateFormat(dateFormat);
		v.setAutoFill(autoFill);
		v.setHasFlags(hasFlags);
        v.setFieldExportValue(fieldExportValue);
        v.setFromPDFForm(fromPDFForm);
		v.setSingleline(singleLine);
		v.scaleFactor = scaleFactor;
		v.setDraftValue(getDraftValue());

		v.setElementType(getElementType());
			switch (elementType) {
				case 110: // full name
					v.setLabel(AnnotationDataMgr.getInstance().getFullNameLabel());
					v.setVerticalAlign("middle");
					break;
				case 140: // email
					v.setLabel(AnnotationDataMgr.getInstance().getEmailLabel());
					v.setVerticalAlign("middle");
					break;
				case 150: // phone number
					v.setLabel(AnnotationDataMgr.getInstance().getPhoneNumberLabel());
					v.setVerticalAlign("middle");
					break;
				case 160: // user title
					v.setLabel(AnnotationDataMgr.getInstance().getUserTitleLabel());
					v.setVerticalAlign("middle");
					break;
				case 130: // user id
					v.setLabel(AnnotationDataMgr.getInstance().getUserIdLabel());
					v.setVerticalAlign("middle");
					break;

				case 80: // sign date
					v.setLabel(AnnotationDataMgr.getInstance().getLabelDate());
					v.setVerticalAlign("middle");
					break;
				case 90: // form text
					String labelText = (TextUtils.isEmpty(this.getLabel()))?AnnotationDataMgr.getInstance().getLabelText():this.getLabel();
					v.setLabel(labelText);
					break;
				default:
					break;
			}

		this.mSvgSignElement = v;
	}

	/**
	 * Moves the box without resizing it. Left and top are clamped first, then right and bottom.
	 * With bounds 0..100, x of -5 becomes 0 and x of 90 with width 30 becomes 70. A box wider than
	 * the bounds ends with its right edge on bounds.right, so x falls below bounds.left.
	 */
	public void adjustSizeToMakeItInScope() {
		RectF bounds = AnnotationDataMgr.getInstance().getDrawableRectF();
		if(bounds.left > this.x)
			this.x = bounds.left;
		if(bounds.top > this.y) 
			this.y = bounds.top;
		if(this.x + this.width > bounds.right) 
			this.x = bounds.right - this.width;
		if(this.y + this.height > bounds.bottom)
			this.y = bounds.bottom - this.height;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getFormName() {
		return fieldName;
	}

	/**
	 * Never returns null; an unset id becomes "".
	 */
	@Override
	public String getId() {
		return TextUtils.isEmpty(super.getId()) ? "" : super.getId();
	}

	@Override
	public void setFormName(String eleName) {
		fieldName = eleName;
	}

	/**
	 * True for a PDF field whose fieldFlags lack bit 0x1000; draw then limits the layout to one
	 * line.
	 */
	public boolean isPdfSupportSingleLine(){
		return isFromPDF() && (getFieldFlags() & 0x1000 ) != 0x1000 ;
	}

	public boolean isTextSingleLine(){
		return false;
	}

	/**
	 * Choice fields are drawn even when empty, using the option background span.
	 */
	public boolean isPdfChoice(){
		return isFromPDF() && !TextUtils.isEmpty(this.getOptions());
	}

	/**
	 * Any value other than "1", including null, is false; isHasMultiLinesFlag below applies the
	 * same rule to "0".
	 */
	public boolean isHasSingleLineFlag(){
		return "1".equals(this.singleLine);
	}

	public boolean isHasMultiLinesFlag(){
		return "0".equals(this.singleLine);
	}


}
