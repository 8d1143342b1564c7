/*
 * Wraps a meeting chat item, either a comment or a shared file depending on the type fixed at
 * construction, and serves its text, time, file name and sender from binder properties. The sender
 * is resolved by sending a roster request for the comment or file id; its callback replaces or
 * clears the cached sender. The first page is cached and rebuilt only when the "first_page" id
 * changes, and the file name falls back to that page's name.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ChatMessage;
import com.belrazo.meetsdk.Participant;

import java.util.Objects;
import java.util.UUID;

public class MxChatMessage extends EntityBase implements ChatMessage {
    public static final int CHAT_MESSAGE_TYPE_COMMENTS = 1;
    public static final int CHAT_MESSAGE_TYPE_FILES = 2;

    /**
     * Either CHAT_MESSAGE_TYPE_COMMENTS or CHAT_MESSAGE_TYPE_FILES. Any value other than the
     * comments type takes the file path in getSender.
     */
    private int type;
    private Participant sender;
    /**
     * Reused by getFirstPage while the "first_page" id stays the same.
     */
    private BinderPage firstPageCache;

    public MxChatMessage(MxBinderSdk binderSdk, String objectId, String id, int type) {
        super(binderSdk, objectId, id);
        this.type = type;
    }

    @Override
    public Participant getSender() {
        // Returns the sender field after sending the request, so the result is whatever the
        // callback has set by then, possibly from an earlier call.
        if (type == CHAT_MESSAGE_TYPE_COMMENTS) {
            JsonRequest request = new JsonRequest("GET_COMMENT_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(mObjectId);
            request.addDataItem("comment_id", mId);
            mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String moreRequestId) {
                    if (response.isRequestSuccess()) {
                        JsonResponseData data = response.getDatas();
                        String rosterId = data.stringValueWithKey("roster_id");
                        // A new SessionRoster is made only when the roster id changed, so callers
                        // keep the same instance across refreshes. The cast assumes the sender was
                        // created here as a SessionRoster.
                        if (sender == null || !Objects.equals(((SessionRoster)sender).getId(), rosterId)) {
                            sender = new SessionRoster(mBinderSdk, mObjectId, rosterId);
                        }
                    } else {
                        // A failed lookup clears the sender, so getSender can return null.
                        sender = null;
                    }
                }
            });
        } else {
            JsonRequest request = new JsonRequest("GET_FILE_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(mObjectId);
            request.addDataItem("file_id", mId);
            mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String moreRequestId) {
                    if (response.isRequestSuccess()) {
                        JsonResponseData data = response.getDatas();
                        String rosterId = data.stringValueWithKey("roster_id");
                        if (sender == null || !Objects.equals(((SessionRoster)sender).getId(), rosterId)) {
                            sender = new SessionRoster(mBinderSdk, mObjectId, rosterId);
                        }
                    } else {
                        sender = null;
                    }
                }
            });
        }
        return sender;
    }

    @Override
    public String getMessage() {
        // Without an SDK there is nothing to read properties from, so an empty message is
        // returned.
        if (mBinderSdk == null) {
            return "";
        }
        return getProperty("text");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public int getType() {
        return type;
    }

    public String getFileName() {
        String name = super.getProperty("name");
        // Uses the first page's name when "name" is empty; if there is no first page either, the
        // empty or null name is returned.
        if (TextUtils.isEmpty(name)) {
            BinderPage page = getFirstPage();
            if (page != null) {
                name = page.getName();
            }
        }

        return name;
    }

    public BinderPage getFirstPage() {
        String firstPageId = super.getProperty("first_page");
        // An empty "first_page" clears the cache and returns null; a changed id replaces the
        // cached page with one bound to this binder's object id.
        if (!TextUtils.isEmpty(firstPageId)) {
            if (firstPageCache == null || !Objects.equals(firstPageId, firstPageCache.getId())) {
                firstPageCache = new BinderPage();
                firstPageCache.setId(firstPageId);
                firstPageCache.setObjectId(mObjectId);
            }
        } else {
            firstPageCache = null;
        }
        return firstPageCache;
    }
}
