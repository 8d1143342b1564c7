/*
 * Close command of a path, written as a bare "Z" with no point.
 */
package com.am.svg;

public class SvgPathSegClose extends SvgPathSeg {

    @Override
    public Type getType() {
        return Type.close;
    }

    @Override
    protected String buildSvgString() {
        return "Z";
    }
}
