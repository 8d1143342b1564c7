/*
 * Checks the layer that shows position comments on an annotated page: markers at the comments'
 * points, taps passed to the page control, a draggable marker for a new comment, a preview mode,
 * the snapshot preview widget, and marker numbering after a delete. Comments are made through
 * PageProfileInteractorImpl against the in-process CoreServer after a sign-in, and the @After hook
 * signs out. Work the views post to the main looper is run by idling Robolectric's main looper
 * before each check.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImplTest;
import com.belrazo.binder.ui.annotation.pageview.AnnotationHost;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.image.ImagePageContainerTest;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionCommentLayerTest {

    @After
    public void signOut() {
        // Both tests sign in with their own address, so each one signs out after it runs.
        UserBindersInteractorImplTest.leave();
    }

    /**
     * Depth-first search for the first PositionCommentLayer; a view that is not a group skips the
     * loop because the instanceof check is part of its condition, and null comes back if no layer
     * is found.
     */
    private static PositionCommentLayer findLayer(View view) {
        if (view instanceof PositionCommentLayer) {
            return (PositionCommentLayer) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PositionCommentLayer found = findLayer(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sends a one-pointer event at (x, 0) in the view's own coordinates through
     * dispatchTouchEvent, so the view's normal touch handling runs.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void commentsAreShownOnThePageCreatedAtAPointAndPreviewed() throws JSONException {
        UserBindersInteractorImplTest.signIn("position-comments@example.com");
        BinderPage page = new BinderPage();
        page.setObjectId(UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Plans").getBinderId());
        // The page id is the id the server returns for an empty record under "pages" of the new
        // binder.
        page.setId(CoreServer.getInstance().add(page.getObjectId(), "pages", new JSONObject()));
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        profile.init(page, null);
        // The comment sits at (200, 150) with text "Look here"; the other arguments are left null
        // or 0, and the last one, where the second test passes an outcome, is null here.
        profile.createPositionComment(200, 150, "Look here", null, null, 0, null, null, null, null);
        List<BinderPositionComment> comments = new ArrayList<>();
        profile.subscribePositionComments(new Interactor.Callback<List<BinderPositionComment>>() {
            @Override
            public void onCompleted(List<BinderPositionComment> list) {
                comments.addAll(list);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });

        // The comment's marker sits centred on its point; a tap on it opens the comment.
        AnnotationHost host = new AnnotationHost(0);
        PositionCommentLayer layer = findLayer(host.view);
        host.view.showPositionComments(comments);
        // Idling the main looper runs the work the view posted, so the marker exists before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layer.getChildCount());
        View marker = layer.getChildAt(0);
        // Markers are described as "Position" followed by the comment's number, starting at 1.
        assertEquals("Position1", marker.getContentDescription());
        // The left margin is the point's x less 20: 180 for x = 200.
        assertEquals(200 - 20, ((FrameLayout.LayoutParams) marker.getLayoutParams()).leftMargin);
        touch(marker, MotionEvent.ACTION_DOWN, 0);
        touch(marker, MotionEvent.ACTION_UP, 0);
        // assertSame checks that the comment object itself, not a copy, reached the page control's
        // showPositionComment as its first argument.
        assertSame(comments.get(0), host.arguments.get("showPositionComment")[0]);

        // A new comment's marker at (400, 300) is dragged 40 to the right.
        float[] dragged = new float[2];
        // The listener keeps only the last position reported while the marker is dragged.
        host.view.setPositionCommentDragListener(new PositionCommentLayer.PositionCommentDragListener() {
            @Override
            public void onPositionChanged(BinderPositionComment comment, float x, float y) {
            }

            @Override
            public void onDragChanged(float x, float y) {
                dragged[0] = x;
                dragged[1] = y;
            }
        });
        host.view.showCreatePositionComment(400, 300);
        shadowOf(Looper.getMainLooper()).idle();
        // The pending marker is added after the existing one, at index 1.
        View pending = layer.getChildAt(1);
        touch(pending, MotionEvent.ACTION_DOWN, 0);
        touch(pending, MotionEvent.ACTION_MOVE, 20);
        touch(pending, MotionEvent.ACTION_MOVE, 40);
        touch(pending, MotionEvent.ACTION_UP, 40);
        // Two moves of 20 in local x give 400 + 40 = 440, and y stays at 300.
        assertEquals(440f, dragged[0], 0.01f);
        assertEquals(300f, dragged[1], 0.01f);

        // The preview of a comment shows only it, and a tap on its marker opens nothing.
        int opened = host.calls.size();
        host.view.showPositionCommentForPreview(comments.get(0));
        // idleFor also runs work delayed by up to 500 ms, not only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // In preview only the previewed comment's marker is left; the pending marker and the
        // others are gone.
        assertEquals(1, layer.getChildCount());
        touch(layer.getChildAt(0), MotionEvent.ACTION_DOWN, 0);
        touch(layer.getChildAt(0), MotionEvent.ACTION_UP, 0);
        assertEquals(opened, host.calls.size());

        // The snapshot preview covers the view and puts the 44 dp marker over the point.
        PositionCommentPreview preview = new PositionCommentPreview(host.view.getContext());
        preview.layout(0, 0, 400, 300);
        // The preview is laid out at 400 x 300, half the 800 x 600 page, so the point (700, 500)
        // scales to (350, 250); the 44 dp marker is then placed with its centre on that point.
        preview.showPositionComment(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), 1, 800, 600, 700, 500, 0);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) preview.getChildAt(1).getLayoutParams();
        // 350 - 22 = 328 takes a 44 dp marker to measure 44 pixels here.
        assertEquals(350 - 22, at.leftMargin);
        assertEquals(250 - 22, at.topMargin);
    }

    /**
     * Content descriptions of the layer's children in child order, e.g. ["Position2",
     * "Position3"].
     */
    private static List<CharSequence> markers(PositionCommentLayer layer) {
        List<CharSequence> markers = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) {
            markers.add(layer.getChildAt(i).getContentDescription());
        }
        return markers;
    }

    @Test
    public void aDeletedCommentsMarkerGoesAndNoTwoCommentsShareANumber() {
        UserBindersInteractorImplTest.signIn("numbered-comments@example.com");
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(new BinderObject(UserBindersInteractorImplTest.create(new UserBindersInteractorImpl(), "Notes").getBinderId()));
        Outcome<BinderFile> board = new Outcome<>();
        // The board file is created with its other arguments null, 0 or false, and idling lets the
        // outcome get its value before the first page is read.
        files.createWhiteboardFile(null, 0, 0, "board", false, null, board);
        shadowOf(Looper.getMainLooper()).idle();
        BinderPage page = board.value.getFirstPage();
        // The container opens the page; the layer that shows its comments is found inside it.
        ImagePageContainer container = ImagePageContainerTest.open(new ImagePageContainer(RuntimeEnvironment.getApplication()), page);
        PositionCommentLayer layer = findLayer(container);
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        profile.init(page, null);

        Outcome<BinderPositionComment> first = new Outcome<>();
        // The first comment's outcome keeps it so it can be deleted below.
        profile.createPositionComment(100, 100, "one", null, null, 0, null, null, null, first);
        profile.createPositionComment(200, 100, "two", null, null, 0, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Markers are numbered in creation order.
        assertEquals(Arrays.asList("Position1", "Position2"), markers(layer));

        profile.deleteComment(first.value, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the first comment removes its marker, and the remaining one keeps number 2
        // instead of being renumbered.
        assertEquals(Arrays.asList("Position2"), markers(layer));
        profile.createPositionComment(300, 100, "three", null, null, 0, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The new comment gets 3 rather than reusing 1.
        assertEquals(Arrays.asList("Position2", "Position3"), markers(layer));
    }
}
