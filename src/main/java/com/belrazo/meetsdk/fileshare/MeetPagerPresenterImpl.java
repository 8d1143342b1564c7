/*
 * Presents the pages of a live session in a pager and keeps the view on whichever page is being
 * shared. initialize takes the binder from the value object, gets the live-session interactor from
 * MxSessionManager, registers this presenter for file and page events, and replaces the opened
 * page with the interactor's current sharing page. It also subscribes a LiveSessionEvents listener
 * that refetches the sharing page and jumps the view there when sharing switches. onViewCreate
 * stores the view and reloads the page list from the interactor, so initialize has to run first
 * for anything to load.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.ui.pager.CorePagerPresenterImpl;
import com.belrazo.binder.ui.pager.CorePagerVO;
import com.belrazo.binder.ui.pager.CorePagerView;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.util.Log;

import java.util.List;

public class MeetPagerPresenterImpl extends CorePagerPresenterImpl implements LiveSessionInteractor.OnFilePageEventListener {
    static final String TAG = "MeetPagerPresenterImpl";
    private LiveSessionInteractor sessionInteractor;
    private LiveSessionEvents liveSessionEvents;

    public void initialize(CorePagerVO value) {
        Log.d(TAG, "MeetPagerPresenterImpl->initialize value=" + value + " MeetPagerPresenterImpl");
        // If the binder or its object id is null, nothing below is wired and the interactor stays
        // null, so reload later does nothing.
        this.mBinder = value.getBinder();
        if (this.mBinder != null && this.mBinder.getObjectId() != null) {
            this.mOpenedFolder = value.getOpenedFolder();
            this.mOpenedPage = value.getOpenedPage();
            // Without a session provider, sessionInteractor stays null and the opened page is left
            // as it came from the value object.
            if (MxSessionManager.getInstance().getSessionProvider() != null) {
                this.sessionInteractor = MxSessionManager.getInstance().getSessionProvider().getLiveSessionInteractor();
                this.sessionInteractor.addOnFilePageEventListener(this);
                // The page being shared in the session takes priority over the value object's
                // opened page.
                this.mOpenedPage = this.sessionInteractor.getSharingPage();
            }

            // This guard stops a second initialize from subscribing a second listener. cleanup
            // nulls the field, so a later initialize subscribes again.
            if (this.liveSessionEvents == null) {
                this.liveSessionEvents = new LiveSessionEvents(SdkFactory.getBinderSdk(), this.mBinder.getObjectId());
                this.liveSessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                    public void onPageSharingSwitched() {
                        Log.d(TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                        // The event can arrive while the interactor is unset, for example when no
                        // session provider was present.
                        if (MeetPagerPresenterImpl.this.sessionInteractor == null) {
                            return;
                        }
                        MeetPagerPresenterImpl.this.mOpenedPage = MeetPagerPresenterImpl.this.sessionInteractor.getSharingPage();
                        // The view may not exist yet before onViewCreate, and the sharing page can
                        // be null, so both are checked before jumping.
                        if (MeetPagerPresenterImpl.this.mView != null && MeetPagerPresenterImpl.this.mOpenedPage != null) {
                            MeetPagerPresenterImpl.this.mView.jumpTo(MeetPagerPresenterImpl.this.mOpenedPage);
                        }

                    }

                    public void onPageSharingStopped() {
                    }

                    public void onVideoStatusUpdate(String userId, int type, long time) {
                    }

                    public void onLaserPointerCleared(String userId) {
                    }

                    public void onLaserPointerMoved(String userId, long x, long y) {
                    }
                });
                this.liveSessionEvents.subscribeEvents();
            }

        } else {
            Log.e(TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
        }
    }

    public void cleanup() {
        Log.d(TAG, "cleanup");
        // Base cleanup runs first, then this class's event subscription is released.
        super.cleanup();
        if (this.liveSessionEvents != null) {
            this.liveSessionEvents.cleanup();
            this.liveSessionEvents = null;
        }

    }

    public void onViewCreate(CorePagerView view) {
        Log.d(TAG, "onViewCreate");
        this.mView = view;
        this.mView.showProgress();
        this.reload();
    }

    /**
     * The callback runs only when an interactor exists, and it runs synchronously. Otherwise
     * neither onCompleted nor onError is ever called, and the progress shown in onViewCreate
     * stays.
     */
    public void reload(final Interactor.Callback<List<EntityBase>> callback) {
        Log.d(TAG, "reload");
        if (this.sessionInteractor != null) {
            // The interactor's raw List is passed to the callback as the entity list without a
            // check.
            List entities = this.sessionInteractor.getAllPages();
            callback.onCompleted(entities);
        }

    }

    public void disableAutoReload() {
    }

    public void onFileCreated(BinderFile file) {
        Log.d(TAG, "onFileCreated");
    }

    public void onFileUpdated(BinderFile file) {
        Log.d(TAG, "onFileUpdated");
    }

    public void onFileDeleted(BinderFile file) {
        Log.d(TAG, "onFileDeleted");
    }

    public void onPageCreated(List<BinderPage> pages) {
        Log.d(TAG, "onPageCreated page=" + pages.size());
        if (this.mView != null) {
            // The created pages are not forwarded, and the view is notified with null.
            this.mView.notifyItemsCreated(null);
        }

    }

    public void onPageDeleted(List<BinderPage> pages) {
        Log.d(TAG, "onPageDeleted page=" + pages.size());
        if (this.mView != null) {
            // The deleted pages are not forwarded either; the view gets null.
            this.mView.notifyItemsDeleted(null);
        }

    }

    public void onFileConvertFailed(BinderFile file) {
    }

    public void reload() {
        // mView is used without a null check, so this overload assumes onViewCreate has already
        // set the view, as it does before calling it.
        this.reload(new Interactor.Callback<List<EntityBase>>() {
            public void onCompleted(List<EntityBase> items) {
                MeetPagerPresenterImpl.this.mView.setListItems(items);
                Log.d("MeetPagerPresenterImpl", "reload() mOpenedPage=" + MeetPagerPresenterImpl.this.mOpenedPage);
                // mOpenedPage can be null here when no sharing page was found.
                MeetPagerPresenterImpl.this.mView.jumpTo(MeetPagerPresenterImpl.this.mOpenedPage);
            }

            // reload(callback) in this class never calls onError, so this only logs.
            public void onError(int errorCode, String errorMessage) {
                Log.e("MeetPagerPresenterImpl", "reload errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }
}
