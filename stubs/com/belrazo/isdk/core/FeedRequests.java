// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): a
// binder's chat. Each message is a comment (item of kind "comments": text, rich_text, actor,
// is_modified, url_preview, media_path, ...) and a feed (item of kind "feeds": type 102, actor,
// board_comment, feed_sequence, created_time, is_favorite, status, all_reactions) of the binder
// object; a file uploaded in the chat is a feed of type 200 (file, files, files_count) under the
// upload's feed id. RETRIEVE_BOARD_FEEDS_V1 answers the feed ids as its data and, when it
// subscribes, later gets {feeds: [{id, operation}]} for each change; GET_FEEDS_BY_PAGINATION pages
// around a feed sequence. A member has read the feeds up to its user binder's read_feed_sequence.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FeedRequests {
    static final int COMMENT_FEED = 102;
    static final int FILES_FEED = 200;

    static void register(CoreServer server) {
        server.on("RETRIEVE_BOARD_FEEDS_V1", r -> {
            BinderRequests.board(server, r.objectId);
            if (r.options.optBoolean("is_subscribe")) {
                server.subscribe(r.objectId + "/feeds", r);
            }
            return new JSONArray(server.items(r.objectId, "feeds"));
        });
        server.on("GET_FEEDS_BY_PAGINATION", r -> {
            // around the feed of sequence start_feed: prev_count feeds before it and next_count
            // after it; with no start feed (0), prev_count back from the newest and next_count on
            // from the oldest
            BinderRequests.board(server, r.objectId);
            java.util.List<String> ids = server.items(r.objectId, "feeds");
            long start = r.data.optLong("start_feed");
            int prev = r.data.optInt("prev_count");
            int next = r.data.optInt("next_count");
            java.util.Set<String> page = new java.util.LinkedHashSet<>();
            if (start <= 0) {
                page.addAll(ids.subList(0, Math.min(next, ids.size())));
                page.addAll(ids.subList(Math.max(0, ids.size() - prev), ids.size()));
            } else {
                java.util.List<String> before = new java.util.ArrayList<>();
                java.util.List<String> after = new java.util.ArrayList<>();
                for (String id : ids) {
                    long sequence = server.get(r.objectId, id).optLong("feed_sequence");
                    (sequence < start ? before : after).add(id);
                }
                page.addAll(before.subList(Math.max(0, before.size() - prev), before.size()));
                boolean anchored = !after.isEmpty() && server.get(r.objectId, after.get(0)).optLong("feed_sequence") == start;
                page.addAll(after.subList(0, Math.min(after.size(), next + (anchored ? 1 : 0))));
            }
            JSONArray feeds = new JSONArray();
            for (String id : ids) {
                if (page.contains(id)) {
                    feeds.put(new JSONObject().put("id", id).toString());
                }
            }
            return new JSONObject().put("feeds", feeds);
        });
        server.on("FEED_GET_READ_STATUS", r -> {
            // the members, other than its author, who have read up to the feed (or beyond)
            JSONObject feed = server.get(r.objectId, FlowRequests.item(server, r.objectId, r.itemId, "feeds"));
            JSONArray members = new JSONArray();
            for (String m : server.items(r.objectId, "users")) {
                String userId = server.get(r.objectId, m).optString("user_id");
                String ub = BinderRequests.userBoard(server, userId, r.objectId);
                JSONObject view = ub == null ? new JSONObject() : server.get(userId, ub);
                if (!m.equals(feed.optString("actor")) && view.optLong("read_feed_sequence") >= feed.optLong("feed_sequence")) {
                    members.put(new JSONObject().put("boarduser_id", m).put("timestamp", String.valueOf(view.optLong("accessed_time")))
                            .put("is_exact_time", true));
                }
            }
            return new JSONObject().put("members", members);
        });
        server.on("SET_FEED_UNREAD", r -> {
            // the user's binder reads unread from the feed of that sequence on
            String userId = r.client.userId();
            String ub = BinderRequests.userBoard(server, userId, r.objectId);
            if (ub == null) {
                throw new CoreServer.CoreError(404, "no user binder of binder " + r.objectId);
            }
            long sequence = r.data.optLong("feed_sequence");
            JSONObject first = null;
            int unread = 0;
            for (String id : server.items(r.objectId, "feeds")) {
                JSONObject feed = server.get(r.objectId, id);
                if (feed.optLong("feed_sequence") >= sequence) {
                    first = first == null ? feed : first;
                    unread++;
                }
            }
            if (first == null || first.optLong("feed_sequence") != sequence) {
                throw new CoreServer.CoreError(404, "no feed with sequence " + sequence);
            }
            BinderRequests.update(server, userId, ub, new JSONObject().put("feed_unread_count", unread)
                    .put("first_unread_feed_timestamp", first.optLong("created_time"))
                    .put("read_feed_sequence", sequence - 1));
            return new JSONObject();
        });
        server.on("BOARD_CREATE_WEBAPP_TOKEN", r -> {
            // a token that links the user's account to the web app of the feed, kept on the binder
            FlowRequests.item(server, r.objectId, r.itemId, "feeds");
            String token = java.util.UUID.randomUUID().toString();
            server.add(r.objectId, "webapp_tokens", new JSONObject().put("feed", r.itemId).put("user_id", r.client.userId())
                    .put("account_link_token", token));
            return new JSONObject().put("account_link_token", token);
        });
        server.on("CREATE_COMMENT", r -> new JSONObject().put("feed_id", comment(server, r, r.objectId, null)));
        server.on("CREATE_INSTANT_COMMENT", r ->
                new JSONObject().put("feed_id", comment(server, r, r.data.optString("to_board_id"), null)));
        server.on("UPLOAD_COMMENT", r -> {
            comment(server, r, r.objectId, r.data.optString("upload_id"));
            return new JSONObject();
        });
        server.on("UPDATE_COMMENT", r -> {
            String commentId = r.data.optString("comment_id");
            JSONObject values = new JSONObject();
            for (String key : new String[]{"text", "rich_text", "is_modified", "custom_data", "custom_info"}) {
                if (r.data.has(key)) {
                    values.put(key, r.data.get(key));
                }
            }
            if (r.data.optBoolean("is_update_url_preview")) {
                values.put("url_preview", r.data.optString("url_preview"));
            }
            if (r.data.optBoolean("is_delete_url_preview")) {
                values.put("url_preview", "");
            }
            server.update(r.objectId, commentId, values.put("updated_time", System.currentTimeMillis()));
            feedChanged(server, r.objectId, commentId);
            return new JSONObject();
        });
        server.on("DELETE_COMMENT", r -> {
            String commentId = r.data.optString("comment_id");
            String feed = feedOf(server, r.objectId, commentId);
            server.update(r.objectId, commentId, new JSONObject().put("is_deleted", true));
            if (feed != null) {
                server.delete(r.objectId, feed);
            }
            return new JSONObject();
        });
        server.on("FEED_SET_FAVORITE", r -> {
            server.update(r.objectId, r.itemId, new JSONObject().put("is_favorite", true)
                    .put("favorite_timestamp", System.currentTimeMillis()));
            return new JSONObject();
        });
        server.on("FEED_REMOVE_FAVORITE", r -> {
            server.update(r.objectId, r.itemId, new JSONObject().put("is_favorite", false));
            return new JSONObject();
        });
        server.on("FEED_SET_STATUS", r -> {
            server.update(r.objectId, r.itemId, new JSONObject().put("status", r.data.optInt("status")));
            return new JSONObject();
        });
        server.on("FEED_SET_REACTION", r -> {
            // the user's reaction is set to the text; an empty text takes it away
            JSONObject feed = server.get(r.objectId, r.itemId);
            if (feed == null) {
                throw new CoreServer.CoreError(404, "feed " + r.itemId + " not found");
            }
            String userId = r.client.userId();
            JSONArray old = feed.optJSONArray("all_reactions");
            JSONArray reactions = new JSONArray();
            for (int i = 0; old != null && i < old.length(); i++) {
                if (!userId.equals(old.getJSONObject(i).optString("actor_user_id"))) {
                    reactions.put(old.getJSONObject(i));
                }
            }
            String text = r.data.optString("text");
            if (!text.isEmpty()) {
                reactions.put(new JSONObject().put("text", text).put("actor_user_id", userId)
                        .put("timestamp", System.currentTimeMillis()));
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("all_reactions", reactions));
            return new JSONObject();
        });
    }

    /**
     * Posts a comment of the signed-in user to the binder under a new feed (or the given feed id)
     * and counts it unread for the other members; returns the feed id.
     */
    private static String comment(CoreServer server, CoreServer.Request r, String boardId, String feedId)
            throws JSONException, CoreServer.CoreError {
        BinderRequests.board(server, boardId);
        String userId = r.client.userId();
        String actor = BinderRequests.member(server, boardId, userId);
        if (actor == null) {
            throw new CoreServer.CoreError(403, "not a member of binder " + boardId);
        }
        long now = System.currentTimeMillis();
        JSONObject values = new JSONObject().put("actor", actor).put("created_time", now).put("updated_time", now);
        for (String key : new String[]{"text", "rich_text", "url_preview", "custom_data", "custom_info"}) {
            if (r.data.has(key)) {
                values.put(key, r.data.get(key));
            }
        }
        values.put("has_rich_text", r.data.has("rich_text"));
        if (r.data.has("path")) {
            values.put("has_media", true).put("media_path", r.data.optString("path"))
                    .put("media_duration", r.data.optLong("duration"));
        }
        String commentId = server.add(boardId, "comments", values);
        JSONObject feed = new JSONObject().put("type", COMMENT_FEED).put("actor", actor)
                .put("feed_sequence", FlowRequests.sequence(server))
                .put("board_comment", commentId).put("created_time", now).put("updated_time", now);
        String id = feedId == null ? server.add(boardId, "feeds", feed) : server.add(boardId, "feeds", feedId, feed);
        server.put(boardId, "", new JSONObject().put("last_feed", id).put("updated_time", now));
        for (String m : server.items(boardId, "users")) {
            String member = server.get(boardId, m).optString("user_id");
            String ub = BinderRequests.userBoard(server, member, boardId);
            if (ub != null) {
                JSONObject values2 = new JSONObject().put("last_feed_timestamp", now);
                if (!member.equals(userId)) {
                    values2.put("feed_unread_count", server.get(member, ub).optInt("feed_unread_count") + 1);
                }
                BinderRequests.update(server, member, ub, values2);
            }
        }
        return id;
    }

    /** The sequence of the binder's newest feed, 0 when it has none. */
    static long lastSequence(CoreServer server, String boardId) {
        long last = 0;
        for (String id : server.items(boardId, "feeds")) {
            last = Math.max(last, server.get(boardId, id).optLong("feed_sequence"));
        }
        return last;
    }

    /**
     * Lists a file the signed-in user uploaded in the binder's chat, unless the upload suppresses
     * its feed: a files feed (type 200) under the feed id the upload was given (upload_id).
     */
    static void fileUploaded(CoreServer server, CoreServer.Request r, String fileId) throws JSONException {
        if (r.options.optBoolean("supress_feed")) {
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject feed = new JSONObject().put("type", FILES_FEED)
                .put("actor", BinderRequests.member(server, r.objectId, r.client.userId()))
                .put("feed_sequence", FlowRequests.sequence(server))
                .put("file", fileId).put("files", new JSONArray().put(fileId)).put("files_count", 1)
                .put("created_time", now).put("updated_time", now);
        String feedId = r.data.optString("upload_id");
        String id = feedId.isEmpty() ? server.add(r.objectId, "feeds", feed) : server.add(r.objectId, "feeds", feedId, feed);
        server.put(r.objectId, "", new JSONObject().put("last_feed", id).put("updated_time", now));
    }

    private static String feedOf(CoreServer server, String boardId, String commentId) {
        for (String f : server.items(boardId, "feeds")) {
            if (server.get(boardId, f).optString("board_comment").equals(commentId)) {
                return f;
            }
        }
        return null;
    }

    /** Publishes an UPDATE of the feed that holds the comment. */
    private static void feedChanged(CoreServer server, String boardId, String commentId)
            throws JSONException, CoreServer.CoreError {
        String feed = feedOf(server, boardId, commentId);
        if (feed != null) {
            server.update(boardId, feed, new JSONObject().put("updated_time", System.currentTimeMillis()));
        }
    }
}
