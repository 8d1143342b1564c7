package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * View contract of a pager: it shows a list of pages or files and can jump to one page.
 */
public interface CorePagerView {

    public void showProgress();

    /**
     * Replaces the pager's items.
     */
    public void setListItems(List<EntityBase> items);

    /**
     * Moves to {@code page}; null leaves the pager where it is.
     */
    public void jumpTo(BinderPage page);

    /**
     * Items were created; a null list means the caller does not know which.
     */
    public void notifyItemsCreated(List<EntityBase> items);

    /**
     * Items were deleted; a null list means the caller does not know which.
     */
    public void notifyItemsDeleted(List<EntityBase> items);
}
