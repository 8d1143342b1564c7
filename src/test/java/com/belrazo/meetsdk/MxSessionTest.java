/*
 * Exercises the meet API end to end against the example servers. startMeet signs a fresh host in
 * and starts a meet on that SDK through MxSessionCoreImpl. joinAsGuest joins the same meet through
 * the static MxSession entry points. Each test then drives one feature (joining, VoIP, video,
 * screen share, co-browse or host controls) and asserts what both sides see. Result and Events
 * record callbacks and session events as strings, so assertions compare text. Static state
 * outlives a test, so tearDown quits any session MxSessionManager holds and then force-ends the
 * host's meet.
 */
package com.belrazo.meetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.internal.MxSessionCoreImpl;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MxSessionTest {
    /**
     * Static, so every startMeet in the class gets a distinct host email (host1, host2 and so on).
     * The guest id in joinAsGuest reuses the same number.
     */
    private static int users = 0;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test and read by tearDown. A test that ends the meet itself sets it back to null
     * so tearDown does not end it again.
     */
    private MxSessionCoreImpl host;
    /** The host app's SDK, signed in by startMeet. */
    private MxBinderSdk appSdk;

    /** Records the outcome of a callback: "done" or "error CODE". */
    public static class Result<T> implements ApiCallback<T> {
        /**
         * Null until a callback runs, so asserting on it also checks that the callback fired.
         */
        public String result;
        public T value;

        @Override
        public void onCompleted(T value) {
            // value is set only on success; a failure leaves it unchanged.
            this.value = value;
            result = "done";
        }

        @Override
        public void onFailed(SessionError error) {
            // Only the error code is kept, so a failure reads as "error 404", for example.
            result = "error " + error.getErrorCode();
        }
    }

    /** Records the session events by name. */
    static class Events implements MxSession.OnSessionEventListener {
        /**
         * Entries are event names. Recording, component and lock events append their argument, as
         * in "locked true".
         */
        final List<String> names = new ArrayList<>();

        public void onSessionStartReconnecting(MxSession s) { names.add("reconnecting"); }
        public void onSessionReconnected(MxSession s) { names.add("reconnected"); }
        public void onSessionReconnectTimeout(MxSession s) { names.add("timeout"); }
        public void onRecordingStatusChanged(MxSession s, MxSession.RecordingStatus status) { names.add("recording " + status); }
        public void onComponentStarted(MxSession s, MxSession.ComponentType c) { names.add("started " + c); }
        public void onComponentStopped(MxSession s, MxSession.ComponentType c) { names.add("stopped " + c); }
        public void onParticipantJoined(MxSession s, Participant p) { names.add("joined"); }
        public void onParticipantUpdated(MxSession s, Participant p) { names.add("updated"); }
        public void onParticipantLeft(MxSession s, Participant p) { names.add("left"); }
        public void onSessionEnded(MxSession s) { names.add("ended"); }
        public void onSessionLockStateChange(boolean locked) { names.add("locked " + locked); }
    }

    /** Signs a new user in through the host app's part and starts a meet on that SDK, as the manager does. */
    MxSessionCoreImpl startMeet(Events events) {
        // Incremented before use, so the first host is host1.
        users++;
        // Also assigns appSdk. The meet runs on the SDK of this newly signed-in user.
        MxBinderSdk sdk = appSdk = ExampleApp.signIn(app, "host" + users + "@meet.example.com", "Grace", "Hopper", "cobol");
        MxSessionCoreImpl session = new MxSessionCoreImpl(app, sdk, null);
        Result<String> started = new Result<>();
        // Starts the meet with a default config. The result must be done before the session is
        // used.
        session.joinSession(new MxSessionProvider.MxSessionConfig(), started, events);
        assertEquals("done", started.result);
        // The session is marked valid only after joinSession has reported done.
        session.setSessionValid(true);
        return session;
    }

    @After
    public void tearDown() {
        // A session joined through the static MxSession methods is held by MxSessionManager. It is
        // quit first, with no callback, and only then is the host's meet ended.
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxSessionManager.getInstance().getSessionProvider().quitSession(null);
        }
        // Null when no meet was started or when the test already ended it.
        if (host != null) {
            host.forceEndSession(new Result<>());
        }
    }

    @Test
    public void joinsAMeetInEachWayAndFollowsItsParticipants() throws Exception {
        // Called before any static join method, as joinAsGuest also does.
        MxSession.initialize(app);
        Events hostEvents = new Events();
        host = startMeet(hostEvents);
        // The meet key reused by every join below.
        String key = host.getSessionId();
        assertTrue(host.isHost());
        // At first the host is the only participant.
        assertEquals(1, host.getParticipants().size());
        // an access token of the host app's signed-in user, for a join below
        Result<String> token = new Result<>();
        // The callback is adapted onto a Result so that token.value can be read at the
        // access-token join. An error keeps only its code.
        MyProfileInteractorImpl.generateAccessToken(new Interactor.Callback<String>() {
            public void onCompleted(String t) { token.onCompleted(t); }
            public void onError(int code, String message) { token.result = "error " + code; }
        });

        // with a unique id (the manager's own SDK signs in as a client user)
        Result<MxSession> joined = new Result<>();
        Events events = new Events();
        // Passes an org id and a user id, unlike joinAsGuest, which passes a null org.
        MxSession.joinSessionWithUniqueId(key, "client-1", "secret", "org-1", "user-1", "localhost", events, joined);
        assertEquals("done", joined.result);
        assertEquals(key, joined.value.getSessionId());
        // Two participants: the host and this guest.
        assertEquals(2, joined.value.getParticipants().size());
        assertFalse(((MxSessionCoreImpl) joined.value).isHost());
        // So far the host's listener has heard only the join.
        assertEquals("[joined]", hostEvents.names.toString());
        Result<Void> quit = new Result<>();
        joined.value.quitSession(quit);
        assertEquals("done", quit.result);
        // The quit reaches the host as left, appended after joined.
        assertEquals("[joined, left]", hostEvents.names.toString());
        // The guest's join and quit leave the host app's own user online.
        assertEquals(MxBinderSdk.UserState.ONLINE, appSdk.getUserState());

        // with the access token, then anonymously
        joined = new Result<>();
        // A fresh Events is passed and discarded; only the result is checked.
        MxSession.joinSessionWithAccessToken(key, token.value, "localhost", new Events(), joined);
        assertEquals("done", joined.result);
        assertEquals(2, joined.value.getParticipants().size());
        joined.value.quitSession(new Result<>());
        joined = new Result<>();
        events = new Events();
        MxSession.joinSessionAsAnonymousUser(key, "localhost", events, joined);
        assertEquals("done", joined.result);
        // getMyself is cast to SessionRoster to read the anonymous flag.
        assertTrue(((com.belrazo.binder.model.entity.SessionRoster) joined.value.getMyself()).isAnonymous());
        assertEquals(MxBinderSdk.UserState.ONLINE, appSdk.getUserState());

        // the host ends the meet: the guest hears it and the meet can no longer be joined
        Result<Void> ended = new Result<>();
        // host is cleared right after, so tearDown does not end the meet a second time.
        host.forceEndSession(ended);
        host = null;
        assertEquals("done", ended.result);
        // The anonymous guest's listener recorded nothing before the end of the meet.
        assertEquals("[ended]", events.names.toString());
        // Ending the meet also clears the session held by MxSessionManager, so tearDown skips
        // quitSession.
        assertNull(MxSessionManager.getInstance().getSessionProvider());
        Result<MxSession> late = new Result<>();
        MxSession.joinSessionAsAnonymousUser(key, "localhost", new Events(), late);
        // Joining an ended meet fails with code 404.
        assertEquals("error 404", late.result);
    }

    /** A listener that ignores every event. */
    @SuppressWarnings("unchecked")
    public static <T> T quiet(Class<T> type) {
        // Every method call returns null. That suits only listener interfaces whose methods return
        // void: a primitive return type, such as hashCode or equals, which the proxy also routes
        // to this handler, would throw.
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null);
    }

    /** A guest of the host's meet, joined through MxSession with a unique id. */
    MxSession joinAsGuest(Events events) throws Exception {
        // Called here so a test can join without initializing MxSession itself.
        MxSession.initialize(app);
        Result<MxSession> joined = new Result<>();
        // The org is null, and the unique id is built from the current users count, so each guest
        // id matches its host's number.
        MxSession.joinSessionWithUniqueId(host.getSessionId(), "client-1", "secret", null, "guest" + users, "localhost", events, joined);
        assertEquals("done", joined.result);
        // The joined session, which callers may cast to MxSessionCoreImpl.
        return joined.value;
    }

    @Test
    public void talksOverVoipAndMutesPeers() throws Exception {
        host = startMeet(new Events());
        MxSession guest = joinAsGuest(new Events());
        Result<VoipProvider> voip = new Result<>();
        // Joining with true starts the guest muted, as the next assertions show.
        guest.joinAudioWithVoip(true, quiet(VoipProvider.OnVoipEventListener.class), voip);
        assertEquals("done", voip.result);
        assertTrue(voip.value.isMuted());
        assertEquals(Participant.VoipStatus.Mute, guest.getMyself().getVoipStatus());
        // Index 1 is the guest in the host's participant list; index 0 is the host.
        Participant guestSeen = host.getParticipants().get(1);
        assertEquals(Participant.VoipStatus.Mute, guestSeen.getVoipStatus());
        Result<VoipProvider> again = new Result<>();
        guest.joinAudioWithVoip(false, quiet(VoipProvider.OnVoipEventListener.class), again);
        // A second VoIP join on the same session is refused with code 1026.
        assertEquals("error 1026", again.result);

        Result<Void> unmuted = new Result<>();
        voip.value.unmuteSelf(unmuted);
        assertEquals("done", unmuted.result);
        assertFalse(voip.value.isMuted());
        // The host's entry for the guest follows the unmute with no further call.
        assertEquals(Participant.VoipStatus.Unmute, guestSeen.getVoipStatus());
        ((MxSessionCoreImpl) guest).sendDtmfCode('5');

        // the host, not in VoIP, mutes the guest through the meet server
        Result<Void> muted = new Result<>();
        // subList(1, 2) selects only the guest.
        host.mutePeers(host.getParticipants().subList(1, 2), muted);
        assertEquals("done", muted.result);
        // The host's mute reaches the guest's own VoIP provider as well as the host's entry for
        // the guest.
        assertTrue(voip.value.isMuted());
        assertEquals(Participant.VoipStatus.Mute, guestSeen.getVoipStatus());
        Result<Void> all = new Result<>();
        host.muteAllPeers(all);
        assertEquals("done", all.result);
    }

    /** Records the video tracks a provider reports. */
    static VideoProvider.OnVideoEventListener trackList(List<VideoTrack> tracks) {
        // Tracks are added on arrival and removed by equality, so the list mirrors the provider's
        // live tracks in arrival order.
        return new VideoProvider.OnVideoEventListener() {
            public void onVideoTrackAdded(VideoProvider provider, VideoTrack track) { tracks.add(track); }
            public void onVideoTrackRemoved(VideoProvider provider, VideoTrack track) { tracks.remove(track); }
            public void onVideoDisconnected(VideoProvider provider, SessionError error) { }
        };
    }

    @Test
    public void showsVideoTracksOnARenderView() throws Exception {
        host = startMeet(new Events());
        MxSession guest = joinAsGuest(new Events());
        List<VideoTrack> tracks = new ArrayList<>();
        Result<VideoProvider> video = new Result<>();
        // The host joins video first, so its first track is its own local one.
        host.joinVideo(trackList(tracks), video);
        assertEquals("done", video.result);
        assertEquals(1, tracks.size());
        VideoTrack mine = tracks.get(0);
        assertEquals(VideoTrack.VideoTrackType.Local, mine.getType());
        assertEquals(host.getMyself().getParticipantId(), mine.getSender().getParticipantId());

        // the guest joins the video: each sees the other's track
        List<VideoTrack> guestTracks = new ArrayList<>();
        Result<VideoProvider> guestVideo = new Result<>();
        guest.joinVideo(trackList(guestTracks), guestVideo);
        assertEquals("done", guestVideo.result);
        // The guest's join adds a remote track to the host's list at index 1.
        assertEquals(2, tracks.size());
        assertEquals(VideoTrack.VideoTrackType.Remote, tracks.get(1).getType());
        assertEquals(guest.getMyself().getParticipantId(), tracks.get(1).getSender().getParticipantId());
        assertEquals(2, guestTracks.size());
        // The guest's list also holds two tracks, with the host's at index 1.
        assertEquals(host.getMyself().getParticipantId(), guestTracks.get(1).getSender().getParticipantId());

        RenderViewGroup view = new RenderViewGroup(app);
        // Each track attached to the same view adds a child; detach removes only that track's
        // child.
        mine.attach(view, VideoTrack.VideoQuality.HD);
        tracks.get(1).attach(view, VideoTrack.VideoQuality.HD);
        assertEquals(2, view.getChildCount());
        mine.detach(view);
        assertEquals(1, view.getChildCount());
        Result<Void> quit = new Result<>();
        guestVideo.value.quitVideo(quit);
        assertEquals("done", quit.result);
        // Quitting the guest's video removes its track from the host's list through
        // onVideoTrackRemoved.
        assertEquals(1, tracks.size());
        // quit is reused here, and its result is not checked again.
        video.value.quitVideo(quit);
    }

    @Test
    public void sharesTheScreenAndViewsAShare() throws Exception {
        Events hostEvents = new Events();
        host = startMeet(hostEvents);
        MxSession guest = joinAsGuest(new Events());
        Result<ScreenShareProvider> sharing = new Result<>();
        // Started with a null first argument and a silent listener. The guest sees the share as a
        // started component without joining it.
        host.startScreenShare(null, quiet(ScreenShareProvider.OnScreenShareEventListener.class), sharing);
        assertEquals("done", sharing.result);
        assertTrue(guest.isComponentStarted(MxSession.ComponentType.ScreenShare));

        Result<ScreenShareProvider> viewing = new Result<>();
        guest.joinScreenShare(quiet(ScreenShareProvider.OnScreenShareEventListener.class), viewing);
        assertEquals("done", viewing.result);
        // The viewer has an attendee view once joined.
        assertNotNull(viewing.value.getAttendeeView());

        sharing.value.quitShare(new Result<>());
        // Quitting the share clears the component on the guest and drops its provider, so
        // getScreenShareProvider returns null.
        assertFalse(guest.isComponentStarted(MxSession.ComponentType.ScreenShare));
        assertNull(((MxSessionCoreImpl) guest).getScreenShareProvider());
    }

    @Test
    public void startsAndJoinsACoBrowse() throws Exception {
        host = startMeet(new Events());
        MxSession guest = joinAsGuest(new Events());
        Result<CoBrowseProvider> started = new Result<>();
        // Errors are ignored; only the result callback is checked.
        host.startCoBrowse(new CoBrowseProvider.Config(), error -> { }, started);
        assertEquals("done", started.result);
        assertTrue(guest.isComponentStarted(MxSession.ComponentType.CoBrowse));
        // Co-browse counts as its own component, not as screen share.
        assertFalse(guest.isComponentStarted(MxSession.ComponentType.ScreenShare));

        Result<CoBrowseProvider> joined = new Result<>();
        guest.joinCoBrowse(new CoBrowseProvider.Config(), error -> { }, joined);
        assertEquals("done", joined.result);
        Result<CoBrowseProvider> twice = new Result<>();
        guest.joinCoBrowse(new CoBrowseProvider.Config(), error -> { }, twice);
        // A second co-browse join by the same guest is refused with code 2050.
        assertEquals("error 2050", twice.result);
    }

    @Test
    public void theHostHandsOverLocksExpelsInvitesAndRecords() throws Exception {
        Events hostEvents = new Events();
        host = startMeet(hostEvents);
        Events guestEvents = new Events();
        MxSessionCoreImpl guest = (MxSessionCoreImpl) joinAsGuest(guestEvents);
        // The host's roster entry for the guest, used for the hand-overs and the expel below.
        Participant guestRoster = host.getParticipants().get(1);

        // setPresenterTo and setHostTo take no callback, so the flags on both sides are checked
        // right after.
        host.setPresenterTo(guestRoster);
        assertTrue(guest.isPresenter());
        assertFalse(host.isPresenter());
        host.setHostTo(guestRoster);
        assertTrue(guest.isHost());
        assertFalse(host.isHost());
        Result<Void> refused = new Result<>();
        guest.reclaimHost(refused);
        // The guest, now host, cannot reclaim the role (403), while the participant who handed it
        // over can.
        assertEquals("error 403", refused.result);
        Result<Void> reclaimed = new Result<>();
        host.reclaimHost(reclaimed);
        assertEquals("done", reclaimed.result);
        assertTrue(host.isHost());
        assertFalse(guest.isHost());

        // a guest cannot lock; the host locks and the guest hears it
        Outcome<Void> guestLock = new Outcome<>();
        // lockMeet takes the Outcome callback type rather than Result.
        guest.lockMeet(guestLock);
        assertEquals("error 403", guestLock.result);
        Outcome<Void> locked = new Outcome<>();
        host.lockMeet(locked);
        assertEquals("done", locked.result);
        assertTrue(guest.isMeetLocked());
        // contains, not equals, because the guest's list also holds earlier events.
        assertTrue(guestEvents.names.contains("locked true"));

        Result<Void> invited = new Result<>();
        // The invitation goes by email only; the other recipient lists and options are null.
        host.inviteToMeet(null, null, null, java.util.Collections.singletonList("ann@example.com"), null, null, "join us", invited);
        assertEquals("done", invited.result);

        Result<String> recording = new Result<>();
        host.startRecording(recording);
        assertEquals("done", recording.result);
        assertEquals(MxSession.RecordingStatus.Started, guest.getRecordingStatus());
        Result<String> twice = new Result<>();
        host.startRecording(twice);
        // A second start while recording is refused with code 1793.
        assertEquals("error 1793", twice.result);
        // One Result is reused across pause, resume and stop, so only the final result is checked.
        // The status is read after each step instead.
        Result<Void> step = new Result<>();
        host.pauseRecording(step);
        assertEquals(MxSession.RecordingStatus.Paused, host.getRecordingStatus());
        host.resumeRecording(step);
        assertEquals(MxSession.RecordingStatus.Started, host.getRecordingStatus());
        host.stopRecording(step);
        assertEquals("done", step.result);
        // Stopping returns the guest's view to None.
        assertEquals(MxSession.RecordingStatus.None, guest.getRecordingStatus());
        Result<Void> guestPause = new Result<>();
        guest.pauseRecording(guestPause);
        // A pause from the guest after the stop fails with code 1795.
        assertEquals("error 1795", guestPause.result);

        Outcome<Void> expelled = new Outcome<>();
        // expelUser takes the roster entry as a SessionRoster.
        host.expelUser((com.belrazo.binder.model.entity.SessionRoster) guestRoster, expelled);
        assertEquals("done", expelled.result);
        assertEquals(1, host.getParticipants().size());
        // The expel reaches the host as left, and the participant count drops to one.
        assertTrue(hostEvents.names.contains("left"));
    }
}
