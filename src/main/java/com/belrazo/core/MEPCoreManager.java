/*
 * Process-wide singleton that owns the SDK session and every feature manager built from it. init
 * stores the context and API key, registers user-state and connection listeners with the SDK, and
 * builds all managers. If no one is logged in, init releases them again at once, except the group
 * manager. A user-state change into NONE tears everything down, and a change out of NONE rebuilds
 * the managers. A connection change into or out of CONNECTED updates presence and is passed on to
 * registered network listeners. Getters return the current manager fields.
 */
package com.belrazo.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MEPCoreManager {
    private static final String TAG = "MEPCoreManager";
    /**
     * ArraySet stores each listener once, so registering the same instance twice has no extra
     * effect.
     */
    private final ArraySet<OnNetworkStateChangedListener> networkStateListeners;
    private final ArraySet<MxBinderSdk.OnUserStateListener> userStateListeners;
    private Context context;
    private String apiKey;
    private MxBinderSdk sdk;
    private PresenceManager presenceManager;
    /**
     * Null until the first SDK callback and again after cleanup.
     */
    private MxBinderSdk.ConnectionState connectionState;
    private MxBinderSdk.UserState userState;
    private ACLManager aclManager;
    private MEPContactManager contactManager;
    private ConversationManager conversationManager;
    private GroupManager groupManager;
    private TransactionManager transactionManager;
    private UserBinderRepository userRepository;
    private ACDManager acdManager;
    private SRManager srManager;
    private SubscriptionManager subscriptionManager;
    private GeneralSubscriptionManager generalSubscriptionManager;
    private ActionItemManager actionItemManager;
    private MEPTeamManager teamManager;

    private UserNotificationManager userNotificationManager;
    /**
     * The first callback after init or cleanup, when the stored state is null, only records the
     * state. It neither notifies nor rebuilds. Moving into NONE runs cleanupAll, and moving out of
     * NONE runs initManagers. A change between two non-NONE states only notifies.
     */
    private final MxBinderSdk.OnUserStateListener userStateListener = new MxBinderSdk.OnUserStateListener() {
        public void onUserStateChanged(MxBinderSdk.UserState userState, int errCode) {
            Log.d(MEPCoreManager.TAG, "onUserStateChanged: " + userState + ", " + errCode + ", mUserState=" + MEPCoreManager.this.userState);
            boolean notify = false;
            if (MEPCoreManager.this.userState != null && MEPCoreManager.this.userState != userState) {
                // Any change from a known state is reported to listeners
                notify = true;
                if (MxBinderSdk.UserState.NONE == userState) {
                    MEPCoreManager.this.cleanupAll();
                } else if (MxBinderSdk.UserState.NONE == MEPCoreManager.this.userState) {
                    MEPCoreManager.this.initManagers();
                }
            }

            // Recorded even on the first callback, so the next callback has a known state to
            // compare against.
            MEPCoreManager.this.userState = userState;
            if (notify) {
                MEPCoreManager.this.notifyUserStateListeners(MEPCoreManager.this.userState, errCode);
            }

        }
    };
    /**
     * A repeated state changes nothing. Listeners and presence are told only when entering
     * CONNECTED or leaving it. A move between two non-CONNECTED states only updates the field. The
     * first callback, with a null stored state, notifies only if it is CONNECTED.
     */
    private final MxBinderSdk.OnConnectionStateListener connectionStateListener = new MxBinderSdk.OnConnectionStateListener() {
        public void onConnectionStateChanged(MxBinderSdk.ConnectionState state, MxBinderSdk.ConnectionErrorReason reason, MxBinderSdk.ConnectionErrorType type) {
            Log.d(MEPCoreManager.TAG, "onConnectionStateChanged: " + state);
            boolean notify = false;
            if (MEPCoreManager.this.connectionState == state) {
                MEPCoreManager.this.connectionState = state;
            } else {
                if (MxBinderSdk.ConnectionState.CONNECTED == state) {
                    if (MEPCoreManager.this.presenceManager != null) {
                        MEPCoreManager.this.presenceManager.onNetworkStateUpdated(true);
                    }

                    notify = true;
                } else if (MxBinderSdk.ConnectionState.CONNECTED == MEPCoreManager.this.connectionState) {
                    if (MEPCoreManager.this.presenceManager != null) {
                        MEPCoreManager.this.presenceManager.onNetworkStateUpdated(false);
                    }

                    notify = true;
                }

                MEPCoreManager.this.connectionState = state;
                if (notify) {
                    MEPCoreManager.this.notifyNetworkStateListeners(MEPCoreManager.this.connectionState == MxBinderSdk.ConnectionState.CONNECTED);
                }

            }
        }
    };

    /**
     * Holder idiom: the instance is created when InstanceHolder is first loaded, on the first
     * getInstance call, and JVM class initialization makes that creation happen only once.
     */
    public static MEPCoreManager getInstance() {
        return MEPCoreManager.InstanceHolder.instance;
    }

    private MEPCoreManager() {
        this.networkStateListeners = new ArraySet();
        this.userStateListeners = new ArraySet();
    }

    /**
     * Requires sdk, apiKey and context to have been set by init, and uses the current user's org
     * id. The construction order follows the dependencies. The group manager comes before the ACL
     * manager. The user repository, SR manager and ACD manager come before the conversation
     * manager, which must exist before the contact manager.
     */
    private void initManagers() {
        MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
        Me me = interactor.getCurrentUser();
        // The group manager that init kept for the login screen is released before it is replaced.
        if (this.groupManager != null) {
            this.groupManager.release();
        }
        this.groupManager = new GroupManager(this.sdk, this.apiKey, me.getOrgId());
        this.userRepository = new UserBinderRepository(this.sdk, me);
        this.aclManager = new ACLManager(this.groupManager, interactor);
        this.presenceManager = new PresenceManager(sdk, interactor);
        this.transactionManager = new TransactionManager(this.sdk);
        this.acdManager = new ACDManager(this.sdk);
        this.srManager = new SRManager(sdk);
        this.subscriptionManager = new SubscriptionManager(this.sdk);
        this.generalSubscriptionManager = new GeneralSubscriptionManager(this.sdk);
        this.conversationManager = new ConversationManager(this.userRepository, this.srManager, acdManager, context);
        this.contactManager = new MEPContactManager(sdk, me.getOrgId(), conversationManager);
        this.actionItemManager = new ActionItemManager(this.sdk);
        this.teamManager = new MEPTeamManager(new BizGroupInteractorImpl());
        this.userNotificationManager = new UserNotificationManager(this.sdk, me);
    }

    /**
     * Releases every manager except the group manager and the team manager. That lets init keep a
     * group manager while logged out. The fields are left set, and null checks cover the case
     * where a manager was never built.
     */
    private void cleanupManagers() {
        if (this.transactionManager != null) {
            this.transactionManager.cleanup();
        }

        if (this.contactManager != null) {
            this.contactManager.release();
        }

        if (this.conversationManager != null) {
            this.conversationManager.release();
        }

        if (this.presenceManager != null) {
            this.presenceManager.destroy();
        }

        if (this.aclManager != null) {
            this.aclManager.release();
        }

        if (this.userRepository != null) {
            this.userRepository.destroy();
        }

        if (this.acdManager != null) {
            this.acdManager.cleanup();
        }

        if (this.srManager != null) {
            this.srManager.cleanup();
        }

        if (this.subscriptionManager != null) {
            this.subscriptionManager.cleanup();
        }

        if (this.generalSubscriptionManager != null) {
            this.generalSubscriptionManager.cleanup();
        }

        if (this.actionItemManager != null) {
            this.actionItemManager.cleanup();
        }

        if (this.userNotificationManager != null) {
            this.userNotificationManager.release();
        }

    }

    /**
     * Full teardown: the group manager is released too, then the rest.
     */
    private void cleanupAll() {
        if (this.groupManager != null) {
            this.groupManager.release();
        }

        this.cleanupManagers();
    }

    private void notifyUserStateListeners(MxBinderSdk.UserState userState, int errCode) {
        // Dispatches from a snapshot copy, so a listener can register or unregister during the
        // callback without a ConcurrentModificationException.
        List<MxBinderSdk.OnUserStateListener> listenerList = new ArrayList(this.userStateListeners);
        Iterator iterator = listenerList.iterator();

        while (iterator.hasNext()) {
            MxBinderSdk.OnUserStateListener listener = (MxBinderSdk.OnUserStateListener) iterator.next();
            listener.onUserStateChanged(userState, errCode);
        }

    }

    private void notifyNetworkStateListeners(boolean connected) {
        // Same snapshot approach as the user-state dispatch.
        List<OnNetworkStateChangedListener> listenerList = new ArrayList(this.networkStateListeners);
        Iterator iterator = listenerList.iterator();

        while (iterator.hasNext()) {
            OnNetworkStateChangedListener listener = (OnNetworkStateChangedListener) iterator.next();
            listener.onNetworkStateChanged(connected);
        }

    }

    /**
     * The managers are always built first. When the SDK reports no login, everything except the
     * group manager is released again straight away, and initManagers replaces it on the next
     * change out of NONE.
     */
    public void init(Context context, @NonNull String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
        this.sdk = SdkFactory.getBinderSdk();
        this.sdk.addUserStateListener(this.userStateListener);
        this.sdk.addConnectionStateListener(this.connectionStateListener);
        this.initManagers();
        if (!this.sdk.isLoggedIn()) {
            this.cleanupManagers();
        }

    }

    /**
     * Repeats init with the stored context and API key, so init must have run before.
     */
    public void reInit() {
        this.init(this.context, this.apiKey);
    }

    /**
     * The SDK listeners are removed first, so no state callback can rebuild managers during
     * teardown. Both states are then reset to null, so after a later init the first callbacks
     * count as initial again.
     */
    public void cleanup() {
        if (this.sdk != null) {
            this.sdk.removeConnectionStateListener(this.connectionStateListener);
            this.sdk.removeUserStateListener(this.userStateListener);
        }

        this.networkStateListeners.clear();
        this.userStateListeners.clear();
        this.connectionState = null;
        this.userState = null;
        this.cleanupAll();
    }

    public PresenceManager getPresenceManager() {
        return this.presenceManager;
    }

    public ACLManager getACLManager() {
        return this.aclManager;
    }

    /**
     * Dereferences contactManager, so initManagers must have run at least once.
     */
    public RelationManager getRelationManager() {
        return this.contactManager.getRelationManager();
    }

    public ConversationManager getConversationManager() {
        return this.conversationManager;
    }

    public TransactionManager getTransactionManager() {
        return this.transactionManager;
    }

    public MEPContactManager getMEPContactManager() {
        return this.contactManager;
    }

    public GroupManager getGroupManager() {
        return this.groupManager;
    }

    public ACDManager getACDManager() {
        return this.acdManager;
    }

    public SRManager getSRManager() {
        return this.srManager;
    }

    public SubscriptionManager getSubscriptionManager() {
        return this.subscriptionManager;
    }

    public GeneralSubscriptionManager getGeneralSubscriptionMgr() {
        return this.generalSubscriptionManager;
    }

    public ActionItemManager getActionItemManager() {
        return this.actionItemManager;
    }

    public MEPTeamManager getTeamManager() {
        return this.teamManager;
    }

    public UserNotificationManager getUserNotificationManager() {
        return this.userNotificationManager;
    }

    /**
     * False whenever the state is null, that is before the first connection callback or after
     * cleanup.
     */
    public boolean isNetworkStateConnected() {
        return MxBinderSdk.ConnectionState.CONNECTED == this.connectionState;
    }

    /**
     * A null listener is ignored, here and in the other register and unregister methods.
     */
    public void registerNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        if (listener != null) {
            this.networkStateListeners.add(listener);
        }

    }

    public void unregisterNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        if (listener != null) {
            this.networkStateListeners.remove(listener);
        }

    }

    public void registerUserStateChangedListener(MxBinderSdk.OnUserStateListener listener) {
        if (listener != null) {
            this.userStateListeners.add(listener);
        }

    }

    public void unregisterUserStateChangedListener(MxBinderSdk.OnUserStateListener listener) {
        if (listener != null) {
            this.userStateListeners.remove(listener);
        }

    }

    public interface OnNetworkStateChangedListener {
        void onNetworkStateChanged(boolean connected);
    }

    private static final class InstanceHolder {
        static final MEPCoreManager instance = new MEPCoreManager();

        private InstanceHolder() {
        }
    }
}
