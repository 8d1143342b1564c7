/*
 * Immutable triple of name, client UUID and URL, all set once in the constructor; getUri returns
 * the url field as stored, with no parsing.
 */
package com.belrazo.binder.model.entity;

/**
 * A named URL resource of a transaction.
 */
public class TxnResource {
    private final String name;
    private final String clientUuid;
    private final String url;

    public TxnResource(String name, String clientUuid, String url) {
        this.name = name;
        this.clientUuid = clientUuid;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return url;
    }

    public String getClientUuid() {
        return clientUuid;
    }
}
