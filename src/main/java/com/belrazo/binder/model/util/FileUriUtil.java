package com.belrazo.binder.model.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belrazo.util.Log;

import java.io.File;

public class FileUriUtil {

    /**
     * Resolves a display name for the uri. It tries the provider's DISPLAY_NAME column first, then
     * the last segment of the DATA column's path, then the uri path itself. Returns null when
     * context or uri is null.
     */
    public static String getFileName(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String fileName = null;
        Cursor cursor = null;
        try {
            // Any query exception is logged and swallowed, and the fallback in finally still runs.
            cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (columnIndex >= 0) {
                    fileName = cursor.getString(columnIndex);
                }
                // An empty display name also falls through to the DATA column. For example,
                // "/sdcard/a/b.pdf" gives "b.pdf".
                if (TextUtils.isEmpty(fileName)) {
                    columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (columnIndex >= 0) {
                        String filePath = cursor.getString(columnIndex);
                        fileName = getFileName(filePath);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("FileUriUtil", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The fallback sits in finally, so it also applies after a failed query. Only null
            // triggers it; an empty name read from the cursor is returned as is.
            if (fileName == null) {
                // Fall back to the last path segment, or the whole path if it has no separator
                String path = uri.getPath();
                int cut = path.lastIndexOf('/');
                if (cut != -1) {
                    fileName = path.substring(cut + 1);
                } else {
                    fileName = path;
                }
            }
        }
        return fileName;
    }

    /**
     * Content uris take the extension from the provider's MIME type, and other uris take it from
     * the path. The result is null when no mapping exists, and uri must not be null.
     */
    public static String getExtension(Context context, Uri uri) {
        String extension;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            //Otherwise treat the uri path as a file
            //This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            File file = new File(uri.getPath());
            Uri mUri = Uri.fromFile(file);
            extension = MimeTypeMap.getFileExtensionFromUrl(mUri.toString());

        }

        return extension;
    }

    /**
     * Gets the name minus the path from a full filename.
     * <p>
     * The text after the last forward slash is returned.
     * 
     * <pre>
     * a/b/c.txt --&gt; c.txt
     * a.txt --&gt; a.txt
     * a/b/c --&gt; c
     * a/b/c/ --&gt; ""
     * </pre>
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if none exists
     */
    public static String getFileName(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfLastSeparator(filename);
        return filename.substring(index + 1);
    }

    /**
     * Returns the index of the last directory separator character.
     * <p>
     * The position of the last forward slash is returned.
     * <p>
     * The output will be the same irrespective of the machine that the code is running on.
     * 
     * @param filename the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there is no such character
     */
    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        return filename.lastIndexOf("/");
    }
}
