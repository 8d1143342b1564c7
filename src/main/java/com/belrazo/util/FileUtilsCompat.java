/*
 * Static pass-throughs to commons-io FileUtils; each call returns, or throws, exactly what the
 * commons-io method does, such as an IOException from a failed copy.
 */
package com.belrazo.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers; hands on to commons-io.
 */
public class FileUtilsCompat {
    public static long sizeOf(File file) {
        return FileUtils.sizeOf(file);
    }

    public static String readFileToString(File file, String charsetName) throws IOException {
        return FileUtils.readFileToString(file, charsetName);
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        FileUtils.copyFile(srcFile, destFile);
    }
}
