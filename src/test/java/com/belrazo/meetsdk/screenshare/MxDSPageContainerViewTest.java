/*
 * Tests attendee annotation on a screen share. A host starts a screen share, and a guest joins it.
 * The guest's attendee view is placed inside an 800x600 MxDSPageContainerView. Touch drags with
 * the line and eraser tools are turned into annotations, which DSProvider records per session key.
 * After the guest quits the share, further drags send nothing. Sessions live in the
 * MxSessionManager singleton, so tearDown quits the guest and force-ends the host.
 */
package com.belrazo.meetsdk.screenshare;

import static com.belrazo.meetsdk.MxSessionTest.quiet;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.example.ExampleApp;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.MxSessionTest.Result;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.meetsdk.share.Size;
import com.belrazo.mxds.DSProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MxDSPageContainerViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by the test and used by tearDown to force-end the host's meeting.
     */
    private MxSessionCoreImpl host;

    @After
    public void tearDown() {
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxSessionManager.getInstance().getSessionProvider().quitSession(null);
        }
        host.forceEndSession(new Result<>());
    }

    /**
     * Sends down, a move to the midpoint, a move to the end, and up, all with the same timestamps.
     * For drag(100, 100, 300, 250), the points are (100,100), (200,175), (300,250) and (300,250).
     * Each event is recycled right after dispatch.
     */
    static void drag(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        float[][] steps = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2}, {x2, y2}, {x2, y2}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], steps[i][0], steps[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void anAttendeeAnnotatesTheShareOnThePageView() throws Exception {
        host = new MxSessionCoreImpl(app, ExampleApp.signIn(app, UUID.randomUUID() + "@share.example.com", "Sam", "Sharer", "pw"), null);
        Result<String> started = new Result<>();
        host.joinSession(new MxSessionProvider.MxSessionConfig(), started, quiet(MxSession.OnSessionEventListener.class));
        // The session key read next is what the guest joins with, and what DSProvider uses to
        // record annotations.
        host.setSessionValid(true);
        String key = host.getSessionId();
        MxSession.initialize(app);
        Result<MxSession> joined = new Result<>();
        MxSession.joinSessionWithUniqueId(key, "client-1", "secret", null, "watcher-" + key, "localhost",
                quiet(MxSession.OnSessionEventListener.class), joined);
        Result<ScreenShareProvider> sharing = new Result<>();
        host.startScreenShare(null, quiet(ScreenShareProvider.OnScreenShareEventListener.class), sharing);
        assertEquals("done", sharing.result);

        Result<ScreenShareProvider> viewing = new Result<>();
        joined.value.joinScreenShare(quiet(ScreenShareProvider.OnScreenShareEventListener.class), viewing);
        assertEquals("done", viewing.result);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MxDSPageContainerView page = new MxDSPageContainerView(activity);
        // Index 0 puts the attendee view first among the page's children, so it is drawn beneath
        // the others.
        page.addView(viewing.value.getAttendeeView(), 0);
        activity.setContentView(page, new ViewGroup.LayoutParams(800, 600));
        // The view is measured and laid out by hand so it has its 800x600 bounds before any touch.
        // With OnPageSize at the same size, touch points equal page points, as the expected
        // Point(100, 100) shows.
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 600);
        page.OnPageSize(new Size(800, 600));

        // This page control answers false to every boolean method and null to the rest.
        page.setPageControl((IPageControl) Proxy.newProxyInstance(IPageControl.class.getClassLoader(),
                new Class<?>[]{IPageControl.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
        page.startEdit();
        page.setAnnotationTool(ShapeDrawStyle.Line);
        page.setColor(0xFFFF0000);
        page.setStrokeWidth(4);
        drag(page, 100, 100, 300, 250);
        page.setAnnotationTool(ShapeDrawStyle.Eraser);
        // A drag that starts and ends at (200,175) puts all four events on the midpoint of the
        // line drawn before.
        drag(page, 200, 175, 200, 175);
        List<String> sent = DSProvider.annotationsSentTo(key);
        // The line is sent with only its start and end, although the drag also passed the
        // midpoint. The color and the stroke width are those set above.
        assertEquals("element 3 ffff0000 4 [Point(100, 100), Point(300, 250)]", sent.get(0));
        // The eraser is sent last, at its single point.
        assertEquals("eraser Point(200, 175)", sent.get(sent.size() - 1));

        // once the attendee left the share, nothing more is sent
        viewing.value.quitShare(new Result<>());
        drag(page, 300, 300, 400, 400);
        assertEquals(sent, DSProvider.annotationsSentTo(key));
    }
}
