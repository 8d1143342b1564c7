package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.text.TextUtils;

import com.am.svg.SvgElement;
import com.am.svg.SvgSignatureElement;
import com.belrazo.binder.ui.page.sign.SignUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * Signature tool. A touch on an empty part of the page, unless it just ends a selection, places
 * a signature box there with the user's saved signature; without one the signature editor opens
 * and fills the box when saved.
 */
public class SignatureDrawer extends ShapeDrawer {
    /**
     * Width of a new signature box, in page units; the height follows the sign field ratio.
     */
    private static final float DEFAULT_WIDTH = 150f;

    @Override
    protected SvgElement createElement(float x, float y) {
        if (isCommittedOnTouch) {
            return null;
        }
        float width = DEFAULT_WIDTH * getScale();
        SvgSignatureElement element = new SvgSignatureElement();
        element.setX(x);
        element.setY(y);
        element.setWidth(width);
        element.setHeight(width * SignDrawer.SIGN_HEIGHT / SignDrawer.SIGN_WIDTH);
        element.adjustSizeToMakeItInScope();
        String signaturePath = mPageControl.getSignaturePath();
        if (TextUtils.isEmpty(signaturePath)) {
            mPageControl.editSignature();
        } else {
            element.setLocalLink(signaturePath);
            element.setHref(SignUtils.getNameForServer(FilenameUtils.getName(signaturePath)));
        }
        return element;
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
    }
}
