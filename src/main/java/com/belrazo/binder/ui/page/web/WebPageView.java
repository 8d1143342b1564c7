package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageView;

/**
 * View contract of a web page: a URL or HTML file, an e-mail, or a downloaded web document.
 */
public interface WebPageView extends PageView {

    /**
     * Loads {@code content} as a URL when {@code isUrl} is true, otherwise as the path of a local
     * HTML file.
     */
    public void showWebContent(String content, boolean isUrl);

    public void showWebEmail(String url, boolean isEmail);

    /**
     * Shows the local HTML document at {@code path}.
     */
    public void showWebDoc(String path);
}
