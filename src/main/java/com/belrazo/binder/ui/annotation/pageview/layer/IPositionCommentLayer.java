package com.belrazo.binder.ui.annotation.pageview.layer;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;

import java.util.List;

/**
 * Layer showing the markers of comments placed on the page.
 */
public interface IPositionCommentLayer {

    void showPositionComments(List<BinderPositionComment> list);

    void setPageControl(IPageControl pageControl);

    /**
     * Shows the marker of a comment being created at the page point; (-1, -1) removes it.
     */
    void showCreatePositionComment(float x, float y);

    void setPreviewMode(boolean preview);
}
