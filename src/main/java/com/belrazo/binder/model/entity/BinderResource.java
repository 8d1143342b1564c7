/*
 * Exposes a binder resource's properties, its linked file and creator, and starts asynchronous
 * downloads of its content. Names come from the linked BinderFile when one exists, falling back to
 * the resource's own name, and getNameWithExt borrows the extension of the original name when the
 * shown name lacks one. download and downloadWithAnnotation both go through getPropertyValueAsync
 * with a DownloadAdapter and share one request-id field, so only one of them can be pending at a
 * time. The file and creator objects are cached and rebuilt when their ids change.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class BinderResource extends EntityBase {
    private UserObject creatorCache;
    private BinderFile fileCache;

    /**
     * Shared by both download methods: it is set while either download is pending and cleared when
     * that request reports done.
     */
    private String contentRequestId;

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public String getName() {
        // A linked file's name takes priority; the file is looked up twice, once for each getFile
        // call.
        if (getFile() != null) {
            return getFile().getName();
        }
        return super.getProperty("name");
    }

    public String getOriginalName() {
        return super.getProperty("name");
    }

    public String getNameWithExt() {
        // Example: a file name "Quarterly" with original name "report.pdf" gives "Quarterly.pdf";
        // a name that already has an extension is returned unchanged, as is one whose original
        // name has no extension either.
        String name = getName();
        String ext = FilenameUtils.getExtension(name);
        if (TextUtils.isEmpty(ext)) {
            ext = FilenameUtils.getExtension(getOriginalName());
            if (!TextUtils.isEmpty(ext)) {
                name = String.format("%s.%s", name, ext);
            }
        }
        return name;
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public String getPath() {
        return super.getProperty("content_path");
    }

    public String getWithAnnotationPath() {
        return super.getProperty("resource_with_annotation_path");
    }

    public void download(OnDownloadListener lsn) {
        // Ignored while any download of this resource is pending, including one started by
        // downloadWithAnnotation, and the ignored call's listener is not registered.
        if (TextUtils.isEmpty(contentRequestId)) {
            contentRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("content_path", contentRequestId,
                    new DownloadAdapter("content_path", lsn) {
                        @Override
                        public void onResponse(JsonResponse response, String progress) {
                            super.onResponse(response, progress);
                            if (response.isRequestDone()) {
                                contentRequestId = null;
                            }
                        }
                    });
        }
    }

    public void downloadWithAnnotation(OnDownloadListener lsn) {
        // Same guard as download but fetches resource_with_annotation_path; the two cannot run at
        // once because they share contentRequestId.
        if (TextUtils.isEmpty(contentRequestId)) {
            contentRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("resource_with_annotation_path", contentRequestId,
                    new DownloadAdapter("resource_with_annotation_path", lsn) {
                        @Override
                        public void onResponse(JsonResponse response, String progress) {
                            super.onResponse(response, progress);
                            if (response.isRequestDone()) {
                                contentRequestId = null;
                            }
                        }
                    });
        }
    }

    public long getContentLength() {
        return super.getPropertyLongValue("content_length");
    }

    public String getContentType() {
        return super.getProperty("content_type");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isSyncToServer() {
        return super.getPropertyBoolValue("is_sync_to_server");
    }

    public BinderFile getFile() {
        // Returns null when resource_file is empty; otherwise it reuses fileCache unless the id
        // changed, so repeated calls return the same BinderFile instance while the id holds.
        String resourceFile = super.getProperty("resource_file");
        if (!TextUtils.isEmpty(resourceFile)) {
            if (fileCache == null || !Objects.equals(fileCache.getId(), resourceFile)) {
                fileCache = new BinderFile();
                fileCache.setId(resourceFile);
                fileCache.setObjectId(mObjectId);
            }
        } else {
            fileCache = null;
        }
        return fileCache;
    }

    /**
     * Cached by the id in the "creator" property. Rebuilt when that id changes, and null when it
     * is empty.
     */
    public UserObject getCreator() {
        String creator = super.getProperty("creator");
        if (!TextUtils.isEmpty(creator)) {
            if (creatorCache == null || !Objects.equals(creatorCache.getId(), creator)) {
                creatorCache = new UserObject(mObjectId, creator);
            }
        } else {
            creatorCache = null;
        }
        return creatorCache;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public BinderResource getMeetChatRecordResources() {
        // Builds a new BinderResource from attached_meet_chat_resource on each call, or returns
        // null when that id is absent; the new resource shares this resource's object id.
        BinderResource resource = null;
        String resourceID = getProperty("attached_meet_chat_resource");
        if (!TextUtils.isEmpty(resourceID)) {
            resource = new BinderResource();
            resource.setId(resourceID);
            resource.setObjectId(this.getObjectId());
        }
        return resource;
    }
}
