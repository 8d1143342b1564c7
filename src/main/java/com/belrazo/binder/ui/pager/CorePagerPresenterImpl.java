package com.belrazo.binder.ui.pager;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.PageViewInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager presenter for the items of one binder folder. The items come from a folder subscription;
 * when files or pages are created or deleted in the binder the list is loaded again, or, after
 * disableAutoReload, the view is only told about the change.
 */
public class CorePagerPresenterImpl implements BinderFileFolderInteractor.OnBinderFilePageCallback {
    private static final String TAG = "CorePagerPresenterImpl";

    protected BinderObject mBinder;
    protected BinderFolder mOpenedFolder;
    protected BinderPage mOpenedPage;
    protected CorePagerView mView;

    private PageViewInteractor mInteractor;
    private boolean mAutoReload = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void initialize(CorePagerVO value) {
        Log.d(TAG, "initialize value={}", value);
        mBinder = value.getBinder();
        mOpenedFolder = value.getOpenedFolder();
        mOpenedPage = value.getOpenedPage();
    }

    public void cleanup() {
        Log.d(TAG, "cleanup");
        if (mInteractor != null) {
            mInteractor.cleanup();
            mInteractor = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        mView = null;
    }

    public void onViewCreate(CorePagerView view) {
        mView = view;
        mView.showProgress();
        reload();
    }

    /**
     * Loads the items again, shows them and moves to the opened page.
     */
    public void reload() {
        reload(new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> items) {
                if (mView != null) {
                    mView.setListItems(items);
                    mView.jumpTo(mOpenedPage);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "reload errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Subscribes to the items of the opened folder. A new subscription replaces the previous
     * one, so repeated reloads keep a single subscription. Does nothing without a binder.
     */
    public void reload(Interactor.Callback<List<EntityBase>> callback) {
        if (mBinder == null) {
            Log.w(TAG, "reload: no binder");
            return;
        }
        if (mInteractor != null) {
            mInteractor.cleanup();
        }
        mInteractor = new PageViewInteractorImpl();
        mInteractor.init(mBinder, this);
        mInteractor.subscribePages(mOpenedFolder, callback);
    }

    /**
     * After this call, created and deleted items are only passed to the view instead of loading
     * the list again.
     */
    public void disableAutoReload() {
        mAutoReload = false;
    }

    @Override
    public void onBinderFilesCreated(List<BinderFile> fileList) {
        onItemsCreated(new ArrayList<EntityBase>(fileList));
    }

    @Override
    public void onBinderFilesDeleted(List<BinderFile> fileList) {
        onItemsDeleted(new ArrayList<EntityBase>(fileList));
    }

    @Override
    public void onBinderFileOrderUpdated(BinderFolder folder) {
        if (mAutoReload) {
            reloadItems();
        }
    }

    @Override
    public void onBinderPagesCreated(List<BinderPage> pages) {
        onItemsCreated(new ArrayList<EntityBase>(pages));
    }

    @Override
    public void onBinderPagesDeleted(List<BinderPage> pages) {
        onItemsDeleted(new ArrayList<EntityBase>(pages));
    }

    private void onItemsCreated(List<EntityBase> items) {
        if (mAutoReload) {
            reloadItems();
        } else if (mView != null) {
            mView.notifyItemsCreated(items);
        }
    }

    private void onItemsDeleted(List<EntityBase> items) {
        if (mAutoReload) {
            reloadItems();
        } else if (mView != null) {
            mView.notifyItemsDeleted(items);
        }
    }

    /**
     * Reload after a change: the items are replaced but the pager stays where it is. It is posted
     * so that the subscription reporting the change is not replaced while it is still reporting.
     */
    private void reloadItems() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(() -> reload(new Interactor.Callback<List<EntityBase>>() {
            @Override
            public void onCompleted(List<EntityBase> items) {
                if (mView != null) {
                    mView.setListItems(items);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "reloadItems errorCode={}, message={}", errorCode, errorMessage);
            }
        }));
    }
}
