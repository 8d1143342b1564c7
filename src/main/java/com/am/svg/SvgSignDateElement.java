/*
 * Date signature field built on the sign text element: a single-line, centred text field. Its date
 * pattern comes from its own setting, then the group's e-sign setting, then the locale. Drafts are
 * stored as JSON holding the text, its pattern and the user id. They are read back by parsing the
 * text with the saved pattern and formatting it with the current pattern, and auto-filled fields
 * are read-only and excluded from auto-save.
 */
package com.am.svg;

import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SvgSignDateElement extends SvgSignTextElement {
    public SvgSignDateElement() {
        super();
        // Minimum size is 10 by 10. In sign stage 4, text that does not fit is truncated at its
        // end.
        MIN_WIDTH = 10;
        MIN_HEIGHT = 10;
        this.setVerticalAlign("middle");
        this.setAlign("center");
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            mAutoTruncateAtEnd = true;
        }
    }

    @Override
    public int getElementType() {
        return 80;
    }

    @Override
    public String getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    void initSingleLine() {
        mSingleLine = true;
    }

    @Override
    protected boolean shouldCalculateTextHeight() {
        return false;
    }

    @Override
    public float getWeight() {
        // In stages 4 and 1 the weight tracks the box at half its height, so height 30 gives 15.
        // setWeight stores it so that later reads agree.
        if (AnnotationDataMgr.getInstance().getSignStage() == 4 || AnnotationDataMgr.getInstance().getSignStage() == 1) {
            float weight = this.height * 0.5f;
            this.setWeight(weight);
            return weight;
        }
        return super.getWeight();
    }


    @NonNull
    public String getDateFormat() {
        // Falls back from the own dateFormat to the group setting, then the locale's best
        // year-month-day pattern, then dd/MM/yyyy. The result is never empty.
        String format = this.dateFormat;
        if (TextUtils.isEmpty(format)) {
            format = MEPCoreManager.getInstance().getGroupManager().getGroupObject().getESignDateFormat();
        }
        if (TextUtils.isEmpty(format)) {
            format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy.MM.dd");
        }
        if (TextUtils.isEmpty(format)) {
            format = "dd/MM/yyyy";
        }
        return format;
    }

    @Override
    public void adjustSize() {
        initPaint();
        // Measures the text plus a space and one letter as slack.
        String expect = this.getContents() + " " + String.valueOf('A');
        int expW = (int) ((Paint) mTextPaint).measureText(expect);
        RectF pt = AnnotationDataMgr.getInstance().getDrawableRectF();
        // If the measured width would pass the drawable area's right edge, the width is cut to
        // reach that edge and the weight is scaled by the same ratio. For example, expW 200 with
        // 150 left scales the weight by 0.75. Otherwise the width only ever grows.
        if (pt != null && x + expW > pt.right) {
            float newWidth = (int) (pt.right - x);
            setWidth(newWidth);
            setWeight(this.weight * newWidth / expW);
        } else {
            if (expW > width) {
                setWidth(expW);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        if (isAutoFill()) {
            return true;
        }
        return super.isReadOnly();
    }

    @Override
    public boolean isSupportAutoSave() {
        return !isAutoFill();
    }

    @Override
    public String getParseDraftValue() {
        if (TextUtils.isEmpty(getDraftValue())) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(getDraftValue());
            // Outside stage 1, a draft written by another user is not shown.
            if (AnnotationDataMgr.getInstance().getSignStage() != 1 && !MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(jsonObject.optString("userId"))) {
                return "";
            }
            String value = jsonObject.optString("value");
            String dateFormat = jsonObject.optString("dateFormat");
            // A saved pattern lets the date follow the current pattern: the value is parsed with
            // the saved pattern and formatted with createDateFormatter. Without a saved pattern
            // the raw value is returned, and any parse error is logged and yields an empty string.
            if (TextUtils.isEmpty(dateFormat)) {
                return value;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(toPattern(dateFormat), Locale.getDefault());
            Date date = simpleDateFormat.parse(value);
            java.text.DateFormat formatter = createDateFormatter();
            if (formatter != null && date != null) {
                return formatter.format(date);
            }
            return value;
        } catch (Exception e) {
            Log.e("getDraftValue", "getDraftValue failed");
        }
        return "";
    }

    @Override
    public String draftValueGenerate() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", contents);
            jsonObject.put("dateFormat", getDateFormat());
            jsonObject.put("userId", MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
            String value = jsonObject.toString();
            // Also stores the draft on the element. The pattern used to write the date travels
            // with it, so getParseDraftValue can read it back.
            setDraftValue(value);
            return value;
        } catch (Exception e) {
            Log.e("draftValueGenerate", "draftValueGenerate error");
        }
        return "";
    }

    /**
     * Converts a stored pattern to SimpleDateFormat letters. "ll" maps to a month-name pattern,
     * "DD" (when no "DDD" is present) becomes day-of-month "dd", and every "Y" becomes "y".
     * Example: "DD/MM/YYYY" becomes "dd/MM/yyyy".
     */
    private static String toPattern(String format) {
        if (format.equals("ll")) {
            return "MMM dd, yyyy";
        }
        if (format.contains("DD") && !format.contains("DDD")) {
            format = format.replace("DD", "dd");
        }
        return format.replaceAll("Y", "y");
    }

    private SimpleDateFormat createDateFormatter() {
        // Applies the same conversion to the current pattern and returns a non-lenient formatter.
        // An invalid pattern is printed and gives null, in which case getParseDraftValue returns
        // the raw value.
        try {
            String format = getDateFormat();
            if (format.equals("ll")) {
                format = "MMM dd, yyyy";
            } else if (format.contains("DD") && !format.contains("DDD")) {
                format = format.replace("DD", "dd");
            }
            format = format.replaceAll("Y", "y");
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
            formatter.setLenient(false);
            return formatter;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
