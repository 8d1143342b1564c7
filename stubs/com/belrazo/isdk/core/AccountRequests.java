// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// accounts. REGISTER (and REGISTER_USER_WITH_VERIFICATION_CODE, REGISTER_LOCAL_USER_WITH_QR_TOKEN,
// REGISTER_USER_WITH_GOOGLE_JWT/APPLE_JWT, which answer an access token) stores a user object whose
// properties the entities read; an invitation token joins the new user to its org, a QR token makes
// a relation with the token's owner. LOGIN checks the credentials against it (a password, a
// verification code, a Google or Apple JWT, an invitation token) and signs the core in; LOGOUT and
// LOGOUT_WITH_NOFITICATION sign it out; DELETE_MY_ACCOUNT removes the user.
// What the server mails or texts is kept in the outbox (object "outbox", items of kind "mails": to,
// subject, and the code or token it carries): VERIFY_EMAIL and the RESEND_*_VERIFICATION_CODE_*
// send a code, which VERIFY_*_CODE, the registrations, RESET_PASSWORD, LOOKUP_ORG_BY_EMAIL_SMS and
// DELETE_MY_ACCOUNT check (a wrong one is refused with 400); RESET_PASSWORD without a password, the
// RESEND_INVITATION_*, RESEND_VERIFY_EMAIL and RESEND_BOARD_VIEW_TOKEN send a token that later
// requests read (RESET_PASSWORD with a token, DECODE_TOKEN, ANONYMOUS_QUERY_GROUP_BY_TOKEN, LOGIN).
// CONTACT_US is kept as an item of kind "contact_us" of the object "support". A binder's access
// token is the "token" of one of its view tokens (BinderRequests gives it one, with the user who
// made it as the actor); READ_BOARD_BY_ACCESS_TOKEN, RESEND_BOARD_VIEW_TOKEN and
// DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN read it. Access tokens of users are GET_ACCESS_TOKEN's
// (MeetRequests). QR tokens (CREATE_QR_TOKEN) are kept on the user, org invitation tokens
// (CREATE_UPDATE_INVITATION_TOKEN) on the org; CREATE_JWT signs nothing (alg "none"). An anonymous
// user (GET_ANOYMOUS_USER) is a user object marked is_anonymous.
// Sign-in services are not rebuilt: a Google or Apple JWT is read plainly (its middle part, base64url
// JSON, gives the email and names) with no signature check, a Play integrity token is accepted as
// given, and a non-empty facebook, google_v3, weibo or Tencent token signs in that service's account
// (made on first use). There is no AI server (GET_AI_TOKEN is refused with 400). A site's settings are the
// object named by its domain (the domain option, else the core's): "password_rule", the SSO
// identity providers (items of kind "idps") and short urls (items of kind "short_urls": url,
// redirect_url).
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AccountRequests {
    /** email or phone number -> user id */
    private static final Map<String, String> ACCOUNTS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** LOGIN types of the outside sign-in services */
    private static final List<String> SERVICES = Arrays.asList("facebook", "google_v3", "weibo", "Tencent");
    static final String OUTBOX = "outbox";
    static final String SUPPORT = "support";

    static void register(CoreServer server) {
        server.on("REGISTER", r -> {
            if (r.data.has("verification_code")) {
                checkCode(server, r.data.optString("email"), r.data.optString("verification_code"));
            }
            String id = newUser(server, r.data);
            if (!r.data.has("invitation_token")) {
                return new JSONObject().put("user_id", id);
            }
            // Registered with an invitation: in its org, with an access token to sign in with.
            return joined(server, r, id).put("user_id", id);
        });
        server.on("LOGIN", r -> {
            String id = userOf(server, r.data);
            r.client.signIn(id);
            return new JSONObject().put("user_id", id);
        });
        server.on("LOGOUT", r -> {
            r.client.signIn(null);
            return new JSONObject();
        });
        server.on("LOGOUT_WITH_NOFITICATION", r -> server.handler("LOGOUT").handle(r));
        registerCodes(server);
        registerRegistrations(server);
        registerPasswords(server);
        registerTokens(server);
        registerLookups(server);
    }

    private static void registerCodes(CoreServer server) {
        server.on("VERIFY_EMAIL", r -> {
            sendCode(server, r.data.optString("email"), "register");
            return new JSONObject();
        });
        server.on("VERIFY_EMAIL_CODE", r -> {
            checkCode(server, r.data.optString("email"), r.data.optString("verification_code"));
            return new JSONObject();
        });
        CoreServer.Handler resend = r -> {
            String address = address(r.data);
            if (address.isEmpty() && !r.data.optString("user_id").isEmpty()) {
                JSONObject user = user(server, r.data.optString("user_id"));
                address = r.type.endsWith("_SMS") ? user.optString("phone_number") : user.optString("email");
            }
            sendCode(server, address, r.data.optString("action"));
            return new JSONObject();
        };
        server.on("RESEND_LOCAL_VERIFICATION_CODE_EMAIL", resend);
        server.on("RESEND_LOCAL_VERIFICATION_CODE_SMS", resend);
        server.on("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS", r -> {
            if (address(r.data).isEmpty()) {
                throw new CoreServer.CoreError(400, "no email or phone number");
            }
            for (String key : new String[]{"email", "phone_number"}) {
                if (!r.data.optString(key).isEmpty()) {
                    sendCode(server, r.data.optString(key), "");
                }
            }
            return new JSONObject();
        });
        CoreServer.Handler verifyLocal = r -> {
            String address = address(r.data);
            checkCode(server, address, r.data.optString("verification_code"));
            String userId = r.data.optString("user_id").isEmpty() ? ACCOUNTS.get(address) : r.data.optString("user_id");
            String[] member = orgMember(server, userId);
            JSONObject answer = new JSONObject();
            if (member != null) {
                answer.put("org_id", member[0]).put("group_user_item_id", member[1]);
            }
            return answer;
        };
        server.on("VERIFY_LOCAL_EMAIL_CODE", verifyLocal);
        server.on("VERIFY_LOCAL_SMS_CODE", verifyLocal);
    }

    private static void registerRegistrations(CoreServer server) {
        CoreServer.Handler withCode = r -> {
            checkCode(server, address(r.data), r.data.optString("verification_code"));
            return joined(server, r, newUser(server, r.data));
        };
        server.on("REGISTER_USER_WITH_VERIFICATION_CODE", withCode);
        server.on("REGISTER_LOCAL_USER_WITH_QR_TOKEN", r -> {
            if (r.data.has("verification_code")) {
                return withCode.handle(r);
            }
            return joined(server, r, newUser(server, r.data));
        });
        CoreServer.Handler withJwt = r -> {
            String key = r.type.contains("GOOGLE") ? "google_jwt" : "apple_jwt";
            JSONObject claims = jwtClaims(r.data.optString(key));
            if (claims.optString("email").isEmpty()) {
                throw new CoreServer.CoreError(400, "the JWT names no email");
            }
            JSONObject values = new JSONObject(r.data.toString()).put("email", claims.optString("email"));
            for (String[] name : new String[][]{{"first_name", "given_name"}, {"last_name", "family_name"}, {"full_name", "name"}}) {
                if (!values.has(name[0]) && claims.has(name[1])) {
                    values.put(name[0], claims.optString(name[1]));
                }
            }
            return joined(server, r, newUser(server, values));
        };
        server.on("REGISTER_USER_WITH_GOOGLE_JWT", withJwt);
        server.on("REGISTER_USER_WITH_APPLE_JWT", withJwt);
        CoreServer.Handler verifyJwt = r -> {
            String key = r.type.contains("GOOGLE") ? "google_jwt" : "apple_jwt";
            return membership(server, ACCOUNTS.get(jwtClaims(r.data.optString(key)).optString("email")));
        };
        server.on("VERIFY_LOCAL_GOOGLE_JWT", verifyJwt);
        server.on("VERIFY_LOCAL_APPLE_JWT", verifyJwt);
        server.on("VERIFY_GOOGLE_PLAY_INTEGRITY_TOKEN", r -> {
            if (r.data.optString("token").isEmpty()) {
                throw new CoreServer.CoreError(400, "no integrity token");
            }
            return new JSONObject().put("content", r.data.optString("token"));
        });
        server.on("DELETE_MY_ACCOUNT", r -> {
            String address = address(r.data);
            checkCode(server, address, r.data.optString("verification_code"));
            String userId = ACCOUNTS.get(address);
            if (userId == null) {
                throw new CoreServer.CoreError(404, "no account for " + address);
            }
            String[] member = orgMember(server, userId);
            if (member != null) {
                server.delete(member[0], member[1]);
            }
            JSONObject user = server.remove(userId, "");
            ACCOUNTS.remove(user.optString("email"));
            ACCOUNTS.remove(user.optString("phone_number"));
            if (userId.equals(r.client.userId())) {
                r.client.signIn(null);
            }
            return new JSONObject();
        });
    }

    private static void registerPasswords(CoreServer server) {
        server.on("GET_PASSWORD_RULE", r -> {
            JSONObject site = server.get(site(r), "");
            JSONObject rule = site == null ? null : site.optJSONObject("password_rule");
            return new JSONObject().put("rule", rule == null ? new JSONObject() : rule);
        });
        server.on("RESET_PASSWORD", r -> {
            String userId;
            if (!r.data.has("password")) {
                // The first step: a link with a reset token is mailed to the account.
                userId = ACCOUNTS.get(r.data.optString("email"));
                if (userId == null) {
                    throw new CoreServer.CoreError(404, "no account for " + r.data.optString("email"));
                }
                mail(server, r.data.optString("email"), "reset_password", new JSONObject()
                        .put("token", server.newId("reset-")).put("user_id", userId));
                return new JSONObject();
            }
            if (r.data.has("token")) {
                JSONObject mail = tokenMail(server, r.data.optString("token"), "reset_password");
                mail.put("used", true);
                userId = mail.optString("user_id");
            } else {
                checkCode(server, address(r.data), r.data.optString("verification_code"));
                userId = ACCOUNTS.get(address(r.data));
            }
            if (userId == null || server.get(userId, "") == null) {
                throw new CoreServer.CoreError(404, "no such account");
            }
            if (r.data.optString("password").isEmpty()) {
                throw new CoreServer.CoreError(400, "the new password is empty");
            }
            server.put(userId, "", new JSONObject().put("password", r.data.optString("password")));
            return new JSONObject();
        });
        server.on("READ_SSO_OPTIONS", r -> {
            JSONArray idps = new JSONArray();
            for (String id : server.items(site(r), "idps")) {
                JSONObject idp = server.get(site(r), id);
                idps.put(new JSONObject().put("idp_name", idp.optString("idp_name")).put("idp_id", idp.optString("idp_id"))
                        .put("idp_roles", idp.optJSONArray("idp_roles")));
            }
            return new JSONObject().put("idps", idps);
        });
        server.on("CONTACT_US", r -> {
            if (r.data.optString("email").isEmpty() || r.data.optString("message").isEmpty()) {
                throw new CoreServer.CoreError(400, "no email or message");
            }
            server.add(SUPPORT, "contact_us", new JSONObject().put("email", r.data.optString("email"))
                    .put("name", r.data.optString("name")).put("message", r.data.optString("message"))
                    .put("domain", site(r)).put("created_time", System.currentTimeMillis()));
            return new JSONObject();
        });
    }

    private static void registerTokens(CoreServer server) {
        server.on("CREATE_QR_TOKEN", r -> {
            user(server, r.objectId);
            String token = server.newId("qr-");
            server.put(r.objectId, "", new JSONObject().put("qr_token", token));
            return new JSONObject().put("qr_token", token);
        });
        server.on("CREATE_UPDATE_INVITATION_TOKEN", r -> {
            if (r.objectId.isEmpty() || server.get(r.objectId, "") == null) {
                throw new CoreServer.CoreError(404, "org " + r.objectId + " not found");
            }
            String token = server.newId("invitation-");
            server.put(r.objectId, "", new JSONObject().put("invitation_token", token));
            return new JSONObject().put("invitation_token", token);
        });
        server.on("CREATE_JWT", r -> {
            user(server, r.objectId);
            JSONObject claims;
            try {
                claims = new JSONObject(r.data.optString("payload"));
            } catch (JSONException e) {
                claims = new JSONObject().put("payload", r.data.optString("payload"));
            }
            long now = System.currentTimeMillis() / 1000;
            claims.put("sub", r.objectId).put("iat", now);
            if (r.data.optLong("expire") > 0) {
                claims.put("exp", now + r.data.optLong("expire"));
            }
            return new JSONObject().put("token", base64(new JSONObject().put("alg", "none").put("typ", "JWT").toString())
                    + "." + base64(claims.toString()) + ".");
        });
        server.on("GET_AI_TOKEN", r -> {
            throw new CoreServer.CoreError(400, "no AI server is deployed");
        });
        server.on("DECODE_TOKEN", r -> {
            JSONObject mail = tokenMail(server, r.data.optString("token"), "email_verification");
            return membership(server, mail.optString("user_id"));
        });
        server.on("ANONYMOUS_QUERY_GROUP_BY_TOKEN", r -> {
            String token = r.data.optString("token");
            String orgId = server.findObject("invitation_token", token);
            if (orgId != null) {
                return new JSONObject().put("group_id", orgId);
            }
            return membership(server, tokenMail(server, token, "invitation").optString("user_id"));
        });
        server.on("RESEND_VERIFY_EMAIL", r -> {
            JSONObject user = user(server, r.objectId);
            mail(server, user.optString("email"), "email_verification", new JSONObject()
                    .put("token", server.newId("verify-")).put("user_id", r.objectId));
            return new JSONObject();
        });
        CoreServer.Handler resendInvitation = r -> {
            String address = address(r.data);
            String userId = ACCOUNTS.get(address);
            if (userId == null) {
                userId = server.findObject(r.type.endsWith("_SMS") ? "phone_number" : "email", address);
            }
            if (userId == null) {
                throw new CoreServer.CoreError(404, "no user with " + address);
            }
            mail(server, address, "invitation", new JSONObject().put("token", server.newId("invitation-"))
                    .put("user_id", userId));
            return new JSONObject();
        };
        server.on("RESEND_INVITATION_EMAIL", resendInvitation);
        server.on("RESEND_INVITATION_SMS", resendInvitation);
        server.on("READ_BOARD_BY_ACCESS_TOKEN", r -> {
            String[] token = viewToken(server, r.data.optString("access_token"));
            return new JSONObject().put("access_board_id", token[0])
                    .put("actor_user_id", server.get(token[0], token[1]).optString("actor_user_id"));
        });
        server.on("RESEND_BOARD_VIEW_TOKEN", r -> {
            String[] token = viewToken(server, r.data.optString("access_token"));
            String actor = server.get(token[0], token[1]).optString("actor_user_id");
            mail(server, user(server, actor).optString("email"), "board_view_token", new JSONObject()
                    .put("access_token", r.data.optString("access_token")).put("board_id", token[0]));
            return new JSONObject();
        });
        server.on("DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN", r -> {
            String[] token = viewToken(server, r.data.optString("access_token"));
            return accessToken(server, r, server.get(token[0], token[1]).optString("actor_user_id"));
        });
        server.on("GET_ANOYMOUS_USER", r -> {
            String id = server.newId("user-");
            server.put(id, "", new JSONObject().put("user_id", id).put("is_anonymous", true)
                    .put("created_time", System.currentTimeMillis()));
            return new JSONObject().put("user_id", id);
        });
        server.on("UPDATE_ANOYMOUS_USER", r -> {
            String id = r.data.optString("user_id");
            if (!user(server, id).optBoolean("is_anonymous")) {
                throw new CoreServer.CoreError(403, "user " + id + " is not anonymous");
            }
            if (r.data.has("board_id")) {
                BinderRequests.board(server, r.data.optString("board_id"));
                server.put(id, "", new JSONObject().put("board_id", r.data.optString("board_id")));
            }
            return new JSONObject();
        });
    }

    private static void registerLookups(CoreServer server) {
        server.on("LOOKUP_ORG_BY_EMAIL_SMS", r -> {
            String address = address(r.data);
            if (r.data.has("verification_code")) {
                checkCode(server, address, r.data.optString("verification_code"));
            }
            return orgIds(server, ACCOUNTS.get(address));
        });
        server.on("LOOKUP_ORG_DOMAIN", r -> {
            String type = r.data.optString("type");
            return orgIds(server, ACCOUNTS.get(jwtClaims(r.data.optString(type)).optString("email")));
        });
        server.on("LOOKUP_SHORT_URL", r -> {
            for (String id : server.items(site(r), "short_urls")) {
                JSONObject url = server.get(site(r), id);
                if (url.optString("url").equals(r.data.optString("url"))) {
                    return new JSONObject().put("redirect_url", url.optString("redirect_url"));
                }
            }
            throw new CoreServer.CoreError(404, "no short url " + r.data.optString("url"));
        });
    }

    /**
     * The registered user the credentials name: by the type, a password (with the email or phone
     * number), a verification code sent to them, a Google or Apple JWT, an outside service's token,
     * or an invitation token; 401 when they name none.
     */
    static String userOf(CoreServer server, JSONObject data) throws JSONException, CoreServer.CoreError {
        String type = data.optString("type");
        String id;
        if ("google_jwt".equals(type) || "apple_jwt".equals(type)) {
            id = ACCOUNTS.get(jwtClaims(data.optString(type)).optString("email"));
        } else if (SERVICES.contains(type)) {
            id = serviceUser(server, type, data);
        } else if ("org_invitation_token".equals(type)) {
            id = tokenMail(server, data.optString("org_invitation_token"), "invitation").optString("user_id");
        } else {
            id = ACCOUNTS.get(address(data));
            if ("verification_code".equals(type)) {
                checkCode(server, address(data), data.optString("verification_code"));
            } else if (id != null && !server.get(id, "").optString("password").equals(data.optString("password"))) {
                id = null;
            }
        }
        if (id == null || server.get(id, "") == null) {
            throw new CoreServer.CoreError(401, "invalid credentials");
        }
        return id;
    }

    /**
     * The user of the outside sign-in service's account, made on first use: the account is kept by
     * the service's user id (weibo, Tencent) or by the token (facebook, google_v3); null for an empty
     * token.
     */
    private static String serviceUser(CoreServer server, String type, JSONObject data) throws JSONException {
        String token = data.optString("token");
        if (token.isEmpty()) {
            return null;
        }
        String account = type + ":" + (data.has("user_id") ? data.optString("user_id") : token);
        String id = ACCOUNTS.get(account);
        if (id == null) {
            id = server.newId("user-");
            server.put(id, "", new JSONObject().put("user_id", id).put("created_time", System.currentTimeMillis()));
            ACCOUNTS.put(account, id);
        }
        return id;
    }

    /** The user signs in by the new value of its email or phone number (the key) instead of the old one. */
    static void readdress(CoreServer server, String userId, String key, String value) {
        ACCOUNTS.remove(server.get(userId, "").optString(key));
        ACCOUNTS.put(value, userId);
    }

    /** The email the data names, else its phone number, else "". */
    private static String address(JSONObject data) {
        return data.optString("email").isEmpty() ? data.optString("phone_number") : data.optString("email");
    }

    /** The user object; 404 when there is none. */
    private static JSONObject user(CoreServer server, String userId) throws CoreServer.CoreError {
        JSONObject user = userId == null || userId.isEmpty() ? null : server.get(userId, "");
        if (user == null) {
            throw new CoreServer.CoreError(404, "user " + userId + " not found");
        }
        return user;
    }

    /**
     * Registers a user from the values (email or phone number, first/last/full name, title,
     * passcode, timezone, is_internal_user); 409 when the email or phone number is taken or both
     * are missing. A user invited before (known by email, no password) is completed instead.
     */
    private static String newUser(CoreServer server, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        String email = values.optString("email");
        String phone = values.optString("phone_number");
        if ((email.isEmpty() && phone.isEmpty()) || ACCOUNTS.containsKey(email) || ACCOUNTS.containsKey(phone)) {
            throw new CoreServer.CoreError(409, "the email or phone number is empty or already registered");
        }
        String id = email.isEmpty() ? null : server.findObject("email", email);
        if (id == null || server.get(id, "").has("password")) {
            id = server.newId("user-");
        }
        String first = values.optString("first_name");
        String last = values.optString("last_name");
        String name = values.optString("full_name", (first + " " + last).trim());
        JSONObject user = new JSONObject().put("user_id", id).put("first_name", first).put("last_name", last)
                .put("name", name).put("timezone", values.optString("timezone")).put("password", values.optString("passcode"))
                .put("has_password", !values.optString("passcode").isEmpty()).put("created_time", System.currentTimeMillis());
        if (!email.isEmpty()) {
            user.put("email", email);
            ACCOUNTS.put(email, id);
        }
        if (!phone.isEmpty()) {
            user.put("phone_number", phone);
            ACCOUNTS.put(phone, id);
        }
        if (values.has("title")) {
            user.put("title", values.optString("title"));
        }
        if (values.has("is_internal_user")) {
            user.put("user_type", values.optBoolean("is_internal_user") ? 0 : 120);
        }
        server.put(id, "", user);
        return id;
    }

    /**
     * Joins the new user to the org of the request's invitation token, or relates it to the owner of
     * its QR token (unless no_relation_board), and answers an access token for the user.
     */
    private static JSONObject joined(CoreServer server, CoreServer.Request r, String userId)
            throws JSONException, CoreServer.CoreError {
        String invitation = r.data.optString("invitation_token");
        String qr = r.data.optString("qr_token");
        if (!invitation.isEmpty()) {
            String orgId = server.findObject("invitation_token", invitation);
            if (orgId == null) {
                throw new CoreServer.CoreError(404, "no org with invitation token " + invitation);
            }
            server.add(orgId, "group_users", new JSONObject().put("user_id", userId).put("status", 0)
                    .put("sequence", FlowRequests.sequence(server)));
            PeopleRequests.orgJoined(server, userId, orgId);
        } else if (!qr.isEmpty() && !r.data.optBoolean("no_relation_board")) {
            String owner = server.findObject("qr_token", qr);
            if (owner == null) {
                throw new CoreServer.CoreError(404, "no user with QR token " + qr);
            }
            server.handler("CREATE_RELATION").handle(new CoreServer.Request(new JSONObject().put("type", "CREATE_RELATION")
                    .put("object_id", owner).put("data", new JSONObject().put("user_id", userId)), r.client));
        }
        return accessToken(server, r, userId);
    }

    /** {access_token} of a fresh access token of the user, as GET_ACCESS_TOKEN gives one out. */
    private static JSONObject accessToken(CoreServer server, CoreServer.Request r, String userId)
            throws JSONException, CoreServer.CoreError {
        JSONObject answer = (JSONObject) server.handler("GET_ACCESS_TOKEN").handle(new CoreServer.Request(
                new JSONObject().put("type", "GET_ACCESS_TOKEN").put("object_id", userId), r.client));
        return new JSONObject().put("access_token", answer.optString("access_token"));
    }

    /** {org id, member item id} of the user's membership of its org, or null. */
    private static String[] orgMember(CoreServer server, String userId) {
        JSONObject user = userId == null ? null : server.get(userId, "");
        String orgId = user == null ? "" : user.optString("org_id");
        for (String m : server.items(orgId, "group_users")) {
            if (userId.equals(server.get(orgId, m).optString("user_id"))) {
                return new String[]{orgId, m};
            }
        }
        return null;
    }

    /** {group_id, group_user_id} of the user's membership of its org, or nothing when it has none. */
    private static JSONObject membership(CoreServer server, String userId) throws JSONException {
        String[] member = orgMember(server, userId);
        JSONObject answer = new JSONObject();
        if (member != null) {
            answer.put("group_id", member[0]).put("group_user_id", member[1]);
        }
        return answer;
    }

    /** {org_ids} of the orgs the user is a member of (none for no user). */
    private static JSONObject orgIds(CoreServer server, String userId) throws JSONException {
        String[] member = orgMember(server, userId);
        JSONArray ids = new JSONArray();
        if (member != null) {
            ids.put(member[0]);
        }
        return new JSONObject().put("org_ids", ids);
    }

    /** Keeps what the server mails or texts to the address in the outbox; 400 for no address. */
    static String mail(CoreServer server, String to, String subject, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        if (to == null || to.isEmpty()) {
            throw new CoreServer.CoreError(400, "no email or phone number to send to");
        }
        return server.add(OUTBOX, "mails", values.put("to", to).put("subject", subject)
                .put("sent_time", System.currentTimeMillis()));
    }

    /** Sends a fresh six-digit verification code to the address. */
    private static void sendCode(CoreServer server, String address, String action) throws JSONException, CoreServer.CoreError {
        mail(server, address, "verification_code", new JSONObject()
                .put("code", String.format("%06d", RANDOM.nextInt(1000000))).put("action", action));
    }

    /** 400 unless the code is the last one sent to the address. */
    static void checkCode(CoreServer server, String address, String code) throws CoreServer.CoreError {
        String sent = null;
        for (String id : server.items(OUTBOX, "mails")) {
            JSONObject mail = server.get(OUTBOX, id);
            if (mail.has("code") && mail.optString("to").equals(address)) {
                sent = mail.optString("code");
            }
        }
        if (address.isEmpty() || sent == null || !sent.equals(code)) {
            throw new CoreServer.CoreError(400, "invalid verification code");
        }
    }

    /** The unused mail of the subject that carried the token; 404 when there is none. */
    private static JSONObject tokenMail(CoreServer server, String token, String subject) throws CoreServer.CoreError {
        String[] found = server.findItem("token", token);
        JSONObject mail = found == null || !OUTBOX.equals(found[0]) ? null : server.get(found[0], found[1]);
        if (mail == null || !subject.equals(mail.optString("subject")) || mail.optBoolean("used")) {
            throw new CoreServer.CoreError(404, "invalid token");
        }
        return mail;
    }

    /** {board id, view token item id} of the binder view token; 404 when there is none. */
    private static String[] viewToken(CoreServer server, String token) throws CoreServer.CoreError {
        String[] found = server.findItem("token", token);
        if (found == null || !"view_tokens".equals(server.get(found[0], found[1]).optString("kind"))) {
            throw new CoreServer.CoreError(404, "invalid access token");
        }
        return found;
    }

    /** The claims of a JWT, read from its middle part with no signature check; 400 when it is none. */
    static JSONObject jwtClaims(String jwt) throws CoreServer.CoreError {
        String[] parts = jwt.split("\\.");
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            throw new CoreServer.CoreError(400, "not a JWT");
        }
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The domain of the site the request is for: its domain option, else the core's. */
    static String site(CoreServer.Request r) {
        String domain = r.options.optString("domain");
        if (domain.isEmpty() && r.client.domainUrl != null) {
            domain = r.client.domainUrl.replaceFirst("^[a-z]+://", "");
        }
        return domain;
    }
}
