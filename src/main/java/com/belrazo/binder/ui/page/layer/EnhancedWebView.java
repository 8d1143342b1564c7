/*
 * A WebView subclass whose init() applies UTF-8, zoom and overview settings and installs its own
 * WebViewClient. The client decides where each navigation goes. When external links are enabled,
 * gesture-driven requests open in other apps. Otherwise http, https and ftp URLs load in place and
 * other schemes go to activities as browsable intents. After every page load the client injects a
 * device-width viewport meta tag. The client is stored in a field and set again when the view is
 * detached. A scroll flag is raised by scroll changes and cleared when a touch is released.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class EnhancedWebView extends WebView {

	private static final String TAG = "EnhancedWebView";

    /**
     * Set true by onScrollChanged and cleared on ACTION_UP in onTouchEvent, so it records whether
     * scrolling happened since the last finger release.
     */
    private boolean scrolled;

    /**
     * Holds the client built by init(); it stays null until init() has run, so a detach before
     * init() passes null to setWebViewClient.
     */
    private WebViewClient webViewClient;

    private void resetScrolled() {
        scrolled = false;
    }

	public EnhancedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EnhancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedWebView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
        try {
            // Reinstalls the client kept by init(); any exception thrown here is logged and
            // swallowed so detaching continues.
            super.setWebViewClient(webViewClient);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
	}

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the first scroll event after a release changes the flag; later ones leave it true
        // until the next ACTION_UP.
        if (!scrolled)
            scrolled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is handled; every event, including ACTION_UP, is still passed to the
        // WebView and its result returned.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                resetScrolled();
                break;
        }
        return super.onTouchEvent(event);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void init(boolean enableJavaScript, final boolean enableExternalLinks) {
		Log.d(TAG, "init(), enableExternalLinks={}", enableExternalLinks);
		final WebSettings webSettings = getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(enableJavaScript);
		webSettings.setDomStorageEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		int sdkVersion = Build.VERSION.SDK_INT;

		// Pinch zoom stays available through the built-in controls, while the on-screen zoom
		// buttons are hidden on Honeycomb and later.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		}

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading(), request={}, hasGesture={}", request.getUrl(), request.hasGesture());

                // For example, a tapped link with external links enabled opens through an
                // ACTION_VIEW intent. A redirect without a gesture falls through to the default.
                // True is returned even when no activity is found, so the WebView does not load
                // that URL itself either.
                if (enableExternalLinks && request.hasGesture()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {

                        Log.w(TAG, "", ex);
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null or empty URL skips both branches and gets the default handling.
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        Intent intent = null;
                        try {
                            // BROWSABLE is added and the component and selector are cleared, so
                            // the target activity is resolved by intent matching rather than by a
                            // component or selector named in the URI.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            getContext().startActivity(intent);
                            return true;
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                            return false;
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                            return false;
                        }
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted url=" + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG, "onLoadResource url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The viewport script needs JavaScript, so it is switched on here even when init()
                // was called with JavaScript disabled.
                view.getSettings().setJavaScriptEnabled(true);

                // The script updates an existing viewport meta tag's content to
                // width=device-width, or appends such a tag to the head if there is none.
                String script = "var viewport=document.querySelector(\"meta[name=viewport]\");" +
                        "viewport?viewport.setAttribute(\"content\",\"width=device-width\"):" +
                        "document.getElementsByTagName(\"head\")[0]." +
                        "insertAdjacentHTML(\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');";
                // JavaScript is turned back to the caller's setting only once the script has run.
                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        view.getSettings().setJavaScriptEnabled(enableJavaScript);
                    }
                });
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished url=" + url);
            }
        };
        webViewClient = client;
        super.setWebViewClient(client);
    }
}
