/*
 * Read-only view of one session chat message: its sender, its text and its creation time.
 */
package com.belrazo.meetsdk;

public interface ChatMessage {
    Participant getSender();

    String getMessage();

    long getCreatedTime();
}
