package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import org.apache.commons.io.FilenameUtils;

/**
 * Image tool. Images come from the page control's picker through addImage and are placed in the
 * middle of the page; a touch on an empty part of the page, unless it just ends a selection,
 * opens the picker. Images are moved and resized like the other shapes.
 */
public class ImageDrawer extends ShapeDrawer {
    private static final String TAG = "ImageDrawer";

    /**
     * A new image takes at most this part of the visible page in each direction.
     */
    private static final float MAX_PART = 0.5f;

    @Override
    protected SvgElement createElement(float x, float y) {
        if (!isCommittedOnTouch) {
            mPageControl.pickImage();
        }
        return null;
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
    }

    /**
     * Selects a new image of the picture at path, keeping its aspect ratio.
     */
    public void addImage(String path) {
        RectF page = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (page == null || page.isEmpty()) {
            Log.w(TAG, "addImage: no page area");
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float maxWidth = page.width() * MAX_PART;
        float maxHeight = page.height() * MAX_PART;
        float width = options.outWidth > 0 ? options.outWidth : maxWidth;
        float height = options.outHeight > 0 ? options.outHeight : maxHeight;
        float ratio = Math.min(maxWidth / width, maxHeight / height);
        width *= ratio;
        height *= ratio;

        SvgImageElement element = new SvgImageElement();
        element.setX(page.centerX() - width / 2f);
        element.setY(page.centerY() - height / 2f);
        element.setWidth(width);
        element.setHeight(height);
        element.setLocalLink(path);
        element.setHref(SignUtils.getNameForServer(FilenameUtils.getName(path)));
        element.generatePath();
        mSvgElement = element;
        drawRequired();
    }
}
