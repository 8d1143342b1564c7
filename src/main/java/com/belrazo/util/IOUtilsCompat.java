/*
 * Reads the whole resource the URI names into one string through commons-io IOUtils, decoding it
 * with the given charset.
 */
package com.belrazo.util;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * Stream helpers; hands on to commons-io.
 */
public class IOUtilsCompat {
    public static String toString(URI uri, Charset encoding) throws IOException {
        return IOUtils.toString(uri, encoding);
    }
}
