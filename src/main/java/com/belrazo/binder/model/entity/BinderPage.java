/*
 * Exposes one binder page as typed accessors over the string properties held by EntityBase,
 * reading each value by key and converting it to a number, flag, JSON structure or child entity on
 * demand. Child entities such as the file, original resource, creator and comments are built as
 * handles that carry this page's object id, so later lookups on them resolve against the same
 * binder object. The four download methods share one pattern: a per-property request id field
 * blocks duplicate requests until the response reports it is done. Page type, creator and form
 * fields are kept in fields that persist across calls.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;
import android.util.Size;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderPage extends EntityBase {
    /**
     * Each request id is non-empty only while its download is in flight; the matching download
     * method skips its request while it is set, and the response callback clears it once the
     * request is done.
     */
    private String thumbnailPathRequestId;
    private String backgroundPathRequestId;
    private String vectorPathRequestId;
    private String originalImageRequestId;

    /**
     * Filled on the first getType call and never reset, so a later change to the page_type
     * property is not seen through getType.
     */
    private Integer pageTypeCache = null;
    /**
     * Kept between getCreator calls so callers get the same BinderMember instance while the
     * creator id stays the same.
     */
    private BinderMember creatorCache;

    /**
     * When non-empty this takes priority over the card property in getFormFields.
     */
    private String formFieldsCache;

    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    public int getType() {
        // The boxed null means the type has not been read yet; afterwards the cached value is
        // unboxed and returned.
        if (pageTypeCache == null) {
            pageTypeCache = super.getPropertyIntValue("page_type");
        }
        return pageTypeCache;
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

    public BinderFile getFile() {
        // Returns null when the file property is empty, otherwise a new handle sharing this page's
        // object id on every call.
        BinderFile file = null;
        String fid = super.getProperty("file");
        if (!TextUtils.isEmpty(fid)) {
            file = new BinderFile();
            file.setId(fid);
            file.setObjectId(this.mObjectId);
        }
        return file;
    }

    public SignatureFile getSignatureFile() {
        // Reads the same file property as getFile but wraps the id as a SignatureFile.
        SignatureFile file = null;
        String fid = super.getProperty("file");
        if (!TextUtils.isEmpty(fid)) {
            file = new SignatureFile();
            file.setId(fid);
            file.setObjectId(this.mObjectId);
        }
        return file;
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public int getPageNumber() {
        // A missing value reaches Integer.parseInt as null, which throws NumberFormatException
        // just like non-numeric text, so both give 0; for example "12" gives 12 and "abc" gives 0.
        try {
            return Integer.parseInt(super.getProperty("page_number"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isServerPage() {
        return super.getPropertyBoolValue("is_server_page");
    }

    public long getWidth() {
        return super.getPropertyLongValue("width");
    }

    public long getHeight() {
        return super.getPropertyLongValue("height");
    }

    public long getRotation() {
        return super.getPropertyLongValue("rotate");
    }

    public long getThumbnailRotation() {
        return super.getPropertyLongValue("thumbnail_rotate");
    }

    public boolean isEmptyWhiteboard() {
        return super.getPropertyBoolValue("is_empty_whiteBoard");
    }

    public int getElementCount() {
        // The stored long is narrowed to int, so values beyond the int range wrap.
        return (int) super.getPropertyLongValue("elements_count");
    }

    public int getPositionCommentCount() {
        return (int) super.getPropertyLongValue("position_comments_count");
    }

    public boolean hasThumbnail() {
        return super.getPropertyBoolValue("has_thumbnail");
    }

    public String getThumbnailPath() {
        return super.getProperty("thumbnail_path");
    }

    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comments_count");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public String getVectorUrl() {
        return super.getProperty("vector_url");
    }

    public boolean hasVector() {
        return super.getPropertyBoolValue("has_vector");
    }

    public String getVectorPath() {
        return super.getProperty("vector_path");
    }

    public String getVectorName() {
        return super.getProperty("vector_resource_name");
    }

    public String getVectorContentType() {
        return super.getProperty("vector_resource_content_type");
    }

    public long getVectorDuration() {
        return super.getPropertyLongValue("vector_duration");
    }

    public long getVectorSize() {
        return super.getPropertyLongValue("vector_size");
    }

    public boolean hasBackground() {
        return super.getPropertyBoolValue("has_background");
    }

    public String getBackgroundPath() {
        return super.getProperty("background_path");
    }

    public boolean isGif() {
        boolean gif = false;
        // False when the page has no original resource, since the content type is read from that
        // resource.
        BinderResource or = getOriginalResource();
        if (or != null && "image/gif".equals(or.getContentType())) {
            gif = true;
        }
        return gif;
    }

    public boolean isTiff() {
        boolean tiff = false;
        BinderResource or = getOriginalResource();
        String contentType;
        // Both the short "image/tif" and the standard "image/tiff" spellings count as TIFF.
        if (or != null && ("image/tif".equals(contentType = or.getContentType()) ||
                "image/tiff".equals(or.getContentType()))) {
            tiff = true;
        }
        return tiff;
    }

    /**
     * Get the content type of the resource
     */
    public String getContentType() {
        BinderResource r = getOriginalResource();
        if (r != null) {
            return r.getContentType();
        }
        // An empty string rather than null lets callers compare the result without a null check.
        return "";
    }

    public boolean existOriginalImage() {
        return super.getPropertyBoolValue("original_image_exist");
    }

    public void downloadThumbnailPath(OnDownloadListener lsn) {
        // A call made while a thumbnail request is still pending does nothing, and its listener is
        // not registered, so only the first caller's listener hears the result.
        if (TextUtils.isEmpty(thumbnailPathRequestId)) {
            // The random id is stored before the request is sent so that a second call arriving in
            // between is already blocked.
            thumbnailPathRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("thumbnail_path", thumbnailPathRequestId,
                    new DownloadAdapter("thumbnail_path", lsn) {
                        @Override
                        public void onResponse(JsonResponse response, String progress) {
                            super.onResponse(response, progress);
                            // Clearing only when the request is done keeps intermediate progress
                            // responses from reopening the guard; if a response never reports
                            // done, later calls stay blocked.
                            if (response.isRequestDone()) {
                                thumbnailPathRequestId = null;
                            }
                        }

                    });
        }
    }

    public void downloadBackgroundPath(OnDownloadListener lsn) {
        // Same single-flight guard as downloadThumbnailPath, keyed on the background_path
        // property.
        if (TextUtils.isEmpty(backgroundPathRequestId)) {
            backgroundPathRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("background_path", backgroundPathRequestId,
                    new DownloadAdapter("background_path", lsn) {
                        @Override
                        public void onResponse(JsonResponse response, String progress) {
                            super.onResponse(response, progress);
                            if (response.isRequestDone()) {
                                backgroundPathRequestId = null;
                            }
                        }

                    });
        }
    }

    public void downloadVectorPath(OnDownloadListener lsn) {
        // Same single-flight guard as downloadThumbnailPath, keyed on the vector_path property.
        if (TextUtils.isEmpty(vectorPathRequestId)) {
            vectorPathRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("vector_path", vectorPathRequestId,
                    new DownloadAdapter("vector_path", lsn) {
                        @Override
                        public void onResponse(JsonResponse response, String progress) {
                            super.onResponse(response, progress);
                            if (response.isRequestDone()) {
                                vectorPathRequestId = null;
                            }
                        }
                    });
        }
    }

    public boolean hasOriginalImage() {
        return super.getPropertyBoolValue("has_original_image");
    }

    public String getOriginalImage() {
        return super.getProperty("original_image_path");
    }

    public void downloadOriginalImage(OnDownloadListener lsn) {
        // Same single-flight guard as downloadThumbnailPath, keyed on the original_image_path
        // property.
        if (TextUtils.isEmpty(originalImageRequestId)) {
            originalImageRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("original_image_path", originalImageRequestId,
                    new DownloadAdapter("original_image_path", lsn) {
                        @Override
                        public void onResponse(JsonResponse response, String progress) {
                            super.onResponse(response, progress);
                            if (response.isRequestDone()) {
                                originalImageRequestId = null;
                            }
                        }
                    });
        }
    }

    public String getOriginalDocumentName() {
        return super.getProperty("original_resource_name");
    }

    public boolean isOriginalResourceUploadedByClient() {
        return super.getPropertyBoolValue("is_original_resource_upload_by_client");
    }

    public BinderResource getOriginalResource() {
        // Returns null when no original resource id is stored; otherwise each call builds a fresh
        // handle that shares this page's object id.
        BinderResource resource = null;
        String id = super.getProperty("original_resource");
        if (!TextUtils.isEmpty(id)) {
            resource = new BinderResource();
            resource.setId(id);
            resource.setObjectId(this.mObjectId);
        }
        return resource;
    }

    public Map<String, String> getPageTags() {
        Map<String, String> pageTags = new HashMap<>();
        String tags = super.getProperty("page_tags");
        // An empty property yields an empty map, never null.
        if (!TextUtils.isEmpty(tags)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(tags);
                Iterator<String> dictionaryIter = jsonObject.keys();
                if (dictionaryIter != null) {
                    // Each key of the JSON object becomes a map entry whose value is read as a
                    // string.
                    while (dictionaryIter.hasNext()) {
                        String key = dictionaryIter.next();
                        pageTags.put(key, jsonObject.getString(key));
                    }
                }
            } catch (JSONException e) {
                // On malformed JSON the warning is logged and the map is returned anyway, keeping
                // any entries added before the failure.
                Log.w("BinderPage", "", e);
            }
        }

        return pageTags;
    }

    public boolean isNoteAutoSaveEnabled() {
        // Auto-save defaults to on and is turned off only when the tag's value is exactly "0"; for
        // example "0" gives false, while "false" or a missing tag gives true.
        boolean enable = true;
        Map<String, String> pageTags = getPageTags();
        if (pageTags.containsKey("auto_save_note")) {
            enable = !"0".equals(pageTags.get("auto_save_note"));
        }
        return enable;
    }

    public boolean isPlayable() {
        int pageType = this.getType();
        // True only for these three raw page type values.
        return pageType == 30 || pageType == 40
                || pageType == 70;
    }

    public boolean isScreenShare() {
        return Constants.BinderPageType.PAGE_TYPE_DESKTOPSHARE == this.getType();
    }

    public boolean isWhiteBoard() {
        return this.getType() == Constants.BinderPageType.PAGE_TYPE_WHITEBOARD;
    }

    public boolean hasAnnotation() {
        // A page counts as annotated when its elements count is positive.
        return this.getElementCount() > 0;
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public long getThumbnailSequence() {
        return super.getPropertyLongValue("thumbnail");
    }

    public long getBackgroundSequence() {
        return super.getPropertyLongValue("background");
    }

    public long getVectorSequence() {
        return super.getPropertyLongValue("vector");
    }

    public boolean isSignature() {
        return super.getPropertyBoolValue("is_signature");
    }

    public BinderMember getCreator() {
        String creator = super.getProperty("creator");
        if (!TextUtils.isEmpty(creator)) {
            // A new member is built only when there is no cached member or the stored creator id
            // differs from the cached one.
            if (creatorCache == null || !Objects.equals(creatorCache.getId(), creator)) {
                creatorCache = new BinderMember(mObjectId, creator);
            }
        } else {
            // An empty creator property clears the cache and the method returns null.
            creatorCache = null;
        }
        return creatorCache;
    }

    public List<BinderComment> getComments() {
        List<BinderComment> commentList = new ArrayList<>();
        // Builds a RETRIEVE_LIST request for this page's page_comments property, addressed by
        // object id and item id.
        final String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(mObjectId);
        req.setItemId(mId);
        req.addDataItem("property", "page_comments");
        mBinderSdk.sendRequest(req, (response, progress) -> {
            // Anything other than a success with data leaves the list empty; each returned entry
            // becomes a comment handle holding only its id and this page's object id.
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS && response.getDatas() != null) {
                List<JsonResponseData> datas = response.getDatas().datasWithKey("page_comments");
                if (null != datas) {
                    for (JsonResponseData entry : datas) {
                        String commentId = entry.stringValueWithKey("id");

                        BinderComment comment = new BinderComment();
                        comment.setId(commentId);
                        comment.setObjectId(mObjectId);
                        commentList.add(comment);
                    }
                }
            }
        });
        // The list is returned straight after sendRequest, so it holds only the comments added by
        // callbacks that have already run by this point.
        return commentList;
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public String getPageTypeString() {
        return super.getProperty("page_type_string");
    }

    public int getEditorType() {
        return super.getPropertyIntValue("editor_type");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString()).append(" pageType=").append(getType())
                .append(" size=(")
                .append(getWidth()).append(":").append(getHeight()).append(")");
        return builder.toString();
    }

    public List<PageDDR> getDDRS() {
        String ddrs = super.getProperty("ddrs");
        // Null, not an empty list, signals that no ddrs value is stored.
        if (TextUtils.isEmpty(ddrs)) {
            return null;
        }
        try {
            List<PageDDR> result = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(ddrs);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                // optString and optLong fill missing fields with "" and 0; for example
                // {"id":"a","value":"v","sequence":3} becomes PageDDR("a", "v", 3).
                PageDDR ddr = new PageDDR(jsonObj.optString("id"), jsonObj.optString("value"), jsonObj.optLong("sequence"));
                result.add(ddr);
            }
            return result;
        } catch (JSONException e) {
            // Invalid JSON is logged and the method falls through to return null, the same result
            // as an empty property.
            Log.w("BinderPage", "", e);
        }
        return null;
    }

    public String getFormFields() {
        // The cached form fields win when non-empty; otherwise the card property is read each
        // time.
        return TextUtils.isEmpty(formFieldsCache) ? super.getProperty("card") : formFieldsCache;
    }

    public boolean hasFormFields() {
        String formFields = getFormFields();
        return !TextUtils.isEmpty(formFields);
    }

    public Size getSize() {
        // Width and height are swapped when the rotation is not a multiple of 180; for example 800
        // by 600 rotated 90 gives Size(600, 800), while 180 keeps 800 by 600, and -90 also swaps
        // because -90 % 180 is -90.
        if (getRotation() % 180 == 0) {
            // Both dimensions are narrowed from long to int for the Size constructor.
            return new Size((int) getWidth(), (int) getHeight());
        } else {
            return new Size((int) getHeight(), (int) getWidth());
        }
    }
}
