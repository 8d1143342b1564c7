/*
 * Inflates a layout with a progress bar into this frame and lets a page container show, hide and
 * fill that bar; every constructor runs the same inflation, so the bar exists once the view is
 * built.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.core.R;

public class ActionLayer extends FrameLayout {

    private ProgressBar progressBar;

    public ActionLayer(Context context) {
        super(context);
        initViews();
    }

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_layer, this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not
        // shift other children.
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setProgress(int current, int total) {
        // The max is set first so current is checked against the new range: with an old max of
        // 100, setting 150 of 300 in the other order would clamp the progress to 100.
        progressBar.setMax(total);
        progressBar.setProgress(current);
    }
}
