package com.belrazo.binder.model.entity;

/**
 * A new value for a dynamic data reference on a page. The reference is named by its sequence or,
 * when the sequence is 0, by its UUID.
 */
public class ReplaceDDRData {
    private final String pageId;
    private final long ddrSequence;
    private final String ddrUUId;
    private final String ddrValue;

    public ReplaceDDRData(String pageId, long ddrSequence, String ddrUUId, String ddrValue) {
        this.pageId = pageId;
        this.ddrSequence = ddrSequence;
        this.ddrUUId = ddrUUId;
        this.ddrValue = ddrValue;
    }

    public String getPageId() {
        return pageId;
    }

    public long getDdrSequence() {
        return ddrSequence;
    }

    public String getDdrUUId() {
        return ddrUUId;
    }

    public String getDdrValue() {
        return ddrValue;
    }
}
