/*
 * Checks that RequestCacheManager holds requests made while the SDK is started but no user is
 * signed in, and replays them in order after sign-in. The singleton queue is cleared first so
 * requests from other tests do not count. A request made after sign-in runs at once, so it comes
 * before the two replayed ones.
 */
package com.belrazo.binder.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestCacheManagerTest {

    /**
     * Builds a request whose run appends its "name" parameter to ran, so ran shows which requests
     * ran and in what order.
     */
    private static RequestCacheManager.RequestRunnable request(List<String> ran, String name) {
        return new RequestCacheManager.RequestRunnable(Collections.singletonMap("name", name)) {
            @Override
            public void run(Map<String, String> paramMap) {
                ran.add(paramMap.get("name"));
            }
        };
    }

    @Test
    public void requestsMadeSignedOutWaitAndReplayInOrder() {
        RequestCacheManager cache = RequestCacheManager.getInstance();
        // The manager is a shared singleton, so earlier requests are dropped before the counts are
        // checked.
        cache.clearRequests();
        List<String> ran = new ArrayList<>();
        ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        cache.sendOrCacheRequest(request(ran, "first"));
        cache.sendOrCacheRequest(request(ran, "second"));
        assertEquals(List.of(), ran);
        assertEquals(2, cache.getRequestsNum());

        ExampleApp.signIn(RuntimeEnvironment.getApplication(), "alonzo@example.com", "Alonzo", "Church", "lambda");
        // With a user signed in this request runs at once instead of joining the queue.
        cache.sendOrCacheRequest(request(ran, "online"));
        cache.sendAllCachedRequests();

        assertEquals(List.of("online", "first", "second"), ran);
        assertFalse(cache.hasRequest());
    }
}
