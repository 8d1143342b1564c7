package com.belrazo.binder.ui.annotation.pageview.control;

/**
 * Answer of IPageControl.selectChoices: the chosen option of a PDF drop-down field.
 */
public interface PDFDropDownCallback {
    void onChoiceSelected(String choice);
}
