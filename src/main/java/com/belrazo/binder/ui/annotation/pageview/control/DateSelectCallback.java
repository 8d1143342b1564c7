package com.belrazo.binder.ui.annotation.pageview.control;

/**
 * Answer of IPageControl.selectDate: the chosen date as text.
 */
public interface DateSelectCallback {
    void onDateSelected(String date);
}
