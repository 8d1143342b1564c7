// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): a
// binder's todos. A todo is an item of kind "todos" of the binder object (created with the binder
// when it is not there yet); its comments ("todo_comments") and references are items with
// "parent" = the todo. The binder's "created_by_me_todo" and "assign_to_me_todo" id lists, and a
// todo's or transaction's "my_reminder_time" (kept by user in "reminder_times"), are each user's
// own: the user's core reads them as worked out for its user (seenBy).
// SUBSCRIBE_BOARD_TODO gets {event: [{name}]} on each change of its todo: TODO_UPDATED,
// TODO_REMINDER_UPDATED, TODO_DELETED.
// Todo writes (create, update, assign, reminder) answer PENDING at once, as the core does for what
// it writes locally, and SUCCESS through the listener.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

class TodoRequests {
    /** A todo's or transaction's reminder times: user id -> time */
    static final String REMINDERS = "reminder_times";

    static void register(CoreServer server) {
        server.listAsIds("todos");
        server.filter("is_open", t -> !t.optBoolean("is_completed"));
        server.filter("is_complete", t -> t.optBoolean("is_completed"));

        server.on("CREATE_TODO", r -> {
            String id = createTodo(server, r, r.objectId, new JSONObject()
                    .put("name", r.data.optString("name"))
                    .put("note", r.data.optString("note"))
                    .put("editable_editor_type", r.data.optInt("editable_editor_type"))
                    .put("completable_editor_type", r.data.optInt("completable_editor_type")));
            return locally(r, new JSONObject().put("todo_id", id));
        });
        server.on("UPDATE_TODO", r -> {
            JSONObject values = new JSONObject();
            for (Iterator<String> it = r.data.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!"mentioned_user_ids".equals(k)) {
                    values.put(rename(k), r.data.get(k));
                }
            }
            updateTodo(server, r.objectId, FlowRequests.item(server, r.objectId, r.itemId, "todos"), values.put("updated_time", FlowRequests.now()));
            return locally(r, new JSONObject());
        });
        server.on("ASSIGN_TODO", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "todos");
            String assignee = r.data.optString("assignee_item_id");
            if (assignee.isEmpty()) {
                assignee = FlowRequests.member(server, r.objectId, r.data.optString("assignee_user_id"));
            }
            updateTodo(server, r.objectId, r.itemId, new JSONObject().put("assignee", assignee));
            return locally(r, new JSONObject());
        });
        server.on("TODO_SET_REMINDER", r -> {
            remind(server, r, FlowRequests.item(server, r.objectId, r.itemId, "todos"));
            event(server, r.objectId, r.itemId, "TODO_REMINDER_UPDATED");
            return locally(r, new JSONObject());
        });
        server.on("DELETE_TODO", r -> {
            String todoId = FlowRequests.item(server, r.objectId, r.data.optString("todo_id"), "todos");
            for (String kind : new String[]{"todo_comments", "todo_references"}) {
                for (String id : server.children(r.objectId, kind, todoId)) {
                    server.delete(r.objectId, id);
                }
            }
            server.delete(r.objectId, todoId);
            event(server, r.objectId, todoId, "TODO_DELETED");
            return new JSONObject();
        });
        server.on("BOARD_COPY_TODO", r -> {
            JSONObject src = server.get(r.objectId, FlowRequests.item(server, r.objectId, r.data.optString("todo_id"), "todos"));
            String to = r.data.optString("to_board_id");
            JSONObject values = new JSONObject().put("name", src.optString("name")).put("note", src.optString("note"))
                    .put("due_date", r.data.optLong("due_time"))
                    .put(REMINDERS, new JSONObject().put(r.client.userId(), r.data.optLong("reminder_time")));
            if (r.data.has("assignee_team_id")) {
                values.put("assignee", FlowRequests.team(server, to, r.data.optString("assignee_team_id")));
            } else if (r.data.has("assignee_user_id")) {
                values.put("assignee", FlowRequests.member(server, to, r.data.optString("assignee_user_id")));
            }
            return new JSONObject().put("todo_id", createTodo(server, r, to, values));
        });
        server.on("BOARD_REORDER_TODO", r -> {
            String src = FlowRequests.item(server, r.objectId, r.data.optString("src_todo"), "todos");
            String before = r.data.optString("before_todo");
            double after = 0;
            double limit = Double.NaN;
            if (!before.isEmpty()) {
                limit = order(server.get(r.objectId, FlowRequests.item(server, r.objectId, before, "todos")));
            }
            for (String id : server.items(r.objectId, "todos")) {
                double o = order(server.get(r.objectId, id));
                if (!id.equals(src) && o > after && (Double.isNaN(limit) || o < limit)) {
                    after = o;
                }
            }
            double number = Double.isNaN(limit) ? after + 1 : (after + limit) / 2;
            updateTodo(server, r.objectId, src, new JSONObject().put("order_number", String.valueOf(number)));
            return new JSONObject();
        });
        // A comment (with the audio at "path" for an UPLOAD_TODO_COMMENT) by the user's member.
        CoreServer.Handler createComment = r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "todos");
            long now = FlowRequests.now();
            JSONObject values = FlowRequests.copy(r.data, "mentioned_user_ids", "path", "duration").put("parent", r.itemId)
                    .put("has_rich_text", r.data.has("rich_text")).put("actor", FlowRequests.member(server, r.objectId, r.client.userId()))
                    .put("created_time", now).put("updated_time", now);
            if (r.data.has("path")) {
                values.put("has_media", true).put("media_path", r.data.getString("path")).put("media_duration", r.data.optLong("duration"));
            }
            String id = server.add(r.objectId, "todo_comments", values);
            countComments(server, r.objectId, r.itemId);
            return new JSONObject().put("item_id", id);
        };
        server.on("CREATE_TODO_COMMENT", createComment);
        server.on("UPLOAD_TODO_COMMENT", createComment);
        server.on("UPDATE_TODO_COMMENT", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "todo_comments");
            server.update(r.objectId, r.itemId, FlowRequests.copy(r.data, "mentioned_user_ids")
                    .put("has_rich_text", r.data.has("rich_text")).put("updated_time", FlowRequests.now()));
            return new JSONObject();
        });
        server.on("DELETE_TODO_COMMENT", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "todos");
            String commentId = FlowRequests.item(server, r.objectId, r.data.optString("comment_id"), "todo_comments");
            if (!server.get(r.objectId, commentId).optString("parent").equals(r.itemId)) {
                throw new CoreServer.CoreError(404, "no comment " + commentId + " on todo " + r.itemId);
            }
            server.delete(r.objectId, commentId);
            countComments(server, r.objectId, r.itemId);
            return new JSONObject();
        });
        server.on("TODO_CREATE_REFERENCE", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "todos");
            for (String key : new String[]{"files", "pages"}) {
                JSONArray ids = r.data.optJSONArray(key);
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    FlowRequests.addReference(server, r, "todo_references", key.substring(0, 4), ids.getString(i), new JSONObject());
                }
            }
            updateTodo(server, r.objectId, r.itemId, new JSONObject().put("has_references", true));
            return new JSONObject();
        });
        server.on("TODO_DELETE_REFERENCE", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "todos");
            FlowRequests.deleteReferences(server, r, "todo_references", r.data.optJSONArray("todo_references"));
            JSONArray left = server.get(r.objectId, r.itemId).optJSONArray("todo_references");
            updateTodo(server, r.objectId, r.itemId, new JSONObject().put("has_references", left != null && left.length() > 0));
            return new JSONObject();
        });
        server.on("SUBSCRIBE_BOARD_TODO", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "todos");
            server.subscribe(topic(r.objectId, r.itemId), r);
            return new JSONObject();
        });
    }

    private static String topic(String binderId, String todoId) {
        return binderId + "/todo/" + todoId;
    }

    /** Pushes the event to the todo's SUBSCRIBE_BOARD_TODO. */
    private static void event(CoreServer server, String binderId, String todoId, String name) throws JSONException {
        server.publish(topic(binderId, todoId), new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", name))));
    }

    /** Updates the todo and tells its subscribers TODO_UPDATED. */
    private static void updateTodo(CoreServer server, String binderId, String todoId, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        server.update(binderId, todoId, values);
        event(server, binderId, todoId, "TODO_UPDATED");
    }

    private static void countComments(CoreServer server, String binderId, String todoId) throws JSONException, CoreServer.CoreError {
        updateTodo(server, binderId, todoId, new JSONObject().put("comment_count", server.children(binderId, "todo_comments", todoId).size()));
    }

    /** Answers as the core does what it writes locally: PENDING now, SUCCESS to the listener. */
    private static JSONObject locally(CoreServer.Request r, JSONObject data) throws JSONException {
        r.client.push(r.requestId, data);
        r.pending = true;
        return data;
    }

    /** The property a todo keeps for a key UPDATE_TODO sends. */
    private static String rename(String key) {
        switch (key) {
            case "due_time":
                return "due_date";
            case "is_complete":
                return "is_completed";
            case "is_favorite":
                return "is_marked";
            default:
                return key;
        }
    }

    private static double order(JSONObject todo) {
        try {
            return Double.parseDouble(todo.optString("order_number"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String createTodo(CoreServer server, CoreServer.Request r, String binderId, JSONObject values) throws JSONException {
        double last = 0;
        for (String id : server.items(binderId, "todos")) {
            last = Math.max(last, order(server.get(binderId, id)));
        }
        long now = FlowRequests.now();
        String id = server.add(binderId, "todos", values.put("todo_type", "old_todo").put("binder_id", binderId)
                .put("creator", FlowRequests.member(server, binderId, r.client.userId()))
                .put("sequence", FlowRequests.sequence(server)).put("order_number", String.valueOf(last + 1))
                .put("is_completed", false).put("created_time", now).put("updated_time", now));
        return id;
    }

    /** Sets the signed-in user's own reminder time (reminder_time) of the todo or transaction. */
    static void remind(CoreServer server, CoreServer.Request r, String itemId) throws JSONException, CoreServer.CoreError {
        JSONObject times = server.get(r.objectId, itemId).optJSONObject(REMINDERS);
        times = times == null ? new JSONObject() : new JSONObject(times.toString());
        server.update(r.objectId, itemId, new JSONObject().put(REMINDERS, times.put(r.client.userId(), r.data.optLong("reminder_time"))));
    }

    /**
     * A binder's lists of the todos the signed-in user created and is assigned, as that user's core
     * reads them ("created_by_me_todo", "assign_to_me_todo", "assign_to_me_todo_count"), and a todo's
     * or transaction's "my_reminder_time" and a signature file's "my_signee" for that user; null for
     * any other property.
     */
    static Object seenBy(CoreServer server, String userId, String binderId, String itemId, String key) {
        JSONObject item = itemId == null || itemId.isEmpty() ? null : server.get(binderId, itemId);
        if (item != null && userId != null && "my_reminder_time".equals(key)) {
            JSONObject times = item.optJSONObject(REMINDERS);
            return times == null ? 0L : times.optLong(userId);
        } else if (item != null && userId != null && "my_signee".equals(key)) {
            return SignRequests.mySignee(server, binderId, itemId, userId);
        }
        if (!key.startsWith("created_by_me_todo") && !key.startsWith("assign_to_me_todo")
                || (itemId != null && !itemId.isEmpty()) || server.get(binderId, "") == null) {
            return null;
        }
        String me = userId == null ? null : BinderRequests.member(server, binderId, userId);
        JSONArray ids = new JSONArray();
        for (String id : server.items(binderId, "todos")) {
            if (me != null && me.equals(server.get(binderId, id).optString(key.startsWith("created") ? "creator" : "assignee"))) {
                ids.put(id);
            }
        }
        return key.endsWith("_count") ? (Object) ids.length() : ids;
    }
}
