// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// accounts. REGISTER stores a user object whose properties the entities read; LOGIN checks the
// password against it and signs the core in; LOGOUT signs it out.
package com.belrazo.isdk.core;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class AccountRequests {
    /** email -> user id */
    private static final Map<String, String> ACCOUNTS = new HashMap<>();

    static void register(CoreServer server) {
        server.on("REGISTER", r -> {
            String email = r.data.optString("email");
            if (email.isEmpty() || ACCOUNTS.containsKey(email)) {
                throw new CoreServer.CoreError(409, "the email is empty or already registered");
            }
            String id = server.newId("user-");
            ACCOUNTS.put(email, id);
            JSONObject user = new JSONObject();
            user.put("user_id", id);
            user.put("email", email);
            user.put("first_name", r.data.optString("first_name"));
            user.put("last_name", r.data.optString("last_name"));
            user.put("name", (r.data.optString("first_name") + " " + r.data.optString("last_name")).trim());
            user.put("timezone", r.data.optString("timezone"));
            user.put("password", r.data.optString("passcode"));
            server.put(id, "", user);
            return new JSONObject().put("user_id", id);
        });
        server.on("LOGIN", r -> {
            String id = ACCOUNTS.get(r.data.optString("email"));
            JSONObject user = id == null ? null : server.get(id, "");
            if (user == null || !user.optString("password").equals(r.data.optString("password"))) {
                throw new CoreServer.CoreError(401, "invalid email or password");
            }
            r.client.signIn(id);
            return new JSONObject().put("user_id", id);
        });
        server.on("LOGOUT", r -> {
            r.client.signIn(null);
            return new JSONObject();
        });
    }
}
