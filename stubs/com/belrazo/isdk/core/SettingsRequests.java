// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// user's settings and records. It serves web app configs (READ_APP_CONFIG: an object holding
// "webapp_id"), user caps (GET_USER_CAP: a user's "user_cap"), app statistics and activity logs
// (kept on the user), pins of a binder (CREATE_PIN/DELETE_PIN, items of kind "pins"), requests to
// the user's external storage agents (items of kind "agents" of the user; their folders' entries,
// items of kind "entries", are listed and imported into a binder as files) and local boards
// (CREATE/SYNC/DELETE_LOCAL_BOARD: a board held on this client until it is synced). The caps of a
// meet's owner are those of its binder's owner.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SettingsRequests {

    static void register(CoreServer server) {
        server.on("READ_APP_CONFIG", r -> {
            String id = server.findObject("webapp_id", r.data.optString("webapp_id"));
            if (id == null) {
                throw new CoreServer.CoreError(404, "web app " + r.data.optString("webapp_id") + " not found");
            }
            JSONObject app = server.get(id, "");
            JSONObject config = new JSONObject();
            for (String key : new String[]{"webapp_client_id", "webapp_id", "webapp_name", "is_universal"}) {
                config.put(key, app.opt(key));
            }
            return config;
        });
        server.on("GET_USER_CAP", r -> {
            String userId = r.data.optString("user_id");
            if (userId.isEmpty() && r.data.has("board_id")) {
                userId = owner(server, r.data.optString("board_id"));
            } else if (userId.isEmpty() && r.data.has("meet_key")) {
                userId = meetOwner(server, r.data.optString("meet_key"));
            } else if (userId.isEmpty()) {
                userId = r.objectId;
            }
            JSONObject user = userId == null ? null : server.get(userId, "");
            if (user == null) {
                throw new CoreServer.CoreError(404, "no user for the caps asked for");
            }
            JSONObject cap = user.optJSONObject("user_cap");
            return new JSONObject().put("user_cap", cap == null ? new JSONObject() : cap);
        });
        server.on("UPDATE_APP_STATISTICS", r -> {
            server.put(signedIn(r), "", new JSONObject().put("app_stats", r.data.optString("app_stats")));
            return new JSONObject();
        });
        server.on("POST_USER_ACTIVITY", r -> {
            if (server.get(r.objectId, "") == null) {
                throw new CoreServer.CoreError(404, "user " + r.objectId + " not found");
            }
            server.add(r.objectId, "activities", new JSONObject(r.data.toString())
                    .put("created_time", System.currentTimeMillis()));
            return new JSONObject();
        });

        server.on("CREATE_PIN", r -> {
            BinderRequests.board(server, r.objectId);
            server.add(r.objectId, "pins", new JSONObject().put("base_object_type", r.data.optString("base_object_type"))
                    .put("base_object", r.data.optString("base_object")).put("creator", r.client.userId()));
            return new JSONObject();
        });
        server.on("DELETE_PIN", r -> {
            String base = r.data.optString("base_object");
            for (String id : server.items(r.objectId, "pins")) {
                if (base.equals(server.get(r.objectId, id).optString("base_object"))) {
                    server.delete(r.objectId, id);
                    return new JSONObject();
                }
            }
            throw new CoreServer.CoreError(404, "no pin of " + base);
        });

        // The agent runs beside the user's files and keeps the server told of them: its folders'
        // entries are items of kind "entries" of the user, each under its folder (or the agent).
        server.on("AGENT_REQUEST_LIST_FOLDER", r -> {
            agent(server, r);
            return new JSONObject().put("entries", CoreServer.idList(server.children(r.objectId, "entries", r.itemId)));
        });
        server.on("AGENT_REQUEST_SET_PASSCODE", r -> {
            agent(server, r);
            server.put(r.objectId, r.itemId, new JSONObject().put("has_passcode", true));
            return new JSONObject();
        });
        server.on("AGENT_REQUEST_UPLOAD_RESOURCE", r -> {
            agent(server, r);
            String boardId = r.data.optString("board_id");
            BinderRequests.board(server, boardId);
            String entryId = r.data.optString("entry_id");
            JSONObject entry = server.get(r.objectId, entryId);
            String parent = entry != null && "entries".equals(entry.optString("kind")) ? entry.optString("parent") : null;
            while (parent != null && !parent.equals(r.itemId)) {
                JSONObject folder = server.get(r.objectId, parent);
                parent = folder != null && "entries".equals(folder.optString("kind")) ? folder.optString("parent") : null;
            }
            if (parent == null) {
                throw new CoreServer.CoreError(404, "entry " + entryId + " is not the agent's");
            }
            // The agent sends the entry to the binder: a file of its name at the binder's top level
            // (its content stays with the agent, which the stand-in has not).
            JSONObject request = new JSONObject().put("type", "CREATE_FILE").put("object_id", boardId)
                    .put("data", new JSONObject().put("name", entry.optString("name")));
            server.handle(new CoreServer.Request(request, r.client));
            return new JSONObject();
        });

        server.on("CREATE_LOCAL_BOARD", r -> {
            JSONObject values = new JSONObject(r.data.toString()).put("is_local", true);
            JSONArray peers = new JSONArray();
            if (r.data.has("peer_user_id")) {
                peers.put(r.data.optString("peer_user_id"));
            }
            String ub = server.get(r.client.userId(), create(server, r, peers)).optString("board_id");
            server.put(ub, "", values);
            // The user's binder reads its members through the inner board.
            BinderRequests.updateUserBoards(server, ub, flags(values).put("inner_board_id", ub));
            return new JSONObject().put("board_id", ub);
        });
        server.on("SYNC_LOCAL_BOARD", r -> {
            String local = local(server, r.objectId);
            String existing = r.data.optString("board_id");
            if (!existing.isEmpty() && !existing.equals(local)) {
                // The chat exists already: the local board goes, the existing one stands for it.
                deleteBoard(server, r, local);
                return new JSONObject().put("board_id", existing);
            }
            server.put(local, "", new JSONObject().put("is_local", false));
            return new JSONObject().put("board_id", local);
        });
        server.on("DELETE_LOCAL_BOARD", r -> {
            deleteBoard(server, r, local(server, r.data.optString("board_id")));
            return new JSONObject();
        });
    }

    private static String signedIn(CoreServer.Request r) throws CoreServer.CoreError {
        if (r.client.userId() == null) {
            throw new CoreServer.CoreError(401, "not signed in");
        }
        return r.client.userId();
    }

    /** The user id of the binder's owner, or null. */
    private static String owner(CoreServer server, String boardId) {
        for (String m : server.items(boardId, "users")) {
            JSONObject member = server.get(boardId, m);
            if (member.optBoolean("is_owner")) {
                return member.optString("user_id");
            }
        }
        return null;
    }

    /** The user id of the meet's owner: the owner of the meet binder its session key names, or null. */
    private static String meetOwner(CoreServer server, String meetKey) {
        String[] meet = server.findItem("meet_session_key", meetKey);
        JSONObject board = meet == null ? null : server.get(server.get(meet[0], meet[1]).optString("board_id"), "");
        return board == null ? null : board.optString("owner", null);
    }

    /** The agent the request names, or a folder (an entry) of one; 404 when it is neither. */
    private static JSONObject agent(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        JSONObject agent = server.get(r.objectId, r.itemId);
        if (agent == null || !"agents".equals(agent.optString("kind")) && !"entries".equals(agent.optString("kind"))) {
            throw new CoreServer.CoreError(404, "agent " + r.itemId + " not found");
        }
        return new JSONObject();
    }

    /** Creates a board through the binder handlers (a conversation when it has peers); returns the user_board id. */
    private static String create(CoreServer server, CoreServer.Request r, JSONArray peers)
            throws JSONException, CoreServer.CoreError {
        String type = peers.length() > 0 ? "CREATE_CONVERSATION" : "CREATE_BOARD";
        JSONObject request = new JSONObject().put("type", type).put("object_id", r.client.userId())
                .put("data", new JSONObject().put("user_ids", peers).put("name", r.data.optString("name")));
        return ((JSONObject) server.handle(new CoreServer.Request(request, r.client))).optString("id");
    }

    /** The kinds of board a local board request names, as the user's binder reads them. */
    private static JSONObject flags(JSONObject values) throws JSONException {
        JSONObject flags = new JSONObject();
        for (String key : new String[]{"is_relation", "is_inbox", "is_acd", "name"}) {
            if (values.has(key)) {
                flags.put(key, values.get(key));
            }
        }
        return flags;
    }

    private static String local(CoreServer server, String boardId) throws CoreServer.CoreError {
        JSONObject board = server.get(boardId, "");
        if (board == null || !board.optBoolean("is_local")) {
            throw new CoreServer.CoreError(404, "local board " + boardId + " not found");
        }
        return boardId;
    }

    private static void deleteBoard(CoreServer server, CoreServer.Request r, String boardId)
            throws JSONException, CoreServer.CoreError {
        JSONObject request = new JSONObject().put("type", "DELETE_BOARD")
                .put("data", new JSONObject().put("object_id", boardId));
        server.handle(new CoreServer.Request(request, r.client));
    }
}
