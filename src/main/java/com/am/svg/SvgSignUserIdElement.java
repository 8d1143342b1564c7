package com.am.svg;

/**
 * Auto-filled, read-only, single-line and centered sign field showing the signer's display id
 * (the user name, email or phone number used to log in), as given by the page control when the
 * field is signed; it behaves as the full-name field.
 */
public class SvgSignUserIdElement extends SvgSignFullNameElement {

    @Override
    public int getElementType() {
        return 130;
    }
}
