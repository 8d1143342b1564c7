package com.am.svg;

/**
 * Stamp sign field; its behaviour is the image field's.
 */
public class SvgSignStampElement extends SvgSignImageFieldElement {

    @Override
    public int getElementType() {
        return 120;
    }
}
