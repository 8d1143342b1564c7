/*
 * Describes one file chosen for use, built by a static factory from a web link, a content Uri or a
 * local path. Each instance gets a random UUID and a creation time when it is constructed, and
 * equality rests on that UUID alone. The factories fill in name, size and extension from their
 * source, and setters let callers change fields afterwards. isValid reports whether a path or a
 * uri is present.
 */
package com.belrazo.binder.model.vo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.util.FileUriUtil;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Value object for file info
 */
public class FileInfo
{
    private String path;

    private Uri uri;

    private String name;

    /**
     * Random for each instance. equals and hashCode use only this value, so two infos built for
     * the same file still compare unequal.
     */
    private String uuid;

    private long size;

    private String extension;

    private boolean webLink = false;

    private String requestId;

    private long createdTime; //millis seconds

    /**
     * Private, so instances come only from the factories, and each factory starts by calling this.
     */
    private FileInfo()
    {
        uuid = UUID.randomUUID().toString();
        createdTime = System.currentTimeMillis();
    }

    /**
     * create FileInfo from web link
     */
    @NonNull
    public static FileInfo fromHttps(@NonNull String webLink)
    {
        // The name is set to the host part of the link. Path, size and extension stay unset.
        Uri webLinkUri = Uri.parse(webLink);
        FileInfo result = new FileInfo();
        result.uri = webLinkUri;
        result.name = webLinkUri.getHost();
        result.webLink = true;
        return result;
    }

    /**
     * create FileInfo from uri
     */
    @NonNull
    public static FileInfo fromUri(Context context, Uri uri) {
        FileInfo result = new FileInfo();
        // With a null context or uri, the result holds only its UUID and time, and isValid returns
        // false.
        if (context == null || uri == null) return result;
        result.uri = uri;
        Cursor cursor = null;
        try {
            // Reads the size column from the first row only. Any exception is logged, and the size
            // then stays 0.
            cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(idx)) {
                    result.setSize(Long.valueOf(cursor.getString(idx)));
                }
            }
        } catch (Exception e) {
            Log.w("FileInfo", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Name and extension are still looked up when the size query failed or returned no row.
        result.setName(FileUriUtil.getFileName(context, uri));
        result.setExtension(FileUriUtil.getExtension(context, uri));
        return result;
    }


    /**
     * create FileInfo from local file path
     */
    @NonNull
    public static FileInfo fromPath(String path) {
        FileInfo result = new FileInfo();
        // A null or empty path returns an info with no path, name, size or extension.
        if (!TextUtils.isEmpty(path)) {
            result.path = path;
            result.setName(FilenameUtils.getName(path));
            result.setSize(FileUtilsCompat.sizeOf(new File(path)));
            // The extension is taken from the name just derived, so a path ending in report.pdf
            // gives pdf.
            result.setExtension(FilenameUtils.getExtension(result.name));
        }
        return result;
    }

    /**
     * Returns an info with only its UUID and creation time set.
     */
    public static FileInfo createEmptyPath()
    {
        return new FileInfo();
    }

    public String getUuid()
    {
        return uuid;
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public Uri getUri()
    {
        return uri;
    }

    public void setUri(Uri uri)
    {
        this.uri = uri;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public String getExtension()
    {
        return extension;
    }

    public void setExtension(String extension)
    {
        this.extension = extension;
    }

    public boolean isWebLink()
    {
        return webLink;
    }

    public void setWebLink(boolean webLink)
    {
        this.webLink = webLink;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    public boolean isValid()
    {
        // A web link counts as valid because its uri is set.
        return !TextUtils.isEmpty(path) || uri != null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FileInfo fileInfo = (FileInfo) o;
        return uuid.equals(fileInfo.uuid);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uuid);
    }

    @Override
    public String toString()
    {
        // Path, extension and flags are not printed.
        return "FileInfo{" +
                "uri=" + uri +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", size=" + size +
                '}';
    }
}
