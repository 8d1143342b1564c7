package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A folder in a binder. The object id is the binder id and the item id is the folder id.
 */
public class BinderFolder extends EntityBase {

    private BinderFolder parentCache;

    public BinderFolder() {
    }

    public String getName() {
        return super.getProperty("name");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * @return the folder type; 20 marks the folder holding transaction attachments
     */
    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    /**
     * The enclosing folder, or null for a folder at the binder's top level. The cached folder is
     * kept while the "parent_folder" id is unchanged.
     */
    public BinderFolder getParent() {
        String parentId = super.getProperty("parent_folder");
        if (!TextUtils.isEmpty(parentId)) {
            if (parentCache == null || !Objects.equals(parentCache.getId(), parentId)) {
                parentCache = new BinderFolder();
                parentCache.setId(parentId);
                parentCache.setObjectId(mObjectId);
            }
        } else {
            parentCache = null;
        }
        return parentCache;
    }

    /**
     * The files directly in this folder. The list holds what the response callback has added by
     * the time sendRequest returns, and stays empty on a failed response.
     */
    public List<BinderFile> getSubFiles() {
        List<BinderFile> files = new ArrayList<>();
        for (String fileId : retrieveIds("files")) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            files.add(file);
        }
        return files;
    }

    /**
     * True when the folder holds neither files nor sub folders.
     */
    public boolean isEmpty() {
        return getSubFiles().isEmpty() && retrieveIds("folders").isEmpty();
    }

    private List<String> retrieveIds(String property) {
        final List<String> ids = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", property);
        mBinderSdk.sendRequest(req, (resp, reqId) -> {
            if (!resp.isRequestSuccess()) {
                return;
            }
            String[] values = resp.stringArrayValueWithKey("data");
            if (values != null) {
                for (String id : values) {
                    if (!TextUtils.isEmpty(id)) {
                        ids.add(id);
                    }
                }
            }
        });
        return ids;
    }
}
