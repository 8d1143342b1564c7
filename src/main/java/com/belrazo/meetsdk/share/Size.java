/*
 * A mutable width and height pair, stored as public longs.
 */
package com.belrazo.meetsdk.share;

public class Size {
    public long width;
    public long height;

    public Size(long width, long height) {
        this.width = width;
        this.height = height;
    }
}
