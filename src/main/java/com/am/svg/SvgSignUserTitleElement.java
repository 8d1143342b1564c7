package com.am.svg;

/**
 * Auto-filled, read-only, single-line and centered sign field showing the signer's title, as given
 * by the page control when the field is signed; it behaves as the full-name field.
 */
public class SvgSignUserTitleElement extends SvgSignFullNameElement {

    @Override
    public int getElementType() {
        return 160;
    }
}
