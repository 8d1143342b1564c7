package com.am.svg;

/**
 * Signature sign field; its behaviour is the image field's.
 */
public class SvgSignSignatureElement extends SvgSignImageFieldElement {

    @Override
    public int getElementType() {
        return 60;
    }
}
