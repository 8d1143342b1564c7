/*
 * Models a reference inside a binder, exposing its properties and the list of files and pages it
 * points to. getFiles sends a RETRIEVE_LIST request for reference_files and turns each returned
 * entry into a BinderFile or BinderPage through addEntity, which stores them in the files field.
 * The sequence and the creator are cached after the first read that gives a usable value, and
 * custom_data is parsed as JSON to extract a step value.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BinderReference extends EntityBase {
    /**
     * -1 marks "not yet read": getSequence fills it on the first call and keeps re-reading only
     * while the stored value is negative.
     */
    private long sequenceCache = -1L;
    private BinderMember creatorCache;
    /**
     * Created by the first getFiles call and reused afterwards; every later call clears and
     * refills this same list instance, so a list returned earlier changes too.
     */
    private List<EntityBase> files;

    public BinderReference() {
        super();
    }

    public BinderReference(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Only "FILE" and "PAGE" entries are kept, and any other type, including null, is skipped
     * silently; the new entities carry this reference's object id.
     */
    private void addEntity(String type, String id) {
        if ("FILE".equals(type)) {
            BinderFile file = new BinderFile();
            file.setId(id);
            file.setObjectId(mObjectId);
            files.add(file);
        } else if ("PAGE".equals(type)) {
            BinderPage page = new BinderPage();
            page.setId(id);
            page.setObjectId(mObjectId);
            files.add(page);
        }
    }

    /**
     * @return The list of files(File/Page) in the reference.
     */
    public List<EntityBase> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        // Clearing before the request keeps entries from an earlier call out of the new result.
        files.clear();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mObjectId);
        req.setItemId(mId);
        req.addDataItem("property", "reference_files");

        mBinderSdk.sendRequest(req, (response, progress) -> {
            // A non-success reply, or a reply without reference_files, leaves the list empty.
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData respData = null;
                List<JsonResponseData> datas = null;

                respData = response.getDatas();
                if (null != respData) {
                    datas = respData.datasWithKey("reference_files");
                    if (null != datas) {
                        for (JsonResponseData entry : datas) {
                            String fileId = entry.stringValueWithKey("id");
                            String type = entry.stringValueWithKey("type");

                            addEntity(type, fileId);
                        }
                    }
                }
            }
        });

        return files;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getPropertyBoolValue("is_original_file_deleted");
    }

    public final long getSequence() {
        if (sequenceCache < 0) {
            sequenceCache = getPropertyLongValue("sequence");
        }
        return sequenceCache;
    }

    public final long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    public final long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public final BinderMember getCreator() {
        // This cache is built once and never replaced, so a later change to the creator id is not
        // reflected; it stays null, and is looked up again, while the id is empty.
        if (creatorCache == null) {
            String creator = super.getProperty("creator");
            if (!TextUtils.isEmpty(creator)) {
                creatorCache = new BinderMember(mObjectId, creator);
            }
        }
        return creatorCache;
    }

    public final int getType() {
        return getPropertyIntValue("type");
    }

    public final Long getCustomDataStepSequence() {
        // {"step":1492964634409}
        String customData = getProperty("custom_data");
        // Returns null when custom_data is empty, is not valid JSON, or has no numeric "step" key,
        // because getLong throws JSONException in that case; with the sample shown, the result is
        // 1492964634409.
        Long sequence = null;
        if (!TextUtils.isEmpty(customData)) {
            try {
                JSONObject custom = new JSONObject(customData);
                sequence = custom.getLong("step");
            } catch (JSONException e) {
                Log.d("BinderReference", "getCustomDataStepSequence: {}", e.getMessage());
            }
        }
        return sequence;
    }

    /**
     * Check if the reference is generated from DDR
     */
    public boolean isFromDDR() {
        return super.getPropertyBoolValue("is_ddr");
    }

    /**
     * Get the variable name of DDR
     *
     * @return DDR variable
     */
    public String getDDRVariableName() {
        return getProperty("ddr_variable");
    }
}
