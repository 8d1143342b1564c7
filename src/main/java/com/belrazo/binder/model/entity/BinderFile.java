package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A file in a binder. Property getters read the SDK on every call. The convert status and the
 * upload progress are local values set from upload events (see setConvertStatus).
 */
public class BinderFile extends EntityBase {

    /**
     * Cached original resource, reused while the "original_resource" id is unchanged. Subclasses
     * share it.
     */
    protected BinderResource mOriginalResource;

    private BinderMember creatorCache;
    private BinderFolder parentCache;

    /**
     * 0 until an upload event arrives: 10 uploading, 30 done, 40 error, 80 bad password.
     */
    private int convertStatus;
    private float fileUploadProgress;

    public BinderFile() {
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Keeps the cached member while the "creator" id is unchanged, and returns null when it is
     * empty.
     */
    public BinderMember getCreator() {
        String creator = super.getProperty("creator");
        if (!TextUtils.isEmpty(creator)) {
            if (creatorCache == null || !Objects.equals(creatorCache.getId(), creator)) {
                creatorCache = new BinderMember(mObjectId, creator);
            }
        } else {
            creatorCache = null;
        }
        return creatorCache;
    }

    public BinderResource getOriginalResource() {
        String id = super.getProperty("original_resource");
        if (!TextUtils.isEmpty(id)) {
            if (mOriginalResource == null || !Objects.equals(mOriginalResource.getId(), id)) {
                mOriginalResource = new BinderResource();
                mOriginalResource.setId(id);
                mOriginalResource.setObjectId(mObjectId);
            }
        } else {
            mOriginalResource = null;
        }
        return mOriginalResource;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public int getPageCount() {
        return (int) super.getPropertyLongValue("pages_count");
    }

    /**
     * A new page is built on each call; null when "first_page" is empty.
     */
    public BinderPage getFirstPage() {
        BinderPage page = null;
        String id = super.getProperty("first_page");
        if (!TextUtils.isEmpty(id)) {
            page = new BinderPage();
            page.setId(id);
            page.setObjectId(mObjectId);
        }
        return page;
    }

    /**
     * Returns the list that the response callback fills, so it holds only what has arrived by
     * the time sendRequest returns. It stays empty on a failed response.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "pages");
        mBinderSdk.sendRequest(req, (resp, reqId) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = resp.getDatas();
                if (data != null) {
                    List<JsonResponseData> pageDatas = data.datasWithKey("pages");
                    if (pageDatas != null) {
                        for (JsonResponseData pageData : pageDatas) {
                            if (pageData == null) {
                                continue;
                            }
                            BinderPage page = new BinderPage();
                            page.setId(pageData.stringValueWithKey("id"));
                            page.setObjectId(mObjectId);
                            pages.add(page);
                        }
                    }
                }
            }
        });
        return pages;
    }

    public boolean isServerFile() {
        return super.getPropertyBoolValue("is_server_file");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public String getCustomInfo() {
        return super.getProperty("custom_info");
    }

    /**
     * The folder holding this file, or null for a file at the binder's top level. The cached
     * folder is kept while the "parent_folder" id is unchanged.
     */
    public BinderFolder getParent() {
        String folderId = super.getProperty("parent_folder");
        if (!TextUtils.isEmpty(folderId)) {
            if (parentCache == null || !Objects.equals(parentCache.getId(), folderId)) {
                parentCache = new BinderFolder();
                parentCache.setId(folderId);
                parentCache.setObjectId(mObjectId);
            }
        } else {
            parentCache = null;
        }
        return parentCache;
    }

    /**
     * A null folder stands for the binder's top level, which holds the files without a parent.
     * Otherwise the folder ids are compared.
     */
    public boolean isInFolder(BinderFolder folder) {
        BinderFolder parent = getParent();
        if (folder == null) {
            return parent == null;
        }
        return parent != null && Objects.equals(parent.getId(), folder.getId());
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public float getFileUploadProgress() {
        return fileUploadProgress;
    }

    public void setFileUploadProgress(float progress) {
        this.fileUploadProgress = progress;
    }
}
