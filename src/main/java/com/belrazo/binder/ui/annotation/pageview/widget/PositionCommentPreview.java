/*
 * Shows a page snapshot scaled to cover this container, panned so that a given point stays in
 * view, with a numbered PositionView marker placed over that point. The point arrives in page
 * coordinates of width by height and is mapped onto the scaled bitmap. The view is then panned and
 * clamped so it does not run past the right or bottom edge, and the marker is kept inside the
 * container. Each call replaces the previous content. The container must already be laid out,
 * since its width and height drive the scale.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StyleRes;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.util.Log;

public class PositionCommentPreview extends FrameLayout {

    private static final String TAG = "PositionCommentPreview";

    public PositionCommentPreview(@NonNull Context context) {
        super(context);
    }

    public PositionCommentPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionCommentPreview(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PositionCommentPreview(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded, and the overload
     * below logs and returns in that case.
     */
    public void showPositionComment(String snapshotFile, int markerNo, int width, int height, int x, int y, long rotation) {
        Bitmap compress = BitmapFactory.decodeFile(snapshotFile);
        showPositionComment(compress, markerNo, width, height, x, y, rotation);
    }

    public void showPositionComment(Bitmap compress, int markerNo, int width, int height, int x, int y, long rotation) {
        if (compress == null) {
            Log.w(TAG, "showPositionComment: no bitmap!");
            return;
        }
        removeAllViews();
        // A rotation that is not a multiple of 180, such as 90 or 270, swaps the page width and
        // height before mapping.
        if (rotation % 180 != 0) {
            int temp = height;
            height = width;
            width = temp;
        }

        int bm_width = compress.getWidth();
        int bm_height = compress.getHeight();

        int container_width = getWidth();
        int container_height = getHeight();

        LayoutParams lp_screenshot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ImageView screenshot = new ImageView(getContext());
        addView(screenshot, lp_screenshot);

        screenshot.setImageBitmap(compress);
        screenshot.setScaleType(ImageView.ScaleType.MATRIX);

        float scaleX = container_width / (float) bm_width;
        float scaleY = container_height / (float) bm_height;
        // Taking the larger ratio makes the bitmap cover the container, cropping on one axis. For
        // example, a 1000x800 container and a 500x500 bitmap give scale 2, so the image is
        // 1000x1000.
        float scale = Math.max(scaleX, scaleY);

        // This maps page coordinates to scaled-bitmap pixels. For example, x 300 of width 600 on a
        // 1000 px image gives 500.
        x = (int) (x / (float) width * (scale * bm_width));
        y = (int) (y / (float) height * (scale * bm_height));

        int translateX = 0;
        int translateY = 0;
        // The view pans only when the scaled image is wider than the container by more than 1 px,
        // and only so that the point moves to the center.
        if (scale * bm_width > container_width + 1) {
            if (x > container_width / 2) {
                translateX = x - container_width / 2;
            }
        }
        // This clamps the pan so the right edge is never passed. For example, y 900 on a 1000 px
        // image in an 800 px container first gives 500, which is then clamped to 200.
        if (translateX + container_width > scale * bm_width) {
            translateX = (int) (scale * bm_width - container_width);
        }
        if (scale * bm_height > container_height + 1) {
            if (y > container_height / 2) {
                translateY = y - container_height / 2;
            }
        }
        if (translateY + container_height > scale * bm_height) {
            translateY = (int) (scale * bm_height - container_height);
        }


        // 44dp matches the PositionView size of a 40dp circle plus two 2dp strokes, so the margins
        // center the marker on the point.
        int size = GraphicsUtil.dip2px(getContext(), 44f);
        int marginX = x - translateX - size / 2;
        int marginY = y - translateY - size / 2;

        // A marker that would overflow is pinned to the container edge, and the pan is shifted so
        // the image point stays under it.
        if (marginX + size > container_width) {
            translateX = x + size / 2 - container_width;
            marginX = container_width - size;
        }
        if (marginY + size > container_height) {
            translateY = y + size / 2 - container_height;
            marginY = container_height - size;
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The scale is applied first and the pan second, so the translation is in scaled pixels.
        matrix.postTranslate(-translateX, -translateY);

        PositionView positionView = new PositionView(getContext(), markerNo, false);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.leftMargin = marginX;
        lp.topMargin = marginY;
        addView(positionView, lp);

        screenshot.setImageMatrix(matrix);

    }
}
