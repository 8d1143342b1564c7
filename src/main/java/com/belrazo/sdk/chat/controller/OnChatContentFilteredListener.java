package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.ChatContent;

/**
 * Lets the host vet outgoing chat content before it is sent. Nothing is sent until the host calls
 * filter.handle(...).
 */
public interface OnChatContentFilteredListener {
    void onChatContentFiltered(ChatContent content, ChatContentFilter filter);
}
