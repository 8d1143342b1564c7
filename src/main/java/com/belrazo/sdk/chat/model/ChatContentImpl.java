/*
 * Mutable holder describing one chat item's content: its type, size, file extension, an updating
 * flag and the previous custom info, filled by setters and read through ChatContent.
 */
package com.belrazo.sdk.chat.model;

public class ChatContentImpl implements ChatContent, Cloneable {
    /**
     * Null until setType is called, so getType on a fresh instance returns null.
     */
    private ChatContentType type;
    private long size;
    private String extension;
    private boolean isUpdating;
    private String oldCustomInfo;


    /**
     * Copies field by field; the strings are shared, which is harmless because Java strings are
     * immutable, and later setter calls on either object leave the other unchanged.
     */
    public ChatContentImpl copy() {
        ChatContentImpl chatContent = new ChatContentImpl();
        chatContent.type = type;
        chatContent.size = size;
        chatContent.extension = extension;
        chatContent.isUpdating = isUpdating;
        chatContent.oldCustomInfo = oldCustomInfo;
        return chatContent;
    }

    @Override
    public ChatContentType getType() {
        return type;
    }

    public void setType(ChatContentType type) {
        this.type = type;
    }


    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    @Override
    public boolean isUpdating() {
        return isUpdating;
    }

    public void setUpdating(boolean updating) {
        isUpdating = updating;
    }

    @Override
    public String getOldCustomInfo() {
        return oldCustomInfo;
    }

    public void setOldCustomInfo(String oldCustomInfo) {
        this.oldCustomInfo = oldCustomInfo;
    }

    @Override
    public String toString() {
        // oldCustomInfo is not part of this text.
        return "ChatContentImpl{" +
                "type=" + type +
                ", size=" + size +
                ", extension='" + extension + '\'' +
                ", isUpdating='" + isUpdating + '\'' +
                '}';
    }
}
