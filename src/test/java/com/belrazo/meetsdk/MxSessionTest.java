package com.belrazo.meetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belrazo.binder.model.interactor.Interactor;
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
    private static int users = 0;
    private final Application app = RuntimeEnvironment.getApplication();
    private MxSessionCoreImpl host;

    /** Records the outcome of a callback: "done" or "error CODE". */
    static class Result<T> implements ApiCallback<T> {
        String result;
        T value;

        @Override
        public void onCompleted(T value) {
            this.value = value;
            result = "done";
        }

        @Override
        public void onFailed(SessionError error) {
            result = "error " + error.getErrorCode();
        }
    }

    /** Records the session events by name. */
    static class Events implements MxSession.OnSessionEventListener {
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
        users++;
        MxBinderSdk sdk = ExampleApp.signIn(app, "host" + users + "@meet.example.com", "Grace", "Hopper", "cobol");
        MxSessionCoreImpl session = new MxSessionCoreImpl(app, sdk, null);
        Result<String> started = new Result<>();
        session.joinSession(new MxSessionProvider.MxSessionConfig(), started, events);
        assertEquals("done", started.result);
        session.setSessionValid(true);
        return session;
    }

    @After
    public void tearDown() {
        if (MxSessionManager.getInstance().getSessionProvider() != null) {
            MxSessionManager.getInstance().getSessionProvider().quitSession(null);
        }
        if (host != null) {
            host.forceEndSession(new Result<>());
        }
    }

    @Test
    public void joinsAMeetInEachWayAndFollowsItsParticipants() throws Exception {
        MxSession.initialize(app);
        Events hostEvents = new Events();
        host = startMeet(hostEvents);
        String key = host.getSessionId();
        assertTrue(host.isHost());
        assertEquals(1, host.getParticipants().size());
        // an access token of the host app's signed-in user, for a join below
        Result<String> token = new Result<>();
        MyProfileInteractorImpl.generateAccessToken(new Interactor.Callback<String>() {
            public void onCompleted(String t) { token.onCompleted(t); }
            public void onError(int code, String message) { token.result = "error " + code; }
        });

        // with a unique id (the manager's own SDK signs in as a client user)
        Result<MxSession> joined = new Result<>();
        Events events = new Events();
        MxSession.joinSessionWithUniqueId(key, "client-1", "secret", "org-1", "user-1", "localhost", events, joined);
        assertEquals("done", joined.result);
        assertEquals(key, joined.value.getSessionId());
        assertEquals(2, joined.value.getParticipants().size());
        assertFalse(((MxSessionCoreImpl) joined.value).isHost());
        assertEquals("[joined]", hostEvents.names.toString());
        Result<Void> quit = new Result<>();
        joined.value.quitSession(quit);
        assertEquals("done", quit.result);
        assertEquals("[joined, left]", hostEvents.names.toString());

        // with the access token, then anonymously
        joined = new Result<>();
        MxSession.joinSessionWithAccessToken(key, token.value, "localhost", new Events(), joined);
        assertEquals("done", joined.result);
        assertEquals(2, joined.value.getParticipants().size());
        joined.value.quitSession(new Result<>());
        joined = new Result<>();
        events = new Events();
        MxSession.joinSessionAsAnonymousUser(key, "localhost", events, joined);
        assertEquals("done", joined.result);
        assertTrue(((com.belrazo.binder.model.entity.SessionRoster) joined.value.getMyself()).isAnonymous());

        // the host ends the meet: the guest hears it and the meet can no longer be joined
        Result<Void> ended = new Result<>();
        host.forceEndSession(ended);
        host = null;
        assertEquals("done", ended.result);
        assertEquals("[ended]", events.names.toString());
        assertNull(MxSessionManager.getInstance().getSessionProvider());
        Result<MxSession> late = new Result<>();
        MxSession.joinSessionAsAnonymousUser(key, "localhost", new Events(), late);
        assertEquals("error 404", late.result);
    }
}
