package com.belrazo.binder.ui.annotation.pageview.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import com.belrazo.binder.ui.annotation.util.DDRUtilTest.TextCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoundedBackgroundSpanTest {

    /** The text the span draws, after it is measured with the width it claims ahead. */
    private static String shown(RoundedBackgroundSpan span, int size) {
        Paint paint = new Paint();
        assertEquals(size, span.getSize(paint, "x", 0, 1, null));
        TextCanvas canvas = new TextCanvas();
        span.draw(canvas, "x", 0, 1, 0, 0, 20, 40, paint);
        return canvas.texts.get(0);
    }

    @Test
    public void theSourceIsCappedBeforeTheLabelAndAloneWhenEvenTheCapDoesNotFit() {
        Paint paint = new Paint();
        float cap = 120 * 0.1f;
        String source = "Intake questionnaire";
        String wide = shown(new RoundedBackgroundSpan(0, 0, 1000, source, "Due date", 0.1f), 33);
        String first = wide.substring(1, wide.indexOf(" / "));
        assertEquals(source.substring(0, first.length() - 3) + "..." + " / Due date}", wide.substring(1));
        assertTrue(paint.measureText(first) <= cap && paint.measureText(first + "x") > cap);
        // The cap leaves no room: only the cut source is shown and the span takes the whole width.
        String narrow = shown(new RoundedBackgroundSpan(0, 0, 30, source, "Due date", 1f), 30);
        assertFalse(narrow.contains("Due"));
        assertEquals("{" + source.substring(0, narrow.length() - 5) + "...}", narrow);
    }
}
