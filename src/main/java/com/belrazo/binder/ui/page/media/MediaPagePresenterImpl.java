package com.belrazo.binder.ui.page.media;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

/**
 * Presenter of an audio or video page. It shows the page's background (or thumbnail) image and,
 * when asked to play, downloads the page's media (the vector resource) and hands the local path
 * to the view. Audio pages (type 40) play as audio, every other page type as video.
 */
public class MediaPagePresenterImpl implements MediaPagePresenter {
    private static final String TAG = "MediaPagePresenterImpl";

    private MediaPageView view;
    private BinderPage page;

    /**
     * Last status received through onVideoStatusUpdate; 0 means hidden.
     */
    private int videoStatus = 0;

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
    }

    @Override
    public void onViewCreate(MediaPageView view) {
        this.view = view;
        if (page == null) {
            return;
        }
        EntityBase.OnDownloadListener listener = new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String requestId, String path) {
                if (MediaPagePresenterImpl.this.view != null && !TextUtils.isEmpty(path)) {
                    MediaPagePresenterImpl.this.view.showBackground(path);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "download background: errorCode={}, message={}", errorCode, errorMessage);
            }
        };
        // The background is the page's own image; the thumbnail stands in when there is none.
        if (page.hasBackground()) {
            page.downloadBackgroundPath(listener);
        } else if (page.hasThumbnail()) {
            page.downloadThumbnailPath(listener);
        }
    }

    @Override
    public void playOnline() {
        if (page == null) {
            Log.w(TAG, "playOnline: no page");
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        page.downloadVectorPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long completeBytes, long totalBytes) {
                if (view != null) {
                    view.setProgress((int) completeBytes, (int) totalBytes);
                }
            }

            @Override
            public void onComplete(String requestId, String path) {
                Log.d(TAG, "playOnline: media path={}", path);
                if (view != null) {
                    view.hideProgress();
                    play(path);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "playOnline: errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Playback follows the status shared in a meeting: when the page goes from hidden (0) to a
     * shown status, the media is played here as well. Further updates while it is shown, and the
     * hidden status itself, start nothing.
     */
    @Override
    public void onVideoStatusUpdate(BinderPage page, int status, long position) {
        Log.d(TAG, "onVideoStatusUpdate: status={}, position={}", status, position);
        int oldStatus = videoStatus;
        videoStatus = status;
        if (status != 0 && oldStatus == 0) {
            playOnline();
        }
    }

    private void play(String path) {
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "play: empty media path");
            return;
        }
        if (page.getType() == Constants.BinderPageType.PAGE_TYPE_AUDIO) {
            view.playAudio(path);
        } else {
            String name = page.getVectorName();
            if (TextUtils.isEmpty(name)) {
                name = page.getName();
            }
            view.playVideo(path, name);
        }
    }
}
