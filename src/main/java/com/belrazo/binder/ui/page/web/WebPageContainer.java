/*
 * Hosts a WebView page and renders one of three kinds of content chosen by the presenter: a remote
 * URL, a locally stored HTML file, or a web or email page loaded with the current user's cookies.
 * Attaching to the window reads the page from the view tag and initializes the presenter. The
 * first visible hint then calls presenter.onViewCreate, which drives the show* callbacks.
 * Detaching ends the presenter, and onDestroy tears the WebView down. A WebChromeClient puts
 * full-screen custom views over the container, while downloads and load progress are relayed to
 * the page control and the indicator layer.
 */
package com.belrazo.binder.ui.page.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.core.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class WebPageContainer extends PageContainer implements WebPageView {

    private static final String TAG = "WebPageContainer";

    private EnhancedWebView webView;

    private ActionLayer actionLayer;

    private WebPagePresenter presenter;

    /**
     * Guards presenter.onViewCreate so it runs once per visible lifetime; it is reset in
     * onDestroy.
     */
    private boolean viewCreated;

    public WebPageContainer(Context context) {
        super(context);
        initViews();
    }

    public WebPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WebPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The chromeClient field is set by its initializer before the constructor body calls this
     * method, so it is never null when handed to the WebView here.
     */
    private void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        webView = (EnhancedWebView) super.findViewById(R.id.webview);
        webView.setWebChromeClient(chromeClient);
        // Downloads are forwarded to the page control with a file name guessed from the URL,
        // content disposition and MIME type; with no page control the request is dropped.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (mPageControl != null) {
                String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                Log.i(TAG, "onDownloadStart: suggestedFilename={}", suggestedFilename);
                mPageControl.onDownloadRequested(url, suggestedFilename, mimetype, contentLength, contentDisposition, userAgent);
            }
        });
        webView.getSettings().setUserAgentString(SdkFactory.getUserAgent());
        actionLayer = (ActionLayer) super.findViewById(R.id.indicator);
        presenter = new WebPagePresenterImpl();
    }

    private void loadUrlSafely(String url){
        // When Safe Browsing is supported, the load waits for its start callback and then runs
        // whatever the success flag says; otherwise the URL loads at once.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.START_SAFE_BROWSING)) {
            WebViewCompat.startSafeBrowsing(getContext().getApplicationContext(), success->{
                webView.loadUrl(url);
            });
        } else {
            //Safe Browsing not supported.
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag holds either a page or a file; for a file, its first page is shown. Any other
        // tag leaves mPage as it was.
        final Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            mPage = (BinderPage) tag;
        } else if (tag instanceof  BinderFile) {
            mPage = ((BinderFile) tag).getFirstPage();
        }
        if (mPage != null) {
            presenter.initialize(mPage);
        }
        if (mPageControl != null) {
            mPageControl.showActionPanel();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event is fed to the container's own touch handling, but false is returned so the
        // event is never taken from the child views and the WebView still receives it.
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the presenter's interactor subscription and its view reference, so later
        // presenter callbacks no longer reach this container.
        presenter.onViewDestroy();
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    @Override
    public void showWebContent(String content, boolean isUrl) {
        if (webView != null) {
            webView.init(true, false);
        }
        // A URL goes straight to the WebView; any other content is treated as the path of a local
        // HTML file.
        if (isUrl && !TextUtils.isEmpty(content)) {
            String url = content.trim();
            if (!url.toLowerCase().startsWith("http://") &&
                    !url.toLowerCase().startsWith("https://") &&
                    !url.startsWith("intent")) {
                url = "http://" + url;
            }
            if (webView != null) {
                loadUrlSafely(url);
            }
            return;
        }
        String rawHtml = null;
        try {
            rawHtml = FileUtilsCompat.readFileToString(new File(content), "utf-8");
            // An empty file loads nothing. Content that does not start with "<" is taken as
            // wrapped in one character on each side, which is cut off before unescaping: "\"<p
            // class=\\\"a\\\">\"" becomes <p class="a">.
            if (rawHtml.length() > 0) {
                String html = null;
                if (rawHtml.startsWith("<")) {
                    // The first regex turns each backslash-quote pair into a plain quote; the
                    // second removes every newline.
                    html = rawHtml.replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                } else {
                    html = rawHtml.substring(1, rawHtml.length() - 1).replaceAll("\\\\\"", "\"").replaceAll("\\n", "");//remove "
                }
                Log.d(TAG, "raw html: " + html);
                if (webView != null) {
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "", e);
        }
    }

    @Override
    public void showWebEmail(String url, boolean isEmail) {
        Log.d(TAG, "showWebEmail: enableExternalLinks={}", isEmail);
        webView.init(false, isEmail);
        // An empty URL leaves the WebView initialized but loads nothing.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            String baseDomain = uri.getHost();
            Log.d(TAG, "showWebEmail: base domain -> {}", baseDomain);
            String cUser = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
            // Each cookie is set only when both its value and the URL's host are present, and it
            // is scoped to that host with path "/".
            if(!TextUtils.isEmpty(cUser) && !TextUtils.isEmpty(baseDomain)) {
                StringBuffer cookie = new StringBuffer();
                cookie.append("c_user=");
                cookie.append(cUser);
                cookie.append("; Domain=");
                cookie.append(baseDomain);
                cookie.append("; Path=/");
                cookieManager.setCookie(baseDomain, cookie.toString());
            }
            String token = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserToken();
            if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(baseDomain)) {
                StringBuffer tokenCookie = new StringBuffer();
                tokenCookie.append("token=");
                tokenCookie.append(token);
                tokenCookie.append("; Domain=");
                tokenCookie.append(baseDomain);
                tokenCookie.append("; Path=/");
                cookieManager.setCookie(baseDomain, tokenCookie.toString());
            }
            // Cookies are written out before the load starts, so the first request to the host can
            // carry c_user and token.
            cookieManager.flush();
            if (webView != null) {
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                loadUrlSafely(url);
            }
        }
    }

    @Override
    public void showWebDoc(String url) {
        webView.init(false, false);
        if (!TextUtils.isEmpty(url)) {
            try {
                // Reads the local file as UTF-8 text and loads it with a null base URL.
                String strIncomingData = IOUtilsCompat.toString(new File(url).toURI(), StandardCharsets.UTF_8);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                webView.loadDataWithBaseURL(null, strIncomingData, "text/html", "UTF-8", null);

                // Only pages of the web type get this client; link clicks on other pages follow
                // the WebView's default handling.
                if(mPage.getType() == Constants.BinderPageType.PAGE_TYPE_WEB) {
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Intent intent = null;
                            try {
                                // Each navigated URL is parsed as an intent URI; a URL that fails
                                // to parse returns false, and the WebView then loads it itself.
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            } catch (URISyntaxException e) {
                                Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                                return false;
                            }
                            // only allows un-resolved intentUri
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            // Returns true when an external activity takes the link, so the
                            // WebView does not load it; with no matching activity it returns false
                            // and the WebView loads the URL.
                            try {
                                getContext().startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                                return false;
                            }
                        }
                    });
                }

            } catch (IOException e) {
                Log.e(TAG, "Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void showProgress() {
        actionLayer.showProgress();
    }

    @Override
    public void hideProgress() {
        actionLayer.hideProgress();
    }

    @Override
    public void setProgress(int progress, int total) {
        actionLayer.setProgress(progress, total);
    }

    @Override
    public void showBackground(String url) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated = false;
        if (webView != null) {
            // The WebView is detached from its parent before it is stopped, cleared and destroyed.
            final ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();

            // Any Throwable from destroy is logged rather than passed up the teardown.
            try {
                webView.destroy();
            } catch (Throwable ex) {
                Log.w(TAG, "", ex);
            }
        }
    }

    public Bitmap saveAsBitMap() {
        try {
            // UNSPECIFIED measure specs let the WebView report its full content size, which is
            // then used for the layout and the bitmap's size.
            webView.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(),
                    webView.getMeasuredHeight());
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
            Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, webView.getMeasuredHeight(), paint);
            webView.draw(canvas);
            // The returned bitmap holds the WebView as drawn onto the canvas; any exception is
            // logged and gives null instead.
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "create map error=" + e.getMessage());
            return null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first visible hint after creation or onDestroy starts the presenter; later
        // hints and invisible hints do nothing.
        if (isVisibleToUser && !viewCreated && presenter != null) {
            viewCreated = true;
            presenter.onViewCreate(this);
        }
    }

    /**
     * Holds at most one custom view at a time; customView and customViewCallback are set together
     * in onShowCustomView and cleared in onHideCustomView.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView...");
            super.onShowCustomView(view, callback);
            // While a custom view is already shown, a new request is refused at once by reporting
            // it hidden; otherwise the view covers the whole container and the action panel is
            // hidden.
            if (customViewCallback != null) {
                callback.onCustomViewHidden();
            } else {
                this.customView = view;
                addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                this.customViewCallback = callback;
                if (mPageControl != null) {
                    mPageControl.hideActionPanel();
                }
            }
        }

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            Log.i(TAG,"=======create a default bitmap, when get the default resource null on 8.0+=======");
            // A blank 50×50 bitmap is returned instead of null as the poster.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView...");
            super.onHideCustomView();
            // The callback is told the view was hidden, and the action panel is shown again even
            // when no custom view was present.
            if (customView != null) {
                removeView(customView);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
            if (mPageControl != null) {
                mPageControl.showActionPanel();
            }
        }
    };
}
