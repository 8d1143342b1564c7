// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): live
// meets. START_MEET makes a meet board (its properties on the board object: meet_key, topic, the
// audio (with its server), video and desktop-share conference ids, is_locked) with the starter as host and presenter;
// JOIN_MEET adds a roster (items of kind "rosters": user_id, name, is_host, is_presenter,
// is_anonymous, and "client", which makes the roster is_myself to that client only); a signed-in
// user's roster also makes the user a member ("users") of the board, so that the meet's chat can be
// written, and the meet among the user's binders ("user_board": board_id, meet_session_key,
// is_owner), which USER_QUERY_USERBOARD_BY_MEET_KEY finds; GET_COMMENT_ROSTER and GET_FILE_ROSTER
// answer the roster of a chat comment's writer or of a chat file's uploader. The other meet
// requests (leave, end, host, presenter, lock, expel, invite, recording, mute, tag, logs) change
// what it holds; rosters publish ADD/UPDATE/DELETE to their RETRIEVE_LIST subscribers and the board
// pushes its MEET events to SUBSCRIBE_BOARD subscribers (a host's mute, MEET_AUDIO_MUTED_BY_HOST,
// only to the muted rosters' clients). It also signs meeting users in: LOGIN of type "client" (by
// unique id), "token" (a token GET_ACCESS_TOKEN gave out) and "user_id" (with a token given to that
// user), and keeps a client's app state (enter_foreground, app_background) on the client's object.
// The desktop-share and co-browse engine stand-ins report shares through shareStarted/shareStopped,
// the audio engine a roster's is_in_voip and is_voip_muted through voipStatus, and sharePage stands
// for a client that presents the meet's files.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MeetRequests {
    private static final String ROSTERS = "rosters";
    /** meet_key -> board id */
    private static final Map<String, String> MEETS = new HashMap<>();
    /** access token -> user id */
    private static final Map<String, String> TOKENS = new HashMap<>();
    /** "clientId/uniqueId" -> user id */
    private static final Map<String, String> CLIENT_USERS = new HashMap<>();
    private static int nextKey = 100000001;

    static void register(CoreServer server) {
        CoreServer.Handler emailLogin = server.handler("LOGIN");
        server.on("LOGIN", r -> {
            String type = r.data.optString("type");
            if ("token".equals(type) || "user_id".equals(type)) {
                String id = TOKENS.get(r.data.optString("token"));
                if (id == null || "user_id".equals(type) && !id.equals(r.data.optString("user_id"))) {
                    throw new CoreServer.CoreError(401, "invalid access token");
                }
                r.client.signIn(id);
                return new JSONObject().put("user_id", id);
            } else if ("client".equals(type)) {
                return clientLogin(server, r);
            }
            return emailLogin.handle(r);
        });
        server.on("GET_ACCESS_TOKEN", r -> {
            if (r.objectId.isEmpty() || server.get(r.objectId, "") == null) {
                throw new CoreServer.CoreError(401, "not signed in");
            }
            String token = server.newId("token-");
            TOKENS.put(token, r.objectId);
            return new JSONObject().put("access_token", token);
        });

        server.on("START_MEET", r -> {
            String boardId = server.newId("meet-board-");
            String key;
            synchronized (MeetRequests.class) {
                key = String.valueOf(nextKey++);
            }
            JSONObject meet = new JSONObject()
                    .put("meet_key", key)
                    .put("topic", r.data.optString("name", "Meet") + "'s meet")
                    .put("owner", r.client.clientId())
                    .put("audio_conf_id", "audio-" + key)
                    .put("audio_conf_token", server.newId("audio-token-"))
                    .put("audio_conf_server_name", "localhost")
                    .put("audio_conf_server_url", "https://localhost/audio/" + key)
                    .put("video_conf_id", "video-" + key)
                    .put("desktop_share_conf_id", "ds-" + key)
                    .put("is_locked", false);
            server.put(boardId, "", meet);
            MEETS.put(key, boardId);
            addRoster(server, r, boardId, true);
            return new JSONObject().put("board_id", boardId).put("meet_key", key);
        });
        server.on("JOIN_MEET", r -> {
            String boardId = MEETS.get(r.data.optString("meet_key"));
            JSONObject meet = boardId == null ? null : server.get(boardId, "");
            if (meet == null || meet.optBoolean("is_ended")) {
                throw new CoreServer.CoreError(404, "no meet with this key is in progress");
            }
            if (meet.optBoolean("is_locked") && !r.client.clientId().equals(meet.optString("owner"))) {
                throw new CoreServer.CoreError(403, "the meet is locked");
            }
            if (myRoster(server, r, boardId) == null) {
                addRoster(server, r, boardId, false);
            }
            return new JSONObject().put("board_id", boardId).put("meet_key", meet.optString("meet_key"));
        });
        CoreServer.Handler boardSubscribe = server.handler("SUBSCRIBE_BOARD");
        server.on("SUBSCRIBE_BOARD", r -> {
            JSONObject board = server.get(r.objectId, "");
            if (board == null || !board.has("meet_key")) {
                return boardSubscribe.handle(r);
            }
            server.subscribe(r.objectId + "/meet", r);
            server.subscribe(r.objectId + "/meet/" + r.client.clientId(), r);
            return new JSONObject().put("state", "MEET_STATE_UPTODATE");
        });
        server.on("LEAVE_MEET", r -> {
            String boardId = meetBoard(server, r);
            String roster = myRoster(server, r, boardId);
            if (roster != null) {
                server.delete(boardId, roster);
            }
            return new JSONObject();
        });
        server.on("END_MEET", r -> {
            String boardId = meetBoard(server, r);
            hostRoster(server, r, boardId);
            server.put(boardId, "", new JSONObject().put("is_ended", true));
            event(server, boardId, "MEET_ENDED", null);
            return new JSONObject();
        });
        server.on("RECLAIM_HOST", r -> {
            String boardId = meetBoard(server, r);
            String roster = myRoster(server, r, boardId);
            if (roster == null || !r.client.clientId().equals(server.get(boardId, "").optString("owner"))) {
                throw new CoreServer.CoreError(403, "only the meet's owner can reclaim the host");
            }
            moveRole(server, boardId, roster, "is_host", "MEET_HOST_CHANGED");
            return new JSONObject();
        });
        server.on("SET_HOST", r -> {
            String boardId = meetBoard(server, r);
            hostRoster(server, r, boardId);
            moveRole(server, boardId, targetRoster(server, r, boardId), "is_host", "MEET_HOST_CHANGED");
            return new JSONObject();
        });
        server.on("SET_PRESENTER", r -> {
            String boardId = meetBoard(server, r);
            hostRoster(server, r, boardId);
            moveRole(server, boardId, targetRoster(server, r, boardId), "is_presenter", "MEET_PRESENTER_CHANGED");
            return new JSONObject();
        });
        server.on("LOCK_MEET", r -> lock(server, r, true));
        server.on("UNLOCK_MEET", r -> lock(server, r, false));
        CoreServer.Handler memberExpel = server.handler("BOARD_EXPEL_USER");
        server.on("BOARD_EXPEL_USER", r -> {
            if (!r.data.has("roster_id")) {
                return memberExpel.handle(r);
            }
            String boardId = meetBoard(server, r);
            hostRoster(server, r, boardId);
            server.delete(boardId, targetRoster(server, r, boardId));
            return new JSONObject();
        });
        server.on("MEET_INVITE", r -> {
            String boardId = meetBoard(server, r);
            JSONObject invitee = new JSONObject();
            for (String key : new String[]{"user_ids", "emails", "phone_nums"}) {
                JSONArray values = r.data.optJSONArray(key);
                if (values != null && values.length() > 0) {
                    invitee.put(key, values);
                }
            }
            if (invitee.length() == 0) {
                throw new CoreServer.CoreError(400, "nobody to invite");
            }
            server.add(boardId, "meet_invitees", invitee);
            return new JSONObject();
        });
        server.on("SET_RECORDING_STATE", r -> {
            String boardId = meetBoard(server, r);
            hostRoster(server, r, boardId);
            int state = r.data.optInt("state");
            server.put(boardId, "", new JSONObject().put("recording_state", state));
            event(server, boardId, "MEET_RECORDING_UPDATE", new JSONObject().put("status", state));
            return new JSONObject();
        });
        server.on("MUTE_V2", r -> muteRosters(server, r, r.data.optJSONArray("roster_ids"), true));
        server.on("UNMUTE_V2", r -> muteRosters(server, r, r.data.optJSONArray("roster_ids"), false));
        server.on("MUTE_ALL_V2", r -> {
            String boardId = meetBoard(server, r);
            String me = hostRoster(server, r, boardId);
            JSONArray others = new JSONArray();
            for (String roster : server.items(boardId, ROSTERS)) {
                if (!roster.equals(me)) {
                    others.put(roster);
                }
            }
            return muteRosters(server, r, others, true);
        });
        server.on("ROSTER_SET_TAG", r -> {
            server.update(r.objectId, r.itemId, new JSONObject().put("tag", r.data.optInt("tag")));
            return new JSONObject();
        });
        server.on("SAVE_MEET_FILES", r -> {
            meetBoard(server, r);
            return new JSONObject();
        });
        server.on("GET_COMMENT_ROSTER", r -> {
            JSONObject comment = server.get(meetBoard(server, r), r.data.optString("comment_id"));
            String roster = comment == null ? null : rosterOfMember(server, r.objectId, comment.optString("actor"));
            if (roster == null) {
                throw new CoreServer.CoreError(404, "no roster wrote this comment");
            }
            return new JSONObject().put("roster_id", roster);
        });
        server.on("POST_MEET_LOG", r -> {
            JSONArray logs = r.data.optJSONArray("logs");
            server.add(meetBoard(server, r), "meet_logs", new JSONObject().put("logs", logs == null ? new JSONArray() : logs));
            return new JSONObject();
        });
        server.on("USER_QUERY_USERBOARD_BY_MEET_KEY", r -> {
            String key = r.data.optString("meet_key");
            String boardId = r.data.optString("board_id");
            for (String kind : new String[]{"user_board", "meets"}) {
                for (String ub : server.items(r.objectId, kind)) {
                    JSONObject item = server.get(r.objectId, ub);
                    if (key.isEmpty() ? boardId.equals(item.optString("board_id")) : key.equals(item.optString("meet_session_key"))) {
                        return new JSONObject().put("id", ub);
                    }
                }
            }
            throw new CoreServer.CoreError(404, "the user has no meet " + key + boardId);
        });
        server.on("GET_FILE_ROSTER", r -> {
            String boardId = meetBoard(server, r);
            String fileId = r.data.optString("file_id");
            for (String feed : server.items(boardId, "feeds")) {
                JSONObject values = server.get(boardId, feed);
                if (fileId.equals(values.optString("file"))) {
                    String roster = rosterOfMember(server, boardId, values.optString("actor"));
                    if (roster != null) {
                        return new JSONObject().put("roster_id", roster);
                    }
                }
            }
            throw new CoreServer.CoreError(404, "no roster uploaded this file");
        });
        // The app's state on this client, which the server keeps for the client's connection.
        server.on("enter_foreground", r -> appState(server, r, "foreground"));
        server.on("app_background", r -> appState(server, r, "background"));
    }

    /**
     * The audio engine reports a roster joining (inVoip) or leaving the meet's audio conference, or
     * its microphone muted or unmuted: the roster's is_in_voip and is_voip_muted.
     */
    public static void voipStatus(String audioConfId, String rosterId, boolean inVoip, boolean muted) {
        CoreServer server = CoreServer.SERVER;
        String boardId = server.findObject("audio_conf_id", audioConfId);
        if (boardId == null || server.get(boardId, rosterId) == null) {
            return;
        }
        try {
            server.update(boardId, rosterId, new JSONObject().put("is_in_voip", inVoip).put("is_voip_muted", muted));
        } catch (JSONException | CoreServer.CoreError e) {
            throw new IllegalStateException(e);
        }
    }

    /** A desktop share (or a co-browse) of the meet started: the board pushes MEET_DS_STATUS_UPDATED 10. */
    public static void shareStarted(String meetKey, String rosterId, boolean coBrowsing) {
        CoreServer server = CoreServer.SERVER;
        String boardId = MEETS.get(meetKey);
        if (boardId == null) {
            return;
        }
        try {
            String pageId = "ds-page-" + meetKey;
            server.put(boardId, "", new JSONObject().put("desktop_share__is_cobrowsing", coBrowsing)
                    .put("desktop_share__roster_id", rosterId));
            event(server, boardId, "MEET_DS_STATUS_UPDATED", new JSONObject().put("status", 10).put("page_id", pageId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The presenter shares a page of the meet's files from a client presenting them (nothing in the
     * SDK sends this): the board's sharing_page_id and MEET_PAGE_SHARING_SWITCHED; a null page stops
     * page sharing with MEET_PAGE_SHARING_STOPPED.
     */
    public static void sharePage(String meetKey, String pageId) {
        CoreServer server = CoreServer.SERVER;
        String boardId = MEETS.get(meetKey);
        if (boardId == null) {
            return;
        }
        try {
            server.put(boardId, "", new JSONObject().put("sharing_page_id", pageId == null ? "" : pageId));
            event(server, boardId, pageId == null ? "MEET_PAGE_SHARING_STOPPED" : "MEET_PAGE_SHARING_SWITCHED", null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The meet's desktop share (or co-browse) stopped: the board pushes MEET_DS_STATUS_UPDATED 0. */
    public static void shareStopped(String meetKey) {
        CoreServer server = CoreServer.SERVER;
        String boardId = MEETS.get(meetKey);
        if (boardId == null) {
            return;
        }
        try {
            server.put(boardId, "", new JSONObject().put("desktop_share__is_cobrowsing", false)
                    .put("desktop_share__roster_id", ""));
            event(server, boardId, "MEET_DS_STATUS_UPDATED", new JSONObject().put("status", 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject clientLogin(CoreServer server, CoreServer.Request r) throws JSONException, CoreServer.CoreError {
        String clientId = r.data.optString("client_id");
        String uniqueId = r.data.optString("unique_id");
        if (clientId.isEmpty() || uniqueId.isEmpty() || r.data.optString("secret").isEmpty()) {
            throw new CoreServer.CoreError(401, "client id, secret and unique id are required");
        }
        String key = clientId + "/" + uniqueId;
        String id = CLIENT_USERS.get(key);
        if (id == null) {
            id = server.newId("user-");
            CLIENT_USERS.put(key, id);
            server.put(id, "", new JSONObject().put("unique_id", uniqueId).put("name", uniqueId)
                    .put("org_id", r.data.optString("org_id")).put("secret", r.data.optString("secret")));
        } else if (!server.get(id, "").optString("secret").equals(r.data.optString("secret"))) {
            throw new CoreServer.CoreError(401, "wrong client secret");
        }
        r.client.signIn(id);
        return new JSONObject().put("user_id", id);
    }

    private static void addRoster(CoreServer server, CoreServer.Request r, String boardId, boolean host) throws JSONException {
        JSONObject user = r.objectId.isEmpty() ? null : server.get(r.objectId, "");
        String name = r.data.optString("name", user != null ? user.optString("name") : "");
        JSONObject roster = new JSONObject()
                .put("client", r.client.clientId())
                .put("user_id", user != null ? r.objectId : "")
                .put("name", name)
                .put("email", r.data.optString("email", user != null ? user.optString("email") : ""))
                .put("is_anonymous", user == null)
                .put("is_host", host)
                .put("is_presenter", host);
        server.add(boardId, ROSTERS, roster);
        if (user != null && BinderRequests.member(server, boardId, r.objectId) == null) {
            server.add(boardId, "users", new JSONObject().put("user_id", r.objectId).put("name", name));
        }
        if (user != null && BinderRequests.userBoard(server, r.objectId, boardId) == null) {
            // the meet is among the user's binders, owned by the user who started it
            server.add(r.objectId, "user_board", new JSONObject().put("board_id", boardId).put("is_meet", true)
                    .put("meet_session_key", server.get(boardId, "").optString("meet_key")).put("is_owner", host));
        }
    }

    /** The roster of the meet's user whose member id is given, or null. */
    private static String rosterOfMember(CoreServer server, String boardId, String member) {
        JSONObject values = member.isEmpty() ? null : server.get(boardId, member);
        for (String roster : server.items(boardId, ROSTERS)) {
            if (values != null && values.optString("user_id").equals(server.get(boardId, roster).optString("user_id"))) {
                return roster;
            }
        }
        return null;
    }

    /** Keeps the app's state (and how often it came to the foreground) on the client's object. */
    private static JSONObject appState(CoreServer server, CoreServer.Request r, String state) throws JSONException {
        JSONObject client = server.get(r.client.clientId(), "");
        int entered = client == null ? 0 : client.optInt("foreground_count");
        server.put(r.client.clientId(), "", new JSONObject().put("app_state", state)
                .put("foreground_count", "foreground".equals(state) ? entered + 1 : entered));
        return new JSONObject();
    }

    /** The meet board a request is for: its object, or the board of its meet_key. */
    private static String meetBoard(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        String boardId = r.objectId.isEmpty() ? MEETS.get(r.data.optString("meet_key")) : r.objectId;
        JSONObject meet = boardId == null ? null : server.get(boardId, "");
        if (meet == null || !meet.has("meet_key") || meet.optBoolean("is_ended")) {
            throw new CoreServer.CoreError(404, "no meet in progress here");
        }
        return boardId;
    }

    private static String myRoster(CoreServer server, CoreServer.Request r, String boardId) {
        for (String roster : server.items(boardId, ROSTERS)) {
            if (r.client.clientId().equals(server.get(boardId, roster).optString("client"))) {
                return roster;
            }
        }
        return null;
    }

    /** The caller's roster, which must be the host's. */
    private static String hostRoster(CoreServer server, CoreServer.Request r, String boardId) throws CoreServer.CoreError {
        String roster = myRoster(server, r, boardId);
        if (roster == null || !server.get(boardId, roster).optBoolean("is_host")) {
            throw new CoreServer.CoreError(403, "only the host can do this");
        }
        return roster;
    }

    private static String targetRoster(CoreServer server, CoreServer.Request r, String boardId) throws CoreServer.CoreError {
        String roster = r.data.optString("roster_id");
        if (roster.isEmpty() || server.get(boardId, roster) == null) {
            throw new CoreServer.CoreError(404, "no such roster in the meet");
        }
        return roster;
    }

    /** Gives the role to one roster, takes it from the others, and pushes the event. */
    private static void moveRole(CoreServer server, String boardId, String to, String role, String eventName)
            throws JSONException, CoreServer.CoreError {
        for (String roster : server.items(boardId, ROSTERS)) {
            boolean has = roster.equals(to);
            if (server.get(boardId, roster).optBoolean(role) != has) {
                server.update(boardId, roster, new JSONObject().put(role, has));
            }
        }
        event(server, boardId, eventName, null);
    }

    private static JSONObject lock(CoreServer server, CoreServer.Request r, boolean locked) throws JSONException, CoreServer.CoreError {
        String boardId = meetBoard(server, r);
        hostRoster(server, r, boardId);
        server.put(boardId, "", new JSONObject().put("is_locked", locked));
        event(server, boardId, "MEET_LOCK_STATUS_CHANGED", null);
        return new JSONObject();
    }

    private static JSONObject muteRosters(CoreServer server, CoreServer.Request r, JSONArray ids, boolean muted)
            throws JSONException, CoreServer.CoreError {
        String boardId = meetBoard(server, r);
        hostRoster(server, r, boardId);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject roster = server.update(boardId, ids.optString(i), new JSONObject().put("is_voip_muted", muted));
            // the muted roster's client hears it and mutes (or unmutes) its microphone
            JSONObject event = new JSONObject().put("name", muted ? "MEET_AUDIO_MUTED_BY_HOST" : "MEET_AUDIO_UNMUTED_BY_HOST");
            server.publish(boardId + "/meet/" + roster.optString("client"), new JSONObject().put("event", new JSONArray().put(event)));
        }
        return new JSONObject();
    }

    private static void event(CoreServer server, String boardId, String name, JSONObject values) throws JSONException {
        JSONObject event = values == null ? new JSONObject() : values;
        event.put("name", name);
        server.publish(boardId + "/meet", new JSONObject().put("event", new JSONArray().put(event)));
    }
}
