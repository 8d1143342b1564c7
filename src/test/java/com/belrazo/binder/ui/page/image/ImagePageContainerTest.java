/*
 * Shows ImagePageContainer in an activity against pages seeded on the CoreServer singleton, and
 * checks what it displays and what it writes back. The static helpers (page, open, png, child,
 * await, background) are public so other page tests can reuse them. Pages and elements are put on
 * the server first, then the container is opened and the main looper is idled or polled so posted
 * and background work can finish. The tests cover backgrounds per page kind, following element
 * additions and deletions, and drawing, moving, erasing, undo and redo reaching the store.
 */
package com.belrazo.binder.ui.page.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.core.R;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePageContainerTest {
    /**
     * The same server instance seeds pages, and the tests read it back to check what the container
     * stored.
     */
    public static final CoreServer SERVER = CoreServer.getInstance();
    /**
     * A 50x40 red-outlined rectangle at 10,10, stored as an element's svg_tag.
     */
    static final String SVG = "<rect x=\"10\" y=\"10\" width=\"50\" height=\"40\" stroke=\"#ff0000\" fill=\"none\"/>";

    /** Signs in and puts a page with the properties in a new binder on the core stand-in. */
    public static BinderPage page(String email, Object... properties) throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), email, "Page", "Viewer", "secret");
        // Each call makes a new binder, so pages from different calls never share elements.
        String binderId = SERVER.newId("binder-");
        JSONObject values = new JSONObject();
        // The properties are read as key and value pairs, so an odd count reads past the end and
        // throws.
        for (int i = 0; i < properties.length; i += 2) {
            values.put((String) properties[i], properties[i + 1]);
        }
        BinderPage page = new BinderPage();
        page.setObjectId(binderId);
        page.setId(SERVER.add(binderId, "pages", values));
        return page;
    }

    /** Shows the container for the page in an activity, as a host app does, and runs what it posts. */
    public static <T extends View> T open(T container, BinderPage page) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page is set as the tag before the view is attached. The fixed 1000x600 size gives it
        // a layout, and idling the looper runs what it posts.
        container.setTag(page);
        activity.setContentView(container, new ViewGroup.LayoutParams(1000, 600));
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    public static String png(int width, int height) throws Exception {
        File file = File.createTempFile("page", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        // A newly created ARGB_8888 bitmap is fully transparent. Only its size matters to the
        // tests, which pass the file path as background_path.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Depth-first search that checks the view itself before its children in order. It returns the
     * first match, or null if there is none.
     */
    public static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = child(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for what background tasks post back. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, checking before each sleep. It
        // returns silently on timeout, so the following assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Bitmap background(View container) {
        BitmapDrawable drawable = (BitmapDrawable) child(container, BackgroundLayer.class).getDrawable();
        // Returns null while the layer has no drawable yet, which is what await polls for.
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void anImagePageShowsItsBackgroundAndFollowsItsElements() throws Exception {
        // Page type 10 takes its background from a 320x240 image file.
        BinderPage page = page("image-page@example.com", "page_type", 10, "width", 320, "height", 240,
                "background_path", png(320, 240));
        String first = SERVER.add(page.getObjectId(), "elements",
                new JSONObject().put("parent", page.getId()).put("svg_tag", SVG).put("svg_tag_type", 1));

        ImagePageContainer container = open(new ImagePageContainer(RuntimeEnvironment.getApplication()), page);

        // The background loads in the background and is posted back, so the test waits for it
        // instead of idling once.
        await(() -> background(container) != null);
        assertEquals(320, background(container).getWidth());
        SvgLayer svg = child(container, SvgLayer.class);
        assertNotNull(svg.getElementById(first));

        String second = SERVER.add(page.getObjectId(), "elements",
                new JSONObject().put("parent", page.getId()).put("svg_tag", SVG).put("svg_tag_type", 1));
        // The element changes are made on the server after the page is open, and one idle is
        // enough for the SVG layer to add the second element and drop the first.
        SERVER.delete(page.getObjectId(), first);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(svg.getElementById(second));
        assertNull(svg.getElementById(first));
    }

    @Test
    public void theBackgroundShownDependsOnThePageKind() throws Exception {
        // A type 0 page with no background path still gets a 300-pixel-wide bitmap, white at its
        // centre pixel.
        BinderPage whiteboard = page("whiteboard-page@example.com", "page_type", 0, "width", 300, "height", 200);
        ImagePageContainer board = open(new ImagePageContainer(RuntimeEnvironment.getApplication()), whiteboard);
        assertEquals(300, background(board).getWidth());
        assertEquals(Color.WHITE, background(board).getPixel(150, 100));

        // A large GIF is not fetched off Wi-Fi: the user starts it with the play button.
        BinderPage gif = page("gif-page@example.com", "page_type", 10, "background_path", png(20, 20));
        SERVER.put(gif.getObjectId(), "gif-resource", new JSONObject().put("content_type", "image/gif")
                .put("content_length", 3 * 1024 * 1024));
        SERVER.put(gif.getObjectId(), gif.getId(), new JSONObject().put("original_resource", "gif-resource"));
        ImagePageContainer player = open(new ImagePageContainer(RuntimeEnvironment.getApplication()), gif);
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_play).getVisibility());
        // The GIF is not loaded, so the background layer has no drawable.
        assertNull(background(player));
    }

    @Test
    public void elementsDrawnChangedAndErasedOnThePageReachTheStore() throws Exception {
        BinderPage page = page("draw-page@example.com", "page_type", 0, "width", 1000, "height", 600);
        ImagePageContainer container = open(new ImagePageContainer(RuntimeEnvironment.getApplication()), page);
        // The proxy answers each call with 0, 0f, false or null by return type, so the container
        // gets neutral answers from its page control.
        container.setPageControl((IPageControl) Proxy.newProxyInstance(IPageControl.class.getClassLoader(),
                new Class[]{IPageControl.class}, (p, m, a) -> m.getReturnType() == float.class ? 0f
                        : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null));
        AnnotationView view = child(container, AnnotationView.class);
        view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Rect);
        // Drags a rectangle from 100,100 to 300,250, and onDrawFinished commits it to the store.
        drag(view, 100, 100, 300, 250);
        view.onDrawFinished();
        List<String> ids = SERVER.children(page.getObjectId(), "elements", page.getId());
        assertEquals(1, ids.size());
        JSONObject stored = SERVER.get(page.getObjectId(), ids.get(0));
        // The stored tag begins with the rectangle's start corner.
        assertTrue(stored.toString(), stored.getString("svg_tag").startsWith("<rect x=\"100\" y=\"100\""));

        view.setShapeDrawTool(ShapeDrawStyle.Select);
        // Dragging 50 down from a point inside the rectangle moves it, so y goes from 100 to 150
        // and x stays at 100.
        drag(view, 200, 175, 200, 225);
        view.onDrawFinished();
        // stored is not fetched again, so this check relies on the object from SERVER.get
        // reflecting the later write.
        assertTrue(stored.toString(), stored.getString("svg_tag").startsWith("<rect x=\"100\" y=\"150\""));

        view.eraseElementById(ids.get(0));
        assertEquals(List.of(), SERVER.children(page.getObjectId(), "elements", page.getId()));

        // Undo brings the rectangle back under a new id; redo erases that one again.
        view.undo();
        // Undo and redo post their store writes, which run when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SERVER.children(page.getObjectId(), "elements", page.getId()).size());
        view.redo();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), SERVER.children(page.getObjectId(), "elements", page.getId()));
    }

    private static void drag(AnnotationView view, float x1, float y1, float x2, float y2) {
        // The drag goes from the start to the midpoint to the end, and the end point is repeated
        // so the up event lands where the last move did.
        float[][] points = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2}, {x2, y2}, {x2, y2}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Each event uses 0 for down time, event time and meta state, and only the action and
            // position vary.
            view.handleTouchEvent(MotionEvent.obtain(0, 0, actions[i], points[i][0], points[i][1], 0));
        }
    }
}
