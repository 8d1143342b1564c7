// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// people around the signed-in user. It serves the profile (UPDATE_ME*, signature, initials,
// password, user tags, the user event subscription, and the records registerRecords lists: busy
// time, phone number checked by the code sent to it, action items, org member alias and the
// personal room found by it, feedback and crash reports kept as items of the object "support",
// keep-alives, call logs, device tokens, the org's bots and resources (items of kind "resources":
// sequence, content), the site's app resources (AccountRequests' site object, items of kind
// "app_resources": url, content), default avatars drawn from initials, the plan the user's org
// bought, its plan_pack_info, which nothing here sets), the org the user creates (its owner
// member_type 3; SUBSCRIBE_GROUP_STATE hears of each org a user joins), the process's accounts
// (ADD/LIST/LOGOUT/DELETE_ACCOUNT, with the credentials LOGIN takes; QUERY_ACCOUNT_STATUS,
// READ_ORG_BY_ACCOUNT, UPDATE_RSVP_STATUS_BY_ACCOUNT), relations (CREATE_RELATION, by a user's QR
// token too, DELETE_CONTACT), presence (UPDATE/QUERY/SUBSCRIBE_USER_PRESENCE,
// QUERY_ALL_CONTACTS_PRESENCE of the relations, binder contacts and org members) and meets kept as
// the user's binders (SCHEDULE_MEET, UPDATE_MEET, DELETE_USERBOARD, USER_LOAD_DURATION_MEETINGS,
// READ_MEET_INFO, REFRESH_MEET, the occurrences of a recurring meet by its session key), listed
// too for those invited to them
// (MEET_INVITE of a scheduled meet; a live meet's goes to MeetRequests, registered before), with
// each user's RSVP (UPDATE_RSVP_STATUS, QUERY_RSVP_STATUS), dismissal (DISMISS_MEET), reminder
// (CREATE/UPDATE/DELETE_MEET_REMINDER) and join status (SUBSCRIBE_MEET_JOIN_STATUS, pushed under
// "meetKey/userId/join_status", and QUERY_MEET_STATUS_BY_ACCOUNT).
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class PeopleRequests {
    /** Each core's accounts (ids of account objects), in the order they were added. */
    private static final Map<MxBinderSdkCoreWrapper, List<String>> ACCOUNTS = new WeakHashMap<>();
    /** The SUBSCRIBE_GROUP_STATE requests, each told when its core's user joins an org. */
    private static final List<CoreServer.Request> GROUP_STATE = new ArrayList<>();

    static void register(CoreServer server) {
        registerProfile(server);
        registerAccounts(server);
        registerRelations(server);
        registerPresence(server);
        registerMeets(server);
        registerRecords(server);
    }

    /** The user's event subscription: SUBSCRIBE_USER keeps it, events go out under "userId/user". */
    private static void publishEvent(CoreServer server, String userId, JSONObject event) throws JSONException {
        server.publish(userId + "/user", new JSONObject().put("event", new JSONArray().put(event)));
    }

    /** Merges the data into the user and tells the user's subscription the profile changed. */
    private static JSONObject updateMe(CoreServer server, String userId, JSONObject values) throws JSONException, CoreServer.CoreError {
        if (server.get(userId, "") == null) {
            throw new CoreServer.CoreError(404, "user " + userId + " not found");
        }
        server.put(userId, "", values);
        publishEvent(server, userId, new JSONObject().put("name", "USER_LOCAL_UPDATED"));
        return new JSONObject();
    }

    private static void registerProfile(CoreServer server) {
        server.on("SUBSCRIBE_USER", r -> {
            server.subscribe(r.objectId + "/user", r);
            return new JSONObject();
        });
        server.on("UPDATE_ME", r -> updateMe(server, r.objectId, r.data));
        server.on("UPDATE_ME_EMAIL", r -> {
            if (server.get(r.objectId, "") != null) {
                AccountRequests.readdress(server, r.objectId, "email", r.data.optString("email"));
            }
            return updateMe(server, r.objectId, new JSONObject().put("email", r.data.optString("email")).put("is_email_verified", false));
        });
        server.on("UPDATE_ME_UPDATE_THUMBNAIL", r -> {
            JSONObject user = server.get(r.objectId, "");
            long sequence = user == null ? 1 : user.optLong("picture_sequence") + 1;
            return updateMe(server, r.objectId, new JSONObject().put("has_picture", true)
                    .put("picture", r.data.optString("thumbnail_path"))
                    .put("picture2x", r.data.optString("thumbnail2x_path"))
                    .put("picture4x", r.data.optString("thumbnail4x_path"))
                    .put("picture_sequence", sequence));
        });
        server.on("UPDATE_ME_CLEAR_THUMBNAIL", r -> updateMe(server, r.objectId, new JSONObject()
                .put("has_picture", false).put("picture", "").put("picture2x", "").put("picture4x", "")));
        server.on("UPDATE_ME_UPDATE_SIGNATURE", r -> updateMe(server, r.objectId, new JSONObject()
                .put("has_signature", true).put("signature", r.data.optString("signature"))
                .put("signature_style", r.data.optInt("signature_style"))));
        CoreServer.Handler clearSignature = r -> updateMe(server, r.objectId,
                new JSONObject().put("has_signature", false).put("signature", ""));
        server.on("UPDATE_ME_CLEAR_SIGNATURE", clearSignature);
        server.on("USER_DELETE_SINGATURE", clearSignature);
        server.on("UPDATE_ME_UPDATE_INITIALS", r -> {
            JSONObject values = new JSONObject();
            if (r.data.has("initials")) {
                values.put("has_initials", true).put("initials", r.data.optString("initials"));
            }
            if (r.data.has("initials_text")) {
                values.put("has_initials_text", true).put("initials_text", r.data.optString("initials_text"));
            }
            return updateMe(server, r.objectId, values);
        });
        server.on("UPDATE_ME_CLEAR_INITIALS", r -> updateMe(server, r.objectId, new JSONObject()
                .put("has_initials", false).put("initials", "")
                .put("has_initials_text", false).put("initials_text", "")));
        server.on("VERIFY_PASSWORD", r -> {
            checkPassword(server, r.objectId, r.data.optString("password"));
            return new JSONObject();
        });
        server.on("CHANGE_PASSWORD", r -> {
            checkPassword(server, r.objectId, r.data.optString("old_password"));
            String password = r.data.optString("new_password");
            if (password.isEmpty()) {
                throw new CoreServer.CoreError(400, "the new password is empty");
            }
            server.put(r.objectId, "", new JSONObject().put("password", password));
            return new JSONObject();
        });

        server.on("USER_CREATE_TAG", r -> {
            JSONArray tags = r.data.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                server.add(r.objectId, "tags", stamp(server, new JSONObject()
                        .put("key", tag.optString("key")).put("value", tag.optString("value"))));
            }
            return new JSONObject();
        });
        server.on("USER_UPDATE_TAG", r -> {
            server.update(r.objectId, r.itemId, stamp(server, new JSONObject()
                    .put("key", r.data.optString("key")).put("value", r.data.optString("value"))));
            return new JSONObject();
        });
        server.on("USER_DELETE_TAG", r -> {
            server.delete(r.objectId, r.data.optString("usertag_id"));
            return new JSONObject();
        });

        server.on("CREATE_GROUP", r -> {
            String userId = r.client.userId();
            if (userId == null) {
                throw new CoreServer.CoreError(401, "not signed in");
            }
            String orgId = server.newId("group-");
            server.put(orgId, "", new JSONObject().put("id", orgId)
                    .put("name", r.data.optString("name")).put("plan_code", r.data.optString("plan_code")));
            server.add(orgId, "group_users", new JSONObject().put("user_id", userId).put("is_owner", true));
            server.put(userId, "", new JSONObject().put("is_org_owner", true).put("is_org_admin", true));
            orgJoined(server, userId, orgId);
            publishEvent(server, userId, new JSONObject().put("name", "SUBCRIBE_ORG_CHANGED").put("is_successed", true));
            return new JSONObject().put("group_id", orgId);
        });
    }

    private static void checkPassword(CoreServer server, String userId, String password) throws CoreServer.CoreError {
        JSONObject user = server.get(userId, "");
        if (user == null || !user.optString("password").equals(password)) {
            throw new CoreServer.CoreError(401, "invalid password");
        }
    }

    /** Adds the updated time and the next sequence number to the values. */
    private static JSONObject stamp(CoreServer server, JSONObject values) throws JSONException {
        String id = server.newId("");
        return values.put("updated_time", System.currentTimeMillis()).put("sequence", Long.parseLong(id));
    }

    private static void registerAccounts(CoreServer server) {
        server.on("ADD_ACCOUNT", r -> {
            String userId = AccountRequests.userOf(server, r.data);
            JSONObject user = server.get(userId, "");
            String accountId = server.newId("account-");
            JSONObject account = new JSONObject().put("user_id", userId).put("status", "LOGGED_IN")
                    .put("domain", r.data.optString("domain")).put("created_time", System.currentTimeMillis());
            for (String key : new String[]{"email", "first_name", "last_name", "name", "org_id", "phone_number"}) {
                account.put(key, user.optString(key));
            }
            server.put(accountId, "", account);
            accounts(r.client).add(accountId);
            return new JSONObject().put("account_id", accountId);
        });
        server.on("LIST_ACCOUNT", r -> new JSONObject().put("accounts", CoreServer.idList(accounts(r.client))));
        server.on("LOGOUT_ACCOUNT", r -> {
            server.put(account(server, r), "", new JSONObject().put("status", "LOGGED_OUT"));
            return new JSONObject();
        });
        server.on("DELETE_ACCOUNT", r -> {
            String accountId = account(server, r);
            accounts(r.client).remove(accountId);
            server.remove(accountId, "");
            return new JSONObject();
        });
        server.on("QUERY_ACCOUNT_STATUS", r -> {
            // The account's session holds as long as its user does; its profile is read again.
            String accountId = account(server, r);
            JSONObject user = server.get(server.get(accountId, "").optString("user_id"), "");
            if (user == null) {
                throw new CoreServer.CoreError(404, "the user of account " + accountId + " is gone");
            }
            JSONObject values = new JSONObject();
            for (String key : new String[]{"email", "first_name", "last_name", "name", "org_id", "phone_number"}) {
                values.put(key, user.optString(key));
            }
            server.put(accountId, "", values);
            return new JSONObject();
        });
        server.on("READ_ORG_BY_ACCOUNT", r -> {
            String accountId = account(server, r);
            JSONObject user = server.get(server.get(accountId, "").optString("user_id"), "");
            server.put(accountId, "", new JSONObject().put("org_id", user == null ? "" : user.optString("org_id")));
            return new JSONObject();
        });
        server.on("UPDATE_RSVP_STATUS_BY_ACCOUNT", r -> {
            String userId = r.data.has("account_id") ? server.get(account(server, r), "").optString("user_id") : r.client.userId();
            String meet = meetItem(server, userId, r.data.optString("board_id"));
            server.update(userId, meet, new JSONObject().put("rsvp_status", r.data.optInt("rsvp_status"))
                    .put("rsvp_status_updated_time", System.currentTimeMillis()));
            return new JSONObject();
        });
    }

    private static synchronized List<String> accounts(MxBinderSdkCoreWrapper client) {
        List<String> list = ACCOUNTS.get(client);
        if (list == null) {
            list = new ArrayList<>();
            ACCOUNTS.put(client, list);
        }
        return list;
    }

    /** The id of the core's account the request names; 404 when the core has no such account. */
    private static String account(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        String accountId = r.data.optString("account_id");
        if (!accounts(r.client).contains(accountId)) {
            throw new CoreServer.CoreError(404, "account " + accountId + " not found");
        }
        return accountId;
    }

    private static void registerRelations(CoreServer server) {
        server.on("CREATE_RELATION", r -> {
            String email = r.data.optString("email");
            String phone = r.data.optString("phone_number");
            String userId = r.data.optString("user_id");
            if (userId.isEmpty() && !email.isEmpty()) {
                userId = server.findObject("email", email);
            }
            if (userId == null || userId.isEmpty()) {
                if (email.isEmpty() && phone.isEmpty()) {
                    throw new CoreServer.CoreError(400, "no user, email or phone number");
                }
                // Someone not registered yet: the relation holds what the request tells of them.
                userId = server.newId("user-");
                server.put(userId, "", new JSONObject().put("email", email).put("phone_number", phone));
            }
            for (String id : server.items(r.objectId, "relations")) {
                if (userId.equals(server.get(r.objectId, id).optString("user_id"))) {
                    return new JSONObject().put("relation_id", id);
                }
            }
            JSONObject relation = new JSONObject(server.get(userId, "").toString());
            relation.remove("password");
            for (Iterator<String> it = r.data.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!r.data.optString(key).isEmpty()) {
                    relation.put(key, r.data.get(key));
                }
            }
            relation.put("user_id", userId).put("user_type", 120)
                    .put("invited_time", System.currentTimeMillis());
            return new JSONObject().put("relation_id", server.add(r.objectId, "relations", relation));
        });
        server.on("CREATE_RELATION_VIA_QR_TOKEN", r -> {
            // The token is the one its owner was given (kept on the owner's user as "qr_token").
            String owner = server.findObject("qr_token", r.data.optString("qr_token"));
            if (owner == null) {
                throw new CoreServer.CoreError(404, "no user with this QR token");
            }
            if (owner.equals(r.objectId)) {
                throw new CoreServer.CoreError(400, "the QR token is the user's own");
            }
            JSONObject request = new JSONObject().put("type", "CREATE_RELATION").put("object_id", r.objectId)
                    .put("data", new JSONObject().put("user_id", owner));
            String relationId = ((JSONObject) server.handler("CREATE_RELATION")
                    .handle(new CoreServer.Request(request, r.client))).optString("relation_id");
            return new JSONObject().put("relation_id", relationId)
                    .put("board_id", server.get(r.objectId, relationId).optString("board_id"));
        });
        server.on("DELETE_CONTACT", r -> {
            String id = r.data.optString("contact_id");
            JSONObject contact = server.get(r.objectId, id);
            if (contact == null || !"relations".equals(contact.optString("kind"))) {
                throw new CoreServer.CoreError(404, "contact " + id + " not found");
            }
            server.delete(r.objectId, id);
            return new JSONObject();
        });
    }

    private static void registerPresence(CoreServer server) {
        server.on("SUBSCRIBE_USER_PRESENCE", r -> {
            server.subscribe("presence", r);
            return new JSONObject();
        });
        server.on("UPDATE_USER_PRESENCE", r -> {
            JSONObject values = new JSONObject(r.data.toString())
                    .put("presence_updated_time", System.currentTimeMillis());
            if (r.data.has("ooo_start_time")) {
                // The out-of-office settings are also kept whole, as the profile reads them.
                values.put("ooo_detail", r.data.toString());
            }
            server.put(r.objectId, "", values);
            server.publish("presence", new JSONObject().put("contacts", new JSONArray().put(presence(server, r.objectId))));
            return new JSONObject();
        });
        server.on("QUERY_USER_PRESENCE", r -> {
            JSONArray contacts = new JSONArray();
            JSONArray ids = r.data.optJSONArray("user_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (server.get(ids.optString(i), "") != null) {
                    contacts.put(presence(server, ids.optString(i)));
                }
            }
            return new JSONObject().put("contacts", contacts);
        });
        server.on("QUERY_ALL_CONTACTS_PRESENCE", r -> {
            // The user's contacts (its relations, the users it shares binders with, its org's
            // members), each marked whether a client.
            JSONObject me = server.get(r.objectId, "");
            if (me == null) {
                throw new CoreServer.CoreError(404, "user " + r.objectId + " not found");
            }
            Map<String, Boolean> clients = new LinkedHashMap<>();
            for (String kind : new String[]{"relations", "contacts"}) {
                for (String id : server.items(r.objectId, kind)) {
                    JSONObject contact = server.get(r.objectId, id);
                    clients.put(contact.optString("user_id"), contact.optInt("user_type") == 120);
                }
            }
            String orgId = me.optString("org_id");
            for (String id : server.items(orgId, "group_users")) {
                JSONObject member = server.get(orgId, id);
                clients.putIfAbsent(member.optString("user_id"), member.optInt("user_type") == 120);
            }
            clients.remove(r.objectId);
            JSONArray contacts = new JSONArray();
            for (Map.Entry<String, Boolean> contact : clients.entrySet()) {
                JSONObject user = server.get(contact.getKey(), "");
                if (user == null || r.data.optBoolean("filter_client") && !(contact.getValue() || user.optInt("user_type") == 120)) {
                    continue;
                }
                JSONObject p = presence(server, contact.getKey());
                if (!r.data.optBoolean("filter_online") || p.optInt("presence_status") == 100) {
                    contacts.put(p);
                }
            }
            return new JSONObject().put("contacts", contacts);
        });
    }

    private static JSONObject presence(CoreServer server, String userId) throws JSONException {
        JSONObject user = server.get(userId, "");
        JSONObject p = new JSONObject().put("user_id", userId)
                .put("updated_time", user.optLong("presence_updated_time"));
        for (String key : new String[]{"presence_status", "presence_message", "ooo_start_time", "ooo_end_time",
                "ooo_message", "ooo_repeated_range"}) {
            if (user.has(key)) {
                p.put(key, user.get(key));
            }
        }
        long now = System.currentTimeMillis();
        if (user.optLong("ooo_start_time") <= now && now < user.optLong("ooo_end_time")) {
            // Out of office now: the status the contacts see is 400.
            p.put("presence_status", 400);
        }
        String backup = user.optString("ooo_backup_user_id");
        if (!backup.isEmpty()) {
            p.put("ooo_backup_user", backup);
        }
        return p;
    }

    private static void registerMeets(CoreServer server) {
        server.on("SCHEDULE_MEET", r -> {
            String userId = r.client.userId();
            if (userId == null) {
                throw new CoreServer.CoreError(401, "not signed in");
            }
            String boardId = server.newId("board-");
            JSONObject meet = meetValues(r.data).put("is_meet", true).put("board_id", boardId)
                    .put("meet_session_key", server.newId("meet-")).put("is_owner", true);
            if (!r.data.optString("original_meet_id").isEmpty()) {
                // An occurrence of a recurring meet: tagged with the session key of the meet it comes from.
                meet.put("original_session_key", r.data.optString("original_meet_id"))
                        .put("meet_original_board_id", r.data.optString("original_board_id"));
            }
            server.put(boardId, "", new JSONObject().put("is_meet", true).put("owner", userId)
                    .put("users", new JSONArray().put(userId)));
            String id = server.add(userId, "meets", meet);
            return new JSONObject().put("id", id).put("board_id", boardId)
                    .put("session_key", meet.optString("meet_session_key"));
        });
        server.on("UPDATE_MEET", r -> {
            JSONObject values = meetValues(r.data);
            meetItem(server, r.client.userId(), r.objectId);
            // Everyone the meet is still listed for sees the change.
            JSONArray users = server.get(r.objectId, "").optJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                for (String id : server.items(users.getString(i), "meets")) {
                    if (r.objectId.equals(server.get(users.getString(i), id).optString("board_id"))) {
                        server.update(users.getString(i), id, values);
                    }
                }
            }
            return new JSONObject();
        });
        CoreServer.Handler liveInvite = server.handler("MEET_INVITE");
        server.on("MEET_INVITE", r -> {
            JSONObject board = server.get(r.objectId, "");
            if (board == null || !board.optBoolean("is_meet") || board.has("meet_key")) {
                return liveInvite.handle(r);
            }
            // A scheduled meet: it is listed for each invitee as it is for its owner, RSVP pending.
            String owner = board.optString("owner");
            JSONObject meet = new JSONObject(server.get(owner, meetItem(server, owner, r.objectId)).toString());
            meet.remove("kind");
            meet.put("is_owner", false).put("rsvp_status", r.data.optBoolean("set_rsvp_accepted") ? 10 : 0);
            List<String> invitees = new ArrayList<>();
            JSONArray ids = r.data.optJSONArray("user_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                invitees.add(ids.getString(i));
            }
            JSONArray emails = r.data.optJSONArray("emails");
            for (int i = 0; emails != null && i < emails.length(); i++) {
                String userId = server.findObject("email", emails.getString(i));
                if (userId == null) {
                    throw new CoreServer.CoreError(404, "no user with email " + emails.getString(i));
                }
                invitees.add(userId);
            }
            JSONArray users = board.getJSONArray("users");
            for (String userId : invitees) {
                if (!users.toString().contains("\"" + userId + "\"")) {
                    users.put(userId);
                    server.add(userId, "meets", new JSONObject(meet.toString()));
                }
            }
            return new JSONObject();
        });
        server.on("UPDATE_RSVP_STATUS", r -> {
            String userId = r.client.userId();
            int status = r.data.optInt("rsvp_status");
            JSONObject values = new JSONObject().put("rsvp_status", status)
                    .put("rsvp_status_updated_time", System.currentTimeMillis());
            if (status != 30) {
                // A dismissal leaves the answer given before.
                values.put("rsvp_status_ignore_dismiss", status);
            }
            JSONObject meet = server.update(userId, meetItem(server, userId, r.objectId), values);
            JSONArray events = new JSONArray().put(new JSONObject().put("name", "MEET_RSVP_STATUS_UPDATED")
                    .put("rsvp_status", status));
            if (status == 20) {
                events.put(new JSONObject().put("name", "MEET_STATUS_USER_DID_DECLINED"));
            }
            server.publish(meet.optString("meet_session_key") + "/" + userId + "/join_status",
                    new JSONObject().put("event", events));
            return new JSONObject();
        });
        server.on("SUBSCRIBE_MEET_JOIN_STATUS", r -> {
            String userId = r.client.userId();
            String topic = r.data.optString("meet_key") + "/" + userId + "/join_status";
            server.subscribe(topic, r);
            JSONObject meet = meetByKey(server, userId, r.data.optString("meet_key"));
            JSONObject status = new JSONObject().put("name", joinStatus(meet)).put("rsvp_status", meet.optInt("rsvp_status"));
            r.client.push(r.requestId, new JSONObject().put("event", new JSONArray().put(status)));
            return new JSONObject();
        });
        server.on("QUERY_MEET_STATUS_BY_ACCOUNT", r -> {
            String accountId = r.data.optString("account_id");
            JSONObject account = accountId.isEmpty() ? null : server.get(accountId, "");
            String userId = account == null ? r.client.userId() : account.optString("user_id");
            JSONObject meet = meetByKey(server, userId, r.data.optString("meet_key"));
            return new JSONObject().put("board_id", meet.optString("board_id")).put("meet_status", joinStatus(meet))
                    .put("aosm_status", meet.optInt("rsvp_status"))
                    .put("aosm_status_updated_time", meet.optLong("rsvp_status_updated_time"));
        });
        server.on("DISMISS_MEET", r -> {
            long time = r.data.optLong("dismissed_time");
            server.update(r.objectId, meetItem(server, r.objectId, r.data.optString("board_id")), new JSONObject()
                    .put("has_dismissed_time", true).put("dismissed_time", time > 0 ? time : System.currentTimeMillis()));
            return new JSONObject();
        });
        server.on("QUERY_MEET_BY_ORIGINAL_SESSION_KEY", r -> {
            String key = r.data.optString("original_session_key");
            JSONArray meets = new JSONArray();
            for (String id : server.items(r.objectId, "meets")) {
                if (!key.isEmpty() && key.equals(server.get(r.objectId, id).optString("original_session_key"))) {
                    meets.put(new JSONObject().put("userboard_id", id));
                }
            }
            return new JSONObject().put("meets", meets);
        });
        server.on("READ_MEET_INFO", r -> {
            // A scheduled meet (or personal room) by the session key its users' items hold, or a live meet by its key.
            String key = r.data.optString("session_key");
            String[] item = server.findItem("meet_session_key", key);
            JSONObject listed = item == null ? new JSONObject() : server.get(item[0], item[1]);
            String boardId = item == null ? server.findObject("meet_key", key) : listed.optString("board_id");
            JSONObject board = boardId == null ? null : server.get(boardId, "");
            if (board == null) {
                throw new CoreServer.CoreError(404, "no meet " + key);
            }
            int status = board.optBoolean("is_ended") ? 0 : board.has("meet_key") ? 20 : 10;
            return new JSONObject().put("meet_status", status)
                    .put("name", listed.optString("meet_topic", board.optString("topic")));
        });
        server.on("REFRESH_MEET", r -> {
            JSONObject board = BinderRequests.board(server, r.objectId);
            if (!board.optBoolean("is_meet") && !board.has("meet_key")) {
                throw new CoreServer.CoreError(404, "binder " + r.objectId + " is not a meet");
            }
            // Its subscribers read the meet again.
            BinderRequests.boardEvent(server, r.objectId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject();
        });
        server.on("QUERY_RSVP_STATUS", r -> {
            JSONObject board = BinderRequests.board(server, r.objectId);
            List<String> userIds = BinderRequests.strings(r.data, "user_ids");
            if (userIds.isEmpty()) {
                userIds = BinderRequests.strings(board, "users");
            }
            JSONArray rsvps = new JSONArray();
            for (String userId : userIds) {
                for (String id : server.items(userId, "meets")) {
                    JSONObject meet = server.get(userId, id);
                    if (r.objectId.equals(meet.optString("board_id"))) {
                        String key = r.data.optBoolean("ignore_dismiss") && meet.has("rsvp_status_ignore_dismiss")
                                ? "rsvp_status_ignore_dismiss" : "rsvp_status";
                        rsvps.put(new JSONObject().put("user_id", userId).put("rsvp_status", meet.optInt(key)));
                    }
                }
            }
            return new JSONObject().put("rsvps", rsvps);
        });
        server.on("CREATE_MEET_REMINDER", r -> meetReminder(server, r, true));
        server.on("UPDATE_MEET_REMINDER", r -> meetReminder(server, r, true));
        server.on("DELETE_MEET_REMINDER", r -> meetReminder(server, r, false));
        server.on("DELETE_USERBOARD", r -> {
            server.delete(r.objectId, r.data.optString("userboard_id"));
            return new JSONObject();
        });
        server.on("USER_LOAD_DURATION_MEETINGS", r -> {
            long from = r.data.optLong("from_timestamp");
            long to = r.data.optLong("to_timestamp");
            List<String> ids = new ArrayList<>();
            for (String id : server.items(r.objectId, "meets")) {
                JSONObject meet = server.get(r.objectId, id);
                boolean inRange = to <= 0 || (meet.optLong("scheduled_start_time") < to
                        && meet.optLong("scheduled_end_time") > from);
                if (inRange) {
                    ids.add(id);
                }
            }
            return new JSONObject().put("meets", CoreServer.idList(ids)).put("MEET_STATE_UPTODATE", true);
        });
    }

    /** The id of the user's meet item of the board; 404 when the meet is not listed for the user. */
    private static String meetItem(CoreServer server, String userId, String boardId) throws CoreServer.CoreError {
        for (String id : server.items(userId, "meets")) {
            if (boardId.equals(server.get(userId, id).optString("board_id"))) {
                return id;
            }
        }
        throw new CoreServer.CoreError(404, "meet " + boardId + " not found");
    }

    /** The user's meet of the session key; 404 when there is none. */
    private static JSONObject meetByKey(CoreServer server, String userId, String meetKey) throws CoreServer.CoreError {
        for (String id : server.items(userId, "meets")) {
            JSONObject meet = server.get(userId, id);
            if (meetKey.equals(meet.optString("meet_session_key"))) {
                return meet;
            }
        }
        throw new CoreServer.CoreError(404, "no meet " + meetKey);
    }

    /** The user's join status of a meet: declined when the user declined it, else not joined yet. */
    private static String joinStatus(JSONObject meet) {
        return meet.optInt("rsvp_status") == 20 ? "MEET_STATUS_USER_DID_DECLINED" : "MEET_STATUS_USER_NOT_JOINED";
    }

    /** Sets (or, unless set, clears) the user's own reminder of the meet (data: board_id, reminder_interval). */
    private static JSONObject meetReminder(CoreServer server, CoreServer.Request r, boolean set)
            throws JSONException, CoreServer.CoreError {
        String id = meetItem(server, r.objectId, r.data.optString("board_id"));
        server.update(r.objectId, id, new JSONObject().put("has_user_reminder_interval", set)
                .put("user_reminder_interval", set ? r.data.optLong("reminder_interval") : 0));
        return new JSONObject();
    }

    /** The meet's properties from a SCHEDULE_MEET or UPDATE_MEET request ("topic" is kept as "meet_topic"). */
    private static JSONObject meetValues(JSONObject data) throws JSONException {
        JSONObject values = new JSONObject();
        if (data.has("topic")) {
            values.put("meet_topic", data.optString("topic"));
        }
        for (String key : new String[]{"scheduled_start_time", "scheduled_end_time", "timezone", "agenda", "rrule",
                "reminder_interval", "is_private"}) {
            if (data.has(key)) {
                values.put(key, data.get(key));
            }
        }
        return values;
    }

    /**
     * What the user's profile keeps besides the fields of UPDATE_ME (busy time, phone number, action
     * items, the org member alias), what the user sends out (feedback, crash reports, keep-alives,
     * call logs, the business pro email), the org's bots and resources, the user's plan (none
     * bought: no plan_pack_info), default avatars, app resources and the core's own state (language,
     * cache saved).
     */
    private static void registerRecords(CoreServer server) {
        server.on("UPDATE_ME_BUSY_TIME", r -> updateMe(server, r.objectId, new JSONObject().put("busy_time", r.data.toString())));
        server.on("UPDATE_ME_PHONE_NUMBER", r -> {
            String phone = r.data.optString("phone_number");
            AccountRequests.checkCode(server, phone, r.data.optString("verification_code"));
            if (server.get(r.objectId, "") != null) {
                AccountRequests.readdress(server, r.objectId, "phone_number", phone);
            }
            return updateMe(server, r.objectId, new JSONObject().put("phone_number", phone));
        });
        server.on("UPDATE_ACTION_ITEM", r -> updateMe(server, r.objectId,
                new JSONObject().put("action_accessed_time", r.data.optLong("action_accessed_time"))));
        server.on("UPDATE_GROUP_MEMBER_ALIAS", r -> {
            JSONObject user = server.get(r.objectId, "");
            String orgId = user == null ? "" : user.optString("org_id");
            String alias = r.data.optString("alias");
            String mine = null;
            for (String m : server.items(orgId, "group_users")) {
                JSONObject member = server.get(orgId, m);
                if (member.optString("user_id").equals(r.objectId)) {
                    mine = m;
                } else if (!alias.isEmpty() && alias.equals(member.optString("alias"))) {
                    throw new CoreServer.CoreError(409, "alias " + alias + " is taken");
                }
            }
            if (mine == null) {
                throw new CoreServer.CoreError(404, "user " + r.objectId + " is in no org");
            }
            server.update(orgId, mine, new JSONObject().put("alias", alias));
            return updateMe(server, r.objectId, new JSONObject().put("org_member_alias", alias));
        });
        server.on("GET_PERSONAL_ROOM_BY_ALIAS", r -> {
            String orgId = server.findObject("alias", r.data.optString("org_alias"));
            for (String m : orgId == null ? new ArrayList<String>() : server.items(orgId, "group_users")) {
                JSONObject member = server.get(orgId, m);
                String userId = member.optString("user_id");
                JSONObject user = server.get(userId, "");
                if (r.data.optString("org_member_alias").equals(member.optString("alias")) && user != null
                        && server.get(userId, user.optString("personal_room")) != null) {
                    JSONObject room = server.get(userId, user.optString("personal_room"));
                    return new JSONObject().put("board_id", room.optString("board_id"))
                            .put("meet_session_key", room.optString("meet_session_key"));
                }
            }
            throw new CoreServer.CoreError(404, "no personal room of " + r.data.optString("org_alias") + "/"
                    + r.data.optString("org_member_alias"));
        });

        server.on("USER_SEND_FEEDBACK", r -> {
            JSONObject feedback = new JSONObject(r.data.toString()).put("user_id", r.objectId)
                    .put("created_time", System.currentTimeMillis());
            server.add(AccountRequests.SUPPORT, "feedback", feedback);
            return new JSONObject();
        });
        server.on("UPLOAD_CRASH_REPORT_FILE", r -> {
            File file = new File(r.data.optString("crash_file"));
            byte[] content;
            try {
                content = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new CoreServer.CoreError(404, "cannot read " + file + ": " + e.getMessage());
            }
            server.add(AccountRequests.SUPPORT, "crash_reports", new JSONObject().put("file_name", file.getName())
                    .put("content", new String(content, StandardCharsets.UTF_8)).put("user_id", r.client.userId())
                    .put("created_time", System.currentTimeMillis()));
            return new JSONObject();
        });
        server.on("USER_KEEP_ALIVE", r -> {
            String userId = r.client.userId();
            if (userId == null) {
                throw new CoreServer.CoreError(401, "not signed in");
            }
            server.put(userId, "", new JSONObject().put("keep_alive_time", System.currentTimeMillis()));
            return new JSONObject();
        });
        server.on("USER_CREATE_BOARD_CALL_LOG", r -> {
            String boardId = r.data.optString("board_id");
            BinderRequests.board(server, boardId);
            String actor = BinderRequests.member(server, boardId, r.data.optString("from_user_id"));
            if (actor == null) {
                throw new CoreServer.CoreError(403, "the caller is not a member of binder " + boardId);
            }
            long now = System.currentTimeMillis();
            String feed = server.add(boardId, "feeds", new JSONObject().put("type", 1000).put("actor", actor)
                    .put("call_log_status", r.data.optInt("status")).put("call_log_start_time", r.data.optLong("start_time"))
                    .put("call_log_end_time", r.data.optLong("end_time")).put("created_time", now).put("updated_time", now));
            server.put(boardId, "", new JSONObject().put("last_feed", feed).put("updated_time", now));
            return new JSONObject();
        });
        server.on("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE", r -> {
            for (String ub : BinderRequests.strings(r.data, "userboard_ids")) {
                server.handler("USER_CLEAR_USERBOARD_UNREAD_BADGE").handle(new CoreServer.Request(new JSONObject()
                        .put("type", "USER_CLEAR_USERBOARD_UNREAD_BADGE").put("object_id", r.objectId)
                        .put("data", new JSONObject().put("userboard_id", ub)), r.client));
            }
            return new JSONObject();
        });
        server.on("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL", r -> {
            JSONObject user = server.get(r.objectId, "");
            AccountRequests.mail(server, user == null ? "" : user.optString("email"), "business_pro",
                    new JSONObject().put("user_id", r.objectId));
            return new JSONObject();
        });

        // The org's bots: the AI bot is its chat agent (sub type 10), the inbox bot its plain bot.
        server.on("QUERY_AI_BOT_USER", r -> bot(server, r.objectId, 10));
        server.on("QUERY_INBOX_BOT_USER", r -> bot(server, r.objectId, 0));
        server.on("GET_PLAN_PACK_INFO", r -> {
            JSONObject user = r.client.userId() == null ? null : server.get(r.client.userId(), "");
            JSONObject org = user == null ? null : server.get(user.optString("org_id"), "");
            JSONObject answer = new JSONObject();
            if (org != null && org.has("plan_pack_info")) {
                answer.put("plan_pack_info", org.optString("plan_pack_info"));
            }
            return answer;
        });
        server.on("DOWNLOAD_RESOURCE", r -> {
            for (String id : server.items(r.objectId, "resources")) {
                JSONObject resource = server.get(r.objectId, id);
                if (resource.optLong("sequence") == r.data.optLong("sequence") && resource.has("content")) {
                    byte[] content = resource.optString("content").getBytes(StandardCharsets.UTF_8);
                    return new JSONObject().put("resource_path", FileRequests.download(r, "resources", resource.optString("name", id), content));
                }
            }
            throw new CoreServer.CoreError(404, "no resource " + r.data.optLong("sequence") + " in " + r.objectId);
        });
        server.on("READ_APP_RESOURCE", r -> {
            String site = AccountRequests.site(r);
            for (String id : server.items(site, "app_resources")) {
                JSONObject resource = server.get(site, id);
                if (resource.optString("url").equals(r.data.optString("url"))) {
                    byte[] content = resource.optString("content").getBytes(StandardCharsets.UTF_8);
                    String path = FileRequests.download(r, "app_resources", new File(resource.optString("url")).getName(), content);
                    return new JSONObject().put("properties", new JSONObject().put("file_path", path));
                }
            }
            throw new CoreServer.CoreError(404, "no app resource " + r.data.optString("url"));
        });
        server.on("GET_DEFAULT_AVATAR", r -> {
            String initials = r.data.optString("initials");
            if (initials.isEmpty()) {
                throw new CoreServer.CoreError(400, "no initials");
            }
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"128\" height=\"128\">"
                    + "<circle cx=\"64\" cy=\"64\" r=\"64\" fill=\"#888888\"/><text x=\"64\" y=\"80\" font-size=\"48\" "
                    + "text-anchor=\"middle\" fill=\"#ffffff\">" + initials.replace("&", "&amp;").replace("<", "&lt;") + "</text></svg>";
            String path = FileRequests.download(r, "default_avatar", "avatar-" + Integer.toHexString(initials.hashCode()) + ".svg",
                    svg.getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("default_avatar", path);
        });
        server.on("UPDATE_LANGUAGE", r -> {
            server.put(r.client.clientId(), "", new JSONObject().put("language", r.data.optString("lang")));
            return new JSONObject();
        });
        server.on("SUBSCRIBE_GROUP_STATE", r -> {
            GROUP_STATE.add(r);
            return new JSONObject();
        });
        server.on("UNSUBSCRIBE_GROUP_STATE", r -> {
            GROUP_STATE.removeIf(s -> s.requestId.equals(r.requestId));
            return new JSONObject();
        });
        server.on("UPDATE_DEVICE_TOKEN", r -> deviceToken(server, r, r.client.userId()));
        server.on("UPDATE_DEVICE_TOKEN_BY_ACCOUNT", r -> deviceToken(server, r,
                server.get(account(server, r), "").optString("user_id")));
        server.on("SAVE_CACHE", r -> {
            server.put(r.client.clientId(), "", new JSONObject().put("cache_saved_time", System.currentTimeMillis()));
            return new JSONObject();
        });
    }

    /**
     * The user is in the org now: its profile says so (member_type 3 is an org member) and the
     * group state subscriptions of the cores it is signed in on are told the org.
     */
    static void orgJoined(CoreServer server, String userId, String orgId) throws JSONException {
        String name = server.get(orgId, "").optString("name");
        server.put(userId, "", new JSONObject().put("org_id", orgId).put("org_name", name).put("member_type", 3));
        for (CoreServer.Request s : new ArrayList<>(GROUP_STATE)) {
            if (userId.equals(s.client.userId())) {
                s.client.push(s.requestId, new JSONObject().put("org_id", orgId).put("org_name", name));
            }
        }
    }

    /** Keeps the push token of this client (device) for the user, as an item of kind "devices" named by the client. */
    private static JSONObject deviceToken(CoreServer server, CoreServer.Request r, String userId)
            throws JSONException, CoreServer.CoreError {
        if (userId == null || server.get(userId, "") == null) {
            throw new CoreServer.CoreError(401, "not signed in");
        }
        JSONObject device = new JSONObject().put("kind", "devices").put("device_token", r.data.optString("device_token"));
        for (String key : new String[]{"vendor", "vendor_ext", "app_id"}) {
            device.put(key, r.data.optString(key));
        }
        server.put(userId, r.client.clientId(), device);
        return new JSONObject();
    }

    /** {item_id} of the org's first enabled bot of the sub type, or nothing when it has none. */
    private static JSONObject bot(CoreServer server, String orgId, int subType) throws JSONException {
        for (String id : server.items(orgId, "group_bot_users")) {
            JSONObject bot = server.get(orgId, id);
            if (bot.optInt("user_type") == 100 && bot.optInt("sub_type") == subType && !bot.optBoolean("is_disabled")) {
                return new JSONObject().put("item_id", id);
            }
        }
        return new JSONObject();
    }
}
