package com.belrazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TxnFolder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * Folder model for the attachments of a transaction (TxnFolder). The transaction is not a folder
 * on the server: its files live in an ordinary folder. That folder is subscribed so file and page
 * pushes keep coming, and the items are built from the transaction's own files.
 */
public class TxnFolderModel extends FolderModel {

    public TxnFolderModel(@NonNull BinderObject binder,
                          @Nullable BinderFileFolderInteractor.OnBinderFilePageCallback pageCallback) {
        super(binder, pageCallback);
    }

    @Override
    public void subscribeFiles(@Nullable BinderFolder parent,
                               @Nullable Interactor.Callback<List<EntityBase>> callback) {
        final TxnFolder folder = (TxnFolder) parent;
        subscribeFolderFiles(folder.backFolder(), mapped(callback, files -> toItems(folder.getSubFiles())));
    }
}
