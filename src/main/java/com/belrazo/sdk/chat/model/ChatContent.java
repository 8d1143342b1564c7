package com.belrazo.sdk.chat.model;

/**
 * This is an interface defining chat item content.
 */
public interface ChatContent {
    /**
     * ChatContentImpl returns null here until setType is called.
     */
    ChatContentType getType();

    /**
     * Get content object size
     * @return Content object size
     */
    long getSize();

    /**
     * Get file extension of the object
     * @return file extension
     */
    String getExtension();

    /**
     * ChatContentImpl reports false until setUpdating(true) is called.
     */
    boolean isUpdating();

    String getOldCustomInfo();

    /**
     * Chat Item content type
     */
    enum ChatContentType {

        /**
         * Text message type
         */
        TextMessage,

        /**
         * Voice message type
         */
        VoiceMessage,

        /**
         * File file type
         */
        File,

        /**
         * doc scan type
         */
        DocScan,
    }
}
