/*
 * Joins, leaves and controls the audio conference of a live session by driving an AudioController.
 * It reads conference details from binder properties through MxBinderSdk and reports state back
 * through listeners. initWith must run before joinVoip: it stores the SDK and interactor and
 * subscribes to conference events. joinVoip can defer itself until onAudioConfStarted; otherwise
 * it creates the controller lazily and joins. All controller events pass through one shared
 * listener that updates componentValid and myAudioStatus and forwards them to the event, roster
 * and left listeners. A session reconnect releases the controller and rejoins with the last mute
 * state, and cleanup drops the controller, the event subscription, the interactor and the SDK.
 */
package com.belrazo.meetsdk.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.audio.AudioConfig;
import com.belrazo.audio.AudioController;
import com.belrazo.audio.AudioErrorCode;
import com.belrazo.audio.AudioRoster;
import com.belrazo.audio.AudioRosterNetwork;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.util.ErrorConverter;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxtp.EdgeServerInfo;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioProviderImpl implements MxVoipProvider, MxComponent {
    private Context context;
    /**
     * Becomes true only when the controller reports the Joined state. While it is false, mute,
     * unmute, DTMF and peer calls fail with error 260, and getAudioStatus and isMuted return fixed
     * defaults. cleanup clears it, and so does cleanupAudio when a controller existed.
     */
    private boolean componentValid = false;
    /**
     * Obtained from the AudioController singleton on the first join and set back to null by
     * cleanupAudio, which also releases the singleton.
     */
    private AudioController audioController;
    private LiveSessionEvents sessionEvents;
    /**
     * notifyVoipLeft clears this after calling it, so each registered listener fires at most once.
     */
    private MxVoipProvider.OnVoipLeftListener leftListener;
    private MxVoipProvider.OnVoipRosterEventListener rosterEventListener;
    private LiveSessionInteractor sessionInteractor;
    private MxBinderSdk binderSdk;
    /**
     * Holds at most one deferred join while the conference server details are missing. It is run
     * and cleared by onAudioConfStarted, or cleared by the join timeout or quitVoip.
     */
    private ServerReadyCallback pendingJoin;
    private VoipProvider.OnVoipEventListener voipEventListener;
    /**
     * Built once by ensureAcListener and reused for every controller instance, including the one
     * created when rejoining after a reconnect.
     */
    private AudioController.OnACEventListener audioControllerEvent;

    /**
     * Last known state of the local user's audio, where None means not in the conference.
     * onSessionReconnected rejoins only when this is not None. It is updated by the Left state, by
     * roster updates that carry the local SSRC, and by a successful muteSelf or unmuteSelf.
     */
    private Participant.VoipStatus myAudioStatus = Participant.VoipStatus.None;

    public AudioProviderImpl(Context context) {
        this.context = context;
    }

    private interface ServerReadyCallback {
        void onServerReady();
    }

    /**
     * Any exception from getInstance is logged and swallowed, so audioController keeps the value
     * it had before the call.
     */
    private void initAudioController() {
        try {
            // The listener has to exist first because getInstance receives it.
            ensureAcListener();
            audioController = AudioController.getInstance(context, audioControllerEvent);
        } catch (Exception e) {
            Log.w("AudioProvider", "", e);
        }
    }

    /**
     * Returns null unless the configured proxy exists and has a non-empty host. Otherwise it
     * copies every proxy field into a new NetworkProxy, and a new one is built on each join.
     */
    private NetworkProxy buildNetworkProxy() {
        NetworkProxy proxy = null;
        if (MXProxyInfoUtil.getInstance().getProxy() != null &&
                !TextUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            proxy = new NetworkProxy();
            proxy.proxy = MXProxyInfoUtil.getInstance().getProxy().proxy;
            proxy.port = MXProxyInfoUtil.getInstance().getProxy().port;
            proxy.authorization = MXProxyInfoUtil.getInstance().getProxy().authorization;
            proxy.name = MXProxyInfoUtil.getInstance().getProxy().name;
            proxy.pass = MXProxyInfoUtil.getInstance().getProxy().pass;
            proxy.httpEnabled = MXProxyInfoUtil.getInstance().getProxy().httpEnabled;
            proxy.httpsEnabled = MXProxyInfoUtil.getInstance().getProxy().httpsEnabled;
            proxy.socket5Enabled = MXProxyInfoUtil.getInstance().getProxy().socket5Enabled;
        }
        return proxy;
    }

    /**
     * Called on session reconnecting and from cleanup. The controller is released and
     * componentValid cleared only when a controller exists. The own roster's audio status is reset
     * to null whenever an interactor is present.
     */
    private void cleanupAudio() {
        postLogToServer("cleanupAudio mAudioController=" + audioController);
        if (audioController != null) {
            Log.w("AudioProvider", "cleanupAudio");
            AudioController.releaseInstance();
            audioController = null;
            componentValid = false;
        }
        if (sessionInteractor != null) {
            Log.d("AudioProvider", "cleanupAudio updateAudioComponentStatus to null");
            ((SessionRoster) sessionInteractor.getMyRoster()).updateAudioComponentStatus(null);
        }
    }

    /**
     * Needs initWith to have run, since it reads every value from binder properties under the
     * session's binder id. Ports are stored as longs and narrowed to int, and the roster id comes
     * from the interactor's own roster.
     */
    private AudioConfig buildAudioConfig() {
        AudioConfig cfg = new AudioConfig();
        String binderId = sessionInteractor.getBinderId();
        cfg.tpConfig.meetId = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_id");
        cfg.tpConfig.token = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_token");
        cfg.tpConfig.serverAddr = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_server_name");
        String serverUrl = binderSdk.getPropertyStringValue(binderId, "", "audio_conf_server_url");
        postLogToServer("Audio server url: " + serverUrl);
        cfg.tpConfig.serverUrl = serverUrl;
        cfg.tpConfig.rosterId = sessionInteractor.getMyRoster().getParticipantId();
        cfg.tpConfig.udpPort = (int) binderSdk.getPropertyLongValue(binderId, "", "audio_udp_port");
        cfg.tpConfig.tcpPort = (int) binderSdk.getPropertyLongValue(binderId, "", "audio_tcp_port");
        // The value is a JSON array of objects, each with availability_Zone, server_addr, port and
        // tcp_port.
        String edgeServs = binderSdk.getPropertyStringValue(binderId, "", "audio_edge_servers");
        cfg.tpConfig.zone = binderSdk.getPropertyStringValue(binderId, "", "user_zone");
        cfg.tpConfig.fingerprint = binderSdk.getPropertyStringValue(binderId, "", "fingerprint");
        Log.i("AudioProvider", "QueryAudioConfInfo and zone is " + cfg.tpConfig.zone);
        // This starts as an empty instance and is reassigned for each parsed entry. The log below
        // therefore shows the last edge server, or the empty instance when none were parsed.
        EdgeServerInfo edgeServer = new EdgeServerInfo();
        // An empty string skips parsing. If an entry is missing a key or has the wrong type, a
        // JSONException ends the loop and the catch below logs it. For example, in a three-entry
        // array with a bad second entry, only the first entry is added.
        if (!TextUtils.isEmpty(edgeServs)) {
            try {
                JSONArray edgeServsArray = new JSONArray(edgeServs);
                for (int i = 0; i < edgeServsArray.length(); i++) {
                    JSONObject server = edgeServsArray.getJSONObject(i);
                    edgeServer = new EdgeServerInfo();
                    edgeServer.avaiabilityZone = server.getString("availability_Zone");
                    edgeServer.serverAddr = server.getString("server_addr");
                    edgeServer.udpPort = server.getInt("port");
                    edgeServer.tcpPort = server.getInt("tcp_port");
                    cfg.tpConfig.addEdgeServer(edgeServer);
                }
            } catch (JSONException e) {
                Log.w("AudioProvider", "", e);
            }
        }

        // the conference token is masked so it does not end up in the logs
        String info = String.format("queryAudioConfInfo meetId=%s, token=%s, serverAddr=%s, zone=%s, rosterId=%s " +
                        "edgeServer=%s", cfg.tpConfig.meetId,
                "***", cfg.tpConfig.serverAddr, cfg.tpConfig.zone,
                cfg.tpConfig.rosterId, edgeServer);
        Log.d("AudioProvider", info);
        postLogToServer(info);
        return cfg;
    }

    /**
     * Returns true only when both the conference address and the server URL are empty; either one
     * alone lets the join go ahead. The address is read from audio_conf_address, a different
     * property from the server name that buildAudioConfig uses.
     */
    private boolean isServerInfoNotReady() {
        String serverAddress = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_conf_address");
        String serverUrl = binderSdk.getPropertyStringValue(sessionInteractor.getBinderId(), "", "audio_conf_server_url");
        postLogToServer("serverInfoNotReady(): serverAddress is " + serverAddress + ", serverUrl=" + serverUrl);
        Log.d("AudioProvider", "serverInfoNotReady(): serverAddress={}, serverUrl={}", serverAddress, serverUrl);

        return TextUtils.isEmpty(serverAddress) && TextUtils.isEmpty(serverUrl);
    }

    private void ensureAcListener() {
        // Keeps the existing listener so that every controller instance shares the same one.
        if (audioControllerEvent != null) return;

        audioControllerEvent = new AudioController.OnACEventListener() {
            @Override
            public void onACStatusNotification(AudioController audioController, AudioController.AudioSessionState state) {
                // Joining and Joined are forwarded to the event listener, and Joined is also the
                // only place that sets componentValid. Leaving only logs. Left resets
                // myAudioStatus to None, so a reconnect will not rejoin, and it fires the left
                // listener; componentValid is not changed here.
                switch (state) {
                    case Joining: {
                        Log.i("AudioProvider", "onACStatusNotification Joining");
                        if (voipEventListener != null)
                            voipEventListener.onVoipConnecting(AudioProviderImpl.this);
                    }
                    break;

                    case Joined: {
                        Log.i("AudioProvider", "onACStatusNotification Joined ");
                        postLogToServer("onACStatusNotification joined");
                        componentValid = true;
                        if (voipEventListener != null) {
                            voipEventListener.onVoipConnected(AudioProviderImpl.this);
                        }
                    }
                    break;

                    case Leaving: {
                        Log.i("AudioProvider", "onACStatusNotification leaving");
                    }
                    break;

                    case Left: {
                        Log.i("AudioProvider", "onACStatusNotification Left");
                        postLogToServer("onACStatusNotification Left");
                        myAudioStatus = Participant.VoipStatus.None;
                        notifyVoipLeft();
                    }
                    break;
                }
            }

            @Override
            public void onACMuteByHost(AudioController audioController) {
                if (voipEventListener != null) {
                    Log.d("AudioProvider", "onACMuteByHost");
                    voipEventListener.onMutedByHost(AudioProviderImpl.this);
                }
            }

            @Override
            public void onACVoiceActivityStart(AudioController audioController) {
                if (voipEventListener != null) {
                    Log.d("AudioProvider", "onACVoiceActivityStart");
                    voipEventListener.onVoiceActivityStart(AudioProviderImpl.this);
                }
            }

            @Override
            public void onACError(AudioController audioController, AudioErrorCode errorCode) {
                Log.e("AudioProvider", "onACError code=" + errorCode);
                postLogToServer("onACError code=" + errorCode);
                // The controller's code is converted with component type Audio and 0 as the second
                // argument.
                SessionError error = ErrorConverter.convert(MxSession.ComponentType.Audio,
                        0, errorCode.getValue());
                // The left listener fires before onVoipDisconnected, and only if it has not
                // already fired for its registration.
                notifyVoipLeft();
                if (voipEventListener != null) {
                    voipEventListener.onVoipDisconnected(AudioProviderImpl.this, error);
                }
            }

            @Override
            public void onACRosterNetworkInfo(AudioController audioController, AudioRosterNetwork[] rosterNetworks) {
                // A null or empty report returns without calling the listener.
                if (rosterNetworks == null || rosterNetworks.length <= 0) return;

                Log.d("AudioProvider", "onACNetworkIndication mxRosterNetworks size= " + rosterNetworks.length);

                List<VoipProvider.VoipQualityData> participantQualityDatas = new ArrayList<>();
                for (int i = 0; i < rosterNetworks.length; i++) {
                    VoipProvider.VoipQualityData participantQualityData = new VoipProvider.VoipQualityData();
                    // Entries whose SSRC maps to no participant are logged and dropped. For
                    // example, three reports with one unknown SSRC produce a list of two, and an
                    // all-unknown report sends an empty list.
                    Participant participant = sessionInteractor.getParticipantBySSRC(rosterNetworks[i].ssrc);
                    if (participant != null) {
                        participantQualityData.participant = participant;
                        // The quality is carried across by the controller quality's numeric value.
                        participantQualityData.quality = VoipProvider.VoipQuality.valueOf(rosterNetworks[i].quality.getValue());
                        participantQualityDatas.add(participantQualityData);
                    } else {
                        Log.e("AudioProvider", "onACRostersNetwork can't find the participant! ssrc=" + rosterNetworks[i].ssrc);
                    }
                }

                if (voipEventListener != null) {
                    voipEventListener.onVoipQualityUpdated(AudioProviderImpl.this, participantQualityDatas);
                }
            }

            @Override
            public void onACActiveSpeakers(AudioController audioController, long[] actSpeakertimestamps, String[] actSpeakerRosters) {
                Log.i("AudioProvider", "");
                postLogToServer("onACStreamActivedSpeakers speakers=" + Arrays.toString(actSpeakerRosters));
                // Nothing is forwarded when there are no speakers or no event listener. The log
                // line above still runs in those cases.
                if (actSpeakerRosters == null || actSpeakerRosters.length == 0 || voipEventListener == null) {
                    return;
                }
                List<Participant> activeSpeakers = new ArrayList<>(actSpeakerRosters.length);
                for (int i = 0; i < actSpeakerRosters.length; i++) {
                    // The lookup result is added even when it is null, so the list keeps the same
                    // length and order as the roster ids.
                    Participant participant = sessionInteractor.getParticipantByRosterId(actSpeakerRosters[i]);
                    activeSpeakers.add(participant);
                }
                voipEventListener.onActiveSpeakers(AudioProviderImpl.this, activeSpeakers);
            }

            @Override
            public void onACDeviceVolumeLevel(AudioController audioController, long speakerVolume, long microphoneVolume) {
                Log.i("AudioProvider", "onACDeviceVolumeLevel speaker= " + speakerVolume + " micphone=" + microphoneVolume);
            }

            @Override
            public void onACRostersUpdated(AudioController audioController, List<AudioRoster> audioRosters, long ssrc) {
                Log.d("AudioProvider", "onACRosterUpdated roster count:" + audioRosters.size() + " " + "mLiveSessionInteractor" + "=" + sessionInteractor);
                postLogToServer("onACRosterUpdated roster count:" + audioRosters.size() + " " + "mLiveSessionInteractor" + "=" + sessionInteractor);
                //notify sdkclient that roster has joined to call,may have multi-participant
                if (rosterEventListener != null) {
                    rosterEventListener.onVoipRostersUpdated(audioRosters);
                }
                for (AudioRoster r : audioRosters) {
                    if (AudioProviderImpl.this.audioController.getSSRC() == r.ssrc) {
                        postLogToServer("onACRosterUpdated selfAudio status changed r.isMuted=" + r.isMuted);
                        myAudioStatus = r.isMuted ? Participant.VoipStatus.Mute : Participant.VoipStatus.Unmute;
                        break;
                    }
                }
            }

            @Override
            public void onACRostersLeft(AudioController audioController, List<AudioRoster> audioRosters) {
                Log.d("AudioProvider", "onACRosterLeft roster" + audioRosters + " " + "mLiveSessionInteractor" + "=" + sessionInteractor);
                postLogToServer("onACRosterLeft roster" + audioRosters + " " + "mLiveSessionInteractor" + "=" + sessionInteractor);
                //when one partcipant leave,then notify joined roster
                if (rosterEventListener != null) {
                    rosterEventListener.onVoipRostersLeft(audioRosters);
                }

                for (AudioRoster r : audioRosters) {
                    if (AudioProviderImpl.this.audioController.getSSRC() == r.ssrc) {
                        postLogToServer("onACRosterLeft selfAudio status changed to left ");
                        myAudioStatus = Participant.VoipStatus.None;
                        break;
                    }
                }
            }
        };
    }

    /**
     * Every leave path calls this: the Left state, a controller error, the conference ending and
     * both quit outcomes. Clearing the listener after the call keeps the notification to one per
     * setOnLeftListener.
     */
    private void notifyVoipLeft() {
        if (leftListener != null) {
            leftListener.onVoipLeft(this);
            leftListener = null;
        }
    }

    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    @Override
    public void onSessionReconnecting() {
        postLogToServer("onSessionReconnecting ");
        cleanupAudio();
    }

    @Override
    public void onSessionReconnected() {
        postLogToServer("onSessionReconnected mMyAudioStatus=" + myAudioStatus);
        if (myAudioStatus != Participant.VoipStatus.None) {
            MxVoipProvider.VoipConfig cfg = new MxVoipProvider.VoipConfig();
            cfg.isMuted = (myAudioStatus == Participant.VoipStatus.Mute);
            joinVoip(cfg, voipEventListener, null);
        }
    }

    @Override
    public void onSessionReconnectingTimeout() {
        postLogToServer("onSessionReconnectingTimeout ");
    }

    @Override
    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor interactor) {
        Log.d("AudioProvider", "initWith sessionInteractor=" + interactor);
        this.binderSdk = binderSdk;
        sessionInteractor = interactor;
        sessionEvents = new LiveSessionEvents(this.binderSdk, sessionInteractor.getBinderId());
        sessionEvents.setOnVoiceEventCallback(new LiveSessionEvents.OnVoiceEventListener() {
            @Override
            public void onAudioConfStarted() {
                // The deferred join runs once and is then cleared. If the server info is still
                // missing, that join defers again, but pendingJoin is still set at that moment, so
                // the new deferral is not kept and the null assignment removes it. Only its 15 s
                // timer remains, and that timer fails the callback.
                postLogToServer("onAudioConfStarted");
                if (pendingJoin != null) {
                    pendingJoin.onServerReady();
                    pendingJoin = null;
                }
            }

            @Override
            public void onAudioConfUpdated() {
                postLogToServer("onAudioConfUpdated: audio server failed-over");

                quitVoip(null);
            }

            @Override
            public void onAudioConfEnded() {
                Log.w("AudioProvider", "onAudioConfEnded");
                postLogToServer("onAudioConfEnded");

                notifyVoipLeft();
            }

            @Override
            public void onAudioMutedByHost() {
                Log.i("AudioProvider", "onAudioMutedByHost audio muted by host!");
                postLogToServer("onAudioMutedByHost");
                muteSelf(null);
            }

            @Override
            public void onAudioUnmutedByHost() {
                Log.i("AudioProvider", "onAudioMutedByHost audio unmuted by host!");
                unmuteSelf(null);
            }
        });

        sessionEvents.subscribeEvents();
    }

    @Override
    public void cleanup() {
        Log.i("AudioProvider", "cleanup");
        postLogToServer("cleanup Audio Controller");
        componentValid = false;
        cleanupAudio();
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }
        myAudioStatus = Participant.VoipStatus.None;
        sessionInteractor = null;
        binderSdk = null;
    }

    @Override
    public void postLogToServer(String log) {
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog("AudioProviderImpl", log);
        } else {
            Log.w("AudioProviderImpl", log);
        }
    }

    @Override
    public void setOnLeftListener(MxVoipProvider.OnVoipLeftListener listener) {
        leftListener = listener;
    }

    @Override
    public void setOnRosterEventListener(MxVoipProvider.OnVoipRosterEventListener listener) {
        rosterEventListener = listener;
    }

    @Override
    public void joinVoip(MxVoipProvider.VoipConfig cfg, VoipProvider.OnVoipEventListener eventListener, final ApiCallback<Void> callback) {
        // if the server information isn't available yet, wait for the conference to start before joining
        Log.i("AudioProvider", "joinVoip cfg=" + cfg + " callback=" + callback);
        postLogToServer("joinVoip cfg=" + cfg.toString());
        if (isServerInfoNotReady()) {
            postLogToServer("joinVoip Server Information isn't ready, set a timer!");
            // The timer fires on the main looper after 15 * 1000 = 15000 ms. It fails the callback
            // only if this call's join has not run, then drops that join if it is still pending. A
            // later conference start will then not join.
            final boolean[] started = {false};
            // Marks the join as started so that the timer below does not fail a callback whose
            // join has already run.
            final ServerReadyCallback join = () -> {
                started[0] = true;
                joinVoip(cfg, eventListener, callback);
            };
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                postLogToServer("joinVoip timeout to get Server information");
                if (!started[0]) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(1025));
                    }
                    if (pendingJoin == join) {
                        pendingJoin = null;
                    }
                }
            }, 15 * 1000);
            // Only the first deferral is kept. A second call made while one is pending gets only
            // its timer, so its join never runs and its callback fails with 1025 after 15 s.
            if (pendingJoin == null) {
                pendingJoin = join;
            }
            return;
        }

        AudioConfig audioConfig = buildAudioConfig();
        // The event listener is replaced only when the join actually proceeds. Events from an
        // earlier controller session still reach the previous listener until then.
        voipEventListener = eventListener;
        audioConfig.bJoinMuted = cfg.isMuted;

        if (audioController == null) {
            postLogToServer("joinVoip initialize AudioController");
            initAudioController();
        }
        // The callback reports only whether the join request succeeded. The Joined state that
        // enables the component arrives separately through the shared event listener.
        audioController.joinAudio(audioConfig, buildNetworkProxy(), new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("joinVoip failed with errorCode=" + errorCode);
                if (callback != null) {
                    SessionError error = ErrorConverter.convert(MxSession.ComponentType.Audio,
                            0, errorCode.getValue());
                    callback.onFailed(error);
                }
            }
        });
    }

    @Override
    public void quitVoip(final ApiCallback<Void> callback) {
        Log.i("AudioProvider", "quitVoip mAudioController=" + audioController);
        postLogToServer("quitVoip mAudioController=" + audioController);

        // This check only logs; the quit goes ahead either way.
        if (!isComponentValid()) {
            Log.w("AudioProvider", "quitVoip failed because of invalid component");
        }
        pendingJoin = null;
        // With no controller only the pending join is dropped. Neither the callback nor the left
        // listener is invoked.
        if (audioController != null) {
            audioController.leaveAudio(new AudioController.ApiCallback() {
                @Override
                public void onSuccess() {
                    postLogToServer("quitVoip successfully");
                    notifyVoipLeft();
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        cleanup();
                    }
                }

                @Override
                public void onFailed(AudioErrorCode errorCode) {
                    postLogToServer("quitVoip failed with errorCode=" + errorCode);

                    notifyVoipLeft();
                    if (callback != null) {
                        callback.onCompleted(null);
                    } else {
                        // SDK客户端未注册callback时SDK内部自行cleanup
                        cleanup();
                    }
                }
            });
        }
    }

    @Override
    public void muteSelf(final ApiCallback<Void> callback) {
        Log.w("AudioProvider", "muteSelf callback=" + callback);

        postLogToServer("muteSelf()");
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e("AudioProvider", "muteSelf failed because of invalid component");
            postLogToServer("muteSelf failed because of invalid component");
            return;
        }
        audioController.muteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("MuteSelf successfully!");
                myAudioStatus = Participant.VoipStatus.Mute;
                if (sessionInteractor != null) {
                    if (sessionInteractor.getMyRoster() != null) {
                        Log.d("AudioProvider", "muteSelf updateAudioComponentStatus to Mute");
                        ((SessionRoster) sessionInteractor.getMyRoster()).updateAudioComponentStatus(Participant.VoipStatus.Mute);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("MuteSelf Failed with error code=" + errorCode);
                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });

    }

    @Override
    public void unmuteSelf(final ApiCallback<Void> callback) {
        Log.w("AudioProvider", "unmuteSelf mComponentValid=" + componentValid);

        postLogToServer("unmuteSelf mComponentValid=" + componentValid);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e("AudioProvider", "unmuteSelf failed because of invalid component");
            postLogToServer("unmuteSelf failed because of invalid component");
            return;
        }
        audioController.unmuteSelf(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("unmuteSelf onSuccess");
                myAudioStatus = Participant.VoipStatus.Unmute;
                if (sessionInteractor != null) {
                    if (sessionInteractor.getMyRoster() != null) {
                        Log.d("AudioProvider", "unmuteSelf updateAudioComponentStatus to Unmute");
                        ((SessionRoster) sessionInteractor.getMyRoster()).updateAudioComponentStatus(Participant.VoipStatus.Unmute);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("unmuteSelf failed with errorCode=" + errorCode);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });

    }

    @Override
    public void sendDTMF(final char dtmf, final ApiCallback<Boolean> callback) {
        Log.w("AudioProvider", "sendDTMF " + dtmf);
        postLogToServer("sendDTMF " + dtmf);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e("AudioProvider", "sendDTMF failed because of invalid component");
            return;
        }

        if (audioController == null) {
            if (callback != null) {
                Log.w("AudioProvider", "sendDTMF but mAudioController == null");
                callback.onCompleted(false);
            }
            return;
        }

        audioController.sendDTMF(dtmf, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onCompleted(false);
                }
            }
        });
    }

    @Override
    public void mutePeer(String rosterIds, final ApiCallback<Boolean> callback) {
        postLogToServer("mutePeer() rosterIds=" + rosterIds);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("mutePeer component is invalid");
            return;
        }
        audioController.mutePeer(rosterIds, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailed(null);
                }
                postLogToServer("mutePeer failed code=" + errorCode);
            }
        });
    }

    @Override
    public void unmutePeer(String rosterIds, final ApiCallback<Boolean> callback) {
        postLogToServer("unmutePeer() rosterIds=" + rosterIds);
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("unmutePeer component is invalid");
            return;
        }
        audioController.unmutePeer(rosterIds, new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailed(null);
                }
                postLogToServer("unmutePeer failed code=" + errorCode);
            }
        });
    }

    @Override
    public void muteAll(final ApiCallback<Boolean> callback) {
        postLogToServer("muteAll()");
        if (!isComponentValid()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            postLogToServer("muteAll component is invalid");
            return;
        }
        audioController.muteAll(new AudioController.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer("muteAll onSuccess");
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onFailed(AudioErrorCode errorCode) {
                postLogToServer("muteAll failed with errorCode=" + errorCode);
                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    @Override
    public Participant.VoipStatus getAudioStatus(String roster) {
        postLogToServer("getAudioStatus roster=" + roster + " mAudioController=" + audioController);
        if (audioController == null || !isComponentValid()) {
            return Participant.VoipStatus.None;
        }
        AudioController.AudioStatus status = audioController.getAudioStatusById(roster);
        switch (status) {
            case NotJoin:
                return Participant.VoipStatus.None;

            case Muted:
                return Participant.VoipStatus.Mute;

            case Unmuted:
                return Participant.VoipStatus.Unmute;
        }
        return Participant.VoipStatus.None;
    }

    @Override
    public Long getSelfSSRC() {
        if (audioController != null) return (long) audioController.getSSRC();
        return 0L;
    }

    @Override
    public void setNSStatus(boolean enable) {
        if (audioController != null) {
            Log.d("AudioProvider", "setNSStatus " + enable);
            audioController.setNSStatus(enable);
        }
    }

    @Override
    public boolean isMuted() {
        if (!isComponentValid()) {
            Log.e("AudioProvider", "isMuted failed because of invalid component");
            return true;
        }

        if (audioController != null) {
            return audioController.isMuted();
        }
        return false;
    }
}
