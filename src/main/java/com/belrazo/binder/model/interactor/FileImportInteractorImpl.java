/*
 * Builds and sends the SDK's JSON requests that add whiteboards, URLs, web notes, images, PDFs,
 * videos, clips, audio, locations and uploaded resources to the binder given to init, and turns
 * the responses into BinderFile results for an Interactor.Callback. Many create methods pass
 * through up to two gates first: an optional filter listener approves or rejects the file, then an
 * optional custom-content callback attaches custom info. After each gate the method calls itself
 * again with a non-null ChatContent, so the second pass goes straight to building the request. A
 * DeferredFileUploading registered under a request id receives that request's final response.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DeferredFileUploading;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.FileUploadingMgr;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public create method throws IllegalStateException when init has not set binder, and most
 * then reject an empty path, url or uri with IllegalArgumentException before anything else
 * happens.
 */
public class FileImportInteractorImpl implements FileImportInteractor {

    private static final String LOG_TAG = "FileImportInteractorImpl";
    /**
     * Obtained once in the constructor. Every request in this class goes through its sendRequest,
     * and its isSendNotificationOff decides whether CREATE_FILE requests are marked silent.
     */
    private MxBinderSdk sdk;
    /**
     * Set by init. Its object id becomes the object id of each request, and a null value makes the
     * create methods throw. getCustomContentBinder may hand destinationBinder to the custom
     * callback in its place.
     */
    private BinderObject binder;
    /**
     * When set, web notes, images, videos, clips, locations and resource uploads that arrive
     * without a ChatContent are offered to this listener first. Only an approving result lets the
     * request be built.
     */
    private OnChatContentFilteredListener chatContentFilteredListener;
    /**
     * Supplies custom info for new content. needsCustomContent and the filter paths consult it,
     * and cleanup resets it to null, which turns the custom step off.
     */
    private OnCustomChatContentCallback customChatContentCallback;

    /**
     * Given to the custom callback in place of binder, but only while binder is a temp binder. It
     * is set together with customChatContentCallback.
     */
    private BinderObject destinationBinder;
    /**
     * Pending deferred uploads keyed by request id. putDeferredRequest adds an entry and
     * completeDeferredRequest removes it once its response is known. A second put with the same id
     * replaces the earlier entry, and HashMap also accepts a null id as a key.
     */
    private Map<String, DeferredFileUploading> deferredUploadings = new HashMap<>();

    /**
     * Only fetches the SDK. No request can be sent until init supplies a binder.
     */
    public FileImportInteractorImpl() {
        sdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(BinderObject binder) {
        // There is no null check here. Passing null leaves the create methods throwing
        // IllegalStateException, just as if init had never been called.
        this.binder = binder;
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener chatContentFilteredListener) {
        this.chatContentFilteredListener = chatContentFilteredListener;
    }

    @Override
    public void setCustomChatContentCallback(BinderObject destinationBinder, OnCustomChatContentCallback customChatContentCallback) {
        // Both values are replaced together. Passing a null callback turns the custom-content step
        // off while still storing destinationBinder.
        this.destinationBinder = destinationBinder;
        this.customChatContentCallback = customChatContentCallback;
    }

    @Override
    public void putDeferredRequest(String requestId, DeferredFileUploading deferredUploading) {
        Log.d(LOG_TAG, "putDeferredRequest: requestId={}", requestId);
        // Register the entry before the matching create call can complete, because
        // completeDeferredRequest looks it up by this same id. An entry whose id is never
        // completed stays until cleanup.
        deferredUploadings.put(requestId, deferredUploading);
    }

    /**
     * Reads binder without a null check, so it is only reached after a create method has confirmed
     * that init ran. Example: a temp binder with a destination set yields destinationBinder, while
     * a temp binder without one, or any non-temp binder, yields binder itself.
     */
    private BinderObject getCustomContentBinder() {
        if (binder.isTempBinder() && destinationBinder != null) {
            Log.i("Geotagging", "getBinderForCustomContent: replaced with destination board.");
            return destinationBinder;
        }
        return binder;
    }

    /**
     * Asks customChatContentCallback for custom info about chatContent. When the answer comes,
     * callback gets the object returned by copy(), with that info stored as old custom info and
     * the updating flag on. That pair of values is what makes the request builders add a
     * custom_info item. The caller must already know the custom callback is non-null, as
     * needsCustomContent checks. Whether callback runs before this method returns depends on when
     * the custom callback answers.
     */
    private void prepareCustomContent(@NonNull ChatContent chatContent, @NonNull Function1<ChatContent, Void> callback) {
        try {
            // onCreateCustomChatContent is shown the original chatContent. The object from copy()
            // is the one that receives the custom info and goes on to callback.
            ChatContentImpl impl = ((ChatContentImpl) chatContent).copy();
            customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                    chatContent, customInfo -> {
                        Log.i("Geotagging", "notifyCustomContentCallback: customInfo={}", customInfo);
                        impl.setOldCustomInfo(customInfo);
                        impl.setUpdating(true);
                        callback.invoke(impl);
                    });
        } catch (Exception e) {
            Log.w(LOG_TAG, "", e);
        }
    }

    /**
     * The same custom-info step as prepareCustomContent, for create methods that return a
     * JsonResponse. With defer false, the response of the re-entered call is stored and passed to
     * completeDeferredRequest. With defer true that response is dropped, because the deferred send
     * path completes the entry itself once the response arrives.
     */
    @Nullable
    private JsonResponse prepareCustomContentResponse(@Nullable String requestId, ChatContent chatContent, @NonNull Function1<ChatContent, JsonResponse> callback, boolean defer) {
        // Holds a response set inside the lambda so it can be read after the call. The lambda can
        // only capture effectively final locals, hence the container.
        AtomicReference<JsonResponse> jsonResponseContainer = new AtomicReference<>(null);
        try {
            ChatContentImpl impl = ((ChatContentImpl) chatContent).copy();
            customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                    chatContent, customInfo -> {
                        Log.i("Geotagging", "notifyCustomContentCallback: customInfo={}", customInfo);
                        impl.setOldCustomInfo(customInfo);
                        impl.setUpdating(true);
                        if (defer) {
                            callback.invoke(impl);
                        } else {
                            JsonResponse jsonResponse = callback.invoke(impl);
                            jsonResponseContainer.set(jsonResponse);
                            completeDeferredRequest(requestId, jsonResponse);
                        }
                    });
        } catch (Exception e) {
            Log.w(LOG_TAG, "", e);
        }
        // The real response comes back only if the custom callback answered, with defer false,
        // before onCreateCustomChatContent returned. If it has not answered yet, if defer is true,
        // or if an exception was logged, the caller gets JsonResponse.mock(requestId).
        return jsonResponseContainer.get() == null ? JsonResponse.mock(requestId) : jsonResponseContainer.get();
    }

    /**
     * Removes the entry before using it, so each DeferredFileUploading receives at most one
     * response even when several paths complete the same id. Ids that were never passed to
     * putDeferredRequest, or were already completed, are ignored.
     */
    private void completeDeferredRequest(String requestId, JsonResponse jsonResponse) {
        Log.d(LOG_TAG, "sendDeferredRequest: ");
        DeferredFileUploading deferredUploading = deferredUploadings.remove(requestId);
        if (deferredUploading != null) {
            deferredUploading.defer(jsonResponse);
        }
    }

    /**
     * True only when a custom callback is set and no ChatContent was passed. The re-entered calls
     * pass the prepared content, so this returns false for them and the recursion stops after one
     * round.
     */
    private boolean needsCustomContent(ChatContent chatContent) {
        return customChatContentCallback != null && chatContent == null;
    }

    @NonNull
    private static ChatContent createFileContent() {
        ChatContentImpl chatContentImpl = new ChatContentImpl();
        chatContentImpl.setType(ChatContent.ChatContentType.File);
        return chatContentImpl;
    }

    @NonNull
    private static ChatContent createFileContentWithPath(@NonNull String path) {

        ChatContent chatContent = createFileContent();

        // Any Throwable while reading the size is logged and ignored. The content then keeps
        // ChatContentImpl's initial size, and the extension is still set.
        try {
            ((ChatContentImpl) chatContent).setSize(FileUtilsCompat.sizeOf(new File(path)));
        } catch (Throwable t) {
            Log.w(LOG_TAG, "createFileContentWithPath: ", t);
        }

        // FilenameUtils takes the text after the last dot of the final name segment. A file name
        // with no dot gives an empty extension.
        String extension = FilenameUtils.getExtension(path);
        ((ChatContentImpl) chatContent).setExtension(extension);

        return chatContent;
    }

    @NonNull
    private static ChatContent createFileContentWithSize(long size, String extension) {

        ChatContent chatContent = createFileContent();

        ChatContentImpl chatContentImpl = ((ChatContentImpl) chatContent);
        chatContentImpl.setSize(size);
        chatContentImpl.setExtension(extension);
        return chatContent;
    }

    @NonNull
    private JsonRequest createFileRequest(@Nullable String requestId, boolean reportProgress) {
        JsonRequest req = new JsonRequest("CREATE_FILE");
        if (!TextUtils.isEmpty(requestId)) {
            Log.d(LOG_TAG, "createFileReq: request id is existing.");
            req.setRequestId(requestId);
        } else {
            req.setRequestId(UUID.randomUUID().toString());
        }
        req.setObjectId(binder.getObjectId());
        // Silent is set only when notifications are off for this binder. Otherwise the request
        // keeps its default.
        if (sdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }

        if (reportProgress) {
            req.setReportProgress(true);
        }
        return req;
    }

    @Nullable
    private void getFileIdFromResponse(@NonNull JsonRequest req, @NonNull JsonResponse resp) {
        JsonResponseData data = resp.getDatas();
        if (data != null) {
            String id = data.stringValueWithKey("file_id");
            Log.d(LOG_TAG, "getFileIdFromPendingResponse: id={}", id);
            if (!TextUtils.isEmpty(id)) {
                FileUploadingMgr.INSTANCE.put(req, id);
            }
        }
    }

    /**
     * Adds the data items shared by video, clip and audio requests; the caller sets type, path and
     * the request header first. width, height and media_length are always added, even when zero.
     * Thumbnail and background paths are added only when non-empty, and a null name is sent as "".
     */
    private static void fillFileRequest(JsonRequest req, BinderFolder folder,
                                        String name, long width, long height,
                                        String bgPath, String thumbPath,
                                        long mediaLenght, boolean supressFeed, ChatContent chatContent) {
        req.addDataItem("name", name == null ? "" : name);
        if (!TextUtils.isEmpty(thumbPath)) {
            req.addDataItem("thumbnail_path", thumbPath);
        }
        if (!TextUtils.isEmpty(bgPath)) {
            req.addDataItem("background_path", bgPath);
        }
        req.addDataItem("width", width);
        req.addDataItem("height", height);
        req.addDataItem("media_length", mediaLenght);
        if (folder != null) {
            req.setItemId(folder.getId());
        }

        // custom_info is sent only for content that went through the custom-content step, since
        // that step sets both the updating flag and the old custom info.
        if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        req.addOptionItem("supress_feed", supressFeed);
    }

    @Nullable
    private JsonRequest createUploadRequest(@Nullable String requestId,
                                            final BinderFolder folder,
                                            @NonNull String path,
                                            @Nullable String name,
                                            final boolean supressFeed, ChatContent chatContent) {
        UploadFileFeed uploadFileFeed = new UploadFileFeed();
        // The ids are read right after this call. The request is built only if the
        // GET_UPLOAD_FEED_ID response has already filled uploadFileFeed by the time
        // generateUploadFileFeed returns; if either field is still empty or null, this method
        // returns null.
        generateUploadFileFeed(uploadFileFeed);
        Log.i(LOG_TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", uploadFileFeed.mFeedId, uploadFileFeed.mFileId);
        if (TextUtils.isEmpty(uploadFileFeed.mFeedId) || TextUtils.isEmpty(uploadFileFeed.mFileId)) {
            Log.w(LOG_TAG, "uploadResourceFile(), generate upload id failed.");
            return null;
        }

        // A non-empty requestId is reused here, as in createFileRequest, so a deferred entry
        // registered under it stays matchable.
        JsonRequest req = new JsonRequest("UPLOAD_ORIGINAL_FILE");
        if (!TextUtils.isEmpty(requestId)) {
            Log.d(LOG_TAG, "uploadResourceFile: request id is existing.");
            req.setRequestId(requestId);
        } else {
            req.setRequestId(UUID.randomUUID().toString());
        }
        req.setObjectId(binder.getObjectId());
        // Unlike createFileRequest, progress reporting is always on here and the silent flag is
        // never set.
        req.setReportProgress(true);

        req.addDataItem("path", path);
        req.addDataItem("name", name == null ? "" : name);
        req.addDataItem("upload_id", uploadFileFeed.mFeedId);
        req.addDataItem("upload_file_id", uploadFileFeed.mFileId);
        if (folder != null) {
            req.setItemId(folder.getId());
        }

        if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
            req.addDataItem("custom_info", chatContent.getOldCustomInfo());
        }
        req.addOptionItem("supress_feed", supressFeed);

        return req;
    }

    /**
     * Routes each create response to the caller's callback by code type. SUCCESS passes a
     * BinderFile built from the response, which is null when no id is found. ERROR passes the
     * error code and description. PENDING matters only when the data carries a non-empty fd and
     * the callback is a Callback2, which then receives the request id. Any other code type, and
     * every case with a null callback, does nothing.
     */
    private void handleCreateFileResponse(JsonResponse jsonResponse,
                                           Interactor.Callback<BinderFile> callback) {
        Log.d(LOG_TAG, "handleCreateFileResponse(), response={}", jsonResponse);

        JsonResponse.ResponseCodeType type = jsonResponse.getCodeType();

        JsonResponseData data = jsonResponse.getDatas();
        if (type == JsonResponse.ResponseCodeType.SUCCESS) {
            BinderFile binderFile = createBinderFile(jsonResponse, binder);
            if (callback != null) {
                callback.onCompleted(binderFile);
            }
        } else if (type == JsonResponse.ResponseCodeType.ERROR) {
            if (callback != null) {
                callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
            }
        } else if (type == JsonResponse.ResponseCodeType.PENDING) {
            if (data != null) {
                String fd = data.stringValueWithKey("fd");
                if (!TextUtils.isEmpty(fd) && callback instanceof Interactor.Callback2) {
                    String requestId = jsonResponse.getRequestId();
                    ((Interactor.Callback2) callback).onFileDescriptorCompleted(requestId);
                }
            }
        }
    }

    /**
     * Accepts two response shapes. If data holds a list under file_id, the id is the item_id of
     * the list's first element; otherwise file_id is read as a plain string. Example:
     * {file_id:[{item_id:"F1"}]} and {file_id:"F1"} both give a BinderFile with id F1 and the
     * binder's object id. An empty list falls back to the string form, and a missing or empty id
     * yields null.
     */
    @Nullable
    public static BinderFile createBinderFile(JsonResponse response, @NonNull BinderObject binder) {
        BinderFile binderFile = null;
        JsonResponseData data = response.getDatas();
        if (data != null) {
            String id = null;
            List<JsonResponseData> dataList = data.datasWithKey("file_id");
            if (dataList != null && !dataList.isEmpty()) {
                JsonResponseData fileIdData = dataList.get(0);
                if (fileIdData != null) {
                    id = fileIdData.stringValueWithKey("item_id");
                }
            } else {
                id = data.stringValueWithKey("file_id");
            }

            Log.d(LOG_TAG, "createBinderFile: id={}", id);
            if (!TextUtils.isEmpty(id)) {
                binderFile = new BinderFile();
                binderFile.setId(id);
                binderFile.setObjectId(binder.getObjectId());
            }
        }
        return binderFile;
    }

    @Override
    public void createWhiteboardFile(@Nullable BinderFolder folder,
                                     int width, int height, @Nullable final String name,
                                     final boolean suppressFeed, @Nullable final ChatContent chatContent,
                                     @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (needsCustomContent(chatContent)) {
                prepareCustomContent(createFileContent(), fileContent -> {
                    createWhiteboardFile(folder, width, height, name, suppressFeed, fileContent, callback);
                    return null;
                });
                return;
            }
            // This builder never turns on progress reporting and always generates a fresh request
            // id.
            JsonRequest req = new JsonRequest("CREATE_FILE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binder.getObjectId());

            if (sdk.isSendNotificationOff(binder.getObjectId())) {
                req.setSilent(true);
            }

            req.addDataItem("type", "whiteboard");
            // A zero dimension is replaced by a default. Example: width 0 and height 600 send 768
            // by 600, and 0 by 0 sends 768 by 1024. Any non-zero value, including a negative one,
            // is sent unchanged.
            req.addDataItem("width", width == 0 ? 768 : width);
            req.addDataItem("height", height == 0 ? 1024 : height);
            req.addDataItem("name", name == null ? "" : name);
            if (folder != null) {
                req.setItemId(folder.getId());
            }
            req.addOptionItem("supress_feed", suppressFeed);

            if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                req.addDataItem("custom_info", chatContent.getOldCustomInfo());
            }

            Log.i(LOG_TAG, "createWhiteboardFile(), req={}", req);
            // The callback's response goes to handleCreateFileResponse. The returned response is
            // used only to record the file id, and nothing is returned to the caller.
            JsonResponse response = sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
            getFileIdFromResponse(req, response);
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public JsonResponse createUrlFile(@Nullable String requestId, @Nullable BinderFolder folder,
                                      @NonNull String url, @Nullable final String name, final boolean suppressFeed,
                                      @Nullable ChatContent chatContent, boolean defer, @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (!TextUtils.isEmpty(url)) {
                if (needsCustomContent(chatContent)) {
                    return prepareCustomContentResponse(requestId, createFileContent(), fileContent -> {
                        return createUrlFile(requestId, folder, url, name, suppressFeed, fileContent, defer, callback);
                    }, defer);
                }
                JsonRequest req = new JsonRequest("CREATE_FILE");
                if (!TextUtils.isEmpty(requestId)) {
                    Log.d(LOG_TAG, "createUrlFile: request id is existing.");
                    req.setRequestId(requestId);
                } else {
                    req.setRequestId(UUID.randomUUID().toString());
                }
                req.setObjectId(binder.getObjectId());

                if (sdk.isSendNotificationOff(binder.getObjectId())) {
                    req.setSilent(true);
                }

                req.addDataItem("type", "url");
                req.addDataItem("url", url);
                // Unlike most builders here, an empty name leaves the name item out entirely
                // instead of sending "".
                if (!TextUtils.isEmpty(name)) {
                    req.addDataItem("name", name);
                }
                if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
                if (folder != null) {
                    req.setItemId(folder.getId());
                }
                req.addOptionItem("supress_feed", suppressFeed);

                Log.i(LOG_TAG, "createUrlFile(), req={}", req);
                // In deferred mode a mock is returned at once, and the registered
                // DeferredFileUploading is completed from the send callback with the real
                // response; the value sendRequest returns is discarded. Non-deferred mode returns
                // that value directly, and this branch does not touch deferredUploadings.
                if (defer) {
                    sdk.sendRequest(req, (jsonResponse, message) -> {
                        handleCreateFileResponse(jsonResponse, callback);
                        completeDeferredRequest(requestId, jsonResponse);
                    });
                    return JsonResponse.mock(requestId);
                } else {
                    return sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
                }
            } else {
                throw new IllegalArgumentException("<url> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public void createWebNote(@Nullable BinderFolder folder, @NonNull final String path, @Nullable final String name,
                              final int width, final int height, final String extra,
                              final boolean suppressFeed, @Nullable final ChatContent chatContent, final int editorType,
                              @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (!TextUtils.isEmpty(path)) {
                if (chatContentFilteredListener != null && chatContent == null) {
                    ChatContent fileContent = createFileContentWithPath(path);
                    chatContentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                        @Override
                        public void handle(boolean result) {
                            Log.i(LOG_TAG, "createWebNote(), result={}", result);
                            if (result) {
                                // createRunnable runs only when no custom callback is set. It
                                // calls the method again with the filtered content, which gets no
                                // custom info from this step.
                                Runnable createRunnable = () -> createWebNote(folder, path, name, width, height, extra, suppressFeed, fileContent, editorType, callback);
                                if (customChatContentCallback != null) {
                                    try {
                                        ChatContentImpl impl = ((ChatContentImpl) fileContent).copy();
                                        customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                                                fileContent, customInfo -> {
                                                    Log.i("Geotagging", "createWebFile(), customInfo={}", customInfo);
                                                    impl.setOldCustomInfo(customInfo);
                                                    impl.setUpdating(true);
                                                    createWebNote(folder, path, name, width, height, extra, suppressFeed, impl, editorType, callback);
                                                });
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "", e);
                                    }
                                } else {
                                    createRunnable.run();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(403, "file not allowed");
                                }
                            }
                        }
                    });
                    return;
                }
                // Reached when no filter listener is set, or when one is set but content was
                // passed. The custom step then starts from a bare File content with no size or
                // extension.
                if (needsCustomContent(chatContent)) {
                    prepareCustomContent(createFileContent(), fileContent -> {
                        createWebNote(folder, path, name, width, height, extra, suppressFeed, fileContent, editorType, callback);
                        return null;
                    });
                    return;
                }
                JsonRequest req = new JsonRequest("CREATE_FILE");
                req.setRequestId(UUID.randomUUID().toString());
                req.setObjectId(binder.getObjectId());

                if (sdk.isSendNotificationOff(binder.getObjectId())) {
                    req.setSilent(true);
                }

                req.addDataItem("type", "web");
                req.addDataItem("path", path);
                req.addDataItem("name", name == null ? "" : name);
                // -1 leaves the editor_type item out. Any other value, including 0, is sent.
                if (editorType != -1) {
                    req.addDataItem("editor_type", editorType);
                }
                if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
                if (folder != null) {
                    req.setItemId(folder.getId());
                }
                req.addOptionItem("supress_feed", suppressFeed);
                Log.i(LOG_TAG, "createWebNote(), req={}", req);
                sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
            } else {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public JsonResponse createImageFile(@Nullable String requestId, @Nullable BinderFolder folder,
                                        @NonNull final String path, @Nullable final String name,
                                        final long width, final long height, @Nullable final String thumbPath,
                                        @Nullable final String originalPath, final boolean suppressFeed,
                                        @Nullable final ChatContent chatContent, @Nullable final Interactor.Callback<BinderFile> callback) {
        Log.d(LOG_TAG, "createImageFile()");
        if (binder != null) {
            if (!TextUtils.isEmpty(path)) {
                if (chatContentFilteredListener != null && chatContent == null) {
                    final ChatContent fileContent = createFileContentWithPath(path);
                    // Holds the re-entered call's response so it can be returned when the filter
                    // and custom callbacks both answer before onChatContentFiltered returns.
                    AtomicReference<JsonResponse> jsonResponseContainer = new AtomicReference<>(null);
                    chatContentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                        @Override
                        public void handle(boolean result) {
                            Log.i(LOG_TAG, "createImageFile(), result={}", result);
                            if (result) {
                                Runnable createRunnable = () -> {
                                    JsonResponse jsonResponse = createImageFile(requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, fileContent, callback);
                                    jsonResponseContainer.set(jsonResponse);
                                    completeDeferredRequest(requestId, jsonResponse);
                                };
                                if (customChatContentCallback != null) {
                                    try {
                                        ChatContentImpl impl = ((ChatContentImpl) fileContent).copy();
                                        customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                                                fileContent, customInfo -> {
                                                    Log.i("Geotagging", "createImageFile(), customInfo={}", customInfo);
                                                    impl.setOldCustomInfo(customInfo);
                                                    impl.setUpdating(true);
                                                    JsonResponse jsonResponse = createImageFile(requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, impl, callback);
                                                    jsonResponseContainer.set(jsonResponse);
                                                    completeDeferredRequest(requestId, jsonResponse);
                                                });
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "", e);
                                    }
                                } else {
                                    createRunnable.run();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(403, "file not allowed");
                                }
                            }
                        }
                    });
                    // If either callback answers later, or the file was rejected, the caller gets
                    // JsonResponse.mock(requestId). A rejection completes no deferred entry, so
                    // one registered under requestId stays in the map until cleanup.
                    return jsonResponseContainer.get() == null ? JsonResponse.mock(requestId) : jsonResponseContainer.get();
                }
                if (needsCustomContent(chatContent)) {
                    // defer false makes prepareCustomContentResponse complete the deferred entry
                    // with the re-entered call's response.
                    return prepareCustomContentResponse(requestId, createFileContent(), fileContent -> {
                        return createImageFile(requestId, folder, path, name, width, height, thumbPath, originalPath, suppressFeed, fileContent, callback);
                    }, false);
                }
                // Progress reporting is on for images; the location builder passes false.
                JsonRequest req = createFileRequest(requestId, true);
                req.addDataItem("type", "image");
                req.addDataItem("width", width);
                req.addDataItem("height", height);
                req.addDataItem("path", path);
                req.addDataItem("name", name == null ? "" : name);
                if (!TextUtils.isEmpty(thumbPath)) {
                    req.addDataItem("thumbnail_path", thumbPath);
                }

                if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }

                if (folder != null) {
                    req.setItemId(folder.getId());
                }
                if (!TextUtils.isEmpty(originalPath)) {
                    req.addDataItem("original_path", originalPath);
                }

                req.addOptionItem("supress_feed", suppressFeed);

                Log.i(LOG_TAG, "createImageFile(), req={}", req);
                JsonResponse response = sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
                getFileIdFromResponse(req, response);
                return response;
            } else {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public void createPdfFile(@Nullable BinderFolder folder, @NonNull final String path, @Nullable final String name,
                              final long width, final long height, final String bgPath, final String thumbPath,
                              final boolean suppressFeed, @Nullable final ChatContent chatContent,
                              @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (!TextUtils.isEmpty(path)) {
                if (needsCustomContent(chatContent)) {
                    prepareCustomContent(createFileContent(), fileContent -> {
                        createPdfFile(folder, path, name, width, height, bgPath, thumbPath, suppressFeed, fileContent, callback);
                        return null;
                    });
                    return;
                }
                JsonRequest req = new JsonRequest("CREATE_FILE");

                req.setRequestId(UUID.randomUUID().toString());
                req.setObjectId(binder.getObjectId());

                if (sdk.isSendNotificationOff(binder.getObjectId())) {
                    req.setSilent(true);
                }

                // Progress reporting is always on for PDFs, and a fresh request id is always
                // generated.
                req.setReportProgress(true);

                req.addDataItem("type", "pdf");
                req.addDataItem("path", path);
                req.addDataItem("name", name == null ? "" : name);

                if (folder != null) {
                    req.setItemId(folder.getId());
                }

                if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }

                req.addOptionItem("supress_feed", suppressFeed);

                Log.i(LOG_TAG, "createPdfFile(), req={}", req);
                JsonResponse response = sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
                getFileIdFromResponse(req, response);
            } else {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    @Deprecated
    public JsonResponse createVideoFile(String requestId, BinderFolder folder, Uri uri,
                                        String path, @Nullable final String name,
                                        final long fileSize, final long width, final long height,
                                        final String bgPath, final String thumbPath,
                                        final long mediaLenght, final boolean useFileDesp,
                                        final boolean suppressFeed, @Nullable final ChatContent chatContent,
                                        @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            // What is required depends on the mode. useFileDesp true requires a non-null uri and
            // does not look at path; false requires a non-empty path and does not look at uri.
            if (useFileDesp && uri == null) {
                throw new IllegalArgumentException("<uri> must not be empty!");
            } else if (!useFileDesp && TextUtils.isEmpty(path)) {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
            if (chatContentFilteredListener != null && chatContent == null) {
                String extension = FilenameUtils.getExtension(name);
                ChatContent fileContent = createFileContentWithSize(fileSize, extension);
                AtomicReference<JsonResponse> jsonResponseContainer = new AtomicReference<>(null);
                chatContentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                    @Override
                    public void handle(boolean result) {
                        Log.i(LOG_TAG, "createVideoFile(), result={}", result);
                        if (result) {
                            Runnable createRunnable = () -> {
                                JsonResponse jsonResponse = createVideoFile(requestId, folder, uri, path, name, fileSize, width, height, bgPath, thumbPath, mediaLenght, useFileDesp, suppressFeed, fileContent, callback);
                                jsonResponseContainer.set(jsonResponse);
                                completeDeferredRequest(requestId, jsonResponse);
                            };
                            if (customChatContentCallback != null) {
                                try {
                                    ChatContentImpl impl = ((ChatContentImpl) fileContent).copy();
                                    customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                                            fileContent, customInfo -> {
                                                Log.i("Geotagging", "createVideoFile(), customInfo={}", customInfo);
                                                impl.setOldCustomInfo(customInfo);
                                                impl.setUpdating(true);
                                                JsonResponse jsonResponse = createVideoFile(requestId, folder, uri, path, name, fileSize, width, height, bgPath, thumbPath, mediaLenght, useFileDesp, suppressFeed, impl, callback);
                                                jsonResponseContainer.set(jsonResponse);
                                                completeDeferredRequest(requestId, jsonResponse);
                                            });
                                } catch (Exception e) {
                                    Log.w(LOG_TAG, "", e);
                                }
                            } else {
                                createRunnable.run();
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(403, "file not allowed");
                            }
                        }
                    }
                });
                return jsonResponseContainer.get() == null ? JsonResponse.mock(requestId) : jsonResponseContainer.get();
            }
            if (needsCustomContent(chatContent)) {
                return prepareCustomContentResponse(requestId, createFileContent(), fileContent -> {
                    return createVideoFile(requestId, folder, uri, path, name, fileSize, width, height, bgPath, thumbPath, mediaLenght, useFileDesp, suppressFeed, fileContent, callback);
                }, false);
            }

            JsonRequest req = createFileRequest(requestId, true);

            req.addDataItem("type", "video");
            // In descriptor mode the path item carries uri.toString(), and use_file_descriptor is
            // added as an option below.
            req.addDataItem("path", useFileDesp ? uri.toString() : path);
            fillFileRequest(req, folder, name, width, height, bgPath, thumbPath, mediaLenght, suppressFeed, chatContent);
            req.addOptionItem("use_file_descriptor", useFileDesp);

            Log.i(LOG_TAG, "createVideoFile(), req={}", req);
            JsonResponse response = sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
            getFileIdFromResponse(req, response);
            return response;
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public void createClipFile(@Nullable BinderFolder folder, @NonNull final String path,
                               @Nullable final String name, final long width, final long height,
                               final String bgPath, final String thumbPath, final long mediaLenght,
                               final boolean suppressFeed, @Nullable final ChatContent chatContent,
                               @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (!TextUtils.isEmpty(path)) {
                if (chatContentFilteredListener != null && chatContent == null) {
                    final ChatContent fileContent = createFileContentWithPath(path);
                    chatContentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                        @Override
                        public void handle(boolean result) {
                            Log.i(LOG_TAG, "createVideoFile(), result={}", result);
                            if (result) {
                                Runnable createRunnable = () -> createClipFile(folder, path, name, width, height, bgPath, thumbPath, mediaLenght, suppressFeed, fileContent, callback);
                                if (customChatContentCallback != null) {
                                    try {
                                        ChatContentImpl impl = ((ChatContentImpl) fileContent).copy();
                                        customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                                                fileContent, customInfo -> {
                                                    Log.i("Geotagging", "createClipFile(), customInfo={}", customInfo);
                                                    impl.setOldCustomInfo(customInfo);
                                                    impl.setUpdating(true);
                                                    createClipFile(folder, path, name, width, height, bgPath, thumbPath, mediaLenght, suppressFeed, impl, callback);
                                                });
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "", e);
                                    }
                                } else {
                                    createRunnable.run();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(403, "file not allowed");
                                }
                            }
                        }
                    });
                    return;
                }
                if (needsCustomContent(chatContent)) {
                    prepareCustomContent(createFileContent(), fileContent -> {
                        createClipFile(folder, path, name, width, height, bgPath, thumbPath, mediaLenght, suppressFeed, fileContent, callback);
                        return null;
                    });
                    return;
                }
                JsonRequest req = new JsonRequest("CREATE_FILE");

                req.setRequestId(UUID.randomUUID().toString());
                req.setObjectId(binder.getObjectId());

                if (sdk.isSendNotificationOff(binder.getObjectId())) {
                    req.setSilent(true);
                }

                // Progress reporting is always on for clips.
                req.setReportProgress(true);

                req.addDataItem("type", "note");

                req.addDataItem("path", path);
                fillFileRequest(req, folder, name, width, height, bgPath, thumbPath, mediaLenght, suppressFeed, chatContent);

                Log.i(LOG_TAG, "createClipFile(), req={}", req);
                JsonResponse response = sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
                getFileIdFromResponse(req, response);
            } else {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public void createAudioFile(@Nullable BinderFolder folder, String path, @Nullable final String name,
                                final long width, final long height, final String bgPath, final String thumbPath,
                                final long mediaLenght, final boolean suppressFeed, @Nullable final ChatContent chatContent,
                                @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (!TextUtils.isEmpty(path)) {
                if (needsCustomContent(chatContent)) {
                    prepareCustomContent(createFileContent(), fileContent -> {
                        createAudioFile(folder, path, name, width, height, bgPath, thumbPath, mediaLenght, suppressFeed, fileContent, callback);
                        return null;
                    });
                    return;
                }
                JsonRequest req = new JsonRequest("CREATE_FILE");

                req.setRequestId(UUID.randomUUID().toString());
                req.setObjectId(binder.getObjectId());

                if (sdk.isSendNotificationOff(binder.getObjectId())) {
                    req.setSilent(true);
                }

                req.addDataItem("type", "audio");
                req.addDataItem("path", path);
                fillFileRequest(req, folder, name, width, height, bgPath, thumbPath, mediaLenght, suppressFeed, chatContent);

                Log.i(LOG_TAG, "createAudioFile(), req={}", req);
                JsonResponse response = sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
                getFileIdFromResponse(req, response);
            } else {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public JsonResponse createLocationFile(@Nullable String requestId, @Nullable BinderFolder folder,
                                           @Nullable String path, @Nullable final String name,
                                           final long width, final long height, @Nullable final String thumbPath,
                                           @Nullable Map<String, String> tags, final boolean suppressFeed,
                                           @Nullable final ChatContent chatContent, @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (!TextUtils.isEmpty(path)) {
                if (chatContentFilteredListener != null && chatContent == null) {
                    final ChatContent fileContent = createFileContentWithPath(path);
                    AtomicReference<JsonResponse> jsonResponseContainer = new AtomicReference<>(null);
                    chatContentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                        @Override
                        public void handle(boolean result) {
                            Log.i(LOG_TAG, "createLocationFile(), result={}", result);
                            if (result) {
                                Runnable createRunnable = () -> {
                                    JsonResponse jsonResponse = createLocationFile(requestId, folder, path, name, width, height, thumbPath, tags, suppressFeed, fileContent, callback);
                                    jsonResponseContainer.set(jsonResponse);
                                    completeDeferredRequest(requestId, jsonResponse);
                                };
                                if (customChatContentCallback != null) {
                                    try {
                                        ChatContentImpl impl = ((ChatContentImpl) fileContent).copy();
                                        customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                                                fileContent, customInfo -> {
                                                    Log.i("Geotagging", "createLocationFile(), customInfo={}", customInfo);
                                                    impl.setOldCustomInfo(customInfo);
                                                    impl.setUpdating(true);
                                                    JsonResponse jsonResponse = createLocationFile(requestId, folder, path, name, width, height, thumbPath, tags, suppressFeed, impl, callback);
                                                    jsonResponseContainer.set(jsonResponse);
                                                    completeDeferredRequest(requestId, jsonResponse);
                                                });
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "", e);
                                    }
                                } else {
                                    createRunnable.run();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(403, "file not allowed");
                                }
                            }
                        }
                    });
                    return jsonResponseContainer.get() == null ? JsonResponse.mock(requestId) : jsonResponseContainer.get();
                }
                if (needsCustomContent(chatContent)) {
                    return prepareCustomContentResponse(requestId, createFileContent(), fileContent -> {
                        return createLocationFile(requestId, folder, path, name, width, height, thumbPath, tags, suppressFeed, fileContent, callback);
                    }, false);
                }

                // Progress reporting is left off for location files.
                JsonRequest req = createFileRequest(requestId, false);
                req.addDataItem("type", "geo_location");
                req.addDataItem("path", path);
                req.addDataItem("name", name == null ? "" : name);

                req.addDataItem("width", width);
                req.addDataItem("height", height);
                if (!TextUtils.isEmpty(thumbPath)) {
                    req.addDataItem("thumbnail_path", thumbPath);
                }

                // Each tag becomes a JSON object with name and string_value, in the map's
                // iteration order. Example: {"k": "v"} sends tags as
                // [{"name":"k","string_value":"v"}]. If put throws partway through, the objects
                // already built are still sent.
                if (tags != null) {
                    List<JSONObject> jsonArray = new ArrayList<>();
                    Set<String> keySet = tags.keySet();
                    try {
                        for (String key : keySet) {
                            JSONObject item = new JSONObject();
                            item.put("name", key);
                            item.put("string_value", tags.get(key));
                            jsonArray.add(item);
                        }
                    } catch (JSONException e) {
                        Log.w(LOG_TAG, "", e);
                    }
                    req.addDataItem("tags", jsonArray);
                }
                if (folder != null) {
                    req.setItemId(folder.getId());
                }
                if (chatContent != null && chatContent.isUpdating() && !TextUtils.isEmpty(chatContent.getOldCustomInfo())) {
                    req.addDataItem("custom_info", chatContent.getOldCustomInfo());
                }
                req.addOptionItem("supress_feed", suppressFeed);

                Log.i(LOG_TAG, "createLocationFile(), req={}", req);
                JsonResponse response = sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
                getFileIdFromResponse(req, response);
                return response;
            } else {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public JsonResponse uploadResourceFile(@Nullable String requestId, @Nullable BinderFolder folder,
                                           @NonNull String path, @Nullable String name,
                                           final boolean suppressFeed, @Nullable final ChatContent chatContent,
                                           @Nullable final Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (!TextUtils.isEmpty(path)) {
                if (chatContentFilteredListener != null && chatContent == null) {
                    ChatContent fileContent = createFileContentWithPath(path);
                    AtomicReference<JsonResponse> jsonResponseContainer = new AtomicReference<>(null);
                    chatContentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                        @Override
                        public void handle(boolean result) {
                            Log.i(LOG_TAG, "uploadResourceFile(), result={}", result);
                            if (result) {
                                Runnable createRunnable = () -> {
                                    JsonResponse jsonResponse = uploadResourceFile(requestId, folder, path, name, suppressFeed, fileContent, callback);
                                    jsonResponseContainer.set(jsonResponse);
                                    completeDeferredRequest(requestId, jsonResponse);
                                };
                                if (customChatContentCallback != null) {
                                    try {
                                        ChatContentImpl impl = ((ChatContentImpl) fileContent).copy();
                                        customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                                                fileContent, customInfo -> {
                                                    Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
                                                    impl.setOldCustomInfo(customInfo);
                                                    impl.setUpdating(true);
                                                    JsonResponse jsonResponse = uploadResourceFile(requestId, folder, path, name, suppressFeed, impl, callback);
                                                    jsonResponseContainer.set(jsonResponse);
                                                    completeDeferredRequest(requestId, jsonResponse);
                                                });
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "", e);
                                    }
                                } else {
                                    createRunnable.run();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(403, "file not allowed");
                                }
                            }
                        }
                    });
                    return jsonResponseContainer.get() == null ? JsonResponse.mock(requestId) : jsonResponseContainer.get();
                }
                if (needsCustomContent(chatContent)) {
                    return prepareCustomContentResponse(requestId, createFileContent(), fileContent -> {
                        return uploadResourceFile(requestId, folder, path, name, suppressFeed, fileContent, callback);
                    }, false);
                }

                JsonRequest req = createUploadRequest(requestId, folder, path, name, suppressFeed, chatContent);
                // Null means the upload ids were missing. Callback is not notified and no deferred
                // entry is completed.
                if (req == null) {
                    return null;
                }
                Log.i(LOG_TAG, "uploadResourceFile(), req={}", req);
                return sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
            } else {
                throw new IllegalArgumentException("<path> must not be empty!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public JsonResponse uploadResourceFile(String requestId, BinderFolder folder, Uri uri, @NonNull String name,
                                           boolean suppressFeed, ChatContent chatContent, Interactor.Callback<BinderFile> callback) {
        if (binder != null) {
            if (uri != null) {
                // Looked up before the filter check, whether or not a listener is set. Only the
                // filter content and the log use it.
                FileInfo fileInfo = FileInfo.fromUri(SdkFactory.getContext(), uri);
                Log.i(LOG_TAG, "uploadResourceFile: fileInfo={}", fileInfo);
                if (chatContentFilteredListener != null && chatContent == null) {
                    String ext = FilenameUtils.getExtension(fileInfo.getName());
                    ChatContent fileContent = createFileContentWithSize(fileInfo.getSize(), ext);
                    AtomicReference<JsonResponse> jsonResponseContainer = new AtomicReference<>(null);
                    chatContentFilteredListener.onChatContentFiltered(fileContent, new ChatContentFilter() {
                        @Override
                        public void handle(boolean result) {
                            Log.i(LOG_TAG, "uploadResourceFile(), result={}", result);
                            if (result) {
                                Runnable createRunnable = () -> {
                                    JsonResponse jsonResponse = uploadResourceFile(requestId, folder, uri, name, suppressFeed, fileContent, callback);
                                    jsonResponseContainer.set(jsonResponse);
                                    completeDeferredRequest(requestId, jsonResponse);
                                };
                                if (customChatContentCallback != null) {
                                    try {
                                        ChatContentImpl impl = ((ChatContentImpl) fileContent).copy();
                                        customChatContentCallback.onCreateCustomChatContent(getCustomContentBinder(),
                                                fileContent, customInfo -> {
                                                    Log.i("Geotagging", "uploadResourceFile(), customInfo={}", customInfo);
                                                    impl.setOldCustomInfo(customInfo);
                                                    impl.setUpdating(true);
                                                    JsonResponse jsonResponse = uploadResourceFile(requestId, folder, uri, name, suppressFeed, impl, callback);
                                                    jsonResponseContainer.set(jsonResponse);
                                                    completeDeferredRequest(requestId, jsonResponse);
                                                });
                                    } catch (Exception e) {
                                        Log.w(LOG_TAG, "", e);
                                    }
                                } else {
                                    createRunnable.run();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(403, "file not allowed");
                                }
                            }
                        }
                    });
                    return jsonResponseContainer.get() == null ? JsonResponse.mock(requestId) : jsonResponseContainer.get();
                }
                if (needsCustomContent(chatContent)) {
                    return prepareCustomContentResponse(requestId, createFileContent(), fileContent -> {
                        return uploadResourceFile(requestId, folder, uri, name, suppressFeed, fileContent, callback);
                    }, false);
                }

                JsonRequest req = createUploadRequest(requestId, folder, uri.toString(), name, suppressFeed, chatContent);
                // As in the path variant, null means the upload ids were missing and nothing is
                // sent.
                if (req == null) {
                    return null;
                }

                req.addOptionItem("use_file_descriptor", Boolean.TRUE);
                Log.i(LOG_TAG, "uploadResourceFile(), req={}", req);
                return sdk.sendRequest(req, (jsonResponse, message) -> handleCreateFileResponse(jsonResponse, callback));
            } else {
                throw new IllegalArgumentException("invalid uri!");
            }
        } else {
            throw new IllegalStateException("Please call init() first!");
        }
    }

    @Override
    public void generateUploadFileFeed(final UploadFileFeed uploadFileFeed) {
        if (uploadFileFeed == null) {
            Log.w(LOG_TAG, "<feed> cannot be null!");
            return;
        }
        JsonRequest req = new JsonRequest("GET_UPLOAD_FEED_ID");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        Log.i(LOG_TAG, "generateUploadFileFeed(), req={}", req);
        sdk.sendRequest(req, (resp, message) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = resp.getDatas();
                if (data != null) {
                    uploadFileFeed.mFeedId = data.stringValueWithKey("upload_feed_id");
                    uploadFileFeed.mFileId = data.stringValueWithKey("upload_file_id");
                }
            }
        });
    }

    @Override
    public void cancelUploadingFile(@NonNull BinderFile binderFile, @Nullable Interactor.Callback<Void> callback) {
        FileUploadingMgr.INSTANCE.cancelUploadingFile(binderFile, callback);
    }

    @Override
    public void cleanup() {
        chatContentFilteredListener = null;
        customChatContentCallback = null;
        deferredUploadings.clear();
    }

}
