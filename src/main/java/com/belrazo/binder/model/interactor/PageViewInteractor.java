package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

/**
 * Interactor for viewing the pages of a binder.
 */
public interface PageViewInteractor {

    void init(BinderObject binder, BinderFileFolderInteractor.OnBinderFilePageCallback callback);

    /**
     * The overload is chosen by argument type: a folder subscription yields EntityBase items,
     * while a signature file subscription yields only BinderPage items.
     */
    void subscribePages(BinderFolder folderObj, Interactor.Callback<List<EntityBase>> callback);

    void subscribePages(SignatureFile file, Interactor.Callback<List<BinderPage>> callback);

    void createTodo(String title, List<String> shareWith, Interactor.Callback<BinderTodo> callback);

    void createTodo(String title, List<String> shareWith, int editableEditorType, int completableEditorType,
                    Interactor.Callback<BinderTodo> callback);

    void setLocalMode(boolean desired, Interactor.Callback<Void> cb);

    void cleanup();
}
