package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;

/**
 * What a pager opens: the binder, the folder whose items it pages through and the page to show
 * first. The folder and the page may be null.
 */
public class CorePagerVO {
    private final BinderObject binder;
    private final BinderFolder openedFolder;
    private final BinderPage openedPage;

    public CorePagerVO(BinderObject binder, BinderFolder openedFolder, BinderPage openedPage) {
        this.binder = binder;
        this.openedFolder = openedFolder;
        this.openedPage = openedPage;
    }

    public BinderObject getBinder() {
        return binder;
    }

    public BinderFolder getOpenedFolder() {
        return openedFolder;
    }

    public BinderPage getOpenedPage() {
        return openedPage;
    }

    @Override
    public String toString() {
        return "CorePagerVO{binder=" + binder + ", openedFolder=" + openedFolder + ", openedPage=" + openedPage + "}";
    }
}
