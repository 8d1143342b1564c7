package com.belrazo.binder.ui.page.pdf;

import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.await;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.background;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.child;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.open;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfPageContainerTest {

    /** A one-page PDF of 200 x 100 points whose left half is black. */
    static String pdf() throws Exception {
        File file = File.createTempFile("page", ".pdf", RuntimeEnvironment.getApplication().getCacheDir());
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            document.save(file);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void aPdfPageRendersItsFirstPageAndRendersAgainWhenZoomed() throws Exception {
        BinderPage page = page("pdf-page@example.com", "page_type", 30, "width", 200, "height", 100,
                "vector_path", pdf());

        PdfPageContainer container = open(new PdfPageContainer(RuntimeEnvironment.getApplication(), false), page);
        await(() -> background(container) != null);
        Bitmap fitted = background(container);
        assertEquals(1000, fitted.getWidth());
        assertEquals(500, fitted.getHeight());
        assertEquals(Color.BLACK, fitted.getPixel(250, 250));
        assertEquals(Color.WHITE, fitted.getPixel(750, 250));

        BackgroundLayer layer = child(container, BackgroundLayer.class);
        layer.scaleTo(2, 0, 0, 0);
        container.onScaleEnd(null);
        await(() -> background(container) != fitted);
        assertEquals(2000, background(container).getWidth());

        // At most 4000 pixels a side: 5 x 1000 is rendered 4000 wide, and zooming on renders no more.
        layer.scaleTo(5, 0, 0, 0);
        container.onScaleEnd(null);
        await(() -> background(container).getWidth() != 2000);
        Bitmap largest = background(container);
        assertEquals(4000, largest.getWidth());
        assertEquals(2000, largest.getHeight());
        container.onScaleEnd(null);
        await(() -> background(container) != largest);
        assertSame(largest, background(container));
    }
}
