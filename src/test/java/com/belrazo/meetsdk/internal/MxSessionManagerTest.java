/*
 * Checks MxSessionManager's join guards and timeout. Joins missing a domain or a unique id fail at
 * once with code 2. While an anonymous app join is pending, any other join fails with 258. The
 * pending join fails with 4 after thirty seconds of main-looper time and leaves no session
 * provider. Result records the callback as "done" or "error <code>".
 */
package com.belrazo.meetsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.SessionError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MxSessionManagerTest {

    static class Result implements ApiCallback<MxSession> {
        /**
         * The value stays null until a callback arrives, which is how the test tells a pending
         * join from a finished one.
         */
        String result;

        public void onCompleted(MxSession session) { result = "done"; }
        public void onFailed(SessionError error) { result = "error " + error.getErrorCode(); }
    }

    @Test
    public void joinsAreGuardedAndTimeOutAfterThirtySeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MxSessionManager manager = MxSessionManager.getInstance();
        manager.initialize(app);
        Result noDomain = new Result();
        manager.joinSessionWithAccessToken("123", "token", "", null, noDomain);
        // Both guard failures arrive before any looper time passes, so they are reported
        // synchronously.
        assertEquals("error 2", noDomain.result);
        Result noUniqueId = new Result();
        manager.joinWithUniqueId("123", "client", "secret", null, "", "localhost", null, noUniqueId);
        assertEquals("error 2", noUniqueId.result);

        // an app SDK that never connects: the join waits, a second join is refused, then it times out
        Result waiting = new Result();
        manager.joinSessionAsAnonymousForApp(app, "123", SdkFactory.createBinderSdk(),
                new MxSessionProvider.MxSessionConfig(), null, waiting);
        Result second = new Result();
        // A join of a different kind is refused too, so the guard covers any join while one is
        // pending.
        manager.joinSessionAsAnonymousUser("123", "localhost", null, second);
        assertEquals("error 258", second.result);
        Result again = new Result();
        manager.joinSessionAsAnonymousForApp(app, "123", SdkFactory.createBinderSdk(),
                new MxSessionProvider.MxSessionConfig(), null, again);
        assertEquals("error 258", again.result);
        assertNull(waiting.result);
        // Robolectric's main looper only moves when advanced. After 29 seconds the timeout has not
        // fired, and one more second, 30 in all, delivers error 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(waiting.result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("error 4", waiting.result);
        assertNull(manager.getSessionProvider());
    }
}
