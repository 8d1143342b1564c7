package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Page list of one folder of a binder, for paging through its files. The folder's files are
 * subscribed through a BinderFileFolderInteractor, and its file and page pushes are passed on to
 * the page callback. Subclasses that open a subscription of their own keep its id in requestId,
 * so unsubscribeListener() and cleanup() close it.
 */
public class FolderModel {
    private static final String TAG = "FolderModel";

    protected final BinderObject binder;
    /**
     * Id of the subscription a subclass opened on the SDK; empty when there is none.
     */
    @NonNull
    protected String requestId = "";
    @Nullable
    private final BinderFileFolderInteractor.OnBinderFilePageCallback pageCallback;
    @Nullable
    private BinderFileFolderInteractor fileFolderInteractor;

    public FolderModel(@NonNull BinderObject binder,
                       @Nullable BinderFileFolderInteractor.OnBinderFilePageCallback pageCallback) {
        this.binder = binder;
        this.pageCallback = pageCallback;
    }

    protected void unsubscribeListener() {
        if (!TextUtils.isEmpty(requestId)) {
            SdkFactory.getBinderSdk().unregisterSubscribeListener(requestId);
            requestId = "";
        }
    }

    /**
     * Completes with the pages of the folder's files, in file order. A null parent means the
     * binder's top level.
     */
    public void subscribePages(@Nullable BinderFolder parent,
                               @Nullable Interactor.Callback<List<BinderPage>> callback) {
        subscribeFolderFiles(parent, mapped(callback, files -> {
            List<BinderPage> pages = new ArrayList<>();
            for (BinderFile file : files) {
                pages.addAll(file.getPages());
            }
            return pages;
        }));
    }

    /**
     * Completes with the items to page through: the pages of each file in file order, or the file
     * itself while it has no pages yet (e.g. still uploading or converting).
     */
    public void subscribeFiles(@Nullable BinderFolder parent,
                               @Nullable Interactor.Callback<List<EntityBase>> callback) {
        subscribeFolderFiles(parent, mapped(callback, FolderModel::toItems));
    }

    public void cleanup() {
        unsubscribeListener();
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
    }

    /**
     * Subscribes the files of the folder, replacing an earlier folder subscription of this model.
     */
    protected final void subscribeFolderFiles(@Nullable BinderFolder folder,
                                              @NonNull Interactor.Callback<List<BinderFile>> callback) {
        if (fileFolderInteractor == null) {
            fileFolderInteractor = new BinderFileFolderInteractorImpl();
            fileFolderInteractor.init(binder,
                    pageCallback == null ? null : new PageEventForwarder(pageCallback), null);
        }
        Log.d(TAG, "subscribeFolderFiles(), binder={}, folder={}", binder.getObjectId(),
                folder == null ? null : folder.getId());
        fileFolderInteractor.subscribeSubFiles(folder, callback);
    }

    /**
     * A files callback that completes the given callback (which may be null) with what the
     * function makes of the files, and passes errors on.
     */
    @NonNull
    protected static <T> Interactor.Callback<List<BinderFile>> mapped(@Nullable Interactor.Callback<T> callback,
                                                                      @NonNull FilesMapper<T> map) {
        return new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                if (callback != null) {
                    callback.onCompleted(map.map(files));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
    }

    /**
     * What a folder's files are turned into (java.util.function needs API 24).
     */
    protected interface FilesMapper<T> {
        T map(List<BinderFile> files);
    }

    @NonNull
    protected static List<EntityBase> toItems(@NonNull List<BinderFile> files) {
        List<EntityBase> items = new ArrayList<>();
        for (BinderFile file : files) {
            List<BinderPage> pages = file.getPages();
            if (pages.isEmpty()) {
                items.add(file);
            } else {
                items.addAll(pages);
            }
        }
        return items;
    }

    /**
     * Passes the file and page events of the folder subscription on to the page callback.
     */
    private static final class PageEventForwarder
            implements BinderFileFolderInteractor.OnBinderFileFolderCallback {
        private final BinderFileFolderInteractor.OnBinderFilePageCallback target;

        PageEventForwarder(@NonNull BinderFileFolderInteractor.OnBinderFilePageCallback target) {
            this.target = target;
        }

        @Override
        public void onBinderFilesCreated(List<BinderFile> fileList) {
            target.onBinderFilesCreated(fileList);
        }

        @Override
        public void onBinderFilesUpdated(List<BinderFile> fileList) {
            target.onBinderFilesUpdated(fileList);
        }

        @Override
        public void onBinderFilesDeleted(List<BinderFile> fileList) {
            target.onBinderFilesDeleted(fileList);
        }

        @Override
        public void onBinderFileOrderUpdated(BinderFolder folder) {
            target.onBinderFileOrderUpdated(folder);
        }

        @Override
        public void onBinderPagesCreated(List<BinderPage> pages) {
            target.onBinderPagesCreated(pages);
        }

        @Override
        public void onBinderPagesUpdated(List<BinderPage> pages) {
            target.onBinderPagesUpdated(pages);
        }

        @Override
        public void onBinderPagesDeleted(List<BinderPage> pages) {
            target.onBinderPagesDeleted(pages);
        }

        @Override
        public void onBinderPageOrderUpdated() {
            target.onBinderPageOrderUpdated();
        }
    }
}
