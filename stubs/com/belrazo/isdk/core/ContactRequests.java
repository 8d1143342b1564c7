// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// user's contacts and channels. It serves relation channels (CONFIRM_RELATION), social channels
// (CREATE_SOCIAL_CONNECTION, REACTIVATE_SOCIAL_CONNECTION), whether an email is registered
// (LOOKUP_EMAIL_REGISTER_STATUS), the binders shared with another user (RETRIEVE_SHARED_BOARDS), org
// invitations (INVITE_INTERNAL_USER, GROUP_ADD_MEMBER, GROUP_ACCEPT, GROUP_DECLINE) and the personal
// meet room (CREATE_PERSONAL_ROOM, SUBSCRIBE_PERSONAL_MEET_ROOM, CHECK_PERSONAL_ROOM). A channel is a
// conversation binder marked is_relation (and social_type for a social one); org members are the
// org's items of kind "group_users", status 30 while invited.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContactRequests {
    static final int PENDING = 30;

    static void register(CoreServer server) {
        server.on("CONFIRM_RELATION", r -> {
            String relationId = r.data.optString("relation_id");
            JSONObject relation = server.get(r.objectId, relationId);
            if (relation == null || !"relations".equals(relation.optString("kind"))) {
                throw new CoreServer.CoreError(404, "relation " + relationId + " not found");
            }
            return new JSONObject().put("board_id", channel(server, r, relationId, new JSONObject()));
        });
        server.on("CREATE_SOCIAL_CONNECTION", r -> {
            String relationId = null;
            for (String id : server.items(r.objectId, "relations")) {
                JSONObject relation = server.get(r.objectId, id);
                for (String key : new String[]{"user_id", "email"}) {
                    if (!r.data.optString(key).isEmpty() && relation.optString(key).equals(r.data.optString(key))) {
                        relationId = id;
                    }
                }
            }
            if (r.data.optBoolean("resend_invitation_code")) {
                if (relationId == null || !server.get(r.objectId, relationId).has("board_id")) {
                    throw new CoreServer.CoreError(404, "no social channel with " + r.data.optString("user_id"));
                }
                return new JSONObject().put("board_id", server.get(r.objectId, relationId).optString("board_id"));
            }
            if (relationId == null) {
                JSONObject data = new JSONObject().put("phone_number", r.data.optString("phone_num"));
                for (String key : new String[]{"email", "user_id", "name", "first_name", "last_name"}) {
                    data.put(key, r.data.optString(key));
                }
                JSONObject created = (JSONObject) server.handler("CREATE_RELATION").handle(request(r, "CREATE_RELATION", data));
                relationId = created.optString("relation_id");
            }
            String boardId = channel(server, r, relationId, new JSONObject().put("social_type", r.data.optInt("type")));
            return new JSONObject().put("board_id", boardId);
        });
        server.on("RETRIEVE_SHARED_BOARDS", r -> {
            String other = r.data.optString("user_id");
            JSONArray boards = new JSONArray();
            for (String ub : server.items(r.objectId, "user_board")) {
                String boardId = server.get(r.objectId, ub).optString("board_id");
                long updated = server.get(boardId, "").optLong("updated_time");
                if (BinderRequests.member(server, boardId, other) != null
                        && updated >= r.data.optLong("from_time") && updated <= r.data.optLong("to_time")) {
                    boards.put(new JSONObject().put("id", ub));
                }
            }
            return new JSONObject().put("boards", boards);
        });
        server.on("REACTIVATE_SOCIAL_CONNECTION", r -> {
            String boardId = r.data.optString("board_id");
            JSONObject board = BinderRequests.board(server, boardId);
            if (!board.optBoolean("is_relation") || board.optInt("social_type") == 0) {
                throw new CoreServer.CoreError(404, "binder " + boardId + " is no social channel");
            }
            // The channel is no longer suspended, now through the channel type asked for.
            for (String id : server.items(boardId, "tags")) {
                if ("API_BELRAZO_SOCIAL_SUSPENDED".equals(server.get(boardId, id).optString("name"))) {
                    server.update(boardId, id, new JSONObject().put("string_value", "0"));
                }
            }
            JSONObject values = new JSONObject().put("social_type", r.data.optInt("type"));
            server.put(boardId, "", new JSONObject(values.toString()).put("reason_to_connect", r.data.optString("reason_to_connect")));
            BinderRequests.updateUserBoards(server, boardId, values);
            BinderRequests.boardEvent(server, boardId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject();
        });
        server.on("LOOKUP_EMAIL_REGISTER_STATUS", r -> {
            // 0: no user has the email; 10: a user was made for it by an invitation, not yet
            // registered; 20: a registered user has it.
            String userId = server.findObject("email", r.data.optString("email"));
            JSONObject user = userId == null ? null : server.get(userId, "");
            int status = user == null ? 0 : user.optString("password").isEmpty() ? 10 : 20;
            return new JSONObject().put("register_status", status);
        });
        registerOrg(server);
        registerPersonalRoom(server);
    }

    /** A request of another type from the same client, for a handler this one builds on. */
    private static CoreServer.Request request(CoreServer.Request r, String type, JSONObject data) throws JSONException {
        return new CoreServer.Request(new JSONObject().put("type", type).put("object_id", r.objectId)
                .put("data", data), r.client);
    }

    /**
     * The board id of the relation's channel: the one it has, else a new conversation binder with
     * the relation's user as its client, marked with the values.
     */
    private static String channel(CoreServer server, CoreServer.Request r, String relationId, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        JSONObject relation = server.get(r.objectId, relationId);
        String boardId = relation.optString("board_id");
        if (!boardId.isEmpty()) {
            return boardId;
        }
        String client = relation.optString("user_id");
        JSONObject created = (JSONObject) server.handler("CREATE_CONVERSATION")
                .handle(request(r, "CREATE_CONVERSATION", new JSONObject().put("user_ids", new JSONArray().put(client))));
        boardId = server.get(r.objectId, created.optString("id")).optString("board_id");
        server.put(boardId, "", new JSONObject(values.toString()).put("is_relation", true));
        server.put(boardId, BinderRequests.member(server, boardId, client), new JSONObject().put("user_type", 120));
        BinderRequests.updateUserBoards(server, boardId, values.put("is_relation", true));
        server.update(r.objectId, relationId, new JSONObject().put("board_id", boardId));
        return boardId;
    }

    private static void registerOrg(CoreServer server) {
        server.on("INVITE_INTERNAL_USER", r -> {
            invite(server, r.objectId, new JSONObject(r.data.toString()));
            return new JSONObject();
        });
        server.on("GROUP_ADD_MEMBER", r -> {
            for (String email : BinderRequests.strings(r.data, "emails")) {
                invite(server, r.objectId, new JSONObject().put("email", email));
            }
            for (String userId : BinderRequests.strings(r.data, "user_ids")) {
                invite(server, r.objectId, new JSONObject().put("user_id", userId));
            }
            return new JSONObject();
        });
        server.on("GROUP_ACCEPT", r -> {
            String orgId = r.data.optString("id");
            String userId = r.client.userId();
            String m = orgMember(server, orgId, userId);
            if (m == null) {
                throw new CoreServer.CoreError(404, "no invitation to org " + orgId);
            }
            server.update(orgId, m, new JSONObject().put("status", 0));
            server.put(userId, "", new JSONObject().put("is_org_invited", false));
            PeopleRequests.orgJoined(server, userId, orgId);
            publishEvents(server, userId, "USER_LOCAL_UPDATED", "SUBCRIBE_ORG_CHANGED");
            OrgRequests.groupUpdated(server, orgId);
            return new JSONObject();
        });
        server.on("GROUP_DECLINE", r -> {
            String orgId = r.data.optString("id");
            String userId = r.client.userId();
            String m = orgMember(server, orgId, userId);
            if (m == null) {
                throw new CoreServer.CoreError(404, "no invitation to org " + orgId);
            }
            server.delete(orgId, m);
            server.put(userId, "", new JSONObject().put("is_org_invited", false));
            publishEvents(server, userId, "USER_LOCAL_UPDATED");
            OrgRequests.groupUpdated(server, orgId);
            return new JSONObject();
        });
    }

    /** Adds the user the data names (by user_id or email, registered here if unknown) to the org, invited. */
    private static void invite(CoreServer server, String orgId, JSONObject data) throws JSONException, CoreServer.CoreError {
        if (server.get(orgId, "") == null) {
            throw new CoreServer.CoreError(404, "org " + orgId + " not found");
        }
        String userId = data.optString("user_id");
        if (userId.isEmpty()) {
            userId = server.findObject("email", data.optString("email"));
        }
        if (userId == null || server.get(userId, "") == null) {
            userId = server.newId("user-");
            data.remove("user_id");
            server.put(userId, "", data.put("user_id", userId));
        }
        if (orgMember(server, orgId, userId) != null) {
            throw new CoreServer.CoreError(409, "user " + userId + " is already in org " + orgId);
        }
        server.add(orgId, "group_users", new JSONObject().put("user_id", userId).put("status", PENDING)
                .put("sequence", FlowRequests.sequence(server)));
        server.put(userId, "", new JSONObject().put("is_org_invited", true));
        publishEvents(server, userId, "USER_LOCAL_UPDATED");
        OrgRequests.groupUpdated(server, orgId);
    }

    /** The org's member id of the user, or null. */
    static String orgMember(CoreServer server, String orgId, String userId) {
        for (String m : server.items(orgId, "group_users")) {
            if (server.get(orgId, m).optString("user_id").equals(userId)) {
                return m;
            }
        }
        return null;
    }

    private static void publishEvents(CoreServer server, String userId, String... names) throws JSONException {
        JSONArray events = new JSONArray();
        for (String name : names) {
            events.put(new JSONObject().put("name", name).put("is_successed", true));
        }
        server.publish(userId + "/user", new JSONObject().put("event", events));
    }

    private static void registerPersonalRoom(CoreServer server) {
        server.on("CREATE_PERSONAL_ROOM", r -> {
            String userId = r.client.userId();
            if (userId == null) {
                throw new CoreServer.CoreError(401, "not signed in");
            }
            String boardId = server.newId("board-");
            String meetKey = server.newId("room-");
            long now = System.currentTimeMillis();
            server.put(boardId, "", new JSONObject().put("id", boardId).put("is_meet", true)
                    .put("meet_session_key", meetKey).put("topic", r.data.optString("topic"))
                    .put("is_flexible", r.data.optBoolean("is_flexible")).put("is_personal_room", true)
                    .put("created_time", now).put("updated_time", now));
            String ub = server.newId("user_board-");
            server.put(userId, ub, new JSONObject().put("kind", "user_board").put("board_id", boardId)
                    .put("inner_board_id", boardId).put("is_meet", true).put("meet_session_key", meetKey)
                    .put("meet_url", r.client.domainUrl + "/" + meetKey));
            server.put(userId, "", new JSONObject().put("personal_room", ub));
            publishEvents(server, userId, "USER_PERSONAL_MEET_ROOM_UPDATED");
            return new JSONObject().put("meet_session_key", meetKey);
        });
        server.on("SUBSCRIBE_PERSONAL_MEET_ROOM", r -> {
            String boardId = personalRoom(server, r.data.optString("meet_key"));
            server.subscribe(boardId + "/board", r);
            return new JSONObject().put("board_id", boardId);
        });
        server.on("CHECK_PERSONAL_ROOM", r -> new JSONObject()
                .put("board_id", personalRoom(server, r.data.optString("meet_key"))));
    }

    /** The board id of the personal room with the meet key; 404 when the key is not a personal room's. */
    private static String personalRoom(CoreServer server, String meetKey) throws CoreServer.CoreError {
        String boardId = server.findObject("meet_session_key", meetKey);
        if (boardId == null || !server.get(boardId, "").optBoolean("is_personal_room")) {
            throw new CoreServer.CoreError(404, "no personal room with meet key " + meetKey);
        }
        return boardId;
    }
}
