/*
 * Checks that PdfPageContainer renders one page of an imported PDF into its background bitmap,
 * renders it again larger when a zoom gesture ends, and renders again after the view is detached
 * and reattached. Each test builds a two-page PDF with PDFBox and imports it through
 * FileImportInteractorImpl to get BinderPages. It opens a container on one page with helpers
 * shared with ImagePageContainerTest. It then polls with await until the background bitmap appears
 * or changes, because rendering does not finish within the calling step.
 */
package com.belrazo.binder.ui.page.pdf;

import static com.belrazo.binder.model.interactor.FileImportInteractorImplTest.importer;
import static com.belrazo.binder.model.interactor.FileImportInteractorImplTest.made;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.await;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.background;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.child;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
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
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfPageContainerTest {

    /**
     * A two-page PDF as PDFBox saves it (compressed): 200 x 100 points whose left half is black,
     * then 100 x 300 points.
     */
    public static String pdf(String name) throws IOException {
        // The file goes in the Robolectric application's cache directory under the caller's name,
        // so the two tests write separate files.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            // PDF units are points with the origin at the bottom left, so the 100 x 100 rectangle
            // covers the left half of this 200-point-wide page; with no colour set, the fill is
            // black.
            PDPage page = new PDPage(new PDRectangle(200, 100));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            // This page is 1:3, width to height, which the first test checks as height = 3 x
            // width.
            document.addPage(new PDPage(new PDRectangle(100, 300)));
            document.save(file);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void eachPageOfAPdfRendersAloneAndRendersAgainWhenZoomed() throws Exception {
        FileImportInteractorImpl files = importer("pdf-page@example.com");
        String path = pdf("two.pdf");
        // The test reads index 0 as the 200 x 100 page and index 1 as the 100 x 300 page.
        List<BinderPage> pages = made(done -> files.createPdfFile(null, path, "two.pdf", 0, 0, null, null, false, null, done)).getPages();

        PdfPageContainer second = open(new PdfPageContainer(RuntimeEnvironment.getApplication(), false), pages.get(1));
        await(() -> background(second) != null);
        // Only the ratio is asserted, since the fitted size depends on the layout that open gives
        // the container.
        assertEquals(3 * background(second).getWidth(), background(second).getHeight());

        PdfPageContainer container = open(new PdfPageContainer(RuntimeEnvironment.getApplication(), false), pages.get(0));
        await(() -> background(container) != null);
        Bitmap fitted = background(container);
        // At the fitted size the 200 x 100 page comes out 1000 x 500, five pixels per point.
        assertEquals(1000, fitted.getWidth());
        assertEquals(500, fitted.getHeight());
        // With 1000 pixels across, x = 250 lies in the black left half (below 500) and x = 750 in
        // the unpainted right half.
        assertEquals(Color.BLACK, fitted.getPixel(250, 250));
        assertEquals(Color.WHITE, fitted.getPixel(750, 250));

        BackgroundLayer layer = child(container, BackgroundLayer.class);
        // The zoom alone does not render; the new bitmap comes only after onScaleEnd, so the await
        // waits for a bitmap other than the fitted one, twice as wide: 2000.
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
        // The height is capped in step with the width, keeping 2:1: 4000 x 2000.
        assertEquals(2000, largest.getHeight());
        // Ending a gesture again at the capped scale must leave the same bitmap object in place.
        container.onScaleEnd(null);
        await(() -> background(container) != largest);
        assertSame(largest, background(container));
    }

    @Test
    public void aPageTakenOffTheScreenAndPutBackRendersAgain() throws Exception {
        FileImportInteractorImpl files = importer("pdf-again@example.com");
        String path = pdf("again.pdf");
        List<BinderPage> pages = made(done -> files.createPdfFile(null, path, "again.pdf", 0, 0, null, null, false, null, done)).getPages();
        PdfPageContainer container = open(new PdfPageContainer(RuntimeEnvironment.getApplication(), false), pages.get(0));
        await(() -> background(container) != null);
        ViewGroup parent = (ViewGroup) container.getParent();
        parent.removeView(container);
        // With 1000 x 600 the 2:1 page is bounded by its width: 1000 wide gives 500 high, which
        // fits under 600, so the bitmap is 1000 wide again.
        parent.addView(container, new ViewGroup.LayoutParams(1000, 600));
        await(() -> background(container) != null);
        assertEquals(1000, background(container).getWidth());
    }
}
