package com.am.svg;

/**
 * Initials sign field; its behaviour is the image field's.
 */
public class SvgSignInitialsElement extends SvgSignImageFieldElement {

    @Override
    public int getElementType() {
        return 70;
    }
}
