/*
 * Defines the operations on a chat that has been joined: leaving it, sending text with an optional
 * payload, reading the current messages, uploading a file, and registering content-filter and
 * pre-send listeners. Results come back through ApiCallback, and OnChatEventListener reports
 * batches of received or deleted messages.
 */
package com.belrazo.meetsdk;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

import java.util.List;

public interface ChatProvider {
    void quitChat(ApiCallback<Void> callback);

    void sendMessage(String message, @Nullable TextMessagePayload payload, ApiCallback<Void> callback);

    List<ChatMessage> getMessages();

    void uploadFile(FileInfo file, ApiCallback<Void> callback);

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);

    void setWillSendMessageListener(CorePreActionListener<TextMessagePayload> listener);

    interface OnChatEventListener {
        void onReceiveMessages(ChatProvider chatProvider, List<ChatMessage> messages);
        void onDeleteMessages(ChatProvider chatProvider, List<ChatMessage> messages);
    }
}
