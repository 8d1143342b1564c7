package com.belrazo.binder.model;

import android.content.Context;
import android.webkit.WebSettings;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

/**
 * Creates the binder SDK and hands the current one to the interactors and entities.
 */
public class SdkFactory {
    private static MxBinderSdk binderSdk;
    private static Context context;

    /**
     * Creates a new SDK, which from then on is the one getBinderSdk() returns. The context given
     * to its init is kept for getContext().
     */
    public static MxBinderSdk createBinderSdk() {
        binderSdk = new MxBinderSdkImpl() {
            @Override
            public void init(Context ctx, BinderSdkConfig config) {
                if (ctx != null) {
                    context = ctx.getApplicationContext();
                }
                super.init(ctx, config);
            }
        };
        return binderSdk;
    }

    public static MxBinderSdk getBinderSdk() {
        return binderSdk;
    }

    public static Context getContext() {
        return context;
    }

    public static String getUserAgent() {
        return context == null ? null : WebSettings.getDefaultUserAgent(context);
    }
}
