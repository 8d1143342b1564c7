package com.belrazo.binder.model.util;

import androidx.annotation.NonNull;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for handing local files to the core.
 */
public final class CoreFileUtil {
    private static final String TAG = "CoreFileUtil";

    private CoreFileUtil() {
    }

    /**
     * Copies the file into the directory under its own name, replacing a file of that name, and
     * returns the copy. When the copy fails the source file is returned, so callers still have a
     * path to send.
     */
    @NonNull
    public static File copyFileToDirectory(@NonNull String srcPath, @NonNull String destDir) {
        File src = new File(srcPath);
        File dest = new File(destDir, src.getName());
        try {
            FileUtilsCompat.copyFile(src, dest);
            return dest;
        } catch (IOException e) {
            Log.w(TAG, "copyFileToDirectory: failed to copy " + srcPath, e);
            return src;
        }
    }
}
