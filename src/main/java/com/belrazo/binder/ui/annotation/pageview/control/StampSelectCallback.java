package com.belrazo.binder.ui.annotation.pageview.control;

/**
 * Answer of IPageControl.getStampPath: the local path of the chosen stamp, empty when none.
 */
public interface StampSelectCallback {
    void onStampSelected(String path);
}
