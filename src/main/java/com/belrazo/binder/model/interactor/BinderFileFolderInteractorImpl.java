/*
 * Provides binder file and folder operations over the binder SDK's JSON request channel: each
 * operation builds a JsonRequest tagged with binderObject's id, and replies are turned into
 * BinderFolder, BinderFile, BinderPage and SignatureFile objects for callbacks. init must run
 * first, because most methods read binderObject without a null check. Three subscriptions
 * (folders, files, signatures) each keep one listener id: onExecute results are parsed as full
 * lists for the caller's callback, and onResponse results are sorted into created, updated and
 * deleted lists for folderCallback or signatureFileCallback. filesCache and signatureFilesCache
 * hold the objects seen so far, so pushed changes reuse them. Copy operations can first collect
 * per-file custom info through customChatContentCallback and then call themselves again to send,
 * and cleanup drops listeners and callbacks.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.FileUploadingMgr;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.chat.model.ChatContentImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds per-binder state that lasts between calls: the binder, the two change callbacks, the
 * active subscription ids, the caches and the folder of the latest file subscription. Each public
 * operation sends its own request with a fresh random request id, and results come back on
 * whatever thread the SDK uses for its listeners.
 */
public class BinderFileFolderInteractorImpl implements BinderFileFolderInteractor {
    private static final String TAG = "BinderFileFolderInteractorImpl";
    /**
     * When false, the transactions-type folder is left out of folder lists and pushed folder
     * changes, but it is still remembered in txnFolder. Only init sets it, and the three-argument
     * init sets it to true.
     */
    private boolean showAttachments;

    /**
     * Turns a folder list reply, whose "data" key holds an array of folder ids, into BinderFolder
     * objects for callback. A null reply is only logged and callback is never called. A success
     * without "data" still completes with an empty list, and a failure code goes to onError with
     * the server's code and description.
     */
    private void handleFoldersResponse(JsonResponse resp, final Interactor.Callback<List<BinderFolder>> callback) {
        BinderFolder folder;
        if (resp == null) {
            Log.w(TAG, "handleFoldersResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            String[] folderIds;
            List<BinderFolder> folders = new ArrayList<>();
            if ((folderIds = resp.stringArrayValueWithKey("data")) != null) {
                for (String folderId : folderIds) {
                    folder = new BinderFolder();
                    folder.setId(folderId);
                    // Every folder is bound to the current binder's object id; if init has not set
                    // binderObject, this dereference throws a NullPointerException.
                    folder.setObjectId(binderObject.getObjectId());
                    // type 20: transactions folder
                    if (folder.getType() == Constants.BoardFolderType.FOLDER_TYPE_TRANSACTION) {
                        // An empty transactions folder is dropped from the list and is not stored
                        // in txnFolder, so txnFolder keeps whatever it held before this reply.
                        if (folder.isEmpty()) {
                            Log.d(TAG, "handleFoldersResponse: attachments folder is empty");
                            continue;
                        } else {
                            Log.d(TAG, "handleFoldersResponse: transactions folder is found");
                            // A non-empty transactions folder is remembered for getTxnFolder even
                            // when showAttachments keeps it out of the list. If the reply names
                            // several such folders, the last one wins.
                            txnFolder = folder;
                            if (!showAttachments) {
                                continue;
                            }
                        }
                    }
                    // Folders are added in the order the ids appear in the reply, so the callback
                    // receives them in server order.
                    folders.add(folder);
                }
            }

            if (callback != null) {
                callback.onCompleted(folders);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles pushed folder changes: each entry under "folders" carries an "id" and an "operation"
     * of ADD, UPDATE or DELETE, and is sorted into the matching list. Entries with any other or a
     * missing operation are dropped. A failure code is ignored without any report, and only
     * folderCallback hears about the changes, never the callback given to subscribeSubFolders.
     */
    private void handleFoldersUpdate(JsonResponse resp) {
        BinderFolder folder;
        if (resp == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            List<BinderFolder> updated = new ArrayList<>();
            List<BinderFolder> created = new ArrayList<>();
            List<BinderFolder> deleted = new ArrayList<>();
            List<JsonResponseData> folderDatas;
            if (data != null && (folderDatas = data.datasWithKey("folders")) != null) {
                for (JsonResponseData folderData : folderDatas) {
                    String folderId = folderData.stringValueWithKey("id");
                    folder = new BinderFolder();
                    folder.setId(folderId);
                    folder.setObjectId(binderObject.getObjectId());
                    String operation = folderData.stringValueWithKey("operation");

                    // Unlike the list reply, a pushed transactions folder is stored in txnFolder
                    // whatever its emptiness and whatever its operation, including DELETE, and is
                    // skipped before sorting when showAttachments is false.
                    if (folder.getType() == Constants.BoardFolderType.FOLDER_TYPE_TRANSACTION) {
                        txnFolder = folder;
                        if (!showAttachments) {
                            continue;
                        }
                    }

                    if ("ADD".equals(operation)) {
                        created.add(folder);
                    } else if ("UPDATE".equals(operation)) {
                        updated.add(folder);
                    } else if ("DELETE".equals(operation)) {
                        deleted.add(folder);
                    }
                }
            }

            // Each listener method is called at most once per push, in the order created, updated,
            // deleted, and only for a non-empty list. With no folderCallback the parsed changes
            // are discarded.
            if (folderCallback != null) {
                if (!created.isEmpty()) {
                    folderCallback.onBinderFoldersCreated(created);
                }
                if (!updated.isEmpty()) {
                    folderCallback.onBinderFoldersUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    folderCallback.onBinderFoldersDeleted(deleted);
                }
            }
        }
    }

    /**
     * Parses the "signatures" array of a signature list reply: each entry's "id" becomes a
     * SignatureFile bound to the current binder, and each one is put into signatureFilesCache so
     * later pushes can find it. Both the one-off retrieveSignatureFiles and the subscription's
     * onExecute results come through here.
     */
    private void handleSignatureFilesResponse(JsonResponse resp, Interactor.Callback<List<SignatureFile>> callback) {
        SignatureFile signatureFile;
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            List<SignatureFile> signatureFileList = new ArrayList<>();
            List<JsonResponseData> signatureDatas;
            if (data != null && (signatureDatas = data.datasWithKey("signatures")) != null) {
                for (JsonResponseData signatureData : signatureDatas) {
                    String signatureId = signatureData.stringValueWithKey("id");
                    signatureFile = new SignatureFile();
                    signatureFile.setId(signatureId);
                    signatureFile.setObjectId(binderObject.getObjectId());
                    signatureFileList.add(signatureFile);
                    // A repeated id replaces the earlier cache entry, while both objects stay in
                    // the list handed to the callback.
                    signatureFilesCache.put(signatureId, signatureFile);
                }
            }

            if (callback != null) {
                callback.onCompleted(signatureFileList);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Sorts pushed signature changes by operation. ADD reuses the cached object or creates and
     * caches a new one; UPDATE and DELETE only report ids already in signatureFilesCache and skip
     * unknown ones. A failure code or null reply is only dropped or logged, and nothing reaches a
     * callback.
     */
    private void handleSignatureFilesUpdate(JsonResponse resp) {
        SignatureFile signatureFile;
        if (resp == null) {
            Log.w(TAG, "handleSignatureFilesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            // The three lists stay null until their first entry, which is why the dispatch below
            // checks for null as well as emptiness.
            List<SignatureFile> updated = null;
            List<SignatureFile> created = null;
            List<SignatureFile> deleted = null;
            List<JsonResponseData> signatureDatas;
            if (data != null && (signatureDatas = data.datasWithKey("signatures")) != null) {
                for (JsonResponseData signatureData : signatureDatas) {
                    String signatureId = signatureData.stringValueWithKey("id");
                    String operation = signatureData.stringValueWithKey("operation");

                    if ("ADD".equals(operation)) {
                        signatureFile = signatureFilesCache.get(signatureId);
                        if (signatureFile == null) {
                            signatureFile = new SignatureFile();
                            signatureFile.setId(signatureId);
                            signatureFile.setObjectId(binderObject.getObjectId());
                            signatureFilesCache.put(signatureId, signatureFile);
                        }

                        if (created == null) {
                            created = new ArrayList<>();
                        }

                        created.add(signatureFile);
                    } else if ("UPDATE".equals(operation)) {
                        signatureFile = signatureFilesCache.get(signatureId);
                        if (signatureFile != null) {
                            if (updated == null) {
                                updated = new ArrayList<>();
                            }

                            updated.add(signatureFile);
                        }
                    } else if ("DELETE".equals(operation)) {
                        signatureFile = signatureFilesCache.get(signatureId);
                        if (signatureFile != null) {
                            if (deleted == null) {
                                deleted = new ArrayList<>();
                            }

                            deleted.add(signatureFile);
                        }
                    }
                }
            }

            // Listeners run in the order created, updated, deleted, each only when its list has
            // entries; with no signatureFileCallback the parsed changes are discarded.
            if (signatureFileCallback != null) {
                if (created != null && !created.isEmpty()) {
                    signatureFileCallback.onSignatureFilesCreated(created);
                }
                if (updated != null && !updated.isEmpty()) {
                    signatureFileCallback.onSignatureFilesUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    signatureFileCallback.onSignatureFilesDeleted(deleted);
                }
            }
        }
    }

    /**
     * Same shape as the folder list reply: "data" is an array of file ids, and each becomes a
     * BinderFile cached in filesCache by id. The cache is not cleared here; subscribeSubFiles
     * decides that before the request goes out, so entries from an earlier reply for the same
     * folder stay.
     */
    private void handleFilesResponse(JsonResponse resp, final Interactor.Callback<List<BinderFile>> callback) {
        BinderFile f;
        if (resp == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            String[] fileIds;
            List<BinderFile> files = new ArrayList<>();
            if ((fileIds = resp.stringArrayValueWithKey("data")) != null) {
                for (String fileId : fileIds) {
                    f = new BinderFile();
                    f.setId(fileId);
                    f.setObjectId(binderObject.getObjectId());
                    files.add(f);
                    filesCache.put(fileId, f);
                }
            }

            if (callback != null) {
                callback.onCompleted(files);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles pushed file changes, covering whole files (ADD, UPDATE, DELETE) and pages inside
     * files (PAGE_CREATE, PAGE_UPDATE, PAGE_DELETE). Apart from ADD, an entry is only reported
     * when its file id is already in filesCache, so changes to files that were never listed or
     * cached are skipped. All six result lists are created lazily, and a failure code is ignored.
     */
    private void handleFilesUpdate(JsonResponse resp) {
        BinderFile f;
        if (resp == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            List<BinderFile> updated = null;
            List<BinderFile> created = null;
            List<BinderFile> deleted = null;
            List<BinderPage> pagesCreated = null;
            List<BinderPage> pagesUpdated = null;
            List<BinderPage> pagesDeleted = null;
            List<JsonResponseData> fileDatas;
            if (data != null && (fileDatas = data.datasWithKey("files")) != null) {
                for (JsonResponseData fileData : fileDatas) {
                    String fileId = fileData.stringValueWithKey("id");
                    String operation = fileData.stringValueWithKey("operation");

                    if ("ADD".equals(operation)) {
                        f = filesCache.get(fileId);
                        // A newly seen file is cached only when it reports being in currentFolder,
                        // but it is reported as created either way. If the id is already cached,
                        // the cached object is reported again instead of a new one.
                        if (f == null) {
                            f = new BinderFile();
                            f.setId(fileId);
                            f.setObjectId(binderObject.getObjectId());
                            if (f.isInFolder(currentFolder)) {
                                filesCache.put(fileId, f);
                            }
                        }
                        if (created == null) {
                            created = new ArrayList<>();
                        }
                        created.add(f);
                    } else if ("UPDATE".equals(operation)) {
                        f = filesCache.get(fileId);
                        if (f != null) {
                            if (updated == null) {
                                updated = new ArrayList<>();
                            }
                            updated.add(f);
                            // An UPDATE may carry an "event" object; for the FILE_UPLOAD event its
                            // "upload_status" sets the cached file's convert status and upload
                            // progress before listeners run, so they receive the object already
                            // changed.
                            JsonResponseData event = fileData.dataWithKey("event");
                            if (event != null) {
                                if ("FILE_UPLOAD".equals(event.stringValueWithKey("name"))) {
                                    String uploadStatus = event.stringValueWithKey("upload_status");
                                    if ("UPLOADING".equals(uploadStatus)) { // Uploading
                                        // Progress is read as a double from the event and narrowed
                                        // to float as given. DONE forces it to 100, ERROR and
                                        // CONVERT_INVALID_PASSWORD leave it unchanged, and an
                                        // unknown or missing status changes nothing on the file.
                                        float progress = (float) event.doubleValueWithKey("progress");
                                        f.setConvertStatus(10);
                                        f.setFileUploadProgress(progress);
                                    } else if ("DONE".equals(uploadStatus)) { // Done
                                        f.setConvertStatus(30);
                                        f.setFileUploadProgress(100F);
                                    } else if ("ERROR".equals(uploadStatus)) { // Error
                                        f.setConvertStatus(40);
                                    } else if ("CONVERT_INVALID_PASSWORD".equals(uploadStatus)) {
                                        // invalid password
                                        f.setConvertStatus(80);
                                    }
                                }
                            }
                        }
                    } else if ("DELETE".equals(operation)) {
                        f = filesCache.get(fileId);
                        if (f != null) {
                            if (deleted == null) {
                                deleted = new ArrayList<>();
                            }
                            deleted.add(f);
                        }
                    } else if ("PAGE_CREATE".equals(operation)) {
                        // Page entries name the parent file by "id" and the page by "page_id". A
                        // fresh BinderPage is built for each, bound to the current binder; the
                        // cached parent file only gates the entry and is not itself changed.
                        f = filesCache.get(fileId);
                        if (f != null) {
                            if (pagesCreated == null) {
                                pagesCreated = new ArrayList<>();
                            }
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(binderObject.getObjectId());
                            pagesCreated.add(page);
                        }
                    } else if ("PAGE_UPDATE".equals(operation)) {
                        f = filesCache.get(fileId);
                        if (f != null) {
                            if (pagesUpdated == null) {
                                pagesUpdated = new ArrayList<>();
                            }
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(binderObject.getObjectId());
                            pagesUpdated.add(page);
                        }
                    } else if ("PAGE_DELETE".equals(operation)) {
                        f = filesCache.get(fileId);
                        if (f != null) {
                            if (pagesDeleted == null) {
                                pagesDeleted = new ArrayList<>();
                            }
                            String pageId = fileData.stringValueWithKey("page_id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(binderObject.getObjectId());
                            pagesDeleted.add(page);
                        }
                    }
                }
            }

            // The two order flags are checked by key presence only, whatever their value, and are
            // reported before any file or page list; onBinderFileOrderUpdated always receives null
            // from here. Order of all calls: file order, page order, files created, updated,
            // deleted, then pages created, updated, deleted.
            if (folderCallback != null) {
                if (data != null && data.hasKey("file_order_update")) {
                    folderCallback.onBinderFileOrderUpdated(null);
                }

                if (data != null && data.hasKey("page_order_update")) {
                    folderCallback.onBinderPageOrderUpdated();
                }

                if (created != null && !created.isEmpty()) {
                    folderCallback.onBinderFilesCreated(created);
                }

                if (updated != null && !updated.isEmpty()) {
                    folderCallback.onBinderFilesUpdated(updated);
                }

                if (deleted != null && !deleted.isEmpty()) {
                    folderCallback.onBinderFilesDeleted(deleted);
                }

                if (pagesCreated != null && !pagesCreated.isEmpty()) {
                    folderCallback.onBinderPagesCreated(pagesCreated);
                }

                if (pagesUpdated != null && !pagesUpdated.isEmpty()) {
                    folderCallback.onBinderPagesUpdated(pagesUpdated);
                }

                if (pagesDeleted != null && !pagesDeleted.isEmpty()) {
                    folderCallback.onBinderPagesDeleted(pagesDeleted);
                }
            }
        }
    }

    /**
     * Reads the three URL strings from a public-URL reply and passes them to callback; any of them
     * can be null when the reply lacks the key or has no data at all. Every requestPublicViewUrl
     * overload ends here, and a failure passes the server's code and description on.
     */
    private void handlePublicViewUrlResponse(JsonResponse resp, OnRequestPublicViewUrlCallback callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            String url = null, pictureUrl = null, downloadUrl = null;
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                url = data.stringValueWithKey("url");
                pictureUrl = data.stringValueWithKey("picture_url");
                downloadUrl = data.stringValueWithKey("download_url");
            }
            if (callback != null) {
                callback.onRequestPublicViewUrlSuccess(url, pictureUrl, downloadUrl);
            }
        } else {
            if (callback != null) {
                callback.onRequestPublicViewUrlFailed(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    // Page types 40, 20 and 60 cannot be rotated
    private boolean isRotatable(BinderPage page) {
        // A null page counts as not rotatable, so rotatePage returns early instead of building a
        // request for it.
        return (page != null &&
                page.getType() != Constants.BinderPageType.PAGE_TYPE_AUDIO &&
                page.getType() != Constants.BinderPageType.PAGE_TYPE_WEB &&
                page.getType() != Constants.BinderPageType.PAGE_TYPE_URL);
    }

    /**
     * Chooses which binder to hand to customChatContentCallback. For a content-library binder with
     * a destination id, a new BinderObject for that id is used; otherwise, including every call
     * from the new-binder copy where the id is null, the current binderObject is returned.
     */
    private BinderObject getBinderForChatContent(String toBinder) {
        if (binderObject.isContentLibrary() && !TextUtils.isEmpty(toBinder)) {
            Log.i("Geotagging", "getBinderForChatContent: replaced with destination board.");
            return new BinderObject(toBinder);
        }
        return binderObject;
    }

    /**
     * Removes the folder subscription listener, if any, and clears its id, so calling it twice or
     * before any subscription does nothing. The files and signatures helpers below follow the same
     * rule.
     */
    private void unregisterFoldersListener() {
        if (!TextUtils.isEmpty(foldersListenerId)) {
            sdk.unregisterSubscribeListener(foldersListenerId);
            foldersListenerId = null;
        }
    }

    private void unregisterFilesListener() {
        if (!TextUtils.isEmpty(filesListenerId)) {
            sdk.unregisterSubscribeListener(filesListenerId);
            filesListenerId = null;
        }
    }

    private void unregisterSignaturesListener() {
        if (!TextUtils.isEmpty(signaturesListenerId)) {
            sdk.unregisterSubscribeListener(signaturesListenerId);
            signaturesListenerId = null;
        }
    }

    /**
     * Ids of the active subscriptions. Each one serves both as the listener key and as the request
     * id of its subscribe request; null or empty means no listener is registered.
     */
    private String foldersListenerId;
    private String filesListenerId;
    private String signaturesListenerId;

    private BinderObject binderObject;
    /**
     * Receives pushed folder, file and page changes; set by init and cleared by cleanup, after
     * which pushes are parsed but not delivered.
     */
    private OnBinderFileFolderCallback folderCallback;
    private OnSignatureFileCallback signatureFileCallback;
    /**
     * Folder last passed to subscribeSubFiles, null for none. It decides when filesCache is
     * cleared, which newly added files get cached, and the item id that deleteFolder sends.
     */
    private BinderFolder currentFolder;
    /**
     * Obtained once when the instance is built; every request and listener registration goes
     * through it.
     */
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();

    /**
     * Files seen through the files subscription, keyed by id. Pushed UPDATE, DELETE and page
     * operations are matched against it, so an id absent here is skipped.
     */
    private Map<String /*fileId*/, BinderFile> filesCache = new HashMap<>();
    /**
     * Signatures seen through either signature path, keyed by id; cleared only when a new
     * signature subscription starts.
     */
    private Map<String /*signaturefileId*/, SignatureFile> signatureFilesCache = new HashMap<>();
    /**
     * Last transactions folder seen in a folder list or push; returned by getTxnFolder and reset
     * to null by cleanup.
     */
    private BinderFolder txnFolder;
    /**
     * When set, both multi-file copyFiles overloads first ask it for per-file custom info before
     * any request is sent.
     */
    private OnCustomChatContentCallback customChatContentCallback;

    @Override
    public void init(BinderObject binderObject,
                     OnBinderFileFolderCallback folderCallback,
                     OnSignatureFileCallback signatureFileCallback) {
        // Defaults showAttachments to true, so the transactions folder is kept in folder lists.
        init(binderObject, true, folderCallback, signatureFileCallback);
    }

    @Override
    public void init(BinderObject binderObject,
                     boolean showAttachments,
                     OnBinderFileFolderCallback folderCallback,
                     OnSignatureFileCallback signatureFileCallback) {
        Log.d(TAG, "init: showAttachments={}", showAttachments);
        // Only stores references; nothing is subscribed here. Calling init again replaces the
        // binder and callbacks but leaves caches, currentFolder and any registered listeners as
        // they are.
        this.binderObject = binderObject;
        this.showAttachments = showAttachments;
        this.folderCallback = folderCallback;
        this.signatureFileCallback = signatureFileCallback;
    }

    @Override
    public void setCustomChatContentCallback(OnCustomChatContentCallback callback) {
        this.customChatContentCallback = callback;
    }

    @Override
    public BinderFolder getTxnFolder() {
        // Null until a folder list or push has shown a transactions folder, and again after
        // cleanup.
        return txnFolder;
    }

    @Override
    public void subscribeSubFolders(BinderFolder parentFolder, final Interactor.Callback<List<BinderFolder>> callback) {
        // Drops the previous folder subscription listener first, so this instance holds at most
        // one folder listener at a time.
        unregisterFoldersListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A fresh random id ties the listener to this request: it is registered under the id here
        // and set as the request id below. The listener is registered before the request is sent,
        // so it exists before any reply can come back.
        foldersListenerId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(foldersListenerId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse jsonResponse, String requestId) {
                // onExecute results are parsed as a full folder list and go to the callback passed
                // to this method.
                handleFoldersResponse(jsonResponse, callback);
            }

            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                // onResponse results are parsed as change sets and go to folderCallback, not to
                // the callback passed here.
                handleFoldersUpdate(jsonResponse);
            }

        });

        req.setRequestId(foldersListenerId);
        // Without a parent folder no item id is set, and the request names only the binder through
        // its object id.
        if (parentFolder != null)
            req.setItemId(parentFolder.getId());
        req.setObjectId(binderObject.getObjectId());
        // The subscribe flag and sendLongRequest keep the request open so the listener keeps
        // receiving results after the first one.
        req.setSubscribe(true);
        req.addDataItem("property", "folders");
        Log.i(TAG, "subscribeSubFolders(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @NonNull
    @Override
    public List<BinderFolder> retrieveSubFolders(@Nullable BinderFolder parentFolder) {
        // Unlike the subscribed path, a non-empty transactions folder is kept regardless of
        // showAttachments, txnFolder is not touched, and no listener is registered.
        List<BinderFolder> folders = new ArrayList<>();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        if (parentFolder != null)
            req.setItemId(parentFolder.getId());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("property", "folders");
        Log.d(TAG, "retrieveSubFolders(), req={}", req);

        sdk.sendRequest(req, (resp, id) -> {
            // A failed reply, or one without "data", leaves the list as it is and reports no error
            // to the caller.
            if (!resp.isRequestSuccess()) {
                return;
            }
            String[] folderIds = resp.stringArrayValueWithKey("data");
            if (folderIds == null)
                return;

            for (String folderId : folderIds) {
                BinderFolder folder = new BinderFolder();
                folder.setId(folderId);
                folder.setObjectId(binderObject.getObjectId());
                // skip an empty transactions folder
                if (folder.getType() != Constants.BoardFolderType.FOLDER_TYPE_TRANSACTION ||
                        !folder.isEmpty()) {
                    folders.add(folder);
                }
            }
        });

        return folders;
    }

    @Override
    public void subscribeSubFiles(BinderFolder parentFolder, final Interactor.Callback<List<BinderFile>> callback) {
        // filesCache is cleared whenever parentFolder is a different instance from currentFolder.
        // Example: with currentFolder A, passing A again keeps the cache, passing another instance
        // (even an equal one) or null clears it, and null after null keeps it.
        if ((parentFolder != null && !parentFolder.equals(currentFolder))
                || parentFolder != currentFolder) {
            filesCache.clear();
        }

        // Set before subscribing because handleFilesUpdate uses currentFolder to decide what to
        // cache.
        currentFolder = parentFolder;

        // Only one files listener is kept; the previous one is removed before the new id is made.
        unregisterFilesListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // Same pattern as the folder subscription: the random id is both the listener key and the
        // request id, registered before the request is sent.
        filesListenerId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(filesListenerId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse jsonResponse, String requestId) {
                // onExecute results fill filesCache and go to this method's callback as a full
                // list.
                handleFilesResponse(jsonResponse, callback);
            }

            @Override
            public void onResponse(JsonResponse jsonResponse, String requestId) {
                // onResponse results are change sets for folderCallback, checked against
                // filesCache and currentFolder.
                handleFilesUpdate(jsonResponse);
            }

        });

        req.setRequestId(filesListenerId);
        if (parentFolder != null)
            req.setItemId(parentFolder.getId());
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        // "property" selects which children of the folder the list request returns; here files,
        // where subscribeSubFolders asks for folders.
        req.addDataItem("property", "files");
        Log.i(TAG, "subscribeSubFiles(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void retrieveSignatureFiles(final Interactor.Callback<List<SignatureFile>> callback) {
        // One-off signature list with no subscription; the reply still goes through
        // handleSignatureFilesResponse, so it also adds to signatureFilesCache without clearing it
        // first.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("property", "signatures");
        Log.i(TAG, "retrieveSignatureFiles(), req={}", req);

        sdk.sendRequest(req, (resp, respId) -> handleSignatureFilesResponse(resp, callback));
    }

    @Override
    public void subscribeSignatureFiles(final Interactor.Callback<List<SignatureFile>> callback) {
        // Starts from an empty cache so later pushes only match signatures listed by this
        // subscription.
        signatureFilesCache.clear();
        unregisterSignaturesListener();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        signaturesListenerId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(signaturesListenerId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String id) {
                handleSignatureFilesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String id) {
                handleSignatureFilesUpdate(resp);
            }
        });

        // The signature subscription sets no item id, so it covers the whole binder rather than a
        // folder.
        req.setRequestId(signaturesListenerId);
        req.setObjectId(binderObject.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "signatures");
        Log.i(TAG, "subscribeSignatureFiles(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void createFolder(String folderName, BinderFolder parentFolder, final Interactor.Callback<BinderFolder> callback) {
        // A null or empty name throws before any request is built.
        if (TextUtils.isEmpty(folderName)) {
            throw new IllegalArgumentException("The folder name must not be empty!");
        }

        JsonRequest req = new JsonRequest("CREATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("name", folderName);
        if (parentFolder != null) {
            // The parent folder goes in as the request's item id; without one, only the binder id
            // is sent.
            req.setItemId(parentFolder.getId());
        }

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();
                    // A success reply without data completes with a null folder; otherwise the
                    // folder carries the returned "folder_id", which is null if that key is
                    // absent.
                    BinderFolder folder = null;
                    if (data != null) {
                        String folderId = data.stringValueWithKey("folder_id");
                        folder = new BinderFolder();
                        folder.setId(folderId);
                        folder.setObjectId(binderObject.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(folder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void renameFolder(BinderFolder folder, String newName, final Interactor.Callback<Void> callback) {
        // A null folder is taken as the root and rejected; a null or empty newName also throws,
        // but only after the folder check passes.
        if (folder == null) {
            throw new IllegalArgumentException("Cannot rename the root folder");
        }

        if (!TextUtils.isEmpty(newName)) {
            JsonRequest req = new JsonRequest("UPDATE_FOLDER");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderObject.getObjectId());
            req.addDataItem("name", newName);
            req.setItemId(folder.getId());

            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalArgumentException("Cannot set name to be empty!");
        }
    }

    @Override
    public void deleteFolder(BinderFolder folder, boolean recursively, final Interactor.Callback<Void> callback) {
        // The folder to delete goes in the "folder_id" data item, while the request's item id is
        // taken from currentFolder, the folder of the latest file subscription, and is left unset
        // when that is null.
        if (folder == null) {
            throw new IllegalArgumentException("<folder> must not be null!");
        }

        JsonRequest req = new JsonRequest("DELETE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        if (currentFolder != null) {
            req.setItemId(currentFolder.getId());
        }
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("folder_id", folder.getId());
        // recursively is sent as a boolean data item as given; no check is made here on whether
        // the folder has content.
        req.addDataItem("recursively", recursively);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void copyFiles(List<BinderFile> files,
                          UserBinder toBinder,
                          BinderFolder toFolder,
                          final Interactor.Callback<List<BinderFile>> callback) {

        // Convenience overload: copies into an existing binder with no new names,
        // enableSupressFeedNew true, supressFeed false and no custom info, so the custom-info step
        // runs whenever customChatContentCallback is set.
        copyFiles(files, toBinder.getBinderId(), toFolder, null, true, false, null, callback);
    }

    @Override
    public void copyFiles(@NonNull List<BinderFile> fileList,
                          @NonNull String toBinderId,
                          BinderFolder toFolder,
                          List<String> newNames,
                          boolean enableSupressFeedNew,
                          boolean supressFeed,
                          @Nullable List<ChatContent> customInfoList,
                          final Interactor.Callback<List<BinderFile>> callback) {

        // An empty or null file list, or an empty destination id, is only logged; callback is
        // never called in those cases.
        if (CollectionUtil.isEmpty(fileList)) {
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }
        if (TextUtils.isEmpty(toBinderId)) {
            Log.w(TAG, "copyFiles: destBinderId cannot be empty!");
            return;
        }

        int fileCount = fileList.size();

        // Two-phase path: when a custom chat content callback is set and no custom info was
        // supplied, each file's existing custom info is offered to that callback and nothing is
        // sent here. Once every file has answered, this method calls itself with the collected
        // list, which is non-null and so skips this branch.
        if (customChatContentCallback != null && customInfoList == null) {
            // Pre-sized with fileCount nulls so each answer can be set at its own index; answered
            // is a one-element array so the lambda can change the count.
            List<ChatContent> copiedContents = new ArrayList<>(Collections.nCopies(fileCount, (ChatContent) null));
            int[] answered = {0};
            for (int i = 0; i < fileCount; i++) {
                final int index = i;
                ChatContentImpl chatContent = new ChatContentImpl();
                chatContent.setType(ChatContent.ChatContentType.File);
                chatContent.setOldCustomInfo(fileList.get(i).getCustomInfo());
                // The copy is taken before the callback runs, and the answer is written into the
                // copy, leaving the chatContent object the callback received as it was. An
                // exception for one file is logged and the loop moves on to the next file.
                try {
                    ChatContentImpl copiedChatContent = chatContent.copy();
                    customChatContentCallback.onCreateCustomChatContent(getBinderForChatContent(toBinderId), chatContent, customInfo -> {
                                Log.i("Geotagging", "copyFiles: customInfo={}", customInfo);
                                copiedChatContent.setOldCustomInfo(customInfo);
                                copiedChatContent.setUpdating(true);
                                boolean complete;
                                // fileCount is the size of the original list. The answer that
                                // brings the count to fileCount triggers the send. Each entry is
                                // stored at its file's position, whatever order the answers arrive.
                                synchronized (copiedContents) {
                                    copiedContents.set(index, copiedChatContent);
                                    // Example with three files answering for indexes 2, 0, then 1:
                                    // the count goes 1, 2, 3, the third answer sets complete, and
                                    // the list sent is [c0, c1, c2] in file order.
                                    complete = ++answered[0] == fileCount;
                                }
                                // The lock makes exactly one answer see complete as true, so the
                                // recursive send runs once, and it runs outside the lock.
                                if (complete) {
                                    Log.i("Geotagging", "copyFiles: size reached");
                                    copyFiles(fileList, toBinderId, toFolder, newNames, enableSupressFeedNew, supressFeed, copiedContents, callback);
                                }
                            }
                    );
                } catch (Exception ex) {
                    Log.w(TAG, "", ex);
                }
            }
            return;
        }

        // Null entries are left out of the id list, so "files" can be shorter than fileList.
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : fileList) {
            if (null != file) {
                fileIds.add(file.getId());
            }
        }

        // A BinderInteractorImpl is loaded for the source binder while the request is in flight
        // and cleaned up in the reply handler, whether the copy succeeded or failed.
        BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
        binderInteractor.load(binderObject.getObjectId(), null);

        JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (toFolder != null) {
            req.addDataItem("to_folder_id", toFolder.getId());
        }
        req.addDataItem("to_board_id", toBinderId);
        // The two feed flags go in as options, not data items, under the keys the server reads.
        req.addOptionItem("supress_feed", supressFeed);
        req.addOptionItem("enable_supress_feed_new", enableSupressFeedNew);
        req.addDataItem("files", fileIds);
        if (!CollectionUtil.isEmpty(newNames)) {
            req.addDataItem("file_names", newNames);
        }
        // Annotations are always copied and comments never are; callers cannot change either here.
        req.addDataItem("copy_annotations", Boolean.TRUE);
        req.addDataItem("copy_comments", Boolean.FALSE);

        // custom_info is sent as an array in the order of customInfoList; an empty supplied list
        // sends nothing, while null with no custom chat callback also sends nothing.
        if (customInfoList != null && !customInfoList.isEmpty()) {
            String[] customInfos = new String[customInfoList.size()];
            for (int i = 0; i < customInfos.length; i++) {
                customInfos[i] = customInfoList.get(i).getOldCustomInfo();
            }
            req.addDataItem("custom_info", customInfos);
        }

        Log.i(TAG, "copyFiles(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    String fileId;
                    JsonResponseData data = resp.getDatas();

                    // Returned files carry the destination binder id, not the source one, since
                    // the copies live there. A success without data or "files" completes with an
                    // empty list.
                    List<BinderFile> responseFiles = new ArrayList<>();
                    if (data != null) {
                        List<JsonResponseData> fileDatas = data.datasWithKey("files");
                        BinderFile file;
                        if (fileDatas != null) {
                            for (JsonResponseData fileData : fileDatas) {
                                fileId = fileData.stringValueWithKey("id");
                                file = new BinderFile();
                                file.setId(fileId);
                                file.setObjectId(toBinderId);
                                responseFiles.add(file);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(responseFiles);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
                // Runs after the callback on both branches, so the helper interactor lives exactly
                // as long as this request.
                binderInteractor.cleanup();
            }
        });
    }

    @Override
    public void copyFiles(final List<BinderFile> files,
                          @NonNull String newBinderName,
                          BinderFolder toFolder,
                          @Nullable List<ChatContent> customInfoList,
                          final Interactor.Callback<Void> callback) {

        // A null or empty list is only logged, while an empty binder name throws, so the two bad
        // inputs are handled differently.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "copyFiles(), <files> cannot be empty!");
            return;
        }
        if (TextUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        int fileCount = files.size();

        // Same two-phase collection as the other overload; the destination id passed to
        // getBinderForChatContent is null, so the callback always receives the current binder.
        if (customChatContentCallback != null && customInfoList == null) {
            List<ChatContent> copiedContents = new ArrayList<>(Collections.nCopies(fileCount, (ChatContent) null));
            int[] answered = {0};
            for (int i = 0; i < fileCount; i++) {
                final int index = i;
                ChatContentImpl chatContent = new ChatContentImpl();
                chatContent.setType(ChatContent.ChatContentType.File);
                chatContent.setOldCustomInfo(files.get(i).getCustomInfo());
                try {
                    ChatContentImpl copiedChatContent = chatContent.copy();
                    customChatContentCallback.onCreateCustomChatContent(getBinderForChatContent((String) null), chatContent, customInfo -> {
                                Log.i("Geotagging", "copyFiles: customInfo={}", customInfo);
                                copiedChatContent.setOldCustomInfo(customInfo);
                                copiedChatContent.setUpdating(true);
                                boolean complete;
                                synchronized (copiedContents) {
                                    copiedContents.set(index, copiedChatContent);
                                    complete = ++answered[0] == fileCount;
                                }
                                if (complete) {
                                    copyFiles(files, newBinderName, toFolder, copiedContents, callback);
                                }
                            }
                    );
                } catch (Exception ex) {
                    Log.w(TAG, "", ex);
                }
            }
            return;
        }

        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        JsonRequest req = new JsonRequest("BOARD_COPY_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (toFolder != null) {
            req.addDataItem("to_folder_id", toFolder.getId());
        }
        // to_new_board_name takes the place of to_board_id, so the server creates the destination
        // binder. No feed options are sent here, and the reply is passed on through ResponseUtils
        // without parsing files.
        req.addDataItem("to_new_board_name", newBinderName);
        req.addDataItem("files", fileIds);
        req.addDataItem("copy_annotations", Boolean.TRUE);
        req.addDataItem("copy_comments", Boolean.FALSE);

        if (customInfoList != null && !customInfoList.isEmpty()) {
            String[] customInfos = new String[customInfoList.size()];
            for (int i = 0; i < customInfos.length; i++) {
                customInfos[i] = customInfoList.get(i).getOldCustomInfo();
            }
            req.addDataItem("custom_info", customInfos);
        }

        Log.i(TAG, "copyFiles(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void deleteFiles(@NonNull final List<BinderFile> files, final Interactor.Callback<Void> callback) {
        // A null or empty list is only logged and callback is not called.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "deleteFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // When notifications are off for this binder, the delete is sent silent.
        if (sdk.isSendNotificationOff(binderObject.getObjectId())) {
            req.setSilent(true);
        }
        List<String> fileIds = new ArrayList<>();
        // Sequences are gathered alongside the ids in the same order; they are only used in the
        // core event posted after a successful delete.
        final List<Long> sequences = new ArrayList<>();
        BinderFile file;
        for (BinderFile bf : files) {
            file = bf;
            fileIds.add(file.getId());
            sequences.add(file.getSequence());
        }
        req.addDataItem("files", fileIds);
        Log.i(TAG, "deleteFiles(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        // callback runs before the event is posted, so callback code sees the
                        // delete before event bus subscribers do.
                        callback.onCompleted(null);
                    }
                    // 508: files deleted from the board
                    CoreEvent coreEvent = CoreEvent.obtain(binderObject.getObjectId(), 508, sequences);
                    EventBus.getDefault().post(coreEvent);
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cancelUploadingFile(@NonNull BinderFile file, Interactor.Callback<Void> callback) {
        // Delegates entirely to the FileUploadingMgr singleton; no request is built here and
        // binderObject is not read.
        FileUploadingMgr.INSTANCE.cancelUploadingFile(file,callback);
    }

    @Override
    public void moveFiles(@NonNull List<BinderFile> files, UserBinder toBinder, BinderFolder toFolder, List<String> newNames, final Interactor.Callback<Void> callback) {
        // An empty list is only logged and callback is not called.
        if (files.isEmpty()) {
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (toFolder != null) {
            req.addDataItem("to_folder_id", toFolder.getId());
        }
        // Without toBinder the destination is the current binder, so the request moves files
        // between folders of the same binder.
        if (toBinder != null) {
            req.addDataItem("to_board_id", toBinder.getBinderId());
        } else {
            req.addDataItem("to_board_id", binderObject.getObjectId());
        }

        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);
        // New names are sent only when the list has entries; the server receives them alongside
        // the ids, in the caller's order.
        if (!CollectionUtil.isEmpty(newNames)) {
            req.addDataItem("file_names", newNames);
        }
        Log.i(TAG, "moveFiles(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void moveFiles(final List<BinderFile> files, BinderFolder toFolder, @NonNull String newBinderName, final Interactor.Callback<Void> callback) {
        // A null or empty list is only logged, while an empty binder name throws; unlike the other
        // move, no new file names can be given.
        if (files == null || files.isEmpty()) {
            Log.w(TAG, "moveFiles(), <files> cannot be empty");
            return;
        }
        if (TextUtils.isEmpty(newBinderName)) {
            throw new IllegalArgumentException("<newBinderName> must not be empty!");
        }

        JsonRequest req = new JsonRequest("BOARD_MOVE_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (toFolder != null) {
            req.addDataItem("to_folder_id", toFolder.getId());
        }
        req.addDataItem("to_new_board_name", newBinderName);

        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        req.addDataItem("files", fileIds);
        Log.i(TAG, "moveFiles(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void moveFile(BinderFile file, BinderFile toPositionFile, final Interactor.Callback<Void> callback) {
        // A null source file is only logged; callback is not called.
        if (file == null) {
            Log.w(TAG, "moveFile(), <srcFile> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REORDER_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addDataItem("src_file", file.getId());
        // Without a target file only "src_file" is sent.
        if (toPositionFile != null) {
            req.addDataItem("before_file", toPositionFile.getId());
        }
        Log.i(TAG, "moveFile(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void requestPublicViewUrl(BinderFolder folder, final OnRequestPublicViewUrlCallback callback) {
        if (folder == null) {
            Log.w(TAG, "requestPublicViewUrl(), <folder> cannot be null!");
            return;
        }

        // Wraps the single folder in a fixed-size list and reuses the list overload.
        List<BinderFolder> folders = Arrays.asList(folder);
        requestPublicViewUrl(folders, callback);
    }

    @Override
    public void requestPublicViewUrl(@NonNull List<BinderFolder> folders, final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        // Feed suppression is always on for public-URL requests.
        req.addOptionItem("supress_feed", Boolean.TRUE);

        // An empty folder list sends the request with no "folders" item at all.
        if (!folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (BinderFolder folder : folders) {
                folderIds.add(folder.getId());
            }
            req.addDataItem("folders", folderIds);
        }
        Log.i(TAG, "requestPublicViewUrl(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handlePublicViewUrlResponse(resp, callback);
            }
        });
    }

    @Override
    public void requestPublicViewUrl(@NonNull BinderFile file, final OnRequestPublicViewUrlCallback callback) {
        // A single file is sent with pages set to null, so no "pages" item goes out.
        List<BinderFile> files = Arrays.asList(file);
        requestPublicViewUrl(files, null, callback);
    }

    @Override
    public void requestPublicViewUrl(List<BinderFile> files, List<BinderPage> pages, final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        req.addOptionItem("supress_feed", Boolean.TRUE);


        // A null list adds nothing, but an empty list still sends an empty array, unlike the
        // folder overload, which skips empty lists.
        if (files != null) {
            List<String> fileIds = new ArrayList<>();
            for (BinderFile file : files) {
                fileIds.add(file.getId());
            }
            req.addDataItem("files", fileIds);
        }

        if (pages != null) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.addDataItem("pages", pageIds);
        }
        Log.i(TAG, "requestPublicViewUrl(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                handlePublicViewUrlResponse(resp, callback);
            }
        });
    }

    @Override
    public void emailPublicViewUrl(List<BinderFolder> folders, List<BinderFile> files, List<BinderPage> pages, List<String> emails, String msg, final Interactor.Callback<Void> callback) {
        // Folders, files and pages are each added only when non-empty; emails goes in as given,
        // and the message only when non-empty. No feed option is set here, unlike the public-URL
        // requests.
        JsonRequest req = new JsonRequest("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        if (folders != null && !folders.isEmpty()) {
            List<String> folderIds = new ArrayList<>();
            for (BinderFolder folder : folders) {
                folderIds.add(folder.getId());
            }
            req.addDataItem("folders", folderIds);
        }

        if (files != null && !files.isEmpty()) {
            List<String> fileIds = new ArrayList<>();
            for (BinderFile file : files) {
                fileIds.add(file.getId());
            }
            req.addDataItem("files", fileIds);
        }

        if (pages != null && !pages.isEmpty()) {
            List<String> pageIds = new ArrayList<>();
            for (BinderPage page : pages) {
                pageIds.add(page.getId());
            }
            req.addDataItem("pages", pageIds);
        }

        req.addDataItem("emails", emails);
        if (!TextUtils.isEmpty(msg)) {
            req.addDataItem("message", msg);
        }

        Log.i(TAG, "emailPublicViewUrl(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void rotateFile(@NonNull BinderFile file, long angle) {
        // Rotates every page of the file through rotatePages, so an empty or null page list is
        // only logged there.
        rotatePages(file.getPages(), angle);
    }

    @Override
    public void rotatePage(@NonNull BinderPage page, long angle) {
        // Non-rotatable pages are logged and skipped; there is no callback, so callers learn of
        // neither skips nor failures.
        if (!isRotatable(page)) {
            Log.w(TAG, "rotatePage(), the page cannot be rotatable.");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(page.getId());
        // The object id comes from the page, not from binderObject, so a page of another binder
        // goes to its own binder.
        req.setObjectId(page.getObjectId());
        // The angle is sent as given, with no range check or normalization.
        req.addDataItem("rotate", angle);
        Log.i(TAG, "rotatePage(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                // Only failures are logged; a success produces no visible result here.
                if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    Log.e(TAG, "rotatePage(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void rotatePages(@NonNull List<BinderPage> pages, long angle) {
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "rotatePages(), <pages> cannot be empty!");
            return;
        }

        // One UPDATE_PAGE request per page; the requests go out independently and can complete in
        // any order.
        for (BinderPage page : pages) {
            rotatePage(page, angle);
        }
    }

    @Override
    public void createFile(@NonNull List<BinderPage> pages,
                           String newName,
                           BinderFolder toFolder,
                           Interactor.Callback<Void> callback) {
        // A null or empty page list is only logged and callback is not called.
        if (pages == null || pages.isEmpty()) {
            Log.w(TAG, "createFile(), <pages> cannot be empty!");
            return;
        }

        // The only method that checks binderObject for null before use; it logs and returns
        // without calling callback.
        if (binderObject == null) {
            Log.w(TAG, "createFile(), no binder object!");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_CREATE_FILE_WITH_PAGES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());

        if (!TextUtils.isEmpty(newName)) {
            req.addDataItem("dest_file_name", newName);
        }

        if (toFolder != null) {
            req.addDataItem("dest_folder", toFolder.getId());
        }

        // The initial capacity of 5 is only a sizing hint; the list grows to hold every page id.
        List<String> pageIds = new ArrayList<>(5);
        for (BinderPage page : pages) {
            pageIds.add(page.getId());
        }
        req.addDataItem("pages", pageIds);
        Log.i(TAG, "createFile(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void renameFile(@NonNull BinderFile file,
                           @NonNull String newName,
                           Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(newName)) {
            throw new IllegalArgumentException("<newName> must not be empty!");
        }

        JsonRequest req;
        // Signature files use a different request type and a different name key ("name" instead of
        // "new_name"), checked twice in the same way.
        if (file instanceof SignatureFile) {
            req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        } else {
            req = new JsonRequest("FILE_PAGE");
        }
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        // The object id comes from the file, so files of another binder are renamed in their own
        // binder.
        req.setObjectId(file.getObjectId());
        if (file instanceof SignatureFile) {
            req.addDataItem("name", newName);
        } else {
            req.addDataItem("new_name", newName);
        }
        Log.i(TAG, "renameFile(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void checkFileExists(@NonNull String fileName, @Nullable BinderFolder parentFolder, Interactor.Callback<Boolean> callback) {
        // A null or empty name fails at once with code 404 and no request is sent.
        if (TextUtils.isEmpty(fileName)) {
            if (callback != null) {
                callback.onError(404, "File Not Found");
            }
            return;
        }

        JsonRequest req = new JsonRequest("IS_FILE_EXIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderObject.getObjectId());
        if (parentFolder != null) {
            // Without a parent folder the name is checked without a "parent_folder_id", so the
            // server applies its own default scope.
            req.addDataItem("parent_folder_id", parentFolder.getId());
        }
        req.addDataItem("name", fileName);
        Log.i(TAG, "checkFileExists(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();
                    if (callback != null) {
                        // A success without data reports false rather than an error.
                        callback.onCompleted(data != null ? data.boolValueWithKey("is_exist") : false);
                    }
                } else {
                    Log.e(TAG, "checkFileExists(), errorCode={}, message={}", resp.getErrorCode(), resp.getErrorDescription());
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Listeners and callbacks are dropped, but binderObject, currentFolder, showAttachments
        // and both caches are kept, so a later subscribeSubFiles with the same folder instance
        // reuses the old filesCache.
        unregisterFoldersListener();
        unregisterFilesListener();
        unregisterSignaturesListener();
        folderCallback = null;
        signatureFileCallback = null;
        txnFolder = null;
        customChatContentCallback = null;
    }
}
