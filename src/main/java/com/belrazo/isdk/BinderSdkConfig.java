/*
 * Plain holder of settings with public fields and no checks, passed whole to MxBinderSdk.init.
 */
package com.belrazo.isdk;

/**
 * Settings handed whole to the core's init.
 */
public class BinderSdkConfig {
    public boolean enableAnonymous;
    public String cachePath;
    public String appName;
    public String domainUrl;
    public String domainWss;
    public String nativeLibraryDir;
    public BinderSdkCertConfig certConfig;

    /**
     * Prints the flag, cache path, app name and the two domains; nativeLibraryDir and certConfig
     * are left out of the text.
     */
    @Override
    public String toString() {
        return "BinderSdkConfig{enableAnonymous=" + enableAnonymous + ", cachePath=" + cachePath
                + ", appName=" + appName + ", domainUrl=" + domainUrl + ", domainWss=" + domainWss + "}";
    }
}
