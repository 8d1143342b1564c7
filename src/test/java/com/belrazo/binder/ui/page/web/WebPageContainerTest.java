/*
 * Checks that the web page container loads each kind of web-backed page into its WebView: an
 * imported HTML note by its markup, an email page by its vector URL, and a URL file by its
 * address. safeBrowsingAnswers patches Robolectric's WebView factory so that safe-browsing
 * start-up completes. show opens a page, marks it visible and returns the WebView's shadow, whose
 * last load the assertions read. The patch is applied before the first show.
 */
package com.belrazo.binder.ui.page.web;

import static com.belrazo.binder.model.interactor.FileImportInteractorImplTest.importer;
import static com.belrazo.binder.model.interactor.FileImportInteractorImplTest.made;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.SERVER;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.open;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.core.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebPageContainerTest {

    /**
     * Android answers WebView's startSafeBrowsing through its callback; Robolectric's WebView
     * provider never calls back, so its statics are wrapped to answer as the platform does.
     */
    static void safeBrowsingAnswers() throws Exception {
        Class<?> providerType = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> staticsType = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // getFactory is a static method on ShadowWebView and is reached by reflection.
        Object provider = ReflectionHelpers.callStaticMethod(ShadowWebView.class, "getFactory");
        Object statics = providerType.getMethod("getStatics").invoke(provider);
        // The inner proxy answers initSafeBrowsing by passing true to its second argument, the
        // result callback, and forwards every other call to the real statics.
        Object answering = Proxy.newProxyInstance(staticsType.getClassLoader(), new Class<?>[]{staticsType}, (p, m, a) -> {
            if (m.getName().equals("initSafeBrowsing")) {
                ((ValueCallback<Boolean>) a[1]).onReceiveValue(true);
                return null;
            }
            return m.invoke(statics, a);
        });
        // The outer proxy replaces the shadow's static factory field so that getStatics returns
        // the answering statics. Every other factory method goes to the original provider.
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider",
                Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[]{providerType},
                        (p, m, a) -> m.getName().equals("getStatics") ? answering : m.invoke(provider, a)));
    }

    static ShadowWebView show(BinderPage page) {
        WebPageContainer container = open(new WebPageContainer(RuntimeEnvironment.getApplication()), page);
        // The container is marked visible before its WebView is read; the test relies on this to
        // have the page loaded.
        container.setUserVisibleHint(true);
        return shadowOf((WebView) container.findViewById(R.id.webview));
    }

    @Test
    public void webEmailAndUrlPagesShowTheirContent() throws Exception {
        safeBrowsingAnswers();
        File note = File.createTempFile("note", ".html", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(note.toPath(), "<p>minutes</p>".getBytes(StandardCharsets.UTF_8));
        FileImportInteractorImpl files = importer("web-page@example.com");
        BinderPage web = made(done -> files.createWebNote(null, note.getAbsolutePath(), "Minutes", 0, 0, null, false, null, -1, done)).getFirstPage();
        // An HTML note is loaded as data with a base URL rather than by address, so its markup is
        // found in the loaded data.
        assertTrue(show(web).getLastLoadDataWithBaseURL().data.contains("<p>minutes</p>"));

        BinderPage email = page("email-page@example.com", "page_type", 20,
                "vector_url", "https://mail.example.com/message/7", "original_resource", "mail");
        // The server marks the email's "mail" resource as message/rfc822. With that, the test
        // expects the page's vector_url to be loaded directly.
        SERVER.put(email.getObjectId(), "mail", new JSONObject().put("content_type", "message/rfc822"));
        assertEquals("https://mail.example.com/message/7", show(email).getLastLoadedUrl());

        BinderPage url = made(done -> files.createUrlFile(null, null, "example.com/news", null, false, null, false, done)).getFirstPage();
        assertEquals("http://example.com/news", show(url).getLastLoadedUrl());
    }
}
