// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// user's binders and each binder. A binder is an object whose id is the binder id; its properties
// (name, description, owner, users, teams, ...) and its items of kind "users" (members; one
// invited by an email with no account has no user_id), "teams", "tags", "view_tokens" (each with
// its access "token"), "waiting_users", "properties" and "requesting_users" are what the entities
// read; what it sends out (public links by email, invitations again) is kept as items of kind
// "sent_emails" and "sent_invitations". A user's binders are items of kind "user_board" of the user object; each
// holds the board_id and the user's own view of it (name, status 10 while invited, is_owner,
// total_members, is_favorite, push_notification_level, feed_unread_count, read_feed_sequence,
// is_archive, is_inactive). A binder's self_board_user and user_board are per user: seenBy answers
// them for the signed-in user. A temp binder (istemp, one a user) stays out of the binder list
// until converted. RETRIEVE_TIMELINE_V1 lists the binders and, when it subscribes, gets
// {boards: [{id, operation}]} for each change; SUBSCRIBE_BOARD answers the board state and later
// gets the board's events.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class BinderRequests {
    static final int INVITED = 10;
    /** acd_sr_status of a new ACD or SR request. */
    static final int ROUTING_OPEN = 10;
    /** user_type of a bot. */
    static final int BOT = 100;

    static void register(CoreServer server) {
        server.on("RETRIEVE_TIMELINE_V1", r -> {
            String userId = r.objectId;
            if (r.options.optBoolean("is_subscribe")) {
                server.subscribe(userId + "/timeline", r);
            }
            JSONArray boards = new JSONArray();
            for (String id : server.items(userId, "user_board")) {
                JSONObject item = server.get(userId, id);
                if (isTemp(server, item.optString("board_id"))) {
                    continue;
                }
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
            JSONObject ub = server.get(r.objectId, r.data.optString("userboard_id"));
            update(server, r.objectId, r.data.optString("userboard_id"), new JSONObject()
                    .put("feed_unread_count", 0).put("accessed_time", System.currentTimeMillis())
                    .put("read_feed_sequence", FeedRequests.lastSequence(server, ub == null ? "" : ub.optString("board_id"))));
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
            // every invitee is looked up first, so that a mistake invites nobody
            List<String> users = new ArrayList<>();
            for (String userId : strings(r.data, "user_ids")) {
                if (server.get(userId, "") == null) {
                    throw new CoreServer.CoreError(404, "user " + userId + " not found");
                }
                users.add(userId);
            }
            List<String> emails = new ArrayList<>();
            for (String email : strings(r.data, "emails")) {
                String userId = server.findObject("email", email);
                if (userId != null) {
                    users.add(userId);
                } else if (email.contains("@")) {
                    emails.add(email);
                } else {
                    throw new CoreServer.CoreError(400, "not an email address: " + email);
                }
            }
            for (String uniqueId : strings(r.data, "unique_ids")) {
                users.add(byUniqueId(server, uniqueId, null));
            }
            JSONArray crossOrg = r.data.optJSONArray("cross_org_unique_ids");
            for (int i = 0; crossOrg != null && i < crossOrg.length(); i++) {
                JSONObject org = crossOrg.getJSONObject(i);
                for (String uniqueId : strings(org, "unique_ids")) {
                    users.add(byUniqueId(server, uniqueId, org.optString("org_id")));
                }
            }
            List<String> teams = strings(r.data, "team_ids");
            for (String teamId : teams) {
                if (server.get(teamId, "") == null) {
                    throw new CoreServer.CoreError(404, "team " + teamId + " not found");
                }
                for (String gu : server.items(teamId, "group_users")) {
                    users.add(server.get(teamId, gu).optString("user_id"));
                }
            }
            JSONObject values = new JSONObject().put("status", INVITED).put("access_type", r.data.optInt("access_type"));
            for (String teamId : teams) {
                if (team(server, r.objectId, teamId) == null) {
                    server.add(r.objectId, "teams", new JSONObject().put("group_id", teamId).put("is_team", true)
                            .put("name", server.get(teamId, "").optString("name")).put("access_type", r.data.optInt("access_type")));
                    server.put(r.objectId, "", new JSONObject().put("teams", new JSONArray(server.items(r.objectId, "teams"))));
                }
            }
            for (String userId : users) {
                if (member(server, r.objectId, userId) == null) {
                    join(server, r.objectId, userId, new JSONObject(values.toString()));
                }
            }
            for (String email : emails) {
                if (invitee(server, r.objectId, email) == null) {
                    // someone with no account yet: a member known by the email alone
                    server.add(r.objectId, "users", new JSONObject(values.toString()).put("email", email).put("name", email)
                            .put("user_id", ""));
                    members(server, r.objectId);
                }
            }
            return new JSONObject();
        });
        server.on("ACCEPT_BOARD", r -> {
            String userId = user(r);
            String boardId = r.data.optString("id");
            String m = member(server, boardId, userId);
            String code = r.data.optString("invite_code");
            JSONObject board = server.get(boardId, "");
            if (m == null && board != null && !code.isEmpty() && code.equals(board.optString("invite_code"))) {
                // the binder's invite code lets anyone join
                m = join(server, boardId, userId, new JSONObject().put("status", INVITED).put("access_type", 200));
            }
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
                String userId = server.get(r.objectId, m).optString("user_id");
                String ub = userBoard(server, userId, r.objectId);
                if (ub != null) {
                    update(server, userId, ub, new JSONObject().put("is_owner", m.equals(owner)));
                }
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
        registerUserBinders(server);
        registerBinder(server);
    }

    /** The user's binders: temp binders, org public binders, ACD/SR requests and the lists. */
    private static void registerUserBinders(CoreServer server) {
        server.on("CREATE_TEMP_BOARD", r -> {
            // one temp binder a user; it stays out of the binder list until converted
            String userId = user(r);
            for (String ub : server.items(userId, "user_board")) {
                if (isTemp(server, server.get(userId, ub).optString("board_id"))) {
                    return new JSONObject().put("id", ub);
                }
            }
            return new JSONObject().put("id", createBoard(server, userId, new JSONObject().put("istemp", true), new ArrayList<>()));
        });
        server.on("DELETE_TEMP_BOARD", r -> {
            String boardId = tempBoard(server, user(r));
            for (String m : server.items(boardId, "users")) {
                removeUserBoard(server, server.get(boardId, m).optString("user_id"), boardId);
            }
            server.put(boardId, "", new JSONObject().put("is_deleted", true));
            boardEvent(server, boardId, new JSONObject().put("name", "BOARD_DELETED"));
            return new JSONObject();
        });
        server.on("CONVERT_TMP_BOARD_TO_NORMAL", r -> {
            String userId = r.client.userId();
            JSONObject ub = server.get(userId, r.objectId);
            String boardId = ub != null && "user_board".equals(ub.optString("kind")) ? ub.optString("board_id") : r.objectId;
            board(server, boardId);
            if (!isTemp(server, boardId)) {
                throw new CoreServer.CoreError(400, "binder " + boardId + " is not a temp binder");
            }
            if (member(server, boardId, userId) == null) {
                throw new CoreServer.CoreError(403, "not a member of binder " + boardId);
            }
            server.put(boardId, "", new JSONObject().put("istemp", false));
            for (String m : server.items(boardId, "users")) {
                String member = server.get(boardId, m).optString("user_id");
                String id = userBoard(server, member, boardId);
                if (id != null) {
                    timeline(server, member, id, "ADD");
                }
            }
            return new JSONObject();
        });
        server.on("SET_BOARD_ACTIVE_STATUS", r -> {
            String boardId = r.data.optString("board_id");
            board(server, boardId);
            if (member(server, boardId, user(r)) == null) {
                throw new CoreServer.CoreError(403, "not a member of binder " + boardId);
            }
            boolean inactive = !r.data.optBoolean("is_active");
            JSONObject values = new JSONObject().put("is_inactive", inactive)
                    .put("inactive_time", inactive ? System.currentTimeMillis() : 0);
            server.put(boardId, "", values);
            updateUserBoards(server, boardId, values);
            boardEvent(server, boardId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject();
        });
        server.on("READ_AUTO_ARCHIVED_BOARDS", r -> {
            // the binders the server set inactive are the user's archived ones; page_start is the
            // index of the next one
            String userId = user(r);
            List<String> archived = new ArrayList<>();
            for (String ub : server.items(userId, "user_board")) {
                if (server.get(userId, ub).optBoolean("is_inactive")) {
                    archived.add(ub);
                }
            }
            int start = 0;
            try {
                start = r.data.optString("page_start").isEmpty() ? 0 : Integer.parseInt(r.data.optString("page_start"));
            } catch (NumberFormatException e) {
                throw new CoreServer.CoreError(400, "page_start " + r.data.optString("page_start") + " is not one this server gave");
            }
            int end = Math.min(archived.size(), start + Math.max(1, r.data.optInt("page_size", archived.size())));
            JSONArray result = new JSONArray();
            for (String ub : archived.subList(Math.min(start, end), end)) {
                result.put(new JSONObject().put("board_id", server.get(userId, ub).optString("board_id")).put("userboard_id", ub));
            }
            return new JSONObject().put("result", result).put("count", archived.size())
                    .put("page_start", end < archived.size() ? String.valueOf(end) : "");
        });
        server.on("READ_USERBOARD_BY_PAGINATION", r -> {
            // the user's binders from the newest on, older than page_start (a last feed time)
            String userId = user(r);
            long before = r.data.optLong("page_start");
            List<String> ubs = new ArrayList<>();
            for (String ub : server.items(userId, "user_board")) {
                if (!isTemp(server, server.get(userId, ub).optString("board_id")) && (before <= 0 || feedTime(server, userId, ub) < before)) {
                    ubs.add(ub);
                }
            }
            ubs.sort((a, b) -> Long.compare(feedTime(server, userId, b), feedTime(server, userId, a)));
            int size = Math.max(1, r.data.optInt("page_size", ubs.size()));
            List<String> page = ubs.subList(0, Math.min(size, ubs.size()));
            JSONArray boards = new JSONArray();
            for (String ub : page) {
                boards.put(new JSONObject().put("item_id", ub).put("board_id", server.get(userId, ub).optString("board_id")));
            }
            long bottom = page.size() < ubs.size() ? feedTime(server, userId, page.get(page.size() - 1)) : 0;
            server.put(userId, "", new JSONObject().put("timeline_bottom_feed_timestamp", bottom));
            return new JSONObject().put("boards", boards);
        });
        server.on("GET_RELATION_BINDER", r -> {
            // per user, the user's relation binders (see ContactRequests) that user is in
            String userId = user(r);
            JSONArray users = new JSONArray();
            for (String other : strings(r.data, "user_ids")) {
                JSONArray boards = new JSONArray();
                for (String ub : server.items(userId, "user_board")) {
                    String boardId = server.get(userId, ub).optString("board_id");
                    JSONObject board = server.get(boardId, "");
                    if (board != null && board.optBoolean("is_relation") && member(server, boardId, other) != null) {
                        boards.put(new JSONObject().put("id", ub).put("real_board_id", boardId));
                    }
                }
                users.put(new JSONObject().put("user_id", other).put("boards", boards));
            }
            return new JSONObject().put("users", users);
        });
        server.on("GET_SIMILAR_BOARD", r -> {
            // the user's binders whose other members are exactly the invitees
            String userId = user(r);
            java.util.Set<String> wanted = new java.util.HashSet<>(strings(r.data, "user_ids"));
            for (String email : strings(r.data, "email")) {
                String found = server.findObject("email", email);
                wanted.add(found != null ? found : email.toLowerCase());
            }
            java.util.Set<String> wantedTeams = new java.util.HashSet<>(strings(r.data, "team_ids"));
            JSONArray boards = new JSONArray();
            for (String ub : server.items(userId, "user_board")) {
                String boardId = server.get(userId, ub).optString("board_id");
                if (isTemp(server, boardId)) {
                    continue;
                }
                java.util.Set<String> others = new java.util.HashSet<>();
                for (String m : server.items(boardId, "users")) {
                    JSONObject member = server.get(boardId, m);
                    String id = member.optString("user_id").isEmpty() ? member.optString("email").toLowerCase() : member.optString("user_id");
                    if (!id.equals(userId)) {
                        others.add(id);
                    }
                }
                java.util.Set<String> teams = new java.util.HashSet<>();
                for (String t : server.items(boardId, "teams")) {
                    teams.add(server.get(boardId, t).optString("group_id"));
                }
                if (others.equals(wanted) && teams.equals(wantedTeams)) {
                    boards.put(new JSONObject().put("id", ub));
                }
            }
            return new JSONObject().put("boards", boards);
        });
        server.on("CONVERSATION_CHECK_USER_ISRESTRICT", r -> {
            // an invitee outside the user's org is restricted; the refusal lists them
            JSONObject me = server.get(user(r), "");
            String orgId = me == null ? "" : me.optString("org_id");
            JSONObject restricted = new JSONObject();
            for (String key : new String[]{"emails", "user_ids", "unique_ids"}) {
                JSONArray found = new JSONArray();
                for (String value : strings(r.data, key)) {
                    String userId = key.equals("user_ids") ? value
                            : server.findObject(key.equals("emails") ? "email" : "unique_id", value);
                    JSONObject user = userId == null ? null : server.get(userId, "");
                    if (user == null || orgId.isEmpty() || !orgId.equals(user.optString("org_id"))) {
                        found.put(value);
                    }
                }
                if (found.length() > 0) {
                    restricted.put(key, found);
                }
            }
            if (restricted.length() > 0) {
                return refuse(r, 403, "some invitees are outside the org", restricted);
            }
            return new JSONObject();
        });
        server.on("FOLLOW_ORG_PUBLIC_BOARD", r -> {
            String boardId = orgPublicBoard(server, r);
            String userId = r.client.userId();
            if (member(server, boardId, userId) == null) {
                join(server, boardId, userId, new JSONObject().put("access_type", 100));
                update(server, userId, userBoard(server, userId, boardId), new JSONObject().put("is_org_public_board", true));
            }
            return new JSONObject();
        });
        server.on("UNFOLLOW_ORG_PUBLIC_BOARD", r -> {
            String boardId = orgPublicBoard(server, r);
            String userId = r.client.userId();
            String m = member(server, boardId, userId);
            if (m == null) {
                throw new CoreServer.CoreError(404, "not following binder " + boardId);
            }
            server.delete(boardId, m);
            members(server, boardId);
            removeUserBoard(server, userId, boardId);
            return new JSONObject();
        });
        server.on("READ_CONTENT_LIBRARY_BOARDS", r -> {
            // the content library binders the user is in, under the parent (or at the top)
            String userId = user(r);
            JSONArray result = new JSONArray();
            for (String ub : server.items(userId, "user_board")) {
                String boardId = server.get(userId, ub).optString("board_id");
                JSONObject board = server.get(boardId, "");
                if (board != null && board.optBoolean("is_content_library") && !board.optBoolean("is_deleted")
                        && board.optString("parent_board_id").equals(r.data.optString("parent_board_id"))
                        && (!r.data.has("org_id") || board.optString("org_id").equals(r.data.optString("org_id")))) {
                    result.put(new JSONObject().put("board_id", boardId).put("inner_board_id", boardId));
                }
            }
            return new JSONObject().put("result", result);
        });

        server.on("ACD_SR_CREATE_REQUEST", r -> {
            if (!r.data.optBoolean("is_acd") && !r.data.optBoolean("is_sr")) {
                throw new CoreServer.CoreError(400, "a request is an ACD or an SR one");
            }
            String userId = user(r);
            JSONObject values = new JSONObject().put("is_acd", r.data.optBoolean("is_acd")).put("is_sr", r.data.optBoolean("is_sr"))
                    .put("routing_channel", r.data.optLong("routing_channel")).put("acd_sr_status", ROUTING_OPEN);
            String name = r.data.optString("name");
            String description = r.data.optString("description");
            String template = r.data.optString("template_board_id");
            if (!template.isEmpty()) {
                JSONObject source = board(server, template);
                name = name.isEmpty() ? source.optString("name") : name;
                description = description.isEmpty() ? source.optString("description") : description;
            }
            values.put("name", name).put("description", description);
            String boardId = r.data.optString("board_id");
            if (!boardId.isEmpty()) {
                board(server, boardId);
                if (member(server, boardId, userId) == null) {
                    throw new CoreServer.CoreError(403, "not a member of binder " + boardId);
                }
                server.put(boardId, "", values);
                updateUserBoards(server, boardId, values);
                return new JSONObject().put("id", userBoard(server, userId, boardId));
            }
            String ub = createBoard(server, userId, values, new ArrayList<>());
            JSONObject copy = new JSONObject(values.toString());
            copy.remove("description");
            update(server, userId, ub, copy.put("is_owner", !r.data.optBoolean("no_owner")));
            if (r.data.optBoolean("no_owner")) {
                // from a template with no owner: the requester takes part, the binder has no owner
                String created = server.get(userId, ub).optString("board_id");
                server.update(created, member(server, created, userId), new JSONObject().put("is_owner", false).put("access_type", 200));
                server.put(created, "", new JSONObject().put("owner", ""));
            }
            return new JSONObject().put("id", ub);
        });
        server.on("ACD_SR_UPDATE_REQUEST", r -> {
            String boardId = r.data.optString("board_id");
            JSONObject board = board(server, boardId);
            if (!board.optBoolean("is_acd") && !board.optBoolean("is_sr")) {
                throw new CoreServer.CoreError(400, "binder " + boardId + " is not an ACD or SR request");
            }
            JSONObject values = new JSONObject().put("acd_sr_status", r.data.optInt("status"));
            for (String key : new String[]{"name", "description"}) {
                if (r.data.has(key)) {
                    values.put(key, r.data.get(key));
                }
            }
            server.put(boardId, "", values);
            values.remove("description");
            updateUserBoards(server, boardId, values);
            boardEvent(server, boardId, new JSONObject().put("name", "BOARD_ROUTING_STATUS_UPDATED"));
            return new JSONObject();
        });
        server.on("ACD_SR_ADD_BOT", r -> {
            String boardId = r.data.optString("board_id");
            if (!board(server, boardId).optBoolean("is_acd")) {
                throw new CoreServer.CoreError(400, "binder " + boardId + " is not an ACD request");
            }
            JSONObject me = server.get(r.client.userId(), "");
            String orgId = me == null ? "" : me.optString("org_id");
            JSONObject org = server.get(orgId, "");
            if (org == null) {
                throw new CoreServer.CoreError(404, "no org to take its bot from");
            }
            String bot = org.optString("acd_bot");
            if (bot.isEmpty()) {
                // the org's routing bot, made on first use
                bot = server.newId("user-");
                server.put(bot, "", new JSONObject().put("user_id", bot).put("user_type", BOT).put("org_id", orgId)
                        .put("name", org.optString("name") + " bot").put("url", r.client.domainUrl + "/bots/" + bot));
                server.put(orgId, "", new JSONObject().put("acd_bot", bot));
            }
            if (member(server, boardId, bot) == null) {
                join(server, boardId, bot, new JSONObject().put("user_type", BOT).put("access_type", 200));
            }
            return new JSONObject();
        });
        server.on("BOARD_GET_BOTS", r -> {
            board(server, r.objectId);
            JSONArray bots = new JSONArray();
            for (String m : server.items(r.objectId, "users")) {
                JSONObject member = server.get(r.objectId, m);
                JSONObject user = server.get(member.optString("user_id"), "");
                if (member.optInt("user_type") == BOT && member.optInt("sub_type") != 10 && user != null) {
                    bots.put(new JSONObject().put("name", user.optString("name")).put("url", user.optString("url")));
                }
            }
            return new JSONObject().put("bots", bots);
        });
    }

    /** One binder's settings, invitations, public links, copies, properties and requesting users. */
    private static void registerBinder(CoreServer server) {
        server.on("MUTE_BOARD", r -> mute(server, r, 20));
        server.on("UNMUTE_BOARD", r -> mute(server, r, 0));
        server.on("BOARD_SET_OWNER_DELEGATE", r -> {
            server.update(r.objectId, r.itemId, new JSONObject().put("is_owner_delegate", r.data.optBoolean("is_owner_delegate")));
            return new JSONObject();
        });
        server.on("BOARD_SET_OWNER_DELEGATE_OPTION", r -> {
            board(server, r.objectId);
            server.put(r.objectId, "", new JSONObject().put("is_owner_delegate_enabled", r.data.optBoolean("is_owner_delegate_enabled")));
            boardEvent(server, r.objectId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject();
        });
        server.on("GET_ORG_GROUP_CAP", r -> {
            String groupId = r.data.optString("group_id");
            JSONObject group = server.get(groupId, "");
            if (group == null) {
                throw new CoreServer.CoreError(404, "org " + groupId + " not found");
            }
            JSONObject cap = group.optJSONObject("group_cap");
            return new JSONObject().put("group_cap", cap == null ? new JSONObject() : cap);
        });
        server.on("UPLOAD_BOARD_COVER", r -> {
            board(server, r.objectId);
            String path = r.data.optString("cover_path");
            if (!new java.io.File(path).isFile()) {
                throw new CoreServer.CoreError(404, "cannot read " + path);
            }
            JSONObject values = new JSONObject().put("has_cover", true).put("cover_path", path)
                    .put("cover_name", r.data.optString("cover_name", new java.io.File(path).getName()));
            server.put(r.objectId, "", values);
            updateUserBoards(server, r.objectId, values);
            boardEvent(server, r.objectId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject();
        });
        server.on("UPDATE_PROPERTIES", r -> {
            board(server, r.objectId);
            JSONArray properties = r.data.optJSONArray("properties");
            for (int i = 0; properties != null && i < properties.length(); i++) {
                JSONObject p = properties.getJSONObject(i);
                JSONObject values = new JSONObject().put("group_sequence", p.optLong("group_sequence")).put("value", p.optString("value"));
                String existing = null;
                for (String id : server.items(r.objectId, "properties")) {
                    if (server.get(r.objectId, id).optLong("group_sequence") == p.optLong("group_sequence")) {
                        existing = id;
                    }
                }
                if (existing == null) {
                    server.add(r.objectId, "properties", values);
                } else {
                    server.update(r.objectId, existing, values);
                }
            }
            server.put(r.objectId, "", new JSONObject().put("properties", new JSONArray(server.items(r.objectId, "properties"))));
            boardEvent(server, r.objectId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject();
        });
        server.on("RESET_INVITE_CODE", r -> {
            board(server, r.objectId);
            String code = java.util.UUID.randomUUID().toString().substring(0, 8);
            server.put(r.objectId, "", new JSONObject().put("invite_code", code));
            return new JSONObject().put("invite_code", code);
        });
        server.on("RESEND_INVITATION_EMAIL_SMS", r -> {
            board(server, r.objectId);
            List<String> ids = strings(r.data, "user_ids");
            if (r.data.has("user_id")) {
                ids.add(r.data.optString("user_id"));
            }
            for (String id : ids) {
                JSONObject m = server.get(r.objectId, id);
                if (m == null || !"users".equals(m.optString("kind"))) {
                    throw new CoreServer.CoreError(404, "member " + id + " not found");
                }
                if (m.optInt("status") != INVITED) {
                    throw new CoreServer.CoreError(400, "member " + id + " is not invited");
                }
            }
            for (String id : ids) {
                // the message goes out: kept where a later request or a test can read it
                JSONObject m = server.get(r.objectId, id);
                server.add(r.objectId, "sent_invitations", new JSONObject().put("member", id).put("type", r.data.optString("type"))
                        .put("email", m.optString("email")).put("phone_number", m.optString("phone_number"))
                        .put("created_time", System.currentTimeMillis()));
            }
            return new JSONObject();
        });
        server.on("EMAIL_PUBLIC_URL", r -> {
            board(server, r.objectId);
            String url = publicUrl(server, r, new JSONObject().put("board", r.objectId));
            return email(server, r, url);
        });
        server.on("EMAIL_RESOURCE_PUBLIC_URL", r -> {
            String url = publicUrl(server, r, new JSONObject().put("resources", new JSONArray().put(FlowRequests.item(server, r.objectId,
                    r.data.optString("resource_id"), "resources"))));
            return email(server, r, url);
        });
        server.on("GET_RESOURCE_PUBLIC_URL", r -> {
            String url = publicUrl(server, r, new JSONObject().put("resources", new JSONArray().put(FlowRequests.item(server, r.objectId,
                    r.data.optString("resource_id"), "resources"))));
            return new JSONObject().put("url", url).put("picture_url", url + "/picture").put("download_url", url + "/download");
        });
        server.on("GET_MEET_RECORDING_PUBLIC_URL", r -> {
            JSONArray recordings = board(server, r.objectId).optJSONArray("meet_record_all_resources");
            if (recordings == null || recordings.length() == 0) {
                throw new CoreServer.CoreError(404, "binder " + r.objectId + " has no recording");
            }
            String last = FlowRequests.item(server, r.objectId, recordings.getString(recordings.length() - 1), "resources");
            return new JSONObject().put("url", publicUrl(server, r, new JSONObject().put("resources", new JSONArray().put(last))));
        });
        server.on("BOARD_COPY_RESOURCE", r -> {
            String resourceId = r.data.optString("resource_id");
            if (r.data.has("feed_id")) {
                JSONObject feed = server.get(r.objectId, r.data.optString("feed_id"));
                if (feed == null || !"feeds".equals(feed.optString("kind"))) {
                    throw new CoreServer.CoreError(404, "feed " + r.data.optString("feed_id") + " not found");
                }
                resourceId = feed.optString("resource", feed.optString("original_resource"));
                if (resourceId.isEmpty()) {
                    throw new CoreServer.CoreError(404, "feed " + r.data.optString("feed_id") + " has no file");
                }
            }
            String fileId = server.get(r.objectId, FlowRequests.item(server, r.objectId, resourceId, "resources")).optString("resource_file");
            String toBoardId = r.data.optString("to_board_id");
            if (r.data.has("to_new_board_name")) {
                String ub = createBoard(server, r.client.userId(), new JSONObject().put("name", r.data.optString("to_new_board_name")),
                        new ArrayList<>());
                toBoardId = server.get(r.client.userId(), ub).optString("board_id");
            } else {
                board(server, toBoardId);
                if (member(server, toBoardId, r.client.userId()) == null) {
                    throw new CoreServer.CoreError(403, "not a member of binder " + toBoardId);
                }
            }
            JSONObject copy = new JSONObject().put("files", new JSONArray().put(fileId)).put("to_board_id", toBoardId)
                    .put("to_folder_id", r.data.optString("to_folder_id"));
            if (r.data.has("new_file_name")) {
                copy.put("file_names", new JSONArray().put(r.data.optString("new_file_name")));
            }
            return server.handler("BOARD_COPY_FILE").handle(new CoreServer.Request(new JSONObject().put("type", "BOARD_COPY_FILE")
                    .put("object_id", r.objectId).put("data", copy), r.client));
        });
        server.on("BOARD_REQUEST_UPDATE_RESOURCE", r -> {
            // a password-protected file is converted again with its password
            JSONObject file = server.get(r.objectId, r.itemId);
            if (file == null || !"files".equals(file.optString("kind"))) {
                throw new CoreServer.CoreError(404, "file " + r.objectId + "/" + r.itemId + " not found");
            }
            String password = file.optString("hashed_password");
            if (!password.isEmpty() && !password.trim().equals(r.data.optString("hashed_password").trim())) {
                throw new CoreServer.CoreError(403, "wrong password of file " + r.itemId);
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("updated_time", System.currentTimeMillis()));
            return new JSONObject();
        });
        server.on("QUERY_OBJECT_BY_SEQUENCE", r -> {
            String type = r.data.optString("type");
            String kind = type.equals("feed") ? "feeds" : type + "s";
            String key = type.equals("feed") ? "feed_sequence" : "sequence";
            board(server, r.objectId);
            for (String id : server.items(r.objectId, kind)) {
                if (server.get(r.objectId, id).optLong(key) == r.data.optLong("sequence")) {
                    return new JSONObject().put("item_id", id);
                }
            }
            throw new CoreServer.CoreError(404, "no " + type + " with sequence " + r.data.optLong("sequence"));
        });
        server.on("INVITE_REQUESTING_USER", r -> {
            String id = r.data.optString("requesting_user_item_id");
            JSONObject requesting = server.get(r.objectId, FlowRequests.item(server, r.objectId, id, "requesting_users"));
            JSONObject me = server.get(r.client.userId(), "");
            String orgId = me == null ? "" : me.optString("org_id");
            if (server.get(orgId, "") == null) {
                throw new CoreServer.CoreError(403, "not a member of an org");
            }
            JSONObject values = new JSONObject().put("user_id", requesting.optString("user_id")).put("email", requesting.optString("email"))
                    .put("user_type", r.data.optBoolean("invite_as_client") ? 120 : 0).put("status", INVITED);
            String groupUser = server.add(orgId, "group_users", values);
            server.update(r.objectId, id, new JSONObject().put("group_user_item_id", groupUser));
            return new JSONObject().put("group_user_item_id", groupUser);
        });
        server.on("UPDATE_REQUESTING_USER", r -> {
            String id = r.data.optString("requesting_user_item_id");
            FlowRequests.item(server, r.objectId, id, "requesting_users");
            server.update(r.objectId, id, new JSONObject().put("requesting_user_status", r.data.optInt("requesting_user_status")));
            return new JSONObject();
        });
    }

    private static JSONObject mute(CoreServer server, CoreServer.Request r, int level) throws JSONException, CoreServer.CoreError {
        String ub = userBoard(server, r.client.userId(), r.objectId);
        if (ub == null) {
            throw new CoreServer.CoreError(404, "no user binder of binder " + r.objectId);
        }
        update(server, r.client.userId(), ub, new JSONObject().put("push_notification_level", level)
                .put("has_push_notification_level", true));
        return new JSONObject();
    }

    /** The user's temp binder; 404 when there is none. */
    private static String tempBoard(CoreServer server, String userId) throws CoreServer.CoreError {
        for (String ub : server.items(userId, "user_board")) {
            String boardId = server.get(userId, ub).optString("board_id");
            if (isTemp(server, boardId)) {
                return boardId;
            }
        }
        throw new CoreServer.CoreError(404, "no temp binder");
    }

    /** The binder of the org's public binder item the request names; 404 when there is none. */
    private static String orgPublicBoard(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        JSONObject item = server.get(r.objectId, r.itemId);
        if (item == null || !"org_public_boards".equals(item.optString("kind"))) {
            throw new CoreServer.CoreError(404, "org public binder " + r.itemId + " not found");
        }
        board(server, item.optString("board_id"));
        return item.optString("board_id");
    }

    private static long feedTime(CoreServer server, String userId, String ub) {
        JSONObject item = server.get(userId, ub);
        return item.optLong("last_feed_timestamp", item.optLong("created_time"));
    }

    /** A public view of what is shared, and its url. */
    private static String publicUrl(CoreServer server, CoreServer.Request r, JSONObject shared) throws JSONException {
        return r.client.domainUrl + "/view/" + server.add(r.objectId, "public_views", shared);
    }

    /** Sends the url to the emails: kept on the binder where a later request or a test can read it. */
    private static JSONObject email(CoreServer server, CoreServer.Request r, String url) throws JSONException, CoreServer.CoreError {
        List<String> emails = strings(r.data, "emails");
        for (String email : emails) {
            if (!email.contains("@")) {
                throw new CoreServer.CoreError(400, "not an email address: " + email);
            }
        }
        for (String email : emails) {
            server.add(r.objectId, "sent_emails", new JSONObject().put("to", email).put("url", url)
                    .put("message", r.data.optString("message")).put("created_time", System.currentTimeMillis()));
        }
        return new JSONObject();
    }

    /**
     * Refuses the request with data (e.g. what was wrong): the failure, with the data, goes to the
     * request's listener, and the request is answered pending.
     */
    static JSONObject refuse(CoreServer.Request r, int code, String message, JSONObject data) throws JSONException {
        JSONObject json = MxBinderSdkCoreWrapper.answer("RESPONSE_FAILED", r.requestId, data);
        json.put("error", new JSONObject().put("detail_code", code).put("description", message));
        r.pending = true;
        r.client.send(r.requestId, json);
        return new JSONObject();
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
    static String join(CoreServer server, String boardId, String userId, JSONObject values) throws JSONException {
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
                .put("isconversation", board.optBoolean("isconversation")).put("is_owner", values.optBoolean("is_owner"))
                .put("total_members", board.optInt("members_count"))
                .put("access_type", values.optInt("access_type")).put("created_time", System.currentTimeMillis()));
        if (!isTemp(server, boardId)) {
            timeline(server, userId, ub, "ADD");
        }
        return m;
    }

    /** Keeps the binder's "users" and "members_count" in step with its member items. */
    static void members(CoreServer server, String boardId) throws JSONException {
        List<String> ids = server.items(boardId, "users");
        server.put(boardId, "", new JSONObject().put("users", new JSONArray(ids)).put("members_count", ids.size()));
        for (String m : ids) {
            String userId = server.get(boardId, m).optString("user_id");
            String ub = userBoard(server, userId, boardId);
            if (ub != null && server.get(userId, ub).optInt("total_members") != ids.size()) {
                server.put(userId, ub, new JSONObject().put("total_members", ids.size()));
                if (!isTemp(server, boardId)) {
                    timeline(server, userId, ub, "UPDATE");
                }
            }
        }
    }

    /** The binder's member item of the email invitee (one with no account), or null. */
    static String invitee(CoreServer server, String boardId, String email) {
        for (String m : server.items(boardId, "users")) {
            JSONObject member = server.get(boardId, m);
            if (member.optString("user_id").isEmpty() && member.optString("email").equalsIgnoreCase(email)) {
                return m;
            }
        }
        return null;
    }

    /** The binder's team item of the group, or null. */
    private static String team(CoreServer server, String boardId, String groupId) {
        for (String t : server.items(boardId, "teams")) {
            if (server.get(boardId, t).optString("group_id").equals(groupId)) {
                return t;
            }
        }
        return null;
    }

    /** The user of the unique id (in the org, when one is named); 404 when there is none. */
    private static String byUniqueId(CoreServer server, String uniqueId, String orgId) throws CoreServer.CoreError {
        String userId = server.findObject("unique_id", uniqueId);
        if (userId == null || (orgId != null && !orgId.equals(server.get(userId, "").optString("org_id")))) {
            throw new CoreServer.CoreError(404, "no user with unique id " + uniqueId);
        }
        return userId;
    }

    /** True for a temporary binder, which its users' binder lists leave out. */
    static boolean isTemp(CoreServer server, String boardId) {
        JSONObject board = server.get(boardId, "");
        return board != null && board.optBoolean("istemp");
    }

    /**
     * What a binder's own view (self_board_user: the user's member item; user_board: the user's
     * user_board item) is to the signed-in user, "" when none; null for any other property.
     */
    static String seenBy(CoreServer server, String userId, String boardId, String itemId, String key) {
        if (!("self_board_user".equals(key) || "user_board".equals(key)) || (itemId != null && !itemId.isEmpty())
                || server.get(boardId, "") == null) {
            return null;
        }
        String id = userId == null ? null
                : "self_board_user".equals(key) ? member(server, boardId, userId) : userBoard(server, userId, boardId);
        return id == null ? "" : id;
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
            if (!isTemp(server, boardId)) {
                timeline(server, userId, ub, "DELETE");
            }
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
