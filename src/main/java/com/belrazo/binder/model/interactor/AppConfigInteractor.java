/*
 * Declares two lookups keyed by client id that answer through callbacks, one for the full config
 * and one yes-or-no check, plus a synchronous web-app id getter.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.WebAppConfig;

/**
 * Interactor for reading the web-app configuration.
 */
public interface AppConfigInteractor {

    void fetchAppConfig(String clientId, Interactor.Callback<WebAppConfig> callback);

    void isM0App(String clientId, Interactor.Callback<Boolean> callback);

    String getWebAppId();
}
