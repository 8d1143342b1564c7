/*
 * Shows a media page: a background image, a progress layer and a play button, while a presenter
 * makes the loading and playback decisions and calls back through the MediaPageView methods. On
 * attach, the page comes from the view's tag, and the presenter receives it and then this view.
 * Playback requests are posted to the default EventBus as CoreEvents instead of being played here,
 * and meeting video status reaches the presenter only when it concerns this page.
 */
package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.BackgroundLayer;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MediaPageContainer extends PageContainer
        implements View.OnClickListener, MediaPageView {
    private BackgroundLayer backgroundLayer;
    private ActionLayer actionLayer;
    private ImageButton playButton;

    private MediaPagePresenter presenter;

    public MediaPageContainer(Context context) {
        super(context);
        initViews();
    }

    public MediaPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MediaPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // These lookups expect the child views to exist already when the constructor body runs;
        // without R.id.btn_play the listener call would throw.
        backgroundLayer = (BackgroundLayer) findViewById(R.id.background);
        actionLayer = (ActionLayer) findViewById(R.id.top);

        playButton = (ImageButton) findViewById(R.id.btn_play);
        playButton.setOnClickListener(this);

        presenter = new MediaPagePresenterImpl();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Object tag = getTag();
        // A BinderPage tag is used directly and a BinderFile tag contributes its first page; if
        // that is null or the tag is anything else, the presenter is not initialized but
        // onViewCreate still runs.
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
            presenter.initialize(mPage);
        } else {
            if (tag instanceof BinderFile) {
                BinderPage page = ((BinderFile) tag).getFirstPage();
                if (page != null) {
                    mPage = page;
                    presenter.initialize(page);
                }
            }
        }
        presenter.onViewCreate(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_play) {
            if (presenter != null) {
                presenter.playOnline();
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_media_page;
    }

    @Override
    public void showBackground(String path) {
        if (backgroundLayer != null) {
            backgroundLayer.setImageURI(Uri.parse(path));
        }
    }

    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    @Override
    public void setProgress(int current, int total) {
        if (actionLayer != null) {
            actionLayer.setProgress(current, total);
        }
    }

    @Override
    public void playVideo(String path, String name) {
        // The presenter's path and name travel in a map keyed "url" and "fileName", posted with
        // event code 502.
        Map<String, String> event = new HashMap<>();
        event.put("url", path);
        event.put("fileName", name);
        CoreEvent coreEvent = CoreEvent.obtain(this, 502, event);
        EventBus.getDefault().post(coreEvent);
    }

    @Override
    public void playAudio(String path) {
        CoreEvent event = CoreEvent.obtain(this, 503, path);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onVideoStatusUpdate(BinderPage page, int status, long position) {
        if (page == null || mPage == null || presenter == null) {
            return;
        }
        // Outside a meeting the update is logged and dropped; when mPageControl is null the update
        // is still let through.
        if (mPageControl != null && !mPageControl.isUsedInMeeting()) {
            Log.w("MediaPageContainer", "onVideoStatusUpdate: video sync playing is only available for meet!");
            return;
        }
        // Matches either the same object or a page with an equal id, so a separately loaded copy
        // of this page still counts.
        if (page == mPage || TextUtils.equals(page.getId(), mPage.getId())) {
            presenter.onVideoStatusUpdate(page, status, position);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the screen during a meeting reports status 0 with the current wall-clock time in
        // milliseconds as the position.
        if (!isVisibleToUser) {
            if (mPageControl != null && mPageControl.isUsedInMeeting()) {
                presenter.onVideoStatusUpdate(mPage, 0, System.currentTimeMillis());
            }
        }
    }
}
