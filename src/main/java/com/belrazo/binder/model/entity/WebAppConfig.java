/*
 * Immutable record of a web app's client id, web-app id, name and universal flag. Only the flag
 * has a getter, so the other three can be seen only through toString.
 */
package com.belrazo.binder.model.entity;

/**
 * Settings of a web app, as read by AppConfigInteractor.
 */
public class WebAppConfig {
    private final String clientId;
    private final String webAppId;
    private final String name;
    private final boolean universal;

    public WebAppConfig(String clientId, String webAppId, String name, boolean universal) {
        this.clientId = clientId;
        this.webAppId = webAppId;
        this.name = name;
        this.universal = universal;
    }

    public boolean isUniversal() {
        return universal;
    }

    /**
     * Wraps each string field in single quotes; a null field prints as null inside the quotes.
     */
    @Override
    public String toString() {
        return "WebAppConfig{" +
                "clientId='" + clientId + '\'' +
                ", webAppId='" + webAppId + '\'' +
                ", name='" + name + '\'' +
                ", universal=" + universal +
                '}';
    }
}
