/*
 * Runs one live meet for a client. startMeet or joinMeet sends a request, and handleJoinResponse
 * stores the binder id and session key from a successful reply, then subscribe follows that
 * binder. The roster subscription fills rostersById and leftRosters, the file subscription and
 * FileEventHandler fill filesById, and BoardEventHandler updates the recording state and the
 * component flags through setComponentStarted. The getters read these caches or read binder
 * properties live from the SDK. init must run before any request because every request goes
 * through sdk. cleanup cancels the subscriptions and clears the caches and listeners.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.internal.MxSessionProvider;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One live meet session. Starting or joining gives the meet's binder; from then on the binder is
 * followed through three subscriptions: the board events (LiveSessionEvents), the roster list and
 * the file list. Session-wide component states are kept from the board events.
 */
public class LiveSessionInteractorImpl implements LiveSessionInteractor {
    static String TAG = "LiveSessionInteractor";
    /**
     * postServerLog flushes once the buffer holds this many logs and the binder id is known. For
     * example, the 20th log posted after a join sends all 20 logs in one request.
     */
    private static final int LOG_BATCH_SIZE = 20;

    private MxBinderSdk sdk;
    /**
     * Read by EndSessionCallback and SaveMeetFilesCallback to report the end of the meet.
     */
    OnLiveSessionEventListener sessionListener;
    private OnSessionRosterEventsListener rosterListener;
    private ComponentStatusListener componentStatusListener;
    /**
     * When set, the files of a meet that ends are saved before the end is reported.
     */
    SaveMeetFilesHandler saveMeetFilesListener;
    /**
     * A copy-on-write list lets listeners be added while FileEventHandler is iterating, without a
     * ConcurrentModificationException.
     */
    private final List<OnFilePageEventListener> filePageListeners = new CopyOnWriteArrayList<>();

    /**
     * Null until a start or join reply names the binder. The meet requests below send it as their
     * object id.
     */
    private String binderId;
    private String sessionKey;
    private BinderObject binderObject;

    private LiveSessionEvents sessionEvents;
    private String rostersSubscribeId;
    /**
     * Insertion order is kept, so first-match scans such as getMyRoster and getHostRoster return
     * the earliest added roster that fits.
     */
    private final Map<String, SessionRoster> rostersById = new LinkedHashMap<>();
    /**
     * Each DELETE adds an entry here, with no deduplication. The list is emptied only in cleanup.
     */
    private final List<SessionRoster> leftRosters = new ArrayList<>();
    private BinderFileFolderInteractor fileFolderInteractor;
    /**
     * Keyed by file id. Putting an id that is already present replaces the file but keeps its
     * original position in the iteration order.
     */
    private final Map<String, BinderFile> filesById = new LinkedHashMap<>();
    /**
     * Logs posted before the meet's binder is known; they are sent once it is.
     */
    private final List<ServerLogObject> pendingLogs = new ArrayList<>();

    /**
     * Holds this value until the first onRecordStateChanged event, which stores the status it
     * receives as is.
     */
    private int recordingState = Constants.SessionRecordingStatus.RECORDING_STOPPED;
    /**
     * Set true only by onSessionReady.
     */
    private boolean chatStarted;
    private boolean audioStarted;
    private boolean videoStarted;
    private boolean fileShareStarted;
    /**
     * ScreenShare and CoBrowse share this one flag. screenShareType tells them apart.
     */
    private boolean screenShareStarted;
    /**
     * The component a running screen share was reported as: ScreenShare or CoBrowse.
     */
    private MxSession.ComponentType screenShareType;

    public LiveSessionInteractorImpl() {
    }

    @Override
    public void init(MxBinderSdk sdk, OnLiveSessionEventListener sessionListener,
                     OnSessionRosterEventsListener rosterListener) {
        // Listeners may be null here. Each use below checks for null first.
        this.sdk = sdk;
        this.sessionListener = sessionListener;
        this.rosterListener = rosterListener;
    }

    @Override
    public void setOnComponentStatusListener(ComponentStatusListener listener) {
        this.componentStatusListener = listener;
    }

    @Override
    public void startMeet(MxSessionProvider.MxSessionConfig config, Interactor.Callback<String> callback) {
        JsonRequest req = new JsonRequest("START_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the current user's id, since no meet binder id is known yet.
        req.setObjectId(sdk.getUserId());
        addJoinData(req, config.username, config.email, config.password);
        // the request may carry the meeting password, so it is not logged
        Log.i(TAG, "startMeet()");
        // The reply goes through the same handler as a join, which stores the binder id and starts
        // the subscriptions.
        sdk.sendRequest(req, (resp, reqId) -> handleJoinResponse("startMeet", resp, callback));
    }

    /**
     * Joins through a meet query first, so that the original host joins with the auto-recording
     * setting of the meet (see QueryMeetCallback). An anonymous user has no user binders to query.
     */
    @Override
    public void joinMeet(String meetKey, String username, String email, String password,
                         Interactor.Callback<String> callback) {
        JsonRequest req = new JsonRequest("JOIN_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("meet_key", meetKey);
        addJoinData(req, username, email, password);
        Log.i(TAG, "joinMeet(), meetKey={}", meetKey);
        // Anonymous users send the join at once. Other users query the meet first, and
        // QueryMeetCallback is given the built request and callback to send afterwards.
        if (sdk.isAnonymousUser()) {
            joinMeet(req, callback);
        } else {
            new UserBindersInteractorImpl().queryMeet(meetKey, "", password, false,
                    new QueryMeetCallback(this, req, callback));
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing value leaves its key out of the
     * request instead of sending it empty.
     */
    private static void addJoinData(JsonRequest req, String username, String email, String password) {
        if (!TextUtils.isEmpty(username)) {
            req.addDataItem("name", username);
        }
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(password)) {
            req.addDataItem("password", password);
        }
    }

    /**
     * Sends a join request built by joinMeet; QueryMeetCallback and BinderLoadCallback call it
     * once the meet query is done.
     */
    @SuppressWarnings("unchecked")
    void joinMeet(JsonRequest request, Interactor.Callback callback) {
        Log.d(TAG, "joinMeet: send join request");
        // The raw callback is passed on to handleJoinResponse as a Callback<String>, which is what
        // the unchecked suppression covers.
        sdk.sendRequest(request, (resp, reqId) -> handleJoinResponse("joinMeet", resp, callback));
    }

    /**
     * A successful start or join names the meet's binder. The callback gets the session key
     * first, then the binder is subscribed; its ready state arrives as onSessionReady.
     */
    private void handleJoinResponse(String action, JsonResponse resp, Interactor.Callback<String> callback) {
        Log.i(TAG, "{}: response={}", action, resp);
        // On failure the server's error code and description go to the callback, and the stored
        // ids are left unchanged.
        if (!resp.isRequestSuccess()) {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
            return;
        }
        JsonResponseData data = resp.getDatas();
        // With no data the fields keep their earlier values. On a first join binderId is still
        // null, so the check below reports 404.
        if (data != null) {
            binderId = data.stringValueWithKey("board_id");
            sessionKey = data.stringValueWithKey("meet_key");
        }
        // A reply without a board id counts as a failure: nothing is subscribed, and buffered logs
        // stay pending.
        if (TextUtils.isEmpty(binderId)) {
            if (callback != null) {
                callback.onError(404, "No meet binder");
            }
            return;
        }
        // Now that binderId is set, logs buffered before the join can be posted against it.
        flushServerLogs();
        if (callback != null) {
            // The caller gets the session key before the subscriptions start. Readiness of the
            // session arrives later through onSessionReady.
            callback.onCompleted(sessionKey);
        }
        subscribe();
    }

    private void subscribe() {
        // The binder object must exist before subscribeFiles, which hands it to the file
        // interactor's init.
        binderObject = new BinderObject(binderId);
        subscribeRosters();
        subscribeFiles();

        // One handler instance takes all seven callback kinds. Every callback is set before
        // subscribeEvents starts the event flow.
        BoardEventHandler handler = new BoardEventHandler();
        sessionEvents = new LiveSessionEvents(sdk, binderId);
        sessionEvents.setOnSessionEventCallback(handler);
        sessionEvents.setOnVoiceEventCallback(handler);
        sessionEvents.setOnVideoEventCallback(handler);
        sessionEvents.setOnScreenShareEventCallback(handler);
        sessionEvents.setOnDocumentShareEventCallback(handler);
        sessionEvents.setOnConnectionEventCallback(handler);
        sessionEvents.setOnRecordEventListener(handler);
        sessionEvents.subscribeEvents();
    }

    private void subscribeRosters() {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        rostersSubscribeId = UUID.randomUUID().toString();
        // The listener is registered under the request id before the request is sent, so it is in
        // place for the first reply.
        sdk.registerSubscribeListener(rostersSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                // onExecute results only fill the cache. onResponse results are also reported to
                // the roster listener.
                handleRosters(response, false);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleRosters(response, true);
            }
        });
        req.setRequestId(rostersSubscribeId);
        req.setObjectId(binderId);
        // The subscribe flag asks for later changes to come back under the same request id, which
        // reach the listener registered above.
        req.setSubscribe(true);
        req.addDataItem("property", "rosters");
        Log.i(TAG, "subscribeRosters(), req={}", req);
        sdk.sendLongRequest(req);
    }

    /**
     * The first list only fills the cache; pushes are reported to the roster listener. A roster
     * that leaves is kept in leftRosters.
     */
    private void handleRosters(JsonResponse resp, boolean notify) {
        // A null, failed or empty response is logged and ignored, and the cache is left as it was.
        if (resp == null || !resp.isRequestSuccess() || resp.getDatas() == null) {
            Log.w(TAG, "handleRosters(), response={}", resp);
            return;
        }
        List<JsonResponseData> rosters = resp.getDatas().datasWithKey("rosters");
        if (rosters == null) {
            return;
        }
        for (JsonResponseData rosterData : rosters) {
            String id = rosterData.stringValueWithKey("id");
            String operation = rosterData.stringValueWithKey("operation");
            SessionRoster roster;
            // An update for an unknown id is neither cached nor reported.
            if ("UPDATE".equals(operation)) {
                roster = rostersById.get(id);
                if (roster != null && notify && rosterListener != null) {
                    rosterListener.onRosterUpdate(roster);
                }
            } else if ("DELETE".equals(operation)) {
                // A removed roster moves to leftRosters. A DELETE for an id not in the map is
                // ignored.
                roster = rostersById.remove(id);
                if (roster != null) {
                    leftRosters.add(roster);
                    if (notify && rosterListener != null) {
                        rosterListener.onRosterLeft(roster);
                    }
                }
            } else {
                // Any other operation, including none at all, counts as an entry. For example, a
                // second entry push for a cached "r1" reuses the same SessionRoster but still
                // fires onRosterEnter when notify is true.
                roster = rostersById.get(id);
                if (roster == null) {
                    roster = new SessionRoster(sdk, binderId, id);
                    rostersById.put(id, roster);
                }
                if (notify && rosterListener != null) {
                    rosterListener.onRosterEnter(roster);
                }
            }
        }
    }

    private void subscribeFiles() {
        fileFolderInteractor = new BinderFileFolderInteractorImpl();
        fileFolderInteractor.init(binderObject, new FileEventHandler(), null);
        fileFolderInteractor.subscribeSubFiles(null, new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                // The initial list fills the cache without telling filePageListeners. Later
                // changes arrive through FileEventHandler.
                for (BinderFile file : files) {
                    filesById.put(file.getId(), file);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Only logged. filesById stays empty until created events add files.
                Log.w(TAG, "subscribeFiles: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void leaveMeet(Interactor.Callback<Boolean> callback) {
        JsonRequest req = new JsonRequest("LEAVE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.i(TAG, "leaveMeet(), req={}", req);
        // Leave, end and reclaimHost all report success as true through responseWithTrue, and
        // failures as the server's error.
        sdk.sendRequest(req, responseWithTrue(callback));
    }

    @Override
    public void endMeet(Interactor.Callback<Boolean> callback) {
        JsonRequest req = new JsonRequest("END_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.i(TAG, "endMeet(), req={}", req);
        sdk.sendRequest(req, responseWithTrue(callback));
    }

    @Override
    public void reclaimHost(Interactor.Callback<Boolean> callback) {
        JsonRequest req = new JsonRequest("RECLAIM_HOST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.i(TAG, "reclaimHost(), req={}", req);
        sdk.sendRequest(req, responseWithTrue(callback));
    }

    @Override
    public void setSaveMeetFilesListener(SaveMeetFilesHandler handler) {
        this.saveMeetFilesListener = handler;
    }

    /**
     * Saves the files of the ended meet. The listener and then the given handler are told the
     * result.
     */
    void saveMeetFiles(SaveMeetFilesHandler handler) {
        JsonRequest req = new JsonRequest("SAVE_MEET_FILES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.i(TAG, "saveMeetFiles(), req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            // Any failed response counts as not saved. The error is only logged, and both handlers
            // still run.
            boolean saved = resp.isRequestSuccess();
            if (!saved) {
                Log.w(TAG, "saveMeetFiles: errorCode={}, message={}", resp.getErrorCode(),
                        resp.getErrorDescription());
            }
            // Reading the field once into a local means a cleanup that clears it between the null
            // check and the call cannot cause a null call.
            SaveMeetFilesHandler listener = saveMeetFilesListener;
            if (listener != null) {
                listener.handle(saved);
            }
            // The handler is called without a null check, so callers must pass one. It runs after
            // the listener, whatever the result.
            handler.handle(saved);
        });
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup()");
        // Flushing happens first, while sdk and binderId are still set. After the join, buffered
        // logs are sent rather than dropped by the clear below.
        if (!TextUtils.isEmpty(binderId)) {
            flushServerLogs();
        }
        if (sessionEvents != null) {
            // Each reference is nulled after teardown, so a second cleanup skips it.
            sessionEvents.cleanup();
            sessionEvents = null;
        }
        if (!TextUtils.isEmpty(rostersSubscribeId)) {
            sdk.unregisterSubscribeListener(rostersSubscribeId);
            rostersSubscribeId = null;
        }
        if (fileFolderInteractor != null) {
            fileFolderInteractor.cleanup();
            fileFolderInteractor = null;
        }
        // With the listeners cleared, events or replies that arrive later reach no listener,
        // because every callback site checks for null.
        sessionListener = null;
        rosterListener = null;
        componentStatusListener = null;
        saveMeetFilesListener = null;
        filePageListeners.clear();
        rostersById.clear();
        leftRosters.clear();
        filesById.clear();
        synchronized (pendingLogs) {
            pendingLogs.clear();
        }
    }

    /**
     * May be called from any thread. Logs are sent in batches of LOG_BATCH_SIZE once the meet's
     * binder is known; the rest goes out at join and at cleanup.
     */
    @Override
    public void postServerLog(String type, String content) {
        ServerLogObject log = new ServerLogObject(type, content);
        int pending;
        // The add and the size read happen under one lock, so concurrent posters see a consistent
        // count.
        synchronized (pendingLogs) {
            pendingLogs.add(log);
            pending = pendingLogs.size();
        }
        // Before the join binderId is empty, so logs keep building up past 20. For example, 25
        // logs posted before joining are all sent by the flush in handleJoinResponse.
        if (pending >= LOG_BATCH_SIZE && !TextUtils.isEmpty(binderId)) {
            flushServerLogs();
        }
    }

    private void flushServerLogs() {
        List<String> logs = new ArrayList<>();
        // The log strings are copied and the buffer cleared under the lock. The request itself is
        // then sent outside the lock, so new logs can be added meanwhile.
        synchronized (pendingLogs) {
            for (ServerLogObject log : pendingLogs) {
                logs.add(log.toString());
            }
            pendingLogs.clear();
        }
        // No request is sent for an empty batch. If sdk is null, the already cleared logs are
        // lost.
        if (logs.isEmpty() || sdk == null) {
            return;
        }
        JsonRequest req = new JsonRequest("POST_MEET_LOG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("logs", logs);
        // No listener is given, so the outcome of the post is not handled.
        sdk.sendRequest(req, null);
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    /**
     * The meet binder's key, or the key from the start/join response while the binder has none.
     */
    @Override
    public String getSessionKey() {
        String key = getBinderProperty("meet_key");
        // The live binder property wins. Before the binder carries a key, the key stored from the
        // start or join reply is returned.
        return TextUtils.isEmpty(key) ? sessionKey : key;
    }

    @Override
    public String getSessionTopic() {
        return getBinderProperty("topic");
    }

    @Override
    public SessionRoster getMyRoster() {
        // Linear scan in insertion order. Returns null when no roster is the current user, for
        // example before the roster list arrives.
        for (SessionRoster roster : rostersById.values()) {
            if (roster.isMyself()) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public SessionRoster getHostRoster() {
        for (SessionRoster roster : rostersById.values()) {
            if (roster.isHost()) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public SessionRoster getPresenter() {
        for (SessionRoster roster : rostersById.values()) {
            if (roster.isPresenter()) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public List<Participant> getParticipants() {
        // A new list, so callers cannot change the cache. The SessionRoster objects in it are the
        // cached ones.
        return new ArrayList<>(rostersById.values());
    }

    @Override
    public SessionRoster getParticipantByRosterId(String rosterId) {
        for (SessionRoster roster : rostersById.values()) {
            // Matches on the participant id, not on the map key. TextUtils.equals is null-safe, so
            // a null rosterId matches a roster whose participant id is null.
            if (TextUtils.equals(roster.getParticipantId(), rosterId)) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public SessionRoster getParticipantBySSRC(long ssrc) {
        for (SessionRoster roster : rostersById.values()) {
            // The ssrc is read from the SDK property store for each roster on every call, and the
            // first equal value wins.
            if (sdk.getPropertyLongValue(binderId, roster.getId(), "ssrc") == ssrc) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public List<SessionRoster> getLeftRosters() {
        return new ArrayList<>(leftRosters);
    }

    /**
     * Only the presenter shares, so the current share is the presenter's.
     */
    @Override
    public String getMeetShareActionRosterId() {
        SessionRoster presenter = getPresenter();
        return presenter != null ? presenter.getParticipantId() : null;
    }

    @Override
    public int getRecordingState() {
        return recordingState;
    }

    @Override
    public List<EntityBase> getAllPages() {
        // Built fresh on each call: the files in cache order, each followed by its own pages in
        // order.
        List<EntityBase> pages = new ArrayList<>();
        for (BinderFile file : filesById.values()) {
            pages.addAll(file.getPages());
        }
        return pages;
    }

    @Override
    public List<BinderFile> getAllFiles() {
        return new ArrayList<>(filesById.values());
    }

    @Override
    public BinderObject getBinderObject() {
        return binderObject;
    }

    @Override
    public UserBinder getUserBinder() {
        // Null before a successful start or join has created the binder object.
        return binderObject != null ? binderObject.getUserBinder() : null;
    }

    /**
     * The shared page is looked up among the session pages; a page not among them is built from
     * its id.
     */
    @Override
    public BinderPage getSharingPage() {
        // An empty or missing property means nothing is being shared, and the method returns null.
        String pageId = getBinderProperty("sharing_page_id");
        if (TextUtils.isEmpty(pageId)) {
            return null;
        }
        for (EntityBase page : getAllPages()) {
            if (pageId.equals(page.getId())) {
                return (BinderPage) page;
            }
        }
        // The fallback page carries only its id and the binder id, so callers get a page even
        // before its file is in the cache.
        BinderPage page = new BinderPage();
        page.setId(pageId);
        page.setObjectId(binderId);
        return page;
    }

    @Override
    public boolean isAudioConfReady() {
        // A conference counts as ready when its id property is non-empty. It is read live, unlike
        // audioStarted, which follows board events.
        return !TextUtils.isEmpty(getBinderProperty("audio_conf_id"));
    }

    @Override
    public boolean isVideoConfReady() {
        return !TextUtils.isEmpty(getBinderProperty("video_conf_id"));
    }

    @Override
    public boolean isScreenShareConfReady() {
        return !TextUtils.isEmpty(getBinderProperty("desktop_share_conf_id"));
    }

    @Override
    public boolean isChatStarted() {
        return chatStarted;
    }

    @Override
    public boolean isAudioStarted() {
        return audioStarted;
    }

    @Override
    public boolean isVideoStarted() {
        return videoStarted;
    }

    @Override
    public boolean isFileShareStarted() {
        return fileShareStarted;
    }

    @Override
    public boolean isScreenShareStarted() {
        // Both the shared flag and the recorded type must match. For example, after a CoBrowse
        // start this is false while isCoBrowseStarted is true.
        return screenShareStarted && screenShareType == MxSession.ComponentType.ScreenShare;
    }

    @Override
    public boolean isCoBrowseStarted() {
        return screenShareStarted && screenShareType == MxSession.ComponentType.CoBrowse;
    }

    @Override
    public boolean isHost() {
        SessionRoster me = getMyRoster();
        return me != null && me.isHost();
    }

    @Override
    public boolean isPresenter() {
        SessionRoster me = getMyRoster();
        return me != null && me.isPresenter();
    }

    @Override
    public boolean isFlexible() {
        // With no binder id this returns false without calling the SDK. Otherwise it reads a
        // binder-level flag with the same empty second argument that getBinderProperty uses.
        return binderId != null && sdk.getPropertyBoolValue(binderId, "", "is_flexible");
    }

    @Override
    public boolean isOtherVideoStarted() {
        for (SessionRoster roster : rostersById.values()) {
            // The own roster is skipped. Any other roster whose video status is set and is not
            // NotIn counts.
            if (!roster.isMyself() && roster.getVideoStatus() != null
                    && roster.getVideoStatus() != Participant.VideoStatus.NotIn) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMeetLocked() {
        return binderObject != null && binderObject.isMeetLocked();
    }

    @Override
    public void setHostTo(Participant participant, Interactor.Callback<Boolean> callback) {
        sendRosterRequest("SET_HOST", participant, callback);
    }

    @Override
    public void setPresenterTo(Participant participant, Interactor.Callback<Boolean> callback) {
        sendRosterRequest("SET_PRESENTER", participant, callback);
    }

    private void sendRosterRequest(String type, Participant participant, Interactor.Callback<Boolean> callback) {
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The server is sent the participant id, whereas expelUser sends the roster's own id.
        req.addDataItem("roster_id", participant.getParticipantId());
        Log.i(TAG, "sendRosterRequest(), req={}", req);
        sdk.sendRequest(req, responseWithTrue(callback));
    }

    /**
     * Two rosters are the same user when they carry the same non-empty identity.
     */
    @Override
    public void sameUser(SessionRoster first, SessionRoster second, Interactor.Callback<Void> callback) {
        // With no callback there is nothing to report, so no check is made.
        if (callback == null) {
            return;
        }
        // An empty identity never matches, so two rosters that both have empty ids are reported as
        // different users.
        if (first != null && second != null && !TextUtils.isEmpty(first.getIdentifyId())
                && TextUtils.equals(first.getIdentifyId(), second.getIdentifyId())) {
            callback.onCompleted(null);
        } else {
            callback.onError(404, "Not the same user");
        }
    }

    @Override
    public void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback) {
        // A new interactor is built on each call for the current binder object, which is null
        // before a successful join.
        new BinderInteractorImpl(binderObject).fetchMeetRecordingPublicViewUrl(callback);
    }

    @Override
    public void inviteToMeet(List<String> guests, List<String> follows, List<String> accessOptions,
                             List<String> emails, List<String> phoneNumbers,
                             Map<String, List<String>> metadata, String message,
                             Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("MEET_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        if (guests != null) {
            req.addDataItem("user_ids", guests);
        }
        if (follows != null) {
            req.addDataItem("follows", follows);
        }
        if (accessOptions != null) {
            req.addDataItem("access_options", accessOptions);
        }
        if (emails != null) {
            req.addDataItem("emails", emails);
        }
        if (phoneNumbers != null) {
            req.addDataItem("phone_nums", phoneNumbers);
        }
        if (metadata != null) {
            // Each value list becomes a JSON array. On a JSONException the partly filled object is
            // still sent.
            JSONObject json = new JSONObject();
            try {
                for (Map.Entry<String, List<String>> entry : metadata.entrySet()) {
                    json.put(entry.getKey(), new JSONArray(entry.getValue()));
                }
            } catch (JSONException e) {
                Log.w(TAG, "inviteToMeet", e);
            }
            req.addDataItem("metadata", json);
        }
        // An empty or null message is left out of the request.
        if (!TextUtils.isEmpty(message)) {
            req.addDataItem("message", message);
        }
        Log.i(TAG, "inviteToMeet(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void lockMeet(Interactor.Callback<Void> callback) {
        sendLockRequest("LOCK_MEET", callback);
    }

    @Override
    public void unlockMeet(Interactor.Callback<Void> callback) {
        sendLockRequest("UNLOCK_MEET", callback);
    }

    private void sendLockRequest(String type, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        Log.i(TAG, "sendLockRequest(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void expelUser(SessionRoster roster, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The roster's own id, which is also its key in rostersById.
        req.addDataItem("roster_id", roster.getId());
        Log.i(TAG, "expelUser(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void addOnFilePageEventListener(OnFilePageEventListener listener) {
        // Null listeners and listeners already in the list (by equals) are ignored, so each
        // listener is told every event once.
        if (listener != null && !filePageListeners.contains(listener)) {
            filePageListeners.add(listener);
        }
    }

    private String getBinderProperty(String key) {
        // Returns null before init or before a binder id is known, so callers never query the SDK
        // without a binder.
        if (sdk == null || TextUtils.isEmpty(binderId)) {
            return null;
        }
        return sdk.getPropertyStringValue(binderId, "", key);
    }

    private static MxBinderSdk.OnResponseListener responseWithTrue(Interactor.Callback<Boolean> callback) {
        // Without a callback the response is dropped. Success is always reported as true, and a
        // failure as the server's error.
        return (resp, reqId) -> {
            if (callback == null) {
                return;
            }
            if (resp.isRequestSuccess()) {
                callback.onCompleted(true);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        };
    }

    /**
     * Records a session-wide component state and reports a change to the component listener.
     */
    private void setComponentStarted(MxSession.ComponentType type, boolean started) {
        boolean current;
        // Audio, Video and FilePresenting have their own flags. Every other type, such as
        // ScreenShare and CoBrowse, shares screenShareStarted.
        switch (type) {
            case Audio:
                current = audioStarted;
                audioStarted = started;
                break;
            case Video:
                current = videoStarted;
                videoStarted = started;
                break;
            case FilePresenting:
                current = fileShareStarted;
                fileShareStarted = started;
                break;
            default:
                current = screenShareStarted;
                screenShareStarted = started;
                // The type is recorded only on start, so the stop event can report the same kind
                // that started.
                if (started) {
                    screenShareType = type;
                }
                break;
        }
        // The listener hears only real changes. For example, a second audio start while
        // audioStarted is already true changes nothing and reports nothing.
        if (current == started || componentStatusListener == null) {
            return;
        }
        if (started) {
            componentStatusListener.onComponentStarted(type);
        } else {
            componentStatusListener.onComponentStopped(type);
        }
    }

    /**
     * Turns the board events of the meet into session events and component states.
     */
    private class BoardEventHandler implements LiveSessionEvents.OnAllSessionEventsListener,
            LiveSessionEvents.OnScreenShareEventListener, LiveSessionEvents.OnRecordEventListener {

        @Override
        public void onSessionReady() {
            chatStarted = true;
            // These flags are set directly from the conference ids, so the component listener is
            // not told about them.
            audioStarted = isAudioConfReady();
            videoStarted = isVideoConfReady();
            if (sessionListener != null) {
                // Passes the key through getSessionKey, which prefers the binder's live property
                // over the stored reply value.
                sessionListener.onSessionReady(getSessionKey());
            }
        }

        @Override
        public void onSessionTimeEasped(long seconds) {
            if (sessionListener != null) {
                sessionListener.onSessionTimeElapsed(seconds);
            }
        }

        @Override
        public void onSessionUpdated() {
            if (sessionListener != null) {
                sessionListener.onSessionUpdated();
            }
        }

        @Override
        public void onSessionExpired() {
            if (sessionListener != null) {
                sessionListener.onSessionExpired();
            }
        }

        @Override
        public void onSessionEnded() {
            // Ending is handed to EndSessionCallback, which reads sessionListener and
            // saveMeetFilesListener from this instance.
            new EndSessionCallback(LiveSessionInteractorImpl.this).onSessionEnded();
        }

        @Override
        public void onPresenterChange() {
            if (sessionListener != null) {
                sessionListener.onPresenterChanged();
            }
        }

        @Override
        public void onHostChange() {
            if (sessionListener != null) {
                sessionListener.onHostChanged();
            }
        }

        @Override
        public void onSessionLockStateChange() {
            if (sessionListener != null) {
                sessionListener.onSessionLockStateChange();
            }
        }

        @Override
        public void onAudioConfStarted() {
            setComponentStarted(MxSession.ComponentType.Audio, true);
        }

        /**
         * Conference updates, host mute changes, laser pointer moves and video status events leave
         * all state unchanged.
         */
        @Override
        public void onAudioConfUpdated() {
        }

        @Override
        public void onAudioConfEnded() {
            setComponentStarted(MxSession.ComponentType.Audio, false);
        }

        @Override
        public void onAudioMutedByHost() {
        }

        @Override
        public void onAudioUnmutedByHost() {
        }

        @Override
        public void onVideoConfStarted() {
            setComponentStarted(MxSession.ComponentType.Video, true);
        }

        @Override
        public void onVideoConfUpdated() {
        }

        @Override
        public void onVideoConfEnded() {
            setComponentStarted(MxSession.ComponentType.Video, false);
        }

        @Override
        public void onPageSharingSwitched() {
            // Every page switch reports file sharing as started. Repeats are suppressed by
            // setComponentStarted.
            setComponentStarted(MxSession.ComponentType.FilePresenting, true);
        }

        @Override
        public void onPageSharingStopped() {
            setComponentStarted(MxSession.ComponentType.FilePresenting, false);
        }

        @Override
        public void onLaserPointerCleared(String pageId) {
        }

        @Override
        public void onLaserPointerMoved(String pageId, long px, long py) {
        }

        @Override
        public void onVideoStatusUpdate(String pageId, int status, long timestamp) {
        }

        /**
         * Screen-share conference events are ignored. The component state follows the start and
         * stop events below.
         */
        @Override
        public void onScreenShareConfStarted() {
        }

        @Override
        public void onScreenShareConfUpdated() {
        }

        @Override
        public void onScreenShareConfEnded() {
        }

        /**
         * A desktop share that is co-browsing counts as CoBrowse.
         */
        @Override
        public void onScreenShareStarted(String pageId) {
            // The property is read at start time. With no binder id the share counts as
            // ScreenShare.
            boolean coBrowsing = binderId != null
                    && sdk.getPropertyBoolValue(binderId, "", "desktop_share__is_cobrowsing");
            setComponentStarted(coBrowsing ? MxSession.ComponentType.CoBrowse
                    : MxSession.ComponentType.ScreenShare, true);
        }

        @Override
        public void onScreenSharePaused() {
        }

        @Override
        public void onScreenShareResumed() {
        }

        @Override
        public void onScreenShareStopped(String pageId) {
            // The stop uses the recorded type. If no share ever started, the type is null and the
            // event is ignored.
            if (screenShareType != null) {
                setComponentStarted(screenShareType, false);
            }
        }

        @Override
        public void onDisconnected() {
            if (sessionListener != null) {
                sessionListener.onSessionDisconnected();
            }
        }

        @Override
        public void onReconnected() {
            if (sessionListener != null) {
                sessionListener.onSessionReconnected();
            }
        }

        @Override
        public void onReconnectingTimeout() {
            if (sessionListener != null) {
                sessionListener.onSessionReconnectingTimeout();
            }
        }

        @Override
        public void onRecordStateChanged(int status) {
            // The state is stored before the listener runs, so a listener calling
            // getRecordingState sees the new value.
            recordingState = status;
            if (sessionListener != null) {
                sessionListener.onSessionRecordStateChanged(status);
            }
        }
    }

    /**
     * Keeps the session files and passes file and page changes to the file page listeners.
     */
    private class FileEventHandler implements BinderFileFolderInteractor.OnBinderFileFolderCallback {

        @Override
        public void onBinderFilesCreated(List<BinderFile> fileList) {
            for (BinderFile file : fileList) {
                // Each file is cached before its listeners hear of it, so getAllFiles called from
                // a listener already includes it.
                filesById.put(file.getId(), file);
                for (OnFilePageEventListener listener : filePageListeners) {
                    listener.onFileCreated(file);
                }
            }
        }

        @Override
        public void onBinderFilesUpdated(List<BinderFile> fileList) {
            for (BinderFile file : fileList) {
                for (OnFilePageEventListener listener : filePageListeners) {
                    // 40: the upload or conversion failed
                    if (file.getConvertStatus() == 40) {
                        listener.onFileConvertFailed(file);
                    } else {
                        listener.onFileUpdated(file);
                    }
                }
            }
        }

        @Override
        public void onBinderFilesDeleted(List<BinderFile> fileList) {
            for (BinderFile file : fileList) {
                // Removing an id that is not cached does nothing, but the deletion is still
                // reported.
                filesById.remove(file.getId());
                for (OnFilePageEventListener listener : filePageListeners) {
                    listener.onFileDeleted(file);
                }
            }
        }

        @Override
        public void onBinderPagesCreated(List<BinderPage> pages) {
            for (OnFilePageEventListener listener : filePageListeners) {
                // The whole page list goes to each listener in one call. filesById is not touched.
                listener.onPageCreated(pages);
            }
        }

        @Override
        public void onBinderPagesDeleted(List<BinderPage> pages) {
            for (OnFilePageEventListener listener : filePageListeners) {
                listener.onPageDeleted(pages);
            }
        }
    }
}
