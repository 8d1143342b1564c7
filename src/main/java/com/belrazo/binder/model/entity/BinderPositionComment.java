package com.belrazo.binder.model.entity;

/**
 * A comment pinned to a point of a page. The point is in page coordinates.
 */
public class BinderPositionComment extends BinderComment {

    public BinderPositionComment() {
    }

    public int getX() {
        return super.getPropertyIntValue("index_x");
    }

    public int getY() {
        return super.getPropertyIntValue("index_y");
    }

    /**
     * @return the number shown on the comment's marker on the page
     */
    public int getPagePosition() {
        return super.getPropertyIntValue("position_comment_index");
    }
}
