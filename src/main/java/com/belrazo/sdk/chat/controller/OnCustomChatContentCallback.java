package com.belrazo.sdk.chat.controller;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.ChatContent;

/**
 * Asks the host for custom info to attach to outgoing chat content. The content is sent only
 * after the host passes the custom info to the given receiver.
 */
public interface OnCustomChatContentCallback {
    void onCreateCustomChatContent(BinderObject binder, ChatContent content, CustomInfoReceiver receiver);

    interface CustomInfoReceiver {
        void onCustomInfo(String customInfo);
    }
}
