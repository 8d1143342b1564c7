/*
 * Draws position-comment markers over a page, placing each one by mapping its page coordinates
 * through the display matrix that onDisplayMatrixChanged supplies. Every marker is rebuilt from
 * scratch when the comment list, the matrix or the pending create point changes, and nothing is
 * drawn until a matrix has arrived. Markers whose commenter reports isMyself(), and the pending
 * create marker, can be dragged inside the mapped page rectangle. On release, the screen drag is
 * turned back into page units and reported through the drag listener. Other markers open their
 * comment through the page control unless preview mode is on.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionView;
import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.util.Log;

import java.util.List;

/**
 * All the ILayer gesture callbacks do nothing and return false; this layer reacts only to touches
 * delivered to its own marker views.
 */
public class PositionCommentLayer extends FrameLayout implements ILayer, ILayer.MatrixListener, IPositionCommentLayer {
    private static final String TAG = "PositionCommentLayer";
    private boolean clickable = false;
    private List<BinderPositionComment> positionComments;
    private Matrix displayMatrix;
    private Context context;
    private PositionCommentDragListener dragListener;
    private IPageControl pageControl;
    private boolean previewMode = false;
    /**
     * The drag state and the down and delta fields sit on the outer class, so every marker's
     * listener shares them and only one gesture is tracked at a time.
     */
    private int dragState = STATE_IDLE;
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    /**
     * The page bounds in this view's pixel coordinates, recomputed on each matrix change and used
     * to clamp dragged markers; it stays empty until the first matrix arrives.
     */
    private RectF pageRect = new RectF();
    /**
     * The marker size in pixels (40dp); half of it is subtracted from a mapped point so the marker
     * is centred on that point.
     */
    private int commentSize;
    private int downX = 0;
    private int downY = 0;
    private int dragDx = 0;
    private int dragDy = 0;
    private float pageWidth, pageHeight;
    private float rawDownX = 0f, rawDownY = 0f;
    /**
     * Page coordinates of a marker being created; it is only drawn when both are above zero, so
     * 0,0 means no pending marker.
     */
    private float pendingX, pendingY;

    public PositionCommentLayer(@NonNull Context context) {
        super(context);
        this.context = context;
        commentSize = GraphicsUtil.dip2px(context, 40f);
    }

    @Override
    public boolean scaleTo(float scale, float x, float y, final float scaleFactor) {
        return false;
    }

    @Override
    public boolean scrollBy(float x, final float y) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean rotate(int degree) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleEnd() {

    }

    @Override
    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;
    }

    @Override
    public void onDisplayMatrixChanged(final Matrix matrix) {
        displayMatrix = matrix;
        // Uses the size from setPageSize; for example, a 600x800 page under scale 1.5 and
        // translation (20,0) maps to (20,0,920,1200).
        matrix.mapRect(pageRect, new RectF(0, 0, pageWidth, pageHeight));
        // The rebuild is posted to run later on the UI thread, and true keeps a pending create
        // marker visible after zooming or scrolling.
        post(() -> showPositionComments(positionComments, true));
    }

    @Override
    public void showPositionComments(List<BinderPositionComment> list) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", list);
        // A new list drops any create marker in progress, because the later drawing condition
        // needs non-zero pending coordinates.
        pendingX = 0;
        pendingY = 0;
        showPositionComments(list, false);
    }

    public void showPositionComments(List<BinderPositionComment> list, boolean pendingPost) {
        // The list is stored before the matrix check, so a list given before layout is drawn once
        // the first matrix arrives.
        positionComments = list;
        if (displayMatrix == null) return;

        removeAllViews();

        if (list != null) {
            for (BinderPositionComment c : list) {
                final float x = c.getX();
                float y = c.getY();
                float[] rst = new float[]{x, y};
                displayMatrix.mapPoints(rst);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // For example, page point (100,200) under scale 2 maps to (200,400); with
                // commentSize 120 the margins become 140 and 340. commentSize / 2 is integer
                // division.
                lp.leftMargin = (int) (rst[0] - commentSize / 2);
                lp.topMargin = (int) (rst[1] - commentSize / 2);
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                PositionView pv = new PositionView(getContext(), c.getPagePosition());
                // Own markers get the touch listener, which handles both dragging and plain taps;
                // other markers only get a click handler when not previewing.
                if (c.getCommenter().isMyself()) {
                    pv.setOnTouchListener(new PositionCommentTouchListener(c, pv, false));
                } else if (!previewMode) {
                    pv.setOnClickListener(v -> {
                        if (pageControl != null) {
                            pageControl.showPositionComment(c);
                        }
                    });
                }
                addView(pv, lp);
            }
        }

        // The pending marker is added only on the pendingPost path, after the saved markers, so it
        // is drawn on top.
        if (pendingX > 0 && pendingY > 0 && pendingPost) {
            float[] rst = new float[]{pendingX, pendingY};
            displayMatrix.mapPoints(rst);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) (rst[0] - commentSize / 2);
            lp.topMargin = (int) (rst[1] - commentSize / 2);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            PositionView pv = new PositionView(getContext(), 0, false);
            pv.setOnTouchListener(new PositionCommentTouchListener(null, pv, true));
            addView(pv, lp);
        }
        invalidate();
    }

    @Override
    public void setPageControl(IPageControl control) {
        pageControl = control;
    }

    @Override
    public void showCreatePositionComment(final float x, final float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        pendingX = x;
        pendingY = y;
        showPositionComments(positionComments, true);
    }

    @Override
    public void setPreviewMode(boolean preview) {
        previewMode = preview;
    }

    public void setPositionCommentDragListener(PositionCommentDragListener l) {
        dragListener = l;
    }

    public interface PositionCommentDragListener {
        void onPositionChanged(BinderPositionComment comment, float x, float y);

        void onDragChanged(float x, float y);
    }

    /**
     * An inner (non-static) class, so that it can read and write the layer's shared drag fields,
     * page rectangle and pending point.
     */
    class PositionCommentTouchListener implements OnTouchListener {
        private BinderPositionComment comment;
        private View view;
        private boolean createMode;

        /**
         * {@link #comment} maybe null.
         *
         */
        public PositionCommentTouchListener(BinderPositionComment comment, View v, boolean createMode) {
            this.comment = comment;
            view = v;
            this.createMode = createMode;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture starts idle with zero deltas; the raw screen position is kept
                    // because the view moves under the finger.
                    dragState = STATE_IDLE;
                    dragDx = 0;
                    dragDy = 0;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    downX = x;
                    downY = y;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // The threshold is tested against the delta from the previous move, before
                    // this event updates it, so dragging starts once one step exceeded 2 px on
                    // either axis.
                    if (Math.abs(dragDx) > 2 || Math.abs(dragDy) > 2) {
                        if (dragState != STATE_DRAGGING) {
                            dragState = STATE_DRAGGING;
                        }
                    }
                    // Stops ancestors such as a scrolling parent from taking the gesture while a
                    // marker is held.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // event x and y are relative to the view, which layout() keeps moving, so this
                    // is the step since the last repositioning rather than the total drag.
                    dragDx = x - downX;
                    dragDy = y - downY;
                    float left = view.getLeft() + dragDx;
                    float top = view.getTop() + dragDy;
                    float right = view.getRight() + dragDx;
                    float bottom = view.getBottom() + dragDy;
                    // The clamps keep the marker inside pageRect, pinning it to the edge it
                    // crossed and forcing a width of 40dp plus 10 px there.
                    if (left <= pageRect.left) {
                        left = pageRect.left;
                    }
                    if (right - GraphicsUtil.dip2px(context, 40) <= pageRect.left) {
                        left = pageRect.left;
                        right = pageRect.left + GraphicsUtil.dip2px(context, 40) + 10;
                    }
                    if (right >= pageRect.right) {
                        right = pageRect.right;
                    }
                    if (left + GraphicsUtil.dip2px(context, 40) > pageRect.right) {
                        left = pageRect.right - GraphicsUtil.dip2px(context, 40) - 10;
                        right = pageRect.right;
                    }
                    if (top <= pageRect.top) {
                        top = pageRect.top;
                    }
                    if (bottom - GraphicsUtil.dip2px(context, 40) < pageRect.top) {
                        top = pageRect.top;
                        bottom = pageRect.top + GraphicsUtil.dip2px(context, 40) + 10;
                    }
                    if (bottom >= pageRect.bottom) {
                        bottom = pageRect.bottom;
                    }
                    if (top + GraphicsUtil.dip2px(context, 40) >= pageRect.bottom) {
                        top = pageRect.bottom - GraphicsUtil.dip2px(context, 40) - 10;
                        bottom = pageRect.bottom;
                    }
                    // The view is moved directly without changing its LayoutParams, so the next
                    // rebuild puts it back at its stored position.
                    view.layout((int) left, (int) top, (int) right, (int) bottom);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (dragState == STATE_DRAGGING) {
                        if (createMode) {
                            // The mapped page height divided by the page height gives screen
                            // pixels per page unit; e.g. 1200/800 = 1.5, so a 150 px raw drag adds
                            // 100 page units. Raw coordinates are used because they do not shift
                            // with the view, and the same height ratio is used for the x axis too.
                            pendingX += (event.getRawX() - rawDownX) / ((pageRect.bottom - pageRect.top) / pageHeight);
                            pendingY += (event.getRawY() - rawDownY) / ((pageRect.bottom - pageRect.top) / pageHeight);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onDragChanged(pendingX, pendingY);
                            }
                        } else {
                            if (comment != null) {
                                float x1 = comment.getX();
                                float y1 = comment.getY();
                                float[] rst = new float[]{x1, y1};
                                // The mapped result in rst is not read afterwards; the new
                                // position comes only from the stored page point plus the scaled
                                // drag.
                                displayMatrix.mapPoints(rst);
                                float ratio = (pageRect.bottom - pageRect.top) / pageHeight;
                                // Half the marker size in page units, e.g. 120 / 2 / 1.5 = 40,
                                // used to keep the marker centre that far from the page edges.
                                int offsetX = (int) (commentSize / 2 / ratio);
                                int offsetY = (int) (commentSize / 2 / ratio);
                                // page position plus the screen drag distance scaled back to page units
                                x1 = (int) (x1 + (event.getRawX() - rawDownX) / ratio);
                                y1 = (int) (y1 + (event.getRawY() - rawDownY) / ratio);
                                if (x1 <= offsetX) {
                                    x1 = offsetX;
                                }
                                // On the right and bottom edges the centre is pulled in a further
                                // 5 page units.
                                if (x1 > pageWidth - offsetX) {
                                    x1 = (int) (pageWidth - offsetX - 5);
                                }
                                if (y1 >= pageHeight - offsetY) {
                                    y1 = (int) (pageHeight - offsetY) - 5;
                                }
                                if (y1 <= offsetY) {
                                    y1 = offsetY;
                                }
                                if (dragListener != null) {
                                    dragListener.onPositionChanged(comment, x1, y1);
                                }
                            }
                        }
                        // Returning to idle here means the next touch starts fresh even if no
                        // ACTION_DOWN reset had run.
                        dragState = STATE_IDLE;
                    } else if (event.getAction() == MotionEvent.ACTION_UP && !previewMode && pageControl != null) {
                        pageControl.showPositionComment(comment);
                    }
                    break;
            }
            // Every event is consumed, so the marker keeps receiving the whole gesture from down
            // to up.
            return true;
        }
    }
}
