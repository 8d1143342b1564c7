package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageView;

/**
 * View contract of an audio or video page.
 */
public interface MediaPageView extends PageView {

    /**
     * Plays the local video at {@code path}; {@code name} is its file name.
     */
    public void playVideo(String path, String name);

    /**
     * Plays the local audio file at {@code path}.
     */
    public void playAudio(String path);
}
