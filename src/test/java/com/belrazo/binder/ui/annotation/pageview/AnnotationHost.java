/*
 * Builds an AnnotationView inside a Robolectric activity, sized to 800 x 600 by explicit measure
 * and layout, and wires it to a proxy page control and to this object as its model callback. Tests
 * drive the view through touch and drag, then read what it asked for: calls, arguments and answers
 * cover the page-control side, and created, updated and deleted cover the model side. The
 * AnnotationDataMgr singleton is reset and given the sign stage before the view is built, so each
 * host starts from the same shared state.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support: an AnnotationView in an activity, showing an 800 x 600 page, with the page control
 * and element storage a host gives it. The page control records the names and last arguments of
 * the calls it gets, and answers from answers (by method name) or with an empty value.
 */
public class AnnotationHost implements ModelCallback {
    public final AnnotationView view;
    /**
     * Method names in call order, repeats kept, so tests can check whether or how often a method
     * was called.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Only the latest arguments per method name are kept; each call overwrites the previous entry,
     * and a call with no arguments stores null.
     */
    public final Map<String, Object[]> arguments = new HashMap<>();
    /**
     * Tests put return values here by method name before the call; a key holding null still wins
     * over the default, because containsKey is checked rather than the value.
     */
    public final Map<String, Object> answers = new HashMap<>();
    /** "type svgTag" of every element the view asked to create. */
    public final List<String> created = new ArrayList<>();
    /**
     * Same "type svgTag" format as created.
     */
    public final List<String> updated = new ArrayList<>();
    /**
     * Holds element ids, not SVG.
     */
    public final List<String> deleted = new ArrayList<>();

    /**
     * signStage goes straight to AnnotationDataMgr after the reset; the tests use 0, 1, 2 and 4.
     */
    public AnnotationHost(int signStage) {
        AnnotationDataMgr.getInstance().reset();
        AnnotationDataMgr.getInstance().setSignStage(signStage);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new AnnotationView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 600));
        // Measure and layout are done by hand with exact specs so the view has its 800 x 600
        // bounds before any touch is sent.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
        view.setPageControl((IPageControl) Proxy.newProxyInstance(IPageControl.class.getClassLoader(),
                new Class[]{IPageControl.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    arguments.put(method.getName(), args);
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    // Without an answer, a method gets false, 0 or 0f for those primitives, "" for
                    // String, and null for any other type, including void.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type == float.class) {
                        return 0f;
                    }
                    return type == String.class ? "" : null;
                }));
        view.setModelCallback(this);
        // The page size matches the view size, so touch coordinates and page coordinates line up
        // one to one in these tests.
        view.setPageSize(800, 600);
        // The cast picks the String overload of showBackground.
        view.showBackground((String) null);
    }

    @Override
    public void createElement(String id, String svgTag, int type, List<String> names, List<String> paths,
                              Interactor.Callback<Void> callback) {
        // Records e.g. "0 <rect ..." so tests can check the type and shape with a single prefix
        // test; the callback completes at once with null, so the view sees success before the call
        // returns.
        created.add(type + " " + svgTag);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void updateElement(String id, String svgTag, int type, List<String> names, List<String> paths,
                              Interactor.Callback<Void> callback) {
        updated.add(type + " " + svgTag);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void deleteElement(String id, int type, Interactor.Callback<Void> callback) {
        deleted.add(id);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with meta state 0 and the same down and event time; it goes to
        // handleTouchEvent directly and is recycled once handled.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.handleTouchEvent(event);
        event.recycle();
    }

    /** A one-finger drag from (x1, y1) to (x2, y2) through their midpoint. */
    public void drag(float x1, float y1, float x2, float y2) {
        // For example, drag(100, 100, 300, 250) sends DOWN at (100, 100), MOVE at (200, 175), MOVE
        // and UP at (300, 250); equal start and end points give a tap with two moves in place.
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }
}
