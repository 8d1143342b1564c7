package com.am.svg;

/**
 * Auto-filled, read-only, single-line and centered sign field showing the signer's email address,
 * as given by the page control when the field is signed; it behaves as the full-name field.
 */
public class SvgSignEmailElement extends SvgSignFullNameElement {

    @Override
    public int getElementType() {
        return 140;
    }
}
