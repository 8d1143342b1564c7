package com.belrazo.sdk.chat.controller;

/**
 * Handed to OnChatContentFilteredListener with each outgoing content. The host answers exactly
 * once: true lets the content be sent, false drops it.
 */
public interface ChatContentFilter {
    void handle(boolean allowed);
}
