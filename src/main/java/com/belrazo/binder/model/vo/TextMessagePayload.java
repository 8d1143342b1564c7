package com.belrazo.binder.model.vo;

/**
 * The text of a message about to be sent, as shown to the will-send listener.
 */
public class TextMessagePayload
{
    private final String text;

    public TextMessagePayload(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
