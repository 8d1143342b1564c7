// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// user's binders and each binder. A binder is an object whose id is the binder id; its properties
// (name, description, owner, users, ...) and its items of kind "users" (members), "tags",
// "view_tokens" (each with its access "token") and "waiting_users" are what the entities read. A user's binders are items of kind
// "user_board" of the user object; each holds the board_id and the user's own view of it (name,
// status 10 while invited, is_favorite, push_notification_level, feed_unread_count, is_archive).
// RETRIEVE_TIMELINE_V1 lists them and, when it subscribes, gets {boards: [{id, operation}]} for
// each change; SUBSCRIBE_BOARD answers the board state and later gets the board's events.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class BinderRequests {
    static final int INVITED = 10;

    static void register(CoreServer server) {
        server.on("RETRIEVE_TIMELINE_V1", r -> {
            String userId = r.objectId;
            if (r.options.optBoolean("is_subscribe")) {
                server.subscribe(userId + "/timeline", r);
            }
            JSONArray boards = new JSONArray();
            for (String id : server.items(userId, "user_board")) {
                JSONObject item = server.get(userId, id);
                boards.put(new JSONObject().put("id", id)
                        .put("board_id", item.optString("board_id"))
                        .put("real_board_id", item.optString("board_id")));
            }
            return new JSONObject().put("boards", boards);
        });
        server.on("CREATE_BOARD", r -> {
            JSONObject values = new JSONObject().put("name", r.data.optString("name"))
                    .put("description", r.data.optString("description"))
                    .put("type", r.data.optInt("type"))
                    .put("istemp", r.data.optBoolean("is_temp"))
                    .put("is_restricted", r.data.optBoolean("is_restricted"));
            return new JSONObject().put("id", createBoard(server, user(r), values, new ArrayList<>()));
        });
        server.on("CREATE_CONVERSATION", r -> {
            JSONObject values = new JSONObject().put("isconversation", true);
            return new JSONObject().put("id", createBoard(server, user(r), values, strings(r.data, "user_ids")));
        });
        server.on("GET_CONVERSATION", r -> {
            List<String> wanted = strings(r.data, "user_ids");
            wanted.add(r.objectId);
            JSONArray boards = new JSONArray();
            for (String ub : server.items(r.objectId, "user_board")) {
                String boardId = server.get(r.objectId, ub).optString("board_id");
                JSONObject board = server.get(boardId, "");
                List<String> users = new ArrayList<>();
                for (String m : server.items(boardId, "users")) {
                    users.add(server.get(boardId, m).optString("user_id"));
                }
                if (board != null && board.optBoolean("isconversation")
                        && users.containsAll(wanted) && wanted.containsAll(users)) {
                    boards.put(new JSONObject().put("id", ub));
                }
            }
            return new JSONObject().put("boards", boards);
        });
        server.on("DUPLICATE_BOARD", r -> {
            String from = r.data.optString("id");
            JSONObject source = board(server, from);
            JSONObject values = new JSONObject().put("name", r.data.optString("name"))
                    .put("description", source.optString("description"))
                    .put("type", source.optInt("type"));
            String userId = user(r);
            String ub = createBoard(server, userId, values, new ArrayList<>());
            String boardId = server.get(userId, ub).optString("board_id");
            for (String tag : server.items(from, "tags")) {
                JSONObject t = server.get(from, tag);
                server.add(boardId, "tags", new JSONObject().put("name", t.optString("name"))
                        .put("string_value", t.optString("string_value")));
            }
            return new JSONObject().put("id", ub);
        });
        server.on("GET_BOARD", r -> {
            String ub = userBoard(server, r.objectId, r.data.optString("id"));
            JSONArray boards = new JSONArray();
            if (ub != null) {
                boards.put(new JSONObject().put("id", ub));
            }
            return new JSONObject().put("boards", boards);
        });
        server.on("QUERY_USERBOARDS", r -> {
            JSONArray boards = new JSONArray();
            for (String id : strings(r.data, "board_ids")) {
                String ub = server.get(r.objectId, id) != null ? id : userBoard(server, r.objectId, id);
                if (ub != null) {
                    boards.put(new JSONObject().put("item_id", ub));
                }
            }
            return new JSONObject().put("boards", boards);
        });
        server.on("UPDATE_BOARD", r -> {
            board(server, r.objectId);
            JSONObject values = new JSONObject();
            for (String key : new String[]{"name", "description", "due_date"}) {
                if (r.data.has(key)) {
                    values.put(key, r.data.get(key));
                }
            }
            server.put(r.objectId, "", values);
            if (values.has("name")) {
                updateUserBoards(server, r.objectId, new JSONObject().put("name", values.get("name")));
            }
            boardEvent(server, r.objectId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject();
        });
        server.on("DELETE_BOARD", r -> {
            String boardId = r.data.optString("object_id");
            board(server, boardId);
            server.put(boardId, "", new JSONObject().put("is_deleted", true));
            for (String m : server.items(boardId, "users")) {
                removeUserBoard(server, server.get(boardId, m).optString("user_id"), boardId);
            }
            boardEvent(server, boardId, new JSONObject().put("name", "BOARD_DELETED"));
            return new JSONObject();
        });
        server.on("SUBSCRIBE_BOARD", r -> {
            JSONObject board = board(server, r.objectId);
            if (board.optBoolean("is_deleted")) {
                throw new CoreServer.CoreError(404, "binder " + r.objectId + " is deleted");
            }
            server.subscribe(r.objectId + "/board", r);
            String self = member(server, r.objectId, r.client.userId());
            server.put(r.objectId, "", new JSONObject().put("self_board_user", self == null ? "" : self)
                    .put("user_board", self == null ? "" : userBoard(server, r.client.userId(), r.objectId)));
            return new JSONObject().put("state", "BOARD_STATE_UPTODATE");
        });

        // the user's view of a binder
        server.on("FAVORITE_BOARD", r -> updateUserBoard(server, r, new JSONObject().put("is_favorite", true)));
        server.on("UNFAVORITE_BOARD", r -> updateUserBoard(server, r, new JSONObject().put("is_favorite", false)));
        server.on("UPDATE_ORG_PUBLIC_BOARD", r -> updateUserBoard(server, r, r.data));
        server.on("UPDATE_NOTIFICATION_LEVEL", r -> updateUserBoard(server, r, new JSONObject()
                .put("push_notification_level", r.data.optInt("push_notification_level"))
                .put("has_push_notification_level", true)));
        server.on("USER_CLEAR_USERBOARD_UNREAD_BADGE", r -> {
            update(server, r.objectId, r.data.optString("userboard_id"), new JSONObject()
                    .put("feed_unread_count", 0).put("accessed_time", System.currentTimeMillis()));
            return new JSONObject();
        });
        server.on("ARCHIVE_BOARD", r -> {
            JSONArray done = new JSONArray();
            for (String boardId : strings(r.data, "boards")) {
                String ub = userBoard(server, r.objectId, boardId);
                if (ub != null) {
                    update(server, r.objectId, ub, new JSONObject().put("is_archive", r.data.optBoolean("is_archive")));
                    done.put(boardId);
                }
            }
            return new JSONObject().put("boards", done);
        });

        // members
        server.on("BOARD_INVITE", r -> {
            board(server, r.objectId);
            for (String userId : strings(r.data, "user_ids")) {
                if (server.get(userId, "") == null) {
                    throw new CoreServer.CoreError(404, "user " + userId + " not found");
                }
                if (member(server, r.objectId, userId) == null) {
                    join(server, r.objectId, userId, new JSONObject().put("status", INVITED)
                            .put("access_type", r.data.optInt("access_type")));
                }
            }
            return new JSONObject();
        });
        server.on("ACCEPT_BOARD", r -> {
            String userId = user(r);
            String boardId = r.data.optString("id");
            String m = member(server, boardId, userId);
            String ub = userBoard(server, userId, boardId);
            if (m == null || ub == null) {
                throw new CoreServer.CoreError(404, "no invitation to binder " + boardId);
            }
            server.update(boardId, m, new JSONObject().put("status", 0));
            update(server, userId, ub, new JSONObject().put("status", 0));
            return new JSONObject();
        });
        server.on("DECLINE_BOARD", r -> {
            String userId = user(r);
            String boardId = r.data.optString("id");
            String m = member(server, boardId, userId);
            if (m == null) {
                throw new CoreServer.CoreError(404, "no invitation to binder " + boardId);
            }
            server.delete(boardId, m);
            members(server, boardId);
            removeUserBoard(server, userId, boardId);
            return new JSONObject();
        });
        server.on("QUERY_BOARD_USER", r -> {
            String m = member(server, r.objectId, r.data.optString("user_id"));
            if (m == null) {
                throw new CoreServer.CoreError(404, "user is not a member of binder " + r.objectId);
            }
            return new JSONObject().put("item_id", m);
        });
        server.on("BOARD_UPDATE_USER", r -> {
            server.update(r.objectId, r.itemId, new JSONObject().put("access_type", r.data.optInt("access_type")));
            return new JSONObject();
        });
        server.on("BOARD_SET_OWNER", r -> {
            String owner = r.data.optString("boarduser_id");
            if (server.get(r.objectId, owner) == null) {
                throw new CoreServer.CoreError(404, "member " + owner + " not found");
            }
            for (String m : server.items(r.objectId, "users")) {
                server.update(r.objectId, m, new JSONObject().put("is_owner", m.equals(owner)));
            }
            server.put(r.objectId, "", new JSONObject().put("owner", owner));
            return new JSONObject();
        });
        server.on("BOARD_EXPEL_USER", r -> {
            List<String> ids = strings(r.data, "user_ids");
            if (r.data.has("user_id")) {
                ids.add(r.data.optString("user_id"));
            }
            for (String id : ids) {
                JSONObject m = server.delete(r.objectId, id);
                removeUserBoard(server, m.optString("user_id"), r.objectId);
            }
            members(server, r.objectId);
            return new JSONObject();
        });
        server.on("BOARD_SEND_TYPING_INDICATION", r -> {
            boardEvent(server, r.objectId, new JSONObject().put("name", "BOARD_USER_IS_TYPING")
                    .put("boarduser_id", member(server, r.objectId, r.client.userId()))
                    .put("timestamp", System.currentTimeMillis()));
            return new JSONObject();
        });

        // tags, view tokens, waiting room
        server.on("BOARD_CREATE_TAG", r -> {
            JSONArray tags = r.data.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONObject t = tags.getJSONObject(i);
                server.add(r.objectId, "tags", new JSONObject().put("name", t.optString("key"))
                        .put("string_value", t.optString("value")));
            }
            return new JSONObject();
        });
        server.on("BOARD_CREATE_OR_UPDATE_TAG", r -> {
            JSONArray tags = r.data.optJSONArray("tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONObject t = tags.getJSONObject(i);
                JSONObject values = new JSONObject().put("name", t.optString("key"))
                        .put("string_value", t.optString("value"));
                String existing = null;
                for (String id : server.items(r.objectId, "tags")) {
                    if (server.get(r.objectId, id).optString("name").equals(t.optString("key"))) {
                        existing = id;
                    }
                }
                if (existing == null) {
                    server.add(r.objectId, "tags", values);
                } else {
                    server.update(r.objectId, existing, values);
                }
            }
            return new JSONObject();
        });
        server.on("CREATE_BOARD_VIEW_TOKEN", r -> {
            board(server, r.objectId);
            String id = server.add(r.objectId, "view_tokens", new JSONObject()
                    .put("is_share_token", r.data.optBoolean("is_share_token"))
                    .put("member_only", r.data.optBoolean("member_only"))
                    .put("token", server.newId("view-token-")).put("actor_user_id", r.client.userId()));
            return new JSONObject().put("view_token_item_id", id);
        });
        server.on("UPDATE_BOARD_VIEW_TOKEN", r -> {
            for (String id : strings(r.data, "view_token_item_ids")) {
                server.update(r.objectId, id, new JSONObject().put("member_only", r.data.optBoolean("member_only")));
            }
            return new JSONObject();
        });
        server.on("CREATE_WAITING_USER", r -> {
            board(server, r.objectId);
            server.add(r.objectId, "waiting_users", new JSONObject().put("user_id", r.client.userId())
                    .put("name", r.data.optString("name")).put("email", r.data.optString("email")));
            return new JSONObject();
        });
        server.on("UPDATE_WAITING_USER", r -> {
            for (String id : strings(r.data, "waiting_users")) {
                server.update(r.objectId, id, new JSONObject().put("waiting_user_status", r.data.opt("waiting_user_status")));
            }
            return new JSONObject();
        });
        server.on("DELETE_WAITING_USER", r -> {
            for (String id : server.items(r.objectId, "waiting_users")) {
                if (server.get(r.objectId, id).optString("user_id").equals(r.client.userId())) {
                    server.delete(r.objectId, id);
                }
            }
            return new JSONObject();
        });
    }

    /** The user the request acts for: its object id when given, else the signed-in user. */
    static String user(CoreServer.Request r) {
        return r.objectId.isEmpty() ? r.client.userId() : r.objectId;
    }

    /** The binder's properties; 404 when there is no such binder. */
    static JSONObject board(CoreServer server, String boardId) throws CoreServer.CoreError {
        JSONObject board = server.get(boardId, "");
        if (board == null) {
            throw new CoreServer.CoreError(404, "binder " + boardId + " not found");
        }
        return board;
    }

    /** Creates a binder owned by the user with the others as members; returns the user's user_board id. */
    private static String createBoard(CoreServer server, String userId, JSONObject values, List<String> others)
            throws JSONException {
        String boardId = server.newId("board-");
        long now = System.currentTimeMillis();
        server.put(boardId, "", values.put("id", boardId).put("created_time", now).put("updated_time", now));
        String owner = join(server, boardId, userId, new JSONObject().put("is_owner", true).put("access_type", 300));
        server.put(boardId, "", new JSONObject().put("owner", owner));
        for (String other : others) {
            join(server, boardId, other, new JSONObject().put("access_type", 200));
        }
        return userBoard(server, userId, boardId);
    }

    /** Adds the user as a member of the binder and the binder to the user's list; returns the member id. */
    private static String join(CoreServer server, String boardId, String userId, JSONObject values) throws JSONException {
        JSONObject user = server.get(userId, "");
        for (String key : new String[]{"name", "first_name", "last_name", "email"}) {
            values.put(key, user == null ? "" : user.optString(key));
        }
        String m = server.add(boardId, "users", values.put("user_id", userId));
        members(server, boardId);
        JSONObject board = server.get(boardId, "");
        String ub = server.newId("user_board-");
        server.put(userId, ub, new JSONObject().put("kind", "user_board").put("board_id", boardId)
                .put("inner_board_id", boardId).put("name", board.optString("name")).put("status", values.optInt("status"))
                .put("isconversation", board.optBoolean("isconversation"))
                .put("access_type", values.optInt("access_type")).put("created_time", System.currentTimeMillis()));
        timeline(server, userId, ub, "ADD");
        return m;
    }

    /** Keeps the binder's "users" and "members_count" in step with its member items. */
    static void members(CoreServer server, String boardId) throws JSONException {
        List<String> ids = server.items(boardId, "users");
        server.put(boardId, "", new JSONObject().put("users", new JSONArray(ids)).put("members_count", ids.size()));
    }

    /** The binder's member id of the user, or null. */
    static String member(CoreServer server, String boardId, String userId) {
        for (String m : server.items(boardId, "users")) {
            if (server.get(boardId, m).optString("user_id").equals(userId)) {
                return m;
            }
        }
        return null;
    }

    /** The user's user_board id of the binder, or null. */
    static String userBoard(CoreServer server, String userId, String boardId) {
        for (String ub : server.items(userId, "user_board")) {
            if (server.get(userId, ub).optString("board_id").equals(boardId)) {
                return ub;
            }
        }
        return null;
    }

    private static JSONObject updateUserBoard(CoreServer server, CoreServer.Request r, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        update(server, r.objectId, r.itemId, values);
        return new JSONObject();
    }

    /** Merges the values into a user_board item and publishes the UPDATE to the user's timeline. */
    static void update(CoreServer server, String userId, String ub, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        JSONObject item = server.get(userId, ub);
        if (item == null || !"user_board".equals(item.optString("kind"))) {
            throw new CoreServer.CoreError(404, "user binder " + ub + " not found");
        }
        server.put(userId, ub, values);
        timeline(server, userId, ub, "UPDATE");
    }

    /** Applies the values to every member's user_board of the binder. */
    static void updateUserBoards(CoreServer server, String boardId, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        for (String m : server.items(boardId, "users")) {
            String userId = server.get(boardId, m).optString("user_id");
            String ub = userBoard(server, userId, boardId);
            if (ub != null) {
                update(server, userId, ub, values);
            }
        }
    }

    private static void removeUserBoard(CoreServer server, String userId, String boardId) throws JSONException {
        String ub = userBoard(server, userId, boardId);
        if (ub != null) {
            server.remove(userId, ub);
            timeline(server, userId, ub, "DELETE");
        }
    }

    private static void timeline(CoreServer server, String userId, String ub, String operation) throws JSONException {
        JSONArray boards = new JSONArray().put(new JSONObject().put("id", ub).put("operation", operation));
        server.publish(userId + "/timeline", new JSONObject().put("boards", boards));
    }

    /** Pushes one event to the binder's SUBSCRIBE_BOARD subscriptions. */
    static void boardEvent(CoreServer server, String boardId, JSONObject event) throws JSONException {
        server.publish(boardId + "/board", new JSONObject().put("event", new JSONArray().put(event)));
    }

    static List<String> strings(JSONObject data, String key) {
        List<String> list = new ArrayList<>();
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }
}
