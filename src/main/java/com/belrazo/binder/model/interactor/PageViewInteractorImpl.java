package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignFolder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TxnFolder;
import com.belrazo.core.FolderModel;
import com.belrazo.core.SignFolderModel;
import com.belrazo.core.TxnFolderModel;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PageViewInteractorImpl implements PageViewInteractor {
    /**
     * Taken from SdkFactory once, when the object is built; every request and listener removal in
     * this class goes through it.
     */
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderFileFolderInteractor.OnBinderFilePageCallback pageCallback;
    private Map<String, BinderPage> pagesById = new HashMap<>();

    private BinderObject binder;
    private String subscribeId;
    /**
     * Holds the model of the most recent subscription from either subscribePages overload; it
     * stays null until the first one.
     */
    private FolderModel folderModel;

    @Override
    public void init(BinderObject binder, BinderFileFolderInteractor.OnBinderFilePageCallback callback) {
        this.binder = binder;
        this.pageCallback = callback;
    }

    @Override
    public void subscribePages(BinderFolder folderObj, Interactor.Callback<List<EntityBase>> callback) {
        // TxnFolder gets its own model type, and every other folder uses the plain FolderModel.
        // Each call releases and replaces folderModel, so cleanup() reaches only the model from
        // the latest subscribePages call.
        if (folderModel != null) {
            folderModel.cleanup();
        }
        if (folderObj instanceof TxnFolder) {
            folderModel = new TxnFolderModel(binder, pageCallback);
        } else {
            folderModel = new FolderModel(binder, pageCallback);
        }
        folderModel.subscribeFiles(folderObj, callback);
    }

    @Override
    public void subscribePages(SignatureFile file, Interactor.Callback<List<BinderPage>> callback) {
        // A null file returns at once with a warning, so the previous folderModel stays subscribed
        // and the callback is never called.
        if (file == null) {
            Log.w("PageViewInteractor", "subscribePages: no signature file");
            return;
        }
        // Unlike the folder overload, this model is built from the binder alone and gets no
        // pageCallback; the old model is released only after it exists.
        SignFolderModel signFolderModel = new SignFolderModel(binder);
        if (folderModel != null) {
            folderModel.cleanup();
        }
        folderModel = signFolderModel;
        SignFolder folder = new SignFolder(file);
        signFolderModel.subscribePages(folder, callback);
    }

    @Override
    public void createTodo(String title, List<String> shareWith, Interactor.Callback<BinderTodo> callback) {
        // Passing -1 for both editor types means neither editor-type field is added to the
        // request.
        createTodo(title, shareWith, -1, -1, callback);
    }

    @Override
    public void createTodo(String title, List<String> shareWith, int editableEditorType, int completableEditorType, Interactor.Callback<BinderTodo> callback) {
        // TextUtils.isEmpty treats null as empty, so a null or "" title throws before any request
        // is built or sent.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        JsonRequest sentRequest = new JsonRequest("CREATE_TODO");
        // A fresh random UUID per call gives each request its own id.
        sentRequest.setRequestId(UUID.randomUUID().toString());
        sentRequest.setObjectId(binder.getObjectId());
        sentRequest.addDataItem("name", title);
        // A null or empty list leaves out mentioned_user_ids rather than sending an empty array.
        if (shareWith != null && !shareWith.isEmpty()) {
            sentRequest.addDataItem("mentioned_user_ids", shareWith);
        }
        // Each type is sent only when not -1; for example, editable 2 with completable -1 adds
        // only editable_editor_type = 2.
        if (editableEditorType != -1) {
            sentRequest.addDataItem("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            sentRequest.addDataItem("completable_editor_type", completableEditorType);
        }
        Log.i("PageViewInteractor", "createTodo(), req={}", sentRequest);
        // The reply goes to the adapter that ResponseUtils.responseWithNewTodo builds from the
        // binder and callback.
        sdk.sendRequest(sentRequest, ResponseUtils.responseWithNewTodo(binder, callback));
    }

    @Override
    public void setLocalMode(boolean desired, Interactor.Callback<Void> cb) {
        JsonRequest sentRequest = new JsonRequest("SET_LOCAL_MODE");
        sentRequest.setRequestId(UUID.randomUUID().toString());
        sentRequest.setObjectId(binder.getObjectId());
        sentRequest.addDataItem("is_local_mode", desired);
        Log.i("PageViewInteractor", "setLocalMode(), req={}", sentRequest);
        // The reply reaches cb through ResponseUtils.responseWithNull, which fits its Void result
        // type.
        sdk.sendRequest(sentRequest, ResponseUtils.responseWithNull(cb));
    }

    @Override
    public void cleanup() {
        if (folderModel != null) {
            // The model is released but the field keeps its reference; the next subscribePages
            // call releases it again before replacing it.
            folderModel.cleanup();
        }
        clearSubscription();
    }

    private void clearSubscription() {
        // The listener is unregistered only when an id is held, and the id is then nulled, so a
        // repeat call sends nothing.
        if (!StringUtils.isEmpty(subscribeId)) {
            sdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }
}
