/*
 * Mutable carrier for one page-element edit. Each setter stores its argument as given and each
 * getter returns it with no checks, so unset fields keep Java's defaults of null, 0 and false.
 */
package com.belrazo.binder.model.entity;

/**
 * A page element to add, update or delete in a batch (SignatureInteractor.updatePageElements).
 * New elements are matched to their results by client UUID; existing ones are named by element
 * id.
 */
public class PageElement {
    private String pageId;
    /**
     * The snake_case fields carry their names into the accessors, which gives getSvg_tag and
     * getElement_id rather than camel-case names.
     */
    private String svg_tag;
    /**
     * A bare int that defaults to 0, with no constants for it defined here.
     */
    private int type;
    private String clientUuid;
    private boolean readonly;
    private String draftValue;
    private String element_id;
    /**
     * A separate boolean, since draftValue reads null both when it was never set and when it was
     * set to null.
     */
    private boolean clearDraftValue;

    public PageElement() {
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getSvg_tag() {
        return svg_tag;
    }

    public void setSvg_tag(String svg_tag) {
        this.svg_tag = svg_tag;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getDraftValue() {
        return draftValue;
    }

    public void setDraftValue(String draftValue) {
        this.draftValue = draftValue;
    }

    public String getElement_id() {
        return element_id;
    }

    public void setElement_id(String element_id) {
        this.element_id = element_id;
    }

    public boolean isClearDraftValue() {
        return clearDraftValue;
    }

    public void setClearDraftValue(boolean clearDraftValue) {
        this.clearDraftValue = clearDraftValue;
    }
}
