/*
 * Measures and draws an option span at three maximum widths to check how the text is cut to leave
 * room for its drop-down icon. With ample room the full option shows. With room for the icon plus
 * "Opt...", that ellipsized form shows. With the icon plus one unit, no text is drawn. TextCanvas
 * collects the drawn strings.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.util.DDRUtilTest.TextCanvas;
import com.belrazo.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PDFOptionBackgroundSpanTest {

    @Test
    public void anOptionIsCutToLeaveRoomForItsDropDownIconOrLeftOutWhenNoneIsLeft() {
        AnnotationDataMgr.getInstance().setResources(RuntimeEnvironment.getApplication().getResources());
        float scale = AnnotationDataMgr.getInstance().getScale();
        AnnotationDataMgr.getInstance().setScale(2.5f);
        Drawable icon = AnnotationDataMgr.getInstance().getResources().getDrawable(R.drawable.ic_dropdown_close);
        // The icon's width when drawn 10 high. Each maximum width below is built from it.
        float iconWidth = icon.getIntrinsicWidth() * 10f / icon.getIntrinsicHeight();
        Paint paint = new Paint();
        String option = "Option number one";
        List<String> sizes = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        // The third width leaves one unit beside the icon, too little for any text.
        for (float maxWidth : new float[]{1000, iconWidth + paint.measureText("Opt..."), iconWidth + 1}) {
            PDFOptionBackgroundSpan span = new PDFOptionBackgroundSpan(0, 3, maxWidth, 10, 0);
            sizes.add(String.valueOf(span.getSize(paint, option, 0, option.length(), null)));
            TextCanvas canvas = new TextCanvas();
            span.draw(canvas, option, 0, option.length(), 0, 0, 20, 40, paint);
            shown.add(String.join("", canvas.texts));
        }
        // Restored once drawing is done, before any assertion can fail.
        AnnotationDataMgr.getInstance().setScale(scale);
        // The padding is 3 times the scale, truncated.
        assertEquals(String.valueOf((int) (3 * 2.5f) + (int) paint.measureText(option)), sizes.get(0));
        // When the cap applies, the claimed size is iconWidth + 1 truncated to an int.
        assertEquals(String.valueOf((int) (iconWidth + 1)), sizes.get(2));
        assertEquals(List.of(option, "Opt...", ""), shown);
    }
}
