/*
 * Coordinates joining one meeting session on top of the binder SDK and relays that session's
 * events to a single stored listener. Two families of joins exist. The standalone joins build
 * their own SDK and login module from a domain, park a connect step in pendingConnect that runs on
 * the first CONNECTED report, and arm a 30-second timeout that tears everything down with cleanup.
 * The ForApp joins reuse an SDK the caller already owns and release only per-join state with
 * cleanupForApp. Shared fields act as busy markers: every public join refuses while sessionCore is
 * set, and all but joinSessionWithAccountForApp also refuse while joinCallback is set. Sessions
 * whose end fails are queued so checkGhostMeets can later leave or end them on the server.
 */
package com.belrazo.meetsdk.internal;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.util.PreferenceSetting;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The ForApp joins pass this manager to the session core as its event listener, so the overrides
 * near the end relay session events to whatever listener is stored in eventListener.
 */
public class MxSessionManager implements MxSession.OnSessionEventListener {

    /**
     * Deferred step held in pendingConnect. A connection-state listener runs it at most once, when
     * the SDK next reports CONNECTED after a join, and then clears it.
     */
    private interface ConnectTask {
        void run();
    }

    final static String TAG = MxSessionManager.class.getSimpleName();
    /**
     * Built in the static initializer, so the Handler below is created on whichever thread first
     * loads this class.
     */
    private static MxSessionManager INSTANCE = new MxSessionManager();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so every 30-second
     * join timeout posted through it runs on that thread.
     */
    Handler handler = new Handler();
    private Application appContext;
    private MxBinderSdk binderSdk;
    private MxLoginImpl loginModule;
    private MxSessionCoreImpl sessionCore;
    private MxSession.OnSessionEventListener eventListener;
    /**
     * Non-null while a join awaits its outcome. Timeout tasks report a failure only while it is
     * still set, and onSessionEnded clears it, which turns a pending timeout into a no-op.
     */
    ApiCallback<MxSession> joinCallback = null;
    /**
     * Connect step waiting for CONNECTED. It is cleared after it runs and by both cleanup methods,
     * so a parked step cannot start after teardown.
     */
    private ConnectTask pendingConnect = null;
    /**
     * Cached state that only appConnectionListener updates; it is never read back from the SDK, so
     * it stays DISCONNECTED until that listener fires.
     */
    private MxBinderSdk.ConnectionState connectionState = MxBinderSdk.ConnectionState.DISCONNECTED;
    /**
     * Cached state that only appUserStateListener updates. isOnline reads it, so it starts as NONE
     * and isOnline returns false until ONLINE is reported.
     */
    private MxBinderSdk.UserState userState = MxBinderSdk.UserState.NONE;
    /**
     * Added on each join that uses the caller's SDK. The SDK ignores a listener it already holds, so
     * these do not pile up, and they are added again after the SDK drops its listeners.
     */
    private final MxBinderSdk.OnConnectionStateListener appConnectionListener = (connectionState, reason, errorCode) -> {
        MxSessionManager.this.connectionState = connectionState;
        Log.w(TAG, "onConnectionStateChanged state=" + connectionState);
    };
    private final MxBinderSdk.OnUserStateListener appUserStateListener = (userState, reason) -> {
        Log.w(TAG, "onUserStateChanged state=" + userState);
        // A null report is ignored, so the last known state is kept.
        if (userState != null) {
            MxSessionManager.this.userState = userState;
        }
    };
    /**
     * A single reusable instance of the run-once trigger, registered by
     * joinSessionAsAnonymousForApp. The standalone joins register their own lambdas with the same
     * body.
     */
    private final MxBinderSdk.OnConnectionStateListener appConnectRunner = (connectionState, reason, errorCode) -> {
        Log.i(TAG, "connectionState is " + connectionState);
        // Any state other than CONNECTED is ignored, so disconnect or connecting reports leave the
        // step parked until a later CONNECTED.
        if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingConnect != null) {
            pendingConnect.run();
            pendingConnect = null;
        }
    };
    /**
     * Holds up to five sessions whose end failed. offer does not block: with five already queued
     * it returns false and the new ghost is not recorded. checkGhostMeets removes one per call.
     */
    private BlockingQueue<MxSession.GhostSession> ghostMeets = new ArrayBlockingQueue<>(5);

    public static MxSessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns normally only when called on the main thread and throws otherwise, using
     * isInMainThread to decide.
     */
    public static void assertNonMainThread() throws Exception {
        if (isInMainThread()) {
            return;
        }
        throw new Exception("The API must be called in Main Thread!");
    }

    public static boolean isInMainThread() {
        // myLooper returns null on threads without a Looper, and null never equals the main
        // Looper, so such threads count as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private MxSessionManager() {
        Log.w(TAG, "MxSessionManager");
    }

    /**
     * Creates a fresh session core on the current binderSdk and joins it. When the session ends,
     * or its end fails, the core runs cleanupForApp, which keeps the SDK. A failed end first
     * records the ghost session for checkGhostMeets. On success the callback receives the core
     * itself instead of the join's string result. The callback may be null.
     */
    private void joinSessionForApp(MxSessionProvider.MxSessionConfig config, MxSession.OnSessionEventListener eventListener,
                                   ApiCallback<MxSessionCoreImpl> callback) {
        Log.d(TAG, "joinSessionForApp config=" + config);

        // Public joins refuse to start while sessionCore is set, and that check runs before this
        // assignment is reached.
        sessionCore = new MxSessionCoreImpl(appContext, binderSdk, null);
        sessionCore.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {
            @Override
            public void onSessionEnded() {
                Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                cleanupForApp();
            }

            @Override
            public void onSessionEndFailed(MxSession.GhostSession ghostSession, int errorCode, String message) {
                Log.e(TAG, "onSessionEndFailed: code={}, message={}", errorCode, message);
                // The contains check keeps a ghost that fails to end repeatedly from filling
                // several of the five slots.
                if (!ghostMeets.contains(ghostSession)) {
                    Log.d(TAG, "onSessionEndFailed: ghost session found, session={}", ghostSession);
                    boolean ret = ghostMeets.offer(ghostSession);
                    Log.d(TAG, "mGhostMeets.offer ={}", ret);
                }

                cleanupForApp();
            }
        });
        // The lifecycle listener is attached before the join starts, so it is already in place
        // while the join runs.
        sessionCore.joinSession(config, new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                if (callback != null) {
                    callback.onCompleted(sessionCore);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "joinSession onFailed error=" + error.toString());
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        }, eventListener);
    }

    /**
     * Standalone counterpart of joinSessionForApp with the same ghost-session handling. The
     * difference is that lifecycle ends run cleanup, which also disconnects the login module and
     * releases the SDK this manager built. The callback is invoked without a null check, so
     * callers must pass one.
     */
    void joinSession(MxSessionProvider.SessionConfig config, MxSession.OnSessionEventListener eventListener,
                     ApiCallback<MxSessionCoreImpl> callback) {
        Log.d(TAG, "joinSession config=" + config);

        sessionCore = new MxSessionCoreImpl(appContext, binderSdk, null);
        sessionCore.setOnLifeCycleEventListener(new MxSessionProvider.OnLifeCycleEventListener() {
            @Override
            public void onSessionEnded() {
                Log.w(TAG, "joinSession OnLifeCycleListener.onSessionEnded");
                cleanup();
            }

            @Override
            public void onSessionEndFailed(MxSession.GhostSession ghostSession, int errorCode, String message) {
                Log.e(TAG, "onSessionEndFailed: code={}, message={}", errorCode, message);
                if (!ghostMeets.contains(ghostSession)) {
                    Log.i(TAG, "onSessionEndFailed: ghost session found, session={}", ghostSession);
                    boolean ret = ghostMeets.offer(ghostSession);
                    Log.d(TAG, "mGhostMeets.offer ={}", ret);
                }
                cleanup();
            }
        });
        sessionCore.joinSession(config, new ApiCallback<String>() {
            @Override
            public void onCompleted(String result) {
                callback.onCompleted(sessionCore);
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(TAG, "joinSession onFailed error=" + error.toString());
                callback.onFailed(error);
            }
        }, eventListener);
    }

    /**
     * Creates the module only when none exists. Because cleanup nulls it, the first join after a
     * cleanup gets a module bound to the SDK that initBinderSdk just created.
     */
    private void initLoginModule() {
        Log.d(TAG, "initLoginModule mLoginModule=" + loginModule);
        if (loginModule == null) {
            loginModule = new MxLoginImpl(binderSdk);
        }
    }

    /**
     * Builds a new SDK instance on every call. The domain must be a bare host, because both the
     * HTTPS and WSS schemes are prefixed here. This method reads appContext, so initialize must
     * have run first.
     */
    private void initBinderSdk(String domainUrl) {
        // Initialize binder sdk
        BinderSdkConfig sdkConfig = new BinderSdkConfig();
        BinderSdkCertConfig certConfig = new BinderSdkCertConfig();
        certConfig.ignorBadCert = false;
        sdkConfig.certConfig = certConfig;
        // The host process name becomes the SDK's app name.
        sdkConfig.appName = appContext.getApplicationInfo().processName;
        sdkConfig.domainUrl = "https://" + domainUrl;
        sdkConfig.domainWss = "wss://" + domainUrl;
        // The cache lives in the app's private files directory.
        sdkConfig.cachePath = getBinderDataPath();

        // Prefers the directory where the class loader actually found mxisdkcore. When that lookup
        // returns null, it falls back to the package's default native library directory.
        sdkConfig.nativeLibraryDir = getNativeLibraryDir();
        if (sdkConfig.nativeLibraryDir == null) {
            sdkConfig.nativeLibraryDir = appContext.getApplicationInfo().nativeLibraryDir;
        }
        binderSdk = SdkFactory.createBinderSdk();
        binderSdk.init(appContext, sdkConfig);
        Log.d(TAG, "initBinderSDK mBinderSdk=" + binderSdk);
    }

    /**
     * Returns the absolute path of binder.data under the files directory, creating the directory
     * and any missing parents first.
     */
    private String getBinderDataPath() {
        File dir = new File(appContext.getFilesDir(), "binder.data");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Full teardown for standalone joins. It releases the core, starts disconnecting the login
     * module, and clears every per-join field so that the next join starts from scratch.
     * joinCallback is left alone here; the timeout tasks clear it themselves after reporting.
     */
    final void cleanup() {
        Log.d(TAG, "cleanup start");
        if (sessionCore != null) {
            sessionCore.cleanup();
            sessionCore = null;
        }

        // The fields are copied to locals because they are nulled below before disconnect
        // completes. Both callback branches release the captured module and SDK, whichever way
        // disconnect ends.
        final MxLoginImpl login = loginModule;
        final MxBinderSdk sdkRef = binderSdk;
        if (login != null) {
            login.disconnect(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (login != null) {
                        login.cleanup();
                    }

                    if (sdkRef != null) {
                        sdkRef.cleanup();
                    }
                }

                @Override
                public void onFailed(SessionError error) {
                    if (login != null) {
                        login.cleanup();
                    }

                    if (sdkRef != null) {
                        sdkRef.cleanup();
                    }
                }
            });
        }

        // These are cleared without waiting for disconnect, so the next initLoginModule and
        // initBinderSdk create new instances. The cleared eventListener stops all event relaying.
        loginModule = null;
        binderSdk = null;
        eventListener = null;
        pendingConnect = null;
        Log.i(TAG, "cleanup end");
    }

    /**
     * Teardown for joins on a caller-owned SDK. It releases only the core, the stored listener and
     * the parked step, and leaves binderSdk and loginModule in place.
     */
    final void cleanupForApp() {
        Log.d(TAG, "cleanupForApp start");
        if (sessionCore != null) {
            sessionCore.cleanup();
            sessionCore = null;
        }
        eventListener = null;
        pendingConnect = null;
        Log.i(TAG, "cleanupForApp end");
    }

    /**
     * Acts only if the meet's binder still carries the call flag. In that case it sends END_MEET
     * when the ghost was the host and LEAVE_MEET otherwise. A null ghost, an empty session id, a
     * missing binder, no call flag or a lookup error all return without invoking callback; only
     * the final request reports through it.
     */
    private void leaveGhostSession(final MxSession.GhostSession ghostSession, final Interactor.Callback<Void> callback) {
        if (ghostSession == null) {
            return;
        }

        Log.d(TAG, "leaveGhostSession: session={}", ghostSession);
        if (!StringUtils.isEmpty(ghostSession.mSessionId)) {
            retrieveMeetBinder(ghostSession.mSessionId, new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder ubData) {
                    if (ubData == null || !ubData.hasCallFlag()) {
                        return;
                    }

                    // Maybe user is still in the call
                    String type = ghostSession.mIsHost ? "END_MEET" : "LEAVE_MEET";
                    JsonRequest req = new JsonRequest(type);
                    req.setRequestId(UUID.randomUUID().toString());
                    req.addDataItem("meet_key", ghostSession.mSessionId);

                    binderSdk.sendRequest(req, (response, message) -> {
                        // A pending response counts as a success, just like a successful one.
                        if (response.isRequestSuccess() || response.isRequestPending()) {
                            callback.onCompleted(null);

                        } else {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "retrieveMeetBinder errorCode={},message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Queries the user board for a meet key under the current user's id. It returns without
     * invoking callback when the key is empty or the SDK is null. On success the binder holds only
     * the returned id and the user id, and it is null when the response carries no data.
     */
    private void retrieveMeetBinder(final String sessionKey, final Interactor.Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }

        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());
            req.addDataItem("meet_key", sessionKey);

            Log.d(TAG, "retrieveMeetBinder(), req={}", req);
            binderSdk.sendRequest(req, (response, message) -> {
                // Only SUCCESS passes here; any other code type goes to onError with the
                // response's code and description.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    UserBinder data = null;
                    JsonResponseData rsp_datas = response.getDatas();
                    if (rsp_datas != null) {
                        data = new UserBinder();

                        data.setId(rsp_datas.stringValueWithKey("id"));
                        data.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(data);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        }
    }

    /**
     * BaseDexClassLoader.findLibrary maps the short name to the platform file name and returns its
     * full path, or null when the library is not packaged. Other loader types yield null.
     */
    private String findNativeLibraryPath(final String libName) {
        ClassLoader loader = appContext.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) loader).findLibrary(libName);

        } else {
            return null;
        }
    }

    /**
     * Example: a lookup returning /data/app/pkg/lib/arm64/libmxisdkcore.so gives
     * /data/app/pkg/lib/arm64. A null lookup stays null so that initBinderSdk can fall back.
     */
    private String getNativeLibraryDir() {
        String libPath = findNativeLibraryPath("mxisdkcore");
        if (libPath == null) {
            return null;
        }
        File f = new File(libPath);
        return f.getParent();
    }

    /**
     * Must run before the standalone joins, which use appContext to build the SDK. The ForApp
     * joins set appContext from their own argument.
     */
    public void initialize(Application context) throws Exception {
        Log.d(TAG, "initialize appContext=" + context);
        this.appContext = context;
        MxActivityMonitor.getInstance().initialize(context);
        PreferenceSetting.getInstance().initWithContext(context);
    }

    public MxSessionCoreImpl getSessionProvider() {
        // Null when no session is active, including right after either cleanup.
        return sessionCore;
    }

    /**
     * Performs authentication by uniqueId and then joins session by session id asynchronously.
     *
     * @param sessionKey      the session id.
     * @param clientId        the client id.
     * @param clientSecret    the client secret.
     * @param deviceId        the org id.
     * @param uniqueId        the unique id.
     * @param domain          the domain url
     * @param sessionListener the OnSessionEventListener
     * @param callback        the ApiCallback to get notification of join session
     */
    public void joinWithUniqueId(
            String sessionKey,
            String clientId,
            String clientSecret,
            String deviceId,
            String uniqueId,
            String domain,
            MxSession.OnSessionEventListener sessionListener,
            ApiCallback<MxSession> callback) {
        Log.d(TAG, "joinWithUniqueId clientId=" + clientId
                + " orgId=" + deviceId
                + " uniqueId=" + uniqueId
                + "domainUrl=" + domain
                + " sessionId=" + sessionKey);
        // The order of checks decides the error: an existing core gives 258, then a missing
        // clientId, secret, uniqueId or domain gives 2, then an in-flight join gives 258.
        // sessionKey and deviceId are passed on without checks.
        if (sessionCore != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(uniqueId) || TextUtils.isEmpty(domain)) {
            callback.onFailed(SessionErrorImp.getError(2));
            return;
        }

        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        // Each call builds a new SDK. The login module is created on that SDK, unless a module is
        // still left from a join that was never cleaned up.
        initBinderSdk(domain);
        initLoginModule();
        eventListener = sessionListener;
        joinCallback = callback;
        // Fires once after 30 s and acts only if joinCallback is still set. It tears down with
        // cleanup before reporting error 4, then clears joinCallback so that no second report can
        // follow.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (joinCallback != null) {
                    cleanup();
                    joinCallback.onFailed(SessionErrorImp.getError(4));
                    joinCallback = null;
                }
            }
        };
        // Login is deferred until the new SDK reports CONNECTED. The session key and the timeout
        // task go to the join callback object.
        pendingConnect = () -> loginModule.connectWithUniqueId(clientId, clientSecret, deviceId, uniqueId, new UniqueIdJoinCallback(MxSessionManager.this, sessionKey, timeoutTask));

        // Fail the join if it has not finished within 30s
        handler.postDelayed(timeoutTask, 30000);
        // Add connection state listener
        binderSdk.addConnectionStateListener((connectionState, reason, errorCode) -> {
            Log.i(TAG, "connectionState is " + connectionState);
            if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingConnect != null) {
                pendingConnect.run();
                pendingConnect = null;
            }
        });
    }

    public void joinSessionWithAccessToken(
            String sessionKey,
            String accessToken,
            String domain,
            MxSession.OnSessionEventListener sessionListener,
            ApiCallback<MxSession> callback) {
        Log.d(TAG, "joinSessionWithAT sessionId=" + sessionKey + " domainUrl=" + domain);
        if (sessionCore != null) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(258));
            }
            return;
        }
        // Only the token and domain are required; the session key is passed on without a check.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(domain)) {
            callback.onFailed(SessionErrorImp.getError(2));
            return;
        }

        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        // Same sequence as joinWithUniqueId: a new SDK, a parked connect step, a 30-second timeout
        // and a run-once CONNECTED trigger.
        initBinderSdk(domain);
        initLoginModule();
        eventListener = sessionListener;
        joinCallback = callback;
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (joinCallback != null) {
                    cleanup();
                    joinCallback.onFailed(SessionErrorImp.getError(4));
                    joinCallback = null;
                }
            }
        };
        // Once CONNECTED is reported, the step connects with the access token and hands the key
        // and timeout to AccessTokenJoinCallback.
        pendingConnect = () -> loginModule.connectWithAccessToken(accessToken, new AccessTokenJoinCallback(MxSessionManager.this, sessionKey, timeoutTask));
        // Fail the join if it has not finished within 30s
        handler.postDelayed(timeoutTask, 30000);
        // Add connection state listener
        binderSdk.addConnectionStateListener((connectionState, reason, errorCode) -> {
            Log.i(TAG, "connectionState is " + connectionState);
            if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingConnect != null) {
                pendingConnect.run();
                pendingConnect = null;
            }
        });
    }


    public void joinSessionAsAnonymousUser(
            String sessionKey,
            String domain,
            MxSession.OnSessionEventListener sessionListener,
            ApiCallback<MxSession> callback) {
        Log.d(TAG, "joinSessionAsAnonymousUser domainUrl=" + domain + " sessionId=" + sessionKey);

        if (sessionCore != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }

        // No credentials are taken here; the session key and domain are the only required inputs.
        if (TextUtils.isEmpty(sessionKey) || TextUtils.isEmpty(domain)) {
            callback.onFailed(SessionErrorImp.getError(2));
            return;
        }

        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        initBinderSdk(domain);
        initLoginModule();
        eventListener = sessionListener;
        joinCallback = callback;
        // Same timeout rule as the other standalone joins: cleanup, then error 4, then clear
        // joinCallback.
        final Runnable timeoutTask = () -> {
            if (joinCallback != null) {
                cleanup();
                joinCallback.onFailed(SessionErrorImp.getError(4));
                joinCallback = null;
            }
        };
        // On CONNECTED the parked step calls logout on the login module, passing
        // AnonymousJoinCallback with the key and the timeout task.
        pendingConnect = () -> loginModule.logout(new AnonymousJoinCallback(MxSessionManager.this, sessionKey, timeoutTask));
        // Fail the join if it has not finished within 30s
        handler.postDelayed(timeoutTask, 30000);
        // Add connection state listener
        binderSdk.addConnectionStateListener((connectionState, reason, errorCode) -> {
            Log.i(TAG, "connectionState is " + connectionState);
            if (connectionState == MxBinderSdk.ConnectionState.CONNECTED && pendingConnect != null) {
                pendingConnect.run();
                pendingConnect = null;
            }
        });
    }

    public boolean isOnline() {
        // Reads the cached userState. Only appUserStateListener updates it, and only
        // joinSessionWithAccountForApp registers that listener, so this stays false until that SDK
        // reports ONLINE.
        if (userState == MxBinderSdk.UserState.ONLINE) {
            return true;
        }
        return false;
    }

    /**
     * Joins on a caller-owned SDK whose user must already be online. No timeout and no
     * joinCallback are used; the result comes straight from joinSessionForApp.
     */
    public void joinSessionWithAccountForApp(Application application,
                                             String sessionId,
                                             MxBinderSdk binderImpl,
                                             MxSessionProvider.MxSessionConfig config,
                                             MxSession.OnSessionEventListener eventListener,
                                             ApiCallback<MxSessionCoreImpl> callback) {
        Log.d(TAG, "joinSession config=" + config);
        if (sessionCore != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }

        binderSdk = binderImpl;
        appContext = application;
        binderSdk.addConnectionStateListener(appConnectionListener);
        binderSdk.addUserStateListener(appUserStateListener);

        // Both states come from the listeners just added, so they reflect only the reports
        // received so far. A user who is not ONLINE fails with 272 when the connection is not
        // CONNECTED, and with 273 otherwise.
        if (!isOnline()) {
            if (connectionState != MxBinderSdk.ConnectionState.CONNECTED) {
                callback.onFailed(SessionErrorImp.getError(272, "Client doesn't connect to Server!"));

            } else {
                callback.onFailed(SessionErrorImp.getError(273, "Client doesn't login to Server"));
            }
            return;
        }
        this.eventListener = eventListener;

        // This manager, not the caller's listener, goes to the core, so session events pass
        // through the overrides below before reaching eventListener.
        joinSessionForApp(config, this, new ApiCallback<MxSessionCoreImpl>() {
            @Override
            public void onCompleted(MxSessionCoreImpl providerImpl) {
                // The core is marked valid only after a successful join.
                providerImpl.setSessionValid(true);
                if (callback != null) {
                    callback.onCompleted(providerImpl);
                }
            }

            @Override
            public void onFailed(SessionError error) {
                // A failed join drops the core and the per-join state but keeps the caller's SDK.
                cleanupForApp();
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Anonymous join on a caller-owned SDK. The join itself is parked until appConnectRunner sees
     * CONNECTED, and a 30-second timeout guards it. That timeout uses cleanupForApp, so the
     * caller's SDK survives a timed-out join.
     */
    public void joinSessionAsAnonymousForApp(
            Application application,
            String sessionId,
            MxBinderSdk binderImpl,
            MxSessionProvider.MxSessionConfig config,
            MxSession.OnSessionEventListener eventListener,
            ApiCallback<MxSession> callback) {
        Log.d(TAG, "joinSession config=" + config);
        if (sessionCore != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        if (joinCallback != null) {
            callback.onFailed(SessionErrorImp.getError(258));
            return;
        }
        binderSdk = binderImpl;
        appContext = application;
        this.eventListener = eventListener;
        joinCallback = callback;
        final Runnable timeoutTask = () -> {
            if (joinCallback != null) {
                cleanupForApp();
                joinCallback.onFailed(SessionErrorImp.getError(4));
                joinCallback = null;
            }
        };
        // The join runs on the caller's SDK stored above. AnonymousAppJoinCallback receives this
        // manager and the timeout task.
        pendingConnect = () -> {
            joinSessionForApp(config, MxSessionManager.this, new AnonymousAppJoinCallback(MxSessionManager.this, timeoutTask));
        };
        // Fail the join if it has not finished within 30s
        handler.postDelayed(timeoutTask, 30000);
        // Add connection state listener
        binderSdk.addConnectionStateListener(appConnectRunner);
    }

    /**
     * Each override forwards to eventListener only when it is set. After either cleanup the field
     * is null, so events are dropped.
     */
    @Override
    public void onSessionStartReconnecting(MxSession meetProvider) {
        Log.w(TAG, "onSessionStartReconnecting");
        if (eventListener != null) {
            eventListener.onSessionStartReconnecting(meetProvider);
        }
    }

    @Override
    public void onSessionReconnected(MxSession meetProvider) {
        Log.w(TAG, "onSessionReconnected");
        if (eventListener != null) {
            eventListener.onSessionReconnected(meetProvider);
        }
    }

    @Override
    public void onSessionReconnectTimeout(MxSession meetProvider) {
        Log.w(TAG, "onSessionReconnectTimeout");
        if (eventListener != null) {
            eventListener.onSessionReconnectTimeout(meetProvider);
        }
    }

    @Override
    public void onRecordingStatusChanged(MxSession meetProvider, MxSession.RecordingStatus status) {
        Log.w(TAG, "onRecordingStatusChanged");
        if (eventListener != null) {
            eventListener.onRecordingStatusChanged(meetProvider, status);
        }
    }

    @Override
    public void onComponentStarted(MxSession meetProvider, MxSession.ComponentType type) {
        Log.w(TAG, "onComponentStarted type=" + type);
        if (eventListener != null) {
            eventListener.onComponentStarted(meetProvider, type);
        }
    }

    @Override
    public void onComponentStopped(MxSession meetProvider, MxSession.ComponentType type) {
        Log.w(TAG, "onComponentStopped type=" + type);
        if (eventListener != null) {
            eventListener.onComponentStopped(meetProvider, type);
        }
    }

    @Override
    public void onParticipantJoined(MxSession meetProvider, Participant participant) {
        Log.d(TAG, "onRosterEnter participant=" + participant);
        if (eventListener != null) {
            eventListener.onParticipantJoined(meetProvider, participant);
        }
    }

    @Override
    public void onParticipantUpdated(MxSession meetProvider, Participant participant) {
        Log.d(TAG, "onRosterUpdate participant=" + participant);
        if (eventListener != null) {
            eventListener.onParticipantUpdated(meetProvider, participant);
        }
    }

    @Override
    public void onParticipantLeft(MxSession meetProvider, Participant participant) {
        Log.d(TAG, "onRosterLeft participant=" + participant);
        if (eventListener != null) {
            eventListener.onParticipantLeft(meetProvider, participant);
        }
    }

    @Override
    public void onSessionEnded(MxSession meetProvider) {
        Log.w(TAG, "onSessionEnded ");
        // Clearing joinCallback first turns any timeout task still pending into a no-op.
        joinCallback = null;
        if (eventListener != null) {
            eventListener.onSessionEnded(meetProvider);
        }
    }

    @Override
    public void onSessionLockStateChange(boolean locked) {
        if (eventListener != null) {
            eventListener.onSessionLockStateChange(locked);
        }
    }

    /**
     * Forgets every queued ghost session without contacting the server.
     */
    public void clearGhostMeets() {
        ghostMeets.clear();
    }

    public void checkGhostMeets() {
        Log.d(TAG, "checkGhostMeets");
        // Acts only while the SDK reports CONNECTED; otherwise the queue is left untouched. poll
        // removes the head before the outcome is known, so a ghost whose lookup or leave fails is
        // not queued again. On an empty queue poll gives null, and leaveGhostSession returns at
        // once.
        if (binderSdk != null
                && binderSdk.getConnectionState() == MxBinderSdk.ConnectionState.CONNECTED) {
            // Only check the first one
            leaveGhostSession(ghostMeets.poll(), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "leaveOrEndGhostSession: completed");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "leaveOrEndGhostSession: errorCode={}, message={}",
                            errorCode, errorMessage);
                }
            });
        }
    }
}
