/*
 * Holds a tag and a message and formats them as "[tag] [message]", for example "[net] [timeout]".
 */
package com.belrazo.binder.model.interactor;

public class ServerLogObject {
    private String tag;
    private String message;


    public ServerLogObject(String aTag, String aMessage) {
        tag = aTag;
        message = aMessage;
    }


    @Override
    public String toString() {
        return String.format("[%s] [%s]", tag, message);
    }
}
