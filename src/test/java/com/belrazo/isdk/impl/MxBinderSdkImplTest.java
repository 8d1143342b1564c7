/*
 * Drives MxBinderSdk directly with raw JSON requests. After ExampleApp.startSdk, the SDK is
 * expected to be connected with no user. A request is then sent, and the JsonResponse handed to
 * its listener is inspected. The send helper collects every response for one request, so a test
 * can assert that exactly one arrived before sendRequest returned.
 */
package com.belrazo.isdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MxBinderSdkImplTest {

    private static List<JsonResponse> send(MxBinderSdk sdk, JsonRequest req) {
        List<JsonResponse> answers = new ArrayList<>();
        // requestId from the listener is ignored; tests read it back through getRequestId on the
        // response instead.
        sdk.sendRequest(req, (response, requestId) -> answers.add(response));
        return answers;
    }

    @Test
    public void initReachesConnectedAndARequestComesBackToItsListener() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        assertEquals(MxBinderSdk.ConnectionState.CONNECTED, sdk.getConnectionState());
        // Connected but not signed in, so the user state is NONE.
        assertEquals(MxBinderSdk.UserState.NONE, sdk.getUserState());

        JsonRequest req = new JsonRequest("REGISTER");
        // The id set here must come back on the response.
        req.setRequestId("req-1");
        req.addDataItem("email", "sdk-test@example.com");
        req.addDataItem("first_name", "Grace");
        req.addDataItem("passcode", "cobol");
        List<JsonResponse> answers = send(sdk, req);

        assertEquals(1, answers.size());
        assertTrue(answers.get(0).isRequestSuccess());
        assertEquals("req-1", answers.get(0).getRequestId());
        // The new user's id from the response data is used to read first_name back through the
        // SDK's property lookup.
        String userId = answers.get(0).getDatas().stringValueWithKey("user_id");
        assertEquals("Grace", sdk.getPropertyStringValue(userId, "", "first_name"));
    }

    @Test
    public void aRefusedRequestReachesItsListenerAsAnErrorWithCodeAndDescription() {
        MxBinderSdk sdk = ExampleApp.startSdk(RuntimeEnvironment.getApplication());
        JsonRequest req = new JsonRequest("NO_SUCH_REQUEST");
        req.setRequestId("req-2");
        // An unknown request type still produces exactly one response, not none.
        List<JsonResponse> answers = send(sdk, req);

        assertEquals(1, answers.size());
        assertFalse(answers.get(0).isRequestSuccess());
        assertEquals(JsonResponse.ResponseCodeType.ERROR, answers.get(0).getCodeType());
        // The refused response carries error code 404 and a non-null description.
        assertEquals(404, answers.get(0).getErrorCode());
        assertNotNull(answers.get(0).getErrorDescription());
    }
}
