/*
 * Wraps an item in an SDK object and reads its name, type, thumbnail path, times and sizes through
 * the inherited property getters. A thumbnail download goes through an asynchronous property
 * request whose id is kept in a field, so only one such request is pending per entry. Child
 * entries are fetched with a RETRIEVE_LIST request, and its response listener fills the list that
 * getEntries returns.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Entry object with nested entries.
 */
public class Entry extends EntityBase {
    /**
     * Reused list returned by getEntries. It is cleared at the start of every call, so a list
     * obtained earlier changes on the next call.
     */
    private List<Entry> entries = new ArrayList<>();
    /**
     * Id of the pending thumbnail request; null or empty when none is pending.
     */
    private String thumbnailRequestId;

    public boolean hasThumbnail() {
        // Returns true for every entry without consulting any property.
        return true;
    }

    public String getName() {
        return getProperty("name");
    }

    public int getType() {
        return getPropertyIntValue("type");
    }

    public String getThumbnailPath() {
        return getProperty("thumbnail_path");
    }

    public long getModifiedTime() {
        return getPropertyLongValue("modified");
    }

    public long getLength() {
        return getPropertyLongValue("length");
    }

    public long getSubItemCount() {
        return getPropertyLongValue("length");
    }

    public void downloadThumbnailPath(EntityBase.OnDownloadListener listener) {
        // Calls made while a request id is set are ignored, so the listener passed to a second
        // call receives nothing.
        if (StringUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();
            getPropertyValueAsync("thumbnail_path", thumbnailRequestId, new DownloadAdapter("thumbnail_path", listener) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    // The id is cleared only when the response reports the request done. Progress
                    // responses pass through while new requests stay blocked, and once the request
                    // is done a fresh download can start.
                    if (response.isRequestDone()) {
                        thumbnailRequestId = null;
                    }
                }
            });
        }
    }

    public List<Entry> getEntries() {
        entries.clear();
        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "entries");
        // Only SUCCESS responses add children; any other code, or missing entries data, leaves the
        // list empty. The returned list's contents depend on when sendRequest invokes this
        // listener relative to the return below.
        mBinderSdk.sendRequest(request, (response, requestId) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    List<JsonResponseData> entryList = datas.datasWithKey("entries");
                    if (entryList != null) {
                        for (JsonResponseData entryData : entryList) {
                            String entryId = (String) entryData.stringValueWithKey("id");
                            // Children use the no-arg constructor, so their SDK comes from
                            // SdkFactory. Each takes its object id from this entry and its item id
                            // from the response.
                            Entry entry = new Entry();
                            entry.setId(entryId);
                            entry.setObjectId(mObjectId);
                            entries.add(entry);
                        }
                    }
                }
            }

        });
        return entries;
    }

}
