// Stand-in for the SDK's native core (libmxisdkcore) and the server behind it, neither of which can
// be had here. Requests go to CoreServer, which keeps in memory what they write (objects and their
// items, each a property map); the property getters read the same maps, so an entity reads back
// what a call wrote (a binder's own member and user binder as the signed-in user sees them). Every answer is given synchronously: RESPONSE_SUCCESS with the request_id and
// data, RESPONSE_FAILED with a detail_code and description for what it cannot serve. This side
// keeps the response listeners and pushes the connection state (NETWORK_STATE_CONNECTED) and the
// user state to their subscriptions.
package com.belrazo.isdk.core;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.protocol.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MxBinderSdkCoreWrapper implements MxBinderSdkCore {
    private final CoreServer server = CoreServer.SERVER;
    private final Map<String, OnCoreResponseListener> listeners = new HashMap<>();
    private String userStateRequestId;
    private String userId;
    private final String clientId = CoreServer.SERVER.newId("client-");
    /** The app's context and the domain from init, for the handlers that need them. */
    Context context;
    String domainUrl;

    @Override
    public boolean init(Context context, BinderSdkConfig config) {
        this.context = context;
        this.domainUrl = config == null ? null : config.domainUrl;
        return config != null;
    }

    @Override
    public void cleanup() {
        listeners.clear();
    }

    @Override
    public void registerOnResponseListener(String requestId, OnCoreResponseListener listener) {
        listeners.put(requestId, listener);
    }

    @Override
    public void unregisterOnResponseListener(String requestId) {
        listeners.remove(requestId);
    }

    @Override
    public CoreRequestResult sendRequest(JsonRequest request, boolean bytes) {
        String requestId = request.getRequestId();
        try {
            CoreServer.Request req = new CoreServer.Request(new JSONObject(request.toString()), this);
            Object data;
            if ("SUBSCIBE_NETWORK_STATE".equals(req.type)) {
                data = new JSONObject();
                push(requestId, new JSONObject().put("state", "NETWORK_STATE_CONNECTED"));
            } else if ("SUBSCRIBE_USER_STATE".equals(req.type)) {
                data = new JSONObject();
                userStateRequestId = requestId;
                signIn(userId);
            } else {
                data = server.handle(req);
            }
            if (req.pending) {
                return result(CoreRetCode.PENDING, answer("RESPONSE_PENDING", requestId, data));
            }
            return result(CoreRetCode.SUCCESS, answer("RESPONSE_SUCCESS", requestId, data));
        } catch (CoreServer.CoreError e) {
            try {
                JSONObject json = answer("RESPONSE_FAILED", requestId, null);
                json.put("error", new JSONObject().put("detail_code", e.code).put("description", e.getMessage()));
                return result(CoreRetCode.ERROR, json);
            } catch (JSONException je) {
                throw new IllegalStateException(je);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the signed-in user (null = signed out) and pushes the user state to its subscription. */
    void signIn(String id) throws JSONException {
        userId = id;
        JSONObject state = new JSONObject();
        state.put("state", userId == null ? "USER_STATE_NONE" : "USER_STATE_ONLINE");
        if (userId != null) {
            state.put("user_id", userId);
        }
        push(userStateRequestId, state);
    }

    /** The signed-in user's id, or null when signed out. */
    String userId() {
        return userId;
    }

    /** Sends a RESPONSE_SUCCESS with the data to the listener registered for the request id. */
    void push(String requestId, JSONObject data) throws JSONException {
        send(requestId, answer("RESPONSE_SUCCESS", requestId, data));
    }

    /** Sends a later answer (RESPONSE_PENDING, _SUCCESS or _FAILED) to a request's listener. */
    void send(String requestId, JSONObject answer) {
        OnCoreResponseListener l = requestId == null ? null : listeners.get(requestId);
        if (l != null) {
            l.onResponse(answer.toString(), requestId);
        }
    }

    static JSONObject answer(String code, String requestId, Object data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("request_id", requestId);
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }

    private static CoreRequestResult result(final CoreRetCode code, final JSONObject json) {
        final String text = json.toString();
        return new CoreRequestResult() {
            @Override
            public CoreRetCode getCode() {
                return code;
            }

            @Override
            public String getResponse() {
                return text;
            }
        };
    }

    @Override
    public void setReachabilityNetworkStatus(int status) {
    }

    @Override
    public void setIcalParserImpl(IcalParser parser) {
    }

    @Override
    public void setMxBinderSdbDbImpl(MxBinderSDKDB db) {
    }

    @Override
    public void reconnectWithProxy(boolean enable, boolean http, boolean socks5, boolean https, boolean succeeded,
                                   int tries, String host, int port, boolean auth, String user, String pass) {
    }

    /** Who this client (this core, one device) is to the server. */
    String clientId() {
        return clientId;
    }

    private Object value(String objectId, String itemId, String key) {
        Object own = BinderRequests.seenBy(server, userId, objectId, itemId, key);
        if (own == null) {
            own = TodoRequests.seenBy(server, userId, objectId, itemId, key);
        }
        if (own != null) {
            // a binder's own view (the signed-in user's member, user binder and todo lists) is per user
            return own;
        }
        JSONObject p = server.get(objectId, itemId);
        if ("is_myself".equals(key) && p != null && p.has("client")) {
            // an item of several clients (a meet roster) is "myself" only to the client it names
            return clientId().equals(p.optString("client"));
        }
        return p == null ? null : p.opt(key);
    }

    @Override
    public boolean getPropertyBoolValue(String objectId, String itemId, String key) {
        Object v = value(objectId, itemId, key);
        if (v == null && "is_myself".equals(key)) {
            // Seen from the signed-in user: an item (e.g. a binder member) holding the user's id.
            v = userId != null && userId.equals(value(objectId, itemId, "user_id"));
        }
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    @Override
    public String getPropertyStringValue(String objectId, String itemId, String key) {
        Object v = value(objectId, itemId, key);
        return v == null ? "" : v.toString();
    }

    @Override
    public long getPropertyLongValue(String objectId, String itemId, String key) {
        Object v = value(objectId, itemId, key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getPropertyIntValue(String objectId, String itemId, String key) {
        return (int) getPropertyLongValue(objectId, itemId, key);
    }

    @Override
    public ArrayList<String> getPropertyStringArrayValue(String objectId, String itemId, String key) {
        Object v = value(objectId, itemId, key);
        ArrayList<String> list = new ArrayList<>();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                list.add(a.optString(i));
            }
        }
        return list;
    }
}
