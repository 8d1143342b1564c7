// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): a
// binder's transactions, workflows and flows, and the workflow template library, plus the helpers
// TodoRequests and SignRequests share. A binder is an object whose id is the binder id; it is
// created by the first item written into it. Transactions ("transactions"), workflows
// ("workflows") and flows ("flows") are its items; their steps, milestones, references, outgoing
// branches and activities are items whose "parent" is the transaction, workflow, step or flow.
// Users (assignees, creators, editors) are kept as binder members: items of kind "users" holding
// the user_id (or team_id); a workflow role stands as its placeholder "${name}". A workflow step's
// base object is a todo, transaction or signature file, and its "assignees" are that object's.
// Transfers of actions, reminders (kept on the action or its step; a user's own reminder time by
// user, TodoRequests.remind) and flow events (SUBSCRIBE_BOARD_FLOW) are served here too.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

class FlowRequests {
    /** Transaction statuses as the entities read them. */
    private static final int OPEN = 10;
    private static final int COMPLETED = 30;
    /** Step status of a submitted step, and of a skipped workflow step. */
    private static final int STEP_DONE = 20;
    private static final int STEP_SKIPPED = 40;
    private static final int WORKFLOW_CANCELED = 40;

    static void register(CoreServer server) {
        transactions(server);
        workflows(server);
        flows(server);
        templates(server);
        references(server);
        transfers(server);
        // A reminder is kept on the action (transaction or signature file) of action_sequence, or
        // on its step or signee of action_step_sequence; one sent by the preparer apart.
        server.on("RESEND_REMINDER", r -> {
            server.update(r.objectId, reminded(server, r), new JSONObject().put(reminderKey(r), now()));
            return new JSONObject();
        });
        server.on("QUERY_LAST_REMINDER_TIME", r -> new JSONObject()
                .put("last_reminder_time", server.get(r.objectId, reminded(server, r)).optLong(reminderKey(r))));
    }

    private static String reminded(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        long sequence = r.data.optLong("action_sequence");
        for (String kind : new String[]{"transactions", "signatures"}) {
            String action = find(server, r.objectId, kind, sequence);
            if (action != null && !r.data.has("action_step_sequence")) {
                return action;
            } else if (action != null) {
                String step = find(server, r.objectId, kind.equals("transactions") ? "steps" : "signee",
                        r.data.optLong("action_step_sequence"));
                if (step == null || !action.equals(server.get(r.objectId, step).optString("parent"))) {
                    throw new CoreError404("no step with sequence " + r.data.optLong("action_step_sequence") + " in " + action);
                }
                return step;
            }
        }
        throw new CoreError404("no action with sequence " + sequence);
    }

    private static String reminderKey(CoreServer.Request r) {
        return r.data.optBoolean("is_preparer") ? "last_preparer_reminder_time" : "last_reminder_time";
    }

    private static void transactions(CoreServer server) {
        server.on("CREATE_TRANSACTION", r -> {
            String id = createTransaction(server, r, r.objectId, r.data);
            return new JSONObject().put("transaction_id", id);
        });
        server.on("UPDATE_TRANSACTION", r -> {
            item(server, r.objectId, r.itemId, "transactions");
            JSONObject values = copy(r.data, "steps", "step_groups", "editor_user_id", "editor_team_id",
                    "force_generate_feed", "force_generate_reopen_feed", "create_attachment_folder", "is_prepare_ready");
            server.update(r.objectId, r.itemId, values.put("updated_time", now()));
            return new JSONObject();
        });
        server.on("SUBMIT_TRANSCATION_STEP", r -> {
            JSONObject txn = server.get(r.objectId, item(server, r.objectId, r.itemId, "transactions"));
            String stepId = item(server, r.objectId, r.data.optString("step_id"), "steps");
            JSONObject step = new JSONObject().put("custom_data", r.data.optString("custom_data"));
            if (r.data.has("btn_id") || r.data.has("custom_action")) {
                String log = server.add(r.objectId, "action_logs", new JSONObject().put("parent", stepId)
                        .put("click_btn_id", r.data.optString("btn_id")).put("custom_action", r.data.optString("custom_action"))
                        .put("click_btn_timestamp", now()));
                append(server, r.objectId, stepId, "action_logs", log);
                step.put("status", STEP_DONE);
            }
            server.update(r.objectId, stepId, step);
            JSONObject values = new JSONObject().put("updated_time", now());
            if (r.data.has("status")) {
                values.put("status", r.data.getInt("status"));
            } else if (allStepsDone(server, r.objectId, r.itemId)) {
                values.put("status", COMPLETED);
            }
            if (r.data.has("custom_result")) {
                values.put("custom_result", r.data.getString("custom_result"));
            }
            server.update(r.objectId, r.itemId, values);
            return new JSONObject().put("transaction_status", txn.optInt("status"));
        });
        server.on("REOPEN_TRANSCATION_STEP", r -> {
            item(server, r.objectId, r.itemId, "transactions");
            JSONArray ids = r.data.optJSONArray("step_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                server.update(r.objectId, item(server, r.objectId, ids.getString(i), "steps"), new JSONObject().put("status", 0));
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("status", OPEN));
            return new JSONObject();
        });
        server.on("RESET_TRANSACTION_STATUS", r -> {
            item(server, r.objectId, r.itemId, "transactions");
            for (String stepId : server.children(r.objectId, "steps", r.itemId)) {
                server.update(r.objectId, stepId, new JSONObject().put("status", 0).put("action_logs", new JSONArray()));
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("status", OPEN).put("detail_status", 0));
            return new JSONObject();
        });
        server.on("REOPEN_TRANSACTION", r -> {
            item(server, r.objectId, r.itemId, "transactions");
            server.update(r.objectId, r.itemId, new JSONObject().put("status", r.data.optInt("status", OPEN)).put("detail_status", 0));
            return new JSONObject();
        });
        server.on("TRANSACTION_SET_REMINDER", r -> {
            TodoRequests.remind(server, r, item(server, r.objectId, r.itemId, "transactions"));
            return new JSONObject();
        });
        server.on("CREATE_TRANSACTION_REFERENCE", r -> {
            item(server, r.objectId, r.itemId, "transactions");
            addReference(server, r, "transaction_references", "file", r.data.optString("file_id"),
                    new JSONObject().put("is_reply", r.data.optBoolean("is_reply")));
            return new JSONObject();
        });
        server.on("UPLOAD_TRANSACTION_ATTACHMENT", r -> {
            // The attachment becomes a file of the binder, kept under the transaction, and a
            // reference to it.
            item(server, r.objectId, r.itemId, "transactions");
            String name = r.data.optString("file_name", new java.io.File(r.data.optString("file_path")).getName());
            String file = server.add(r.objectId, "files", new JSONObject().put("parent", r.itemId).put("name", name)
                    .put("creator", member(server, r.objectId, r.client.userId())).put("created_time", now()));
            addReference(server, r, "transaction_references", "file", file,
                    new JSONObject().put("is_reply", r.data.optBoolean("is_reply")));
            return new JSONObject();
        });
        server.on("DELETE_TRANSACTION_REFERENCE", r -> {
            item(server, r.objectId, r.itemId, "transactions");
            deleteReferences(server, r, "transaction_references", r.data.optJSONArray("references"));
            return new JSONObject();
        });
        server.on("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE", r -> {
            // Each file is copied under the transaction (of transaction_sequence in to_board_id)
            // and referenced from it; the reference's type tells a PDF form (20) or a support
            // file (5) from a plain attachment (0).
            String to = r.data.optString("to_board_id", r.objectId);
            String transaction = bySequence(server, to, "transactions", r.data.optLong("transaction_sequence"));
            int type = r.data.optBoolean("is_pdf_form_file") ? 20 : r.data.optBoolean("is_support_file") ? 5 : 0;
            JSONObject copied = (JSONObject) forward(server, r, "BOARD_COPY_FILE", r.objectId, "", new JSONObject()
                    .put("files", r.data.optJSONArray("files")).put("to_board_id", to).put("to_folder_id", transaction));
            JSONArray files = copied.getJSONArray("files");
            JSONArray references = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                references.put(addReference(server, to, transaction, r.client.userId(), "transaction_references", "file",
                        files.getJSONObject(i).getString("id"), new JSONObject().put("type", type)
                                .put("custom_data", r.data.optString("custom_data"))));
            }
            return new JSONObject().put("transaction_references", references);
        });
        server.on("MOVE_TRANSACTION_ATTACHMENT", r -> {
            // The transaction's attached files go into the folder, which becomes its attachment folder.
            item(server, r.objectId, r.itemId, "transactions");
            String folder = item(server, r.objectId, r.data.optString("to_folder_id"), "folders");
            for (String ref : server.children(r.objectId, "transaction_references", r.itemId)) {
                String file = server.get(r.objectId, ref).optString("file");
                if (server.get(r.objectId, file) != null) {
                    server.update(r.objectId, file, new JSONObject().put("parent", folder).put("parent_folder", folder));
                }
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("attachment_folder", folder));
            return new JSONObject();
        });
        server.on("UPLOAD_TRANSACTION_RESOURCE_URL", r -> {
            JSONObject transaction = server.get(r.objectId, item(server, r.objectId, r.itemId, "transactions"));
            JSONArray resources = new JSONArray(transaction.optString("resources", "[]")).put(new JSONObject()
                    .put("name", r.data.optString("name")).put("url", r.data.optString("url"))
                    .put("client_uuid", r.data.optString("client_uuid")));
            server.update(r.objectId, r.itemId, new JSONObject().put("resources", resources.toString()));
            return new JSONObject();
        });
        server.on("UPDATE_TRANSACTION_VIEW_TIME", r -> {
            item(server, r.objectId, r.itemId, "transactions");
            String step = item(server, r.objectId, r.data.optString("step_id"), "steps");
            if (!r.itemId.equals(server.get(r.objectId, step).optString("parent"))) {
                throw new CoreError404("step " + step + " is not a step of " + r.itemId);
            }
            server.update(r.objectId, step, new JSONObject().put("view_time", now()));
            return new JSONObject();
        });
        server.on("COPY_TRANSACTION", r -> {
            // The copy in to_board_id starts open, with the steps' assignees (members of that
            // binder) given by step_id in "steps", the others as in the original.
            String from = item(server, r.objectId, r.data.optString("transaction_id"), "transactions");
            String to = r.data.optString("to_board_id", r.objectId);
            JSONObject values = content(server, r.objectId, from, to);
            if (r.data.has("is_template")) {
                values.put("is_template", r.data.getBoolean("is_template"));
            }
            if (r.data.has("reminder_time")) {
                values.put(TodoRequests.REMINDERS, new JSONObject().put(r.client.userId(), r.data.getLong("reminder_time")));
            }
            long now = now();
            String id = server.add(to, "transactions", values.put("status", OPEN).put("creator", member(server, to, r.client.userId()))
                    .put("sequence", sequence(server)).put("created_time", now).put("updated_time", now));
            JSONObject assigned = new JSONObject();
            JSONArray steps = r.data.optJSONArray("steps");
            for (int i = 0; steps != null && i < steps.length(); i++) {
                assigned.put(steps.getJSONObject(i).optString("step_id"), steps.getJSONObject(i));
            }
            copySteps(server, r.objectId, from, to, id, assigned);
            return new JSONObject().put("transaction_id", id);
        });
        server.on("REPLACE_TRANSACTION", r -> {
            // The transaction of to_transaction_sequence takes the content and steps of the one of
            // from_transaction_sequence in from_board_id, with the title, subtitle and due given,
            // and starts open again.
            String fromBoard = r.data.optString("from_board_id", r.objectId);
            String from = bySequence(server, fromBoard, "transactions", r.data.optLong("from_transaction_sequence"));
            String to = bySequence(server, r.objectId, "transactions", r.data.optLong("to_transaction_sequence"));
            JSONObject values = content(server, fromBoard, from, r.objectId);
            for (String key : new String[]{"title", "sub_title", "expiration_date", "due_in_timeframe", "exclude_weekends"}) {
                if (r.data.has(key)) {
                    values.put(key, r.data.get(key));
                }
            }
            deleteSteps(server, r.objectId, to);
            copySteps(server, fromBoard, from, r.objectId, to, new JSONObject());
            server.update(r.objectId, to, values.put("status", OPEN).put("detail_status", 0).put("updated_time", now()));
            refreshStep(server, r.objectId, to);
            return new JSONObject();
        });
        server.on("DELETE_TRANSACTION", r -> {
            String id = item(server, r.objectId, r.data.optString("transaction_id"), "transactions");
            deleteSteps(server, r.objectId, id);
            for (String ref : server.children(r.objectId, "transaction_references", id)) {
                server.delete(r.objectId, ref);
            }
            server.delete(r.objectId, id);
            return new JSONObject();
        });
    }

    /** Keys of a transaction that stay with it and are not carried into a copy or replacement. */
    private static final String[] OWN = {"kind", "parent", "sequence", "creator", "created_time", "updated_time", "status",
            "detail_status", "transaction_references", "deleted_transaction_references", "attachment_folder", "pin",
            "last_reminder_time", "last_preparer_reminder_time", TodoRequests.REMINDERS, "custom_result"};

    /** The transaction's content to put into a transaction of the binder "to" (its editor as a member there). */
    private static JSONObject content(CoreServer server, String binderId, String transactionId, String to) throws JSONException {
        JSONObject values = copy(server.get(binderId, transactionId), OWN);
        if (values.has("editor")) {
            values.put("editor", memberIn(server, binderId, values.getString("editor"), to));
        }
        return values;
    }

    /** Copies the transaction's steps, fresh, under the transaction "toId" of the binder "to". */
    private static void copySteps(CoreServer server, String binderId, String fromId, String to, String toId,
                                  JSONObject assigned) throws JSONException {
        for (String stepId : server.children(binderId, "steps", fromId)) {
            JSONObject step = copy(server.get(binderId, stepId), "kind", "action_logs", "view_time", "last_reminder_time",
                    "last_preparer_reminder_time", "custom_data");
            JSONObject a = assigned.optJSONObject(stepId);
            step.put("assignee", a == null ? memberIn(server, binderId, step.optString("assignee"), to) : assignee(server, to, a));
            if (a != null && a.has("agent_config")) {
                step.put("agent_config", a.getString("agent_config"));
            }
            server.add(to, "steps", step.put("parent", toId).put("status", 0).put("sequence", sequence(server)));
        }
    }

    private static void deleteSteps(CoreServer server, String binderId, String transactionId) throws JSONException, CoreServer.CoreError {
        for (String stepId : server.children(binderId, "steps", transactionId)) {
            for (String log : server.children(binderId, "action_logs", stepId)) {
                server.delete(binderId, log);
            }
            server.delete(binderId, stepId);
        }
    }

    /** Stores a transaction and its steps (assignees as members); answers its id. */
    private static String createTransaction(CoreServer server, CoreServer.Request r, String binderId, JSONObject data) throws JSONException {
        JSONObject values = transactionValues(server, binderId, data);
        long now = now();
        String id = server.add(binderId, "transactions", values.put("status", data.optInt("status", OPEN))
                .put("creator", member(server, binderId, r.client.userId())).put("sequence", sequence(server))
                .put("created_time", now).put("updated_time", now));
        addSteps(server, binderId, id, data.optJSONArray("steps"));
        return id;
    }

    /** A transaction's properties from the data sent for it, its steps apart. */
    private static JSONObject transactionValues(CoreServer server, String binderId, JSONObject data) throws JSONException {
        JSONObject values = copy(data, "steps", "step_groups", "editor_user_id", "editor_team_id");
        if (data.has("step_groups")) {
            values.put("step_groups", data.get("step_groups").toString());
        }
        if (data.has("editor_user_id") || data.has("editor_team_id")) {
            values.put("editor", party(server, binderId, data, "editor_user_id", "editor_team_id"));
        }
        return values;
    }

    /** Adds the transaction's steps, each with its assignee (see assignee), in the order given. */
    private static void addSteps(CoreServer server, String binderId, String transactionId, JSONArray steps) throws JSONException {
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            server.add(binderId, "steps", copy(s, "assignee_user_id", "assignee_team_id").put("parent", transactionId)
                    .put("status", 0).put("sequence", sequence(server)).put("assignee", assignee(server, binderId, s))
                    .put("order_number", s.optString("order_number", String.valueOf(i + 1))));
        }
    }

    private static void transfers(CoreServer server) {
        // TRANSFER_ACTIONS hands actions to to_user or to_team: the todos, the transactions'
        // steps and the signature files' signees named (with is_transfer_editor, the editor of the
        // transactions and signature files named), or, when none is named, every open todo,
        // transaction step and signee of the binder that from_user or from_team holds.
        server.on("TRANSFER_ACTIONS", r -> {
            String to = party(server, r.objectId, r.data, "to_user", "to_team");
            if (to.isEmpty()) {
                throw new CoreServer.CoreError(400, "no user or team to transfer the actions to");
            }
            boolean named = false;
            for (String[] list : new String[][]{{"todos", "todos", ""}, {"transactions", "transactions", "steps"}, {"esigns", "signatures", "signees"}}) {
                JSONArray entries = r.data.optJSONArray(list[0]);
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    named = true;
                    JSONObject entry = entries.getJSONObject(i);
                    String id = item(server, r.objectId, entry.optString("item_id"), list[1]);
                    JSONArray parts = entry.optJSONArray(list[2]);
                    if (r.data.optBoolean("is_transfer_editor")) {
                        server.update(r.objectId, id, new JSONObject().put("editor", to));
                    } else if (list[1].equals("todos")) {
                        forward(server, r, "ASSIGN_TODO", r.objectId, id, new JSONObject().put("assignee_item_id", to));
                    }
                    for (int j = 0; !r.data.optBoolean("is_transfer_editor") && parts != null && j < parts.length(); j++) {
                        String part = item(server, r.objectId, parts.getString(j), list[1].equals("transactions") ? "steps" : "signee");
                        if (!id.equals(server.get(r.objectId, part).optString("parent"))) {
                            throw new CoreError404(part + " is not a part of " + id);
                        }
                        transferPart(server, r, part, to);
                    }
                    refreshStep(server, r.objectId, id);
                }
            }
            if (!named) {
                String userId = r.data.optString("from_user");
                String teamId = r.data.optString("from_team");
                if (userId.isEmpty() && teamId.isEmpty()) {
                    throw new CoreServer.CoreError(400, "no user or team to transfer the actions from");
                }
                for (String id : server.items(r.objectId, "todos")) {
                    JSONObject todo = server.get(r.objectId, id);
                    if (!todo.optBoolean("is_completed") && holds(server, r.objectId, todo.optString("assignee"), userId, teamId)) {
                        forward(server, r, "ASSIGN_TODO", r.objectId, id, new JSONObject().put("assignee_item_id", to));
                    }
                }
                for (String kind : new String[]{"steps", "signee"}) {
                    for (String id : server.items(r.objectId, kind)) {
                        JSONObject part = server.get(r.objectId, id);
                        boolean open = kind.equals("steps") ? part.optInt("status") < STEP_DONE : !part.optBoolean("is_submitted");
                        if (open && holds(server, r.objectId, part.optString(kind.equals("steps") ? "assignee" : "actor"), userId, teamId)) {
                            transferPart(server, r, id, to);
                        }
                    }
                }
                for (String id : server.items(r.objectId, "steps")) {
                    refreshStep(server, r.objectId, server.get(r.objectId, id).optString("base_object"));
                }
            }
            return new JSONObject();
        });
    }

    /** Gives a transaction step or a signee to the member. */
    private static void transferPart(CoreServer server, CoreServer.Request r, String partId, String to) throws JSONException, CoreServer.CoreError {
        JSONObject part = server.get(r.objectId, partId);
        if (part.optString("kind").equals("steps")) {
            server.update(r.objectId, partId, new JSONObject().put("assignee", to));
            return;
        }
        server.update(r.objectId, partId, new JSONObject().put("actor", to));
    }

    /** Whether the binder member is the user (or, with no user, the team). */
    private static boolean holds(CoreServer server, String binderId, String memberId, String userId, String teamId) {
        JSONObject m = memberId.isEmpty() ? null : server.get(binderId, memberId);
        return m != null && (userId.isEmpty() ? teamId.equals(m.optString("team_id")) : userId.equals(m.optString("user_id")));
    }

    private static boolean allStepsDone(CoreServer server, String binderId, String transactionId) {
        for (String stepId : server.children(binderId, "steps", transactionId)) {
            int status = server.get(binderId, stepId).optInt("status");
            if (status != STEP_DONE && status != 30 && status != STEP_SKIPPED) {
                return false;
            }
        }
        return true;
    }

    private static void workflows(CoreServer server) {
        server.on("CREATE_WORKFLOW", r -> {
            JSONObject binder = server.put(r.objectId, "", null);
            if (binder.optInt("type") == 0) {
                binder.put("type", 100);
            }
            long now = now();
            String id = server.add(r.objectId, "workflows", new JSONObject().put("name", r.data.optString("name"))
                    .put("description", r.data.optString("description")).put("status", OPEN)
                    .put("process_in_parallel", r.data.optBoolean("process_in_parallel"))
                    .put("creator", member(server, r.objectId, r.client.userId())).put("sequence", sequence(server))
                    .put("created_time", now).put("updated_time", now));
            append(server, r.objectId, "", "workflows", id);
            return new JSONObject().put("workflow_id", id);
        });
        server.on("ADD_WORKFLOW_STEP", r -> {
            // The step's base object is a new todo or transaction made from the data, or the
            // signature file of the esign's sequence; its assignees are the base object's.
            item(server, r.objectId, r.itemId, "workflows");
            int type = r.data.optInt("type");
            JSONObject step = new JSONObject().put("parent", r.itemId).put("workflow", r.itemId).put("type", type)
                    .put("name", r.data.optString("name")).put("status", 0).put("sequence", sequence(server))
                    .put("is_parallel_with_prev_step", r.data.optBoolean("is_parallel_with_prev_step")).put("is_visible", true)
                    .put("order_number", String.valueOf(orderAfter(server, r.objectId, r.itemId, r.data.optString("insert_after_step_id"))))
                    .put("created_time", now());
            String base = "";
            if (r.data.has("todo")) {
                JSONObject t = new JSONObject(r.data.getString("todo"));
                JSONObject todo = new JSONObject().put("name", t.optString("name")).put("note", t.optString("note"))
                        .put("due_date", t.optLong("due_date")).put("assignee", assignee(server, r.objectId, t)).put("todo_type", "flow_todo");
                base = server.add(r.objectId, "todos", todo.put("binder_id", r.objectId)
                        .put("sequence", sequence(server)).put("created_time", now()));
            } else if (r.data.has("transaction")) {
                base = createTransaction(server, r, r.objectId, new JSONObject(r.data.getString("transaction")));
            } else if (r.data.has("esign")) {
                base = bySequence(server, r.objectId, "signatures", new JSONObject(r.data.getString("esign")).optLong("sequence"));
            }
            String id = server.add(r.objectId, "steps", step.put("base_object", base).put("assignees", assigneesOf(server, r.objectId, base)));
            if (r.data.has("outgoing")) {
                outgoings(server, r.objectId, id, new JSONArray().put(r.data.getJSONObject("outgoing")));
            }
            stepList(server, r.objectId, r.itemId);
            return new JSONObject().put("step_id", id);
        });
        server.on("UPDATE_WORKFLOW_STEP", r -> {
            // Renames the step and updates its base object with the todo, transaction or esign
            // sent (a transaction's steps, when sent, replace its steps), and its preparer.
            item(server, r.objectId, r.itemId, "workflows");
            String id = item(server, r.objectId, r.data.optString("step_id"), "steps");
            JSONObject values = new JSONObject();
            for (String key : new String[]{"name", "description", "is_parallel_with_prev_step", "tmp_board_id", "tmp_board_view_token"}) {
                if (r.data.has(key)) {
                    values.put(key, r.data.get(key));
                }
            }
            String base = server.get(r.objectId, id).optString("base_object");
            JSONObject baseValues = copy(r.data, "step_id", "name", "description", "is_parallel_with_prev_step", "tmp_board_id",
                    "tmp_board_view_token", "todo", "transaction", "esign", "editor_user_id", "editor_team_id", "is_partial_input_board");
            if (r.data.has("editor_user_id") || r.data.has("editor_team_id")) {
                baseValues.put("editor", party(server, r.objectId, r.data, "editor_user_id", "editor_team_id"));
            }
            if (r.data.has("todo")) {
                JSONObject t = new JSONObject(r.data.getString("todo"));
                forward(server, r, "UPDATE_TODO", r.objectId, item(server, r.objectId, base, "todos"),
                        copy(t, "assignee_user_id", "assignee_team_id", "sequence"));
                if (t.has("assignee_user_id") || t.has("assignee_team_id")) {
                    forward(server, r, "ASSIGN_TODO", r.objectId, base, new JSONObject().put("assignee_item_id", assignee(server, r.objectId, t)));
                }
            } else if (r.data.has("transaction")) {
                JSONObject t = new JSONObject(r.data.getString("transaction"));
                item(server, r.objectId, base, "transactions");
                if (t.has("steps")) {
                    deleteSteps(server, r.objectId, base);
                    addSteps(server, r.objectId, base, t.getJSONArray("steps"));
                }
                baseValues = merge(transactionValues(server, r.objectId, copy(t, "sequence")), baseValues);
            } else if (r.data.has("esign")) {
                item(server, r.objectId, base, "signatures");
                baseValues = merge(copy(new JSONObject(r.data.getString("esign")), "sequence", "signees"), baseValues);
            }
            if (!base.isEmpty() && baseValues.length() > 0) {
                server.update(r.objectId, base, baseValues.put("updated_time", now()));
            }
            server.update(r.objectId, id, values.put("assignees", assigneesOf(server, r.objectId, base)));
            return new JSONObject();
        });
        server.on("BATCH_UPDATE_WORKFLOW_STEP", r -> {
            // Each step of the workflow takes the values given with its step_id (e.g. its order).
            item(server, r.objectId, r.itemId, "workflows");
            JSONArray steps = r.data.optJSONArray("steps");
            for (int i = 0; steps != null && i < steps.length(); i++) {
                workflowStep(server, r.objectId, r.itemId, steps.getJSONObject(i).optString("step_id"));
            }
            for (int i = 0; steps != null && i < steps.length(); i++) {
                server.update(r.objectId, steps.getJSONObject(i).getString("step_id"), copy(steps.getJSONObject(i), "step_id"));
            }
            stepList(server, r.objectId, r.itemId);
            return new JSONObject();
        });
        server.on("UPDATE_WORKFLOW_STEP_OUTGOING", r -> {
            // Each entry names a step of the workflow (step_id) and its outgoing branches.
            item(server, r.objectId, r.itemId, "workflows");
            JSONArray steps = r.data.optJSONArray("steps");
            for (int i = 0; steps != null && i < steps.length(); i++) {
                JSONObject s = steps.getJSONObject(i);
                outgoings(server, r.objectId, workflowStep(server, r.objectId, r.itemId, s.optString("step_id")),
                        s.optJSONArray("outgoings"));
            }
            return new JSONObject();
        });
        server.on("QUERY_WORKFLOW_ROLE_ACTION_COUNT", r -> {
            // A role's action count is the number of the workflow's steps assigned to it.
            item(server, r.objectId, r.itemId, "workflows");
            JSONArray names = r.data.optJSONArray("role_names");
            JSONArray roles = new JSONArray();
            for (int i = 0; names != null && i < names.length(); i++) {
                String placeholder = "${" + names.getString(i) + "}";
                int count = 0;
                for (String id : server.children(r.objectId, "steps", r.itemId)) {
                    count += BinderRequests.strings(server.get(r.objectId, id), "assignees").contains(placeholder) ? 1 : 0;
                }
                roles.put(new JSONObject().put("name", names.getString(i)).put("action_count", count));
            }
            return new JSONObject().put("roles", roles);
        });
        server.on("GET_WORKFLOW_STEP_BY_BASE_OBJECT", r -> {
            // Answers the workflow step whose base object (todo, transaction or signature file) is
            // the item; nothing when it is in no workflow.
            String base = r.data.optString("base_object_id");
            if (base.isEmpty() || server.get(r.objectId, base) == null) {
                throw new CoreError404("no item " + base + " in " + r.objectId);
            }
            String step = stepOf(server, r.objectId, base);
            return step == null ? new JSONObject() : new JSONObject().put("step_id", step)
                    .put("workflow_id", server.get(r.objectId, step).optString("workflow"));
        });
        server.on("RENEW_WORKSPACE_ID", r -> {
            String id = server.newId("workspace-");
            server.put(r.objectId, "", new JSONObject().put("workspace_id", id));
            BinderRequests.boardEvent(server, r.objectId, new JSONObject().put("name", "BOARD_UPDATED"));
            return new JSONObject().put("workspace_id", id);
        });
        server.on("DELETE_WORKFLOW_STEP", r -> {
            server.delete(r.objectId, item(server, r.objectId, r.data.optString("step_id"), "steps"));
            stepList(server, r.objectId, r.itemId);
            return new JSONObject();
        });
        server.on("SKIP_WORKFLOW_STEP", r -> {
            String workflow = item(server, r.objectId, r.data.optString("workflow_id"), "workflows");
            server.update(r.objectId, item(server, r.objectId, r.data.optString("step_id"), "steps"),
                    new JSONObject().put("status", STEP_SKIPPED));
            stepList(server, r.objectId, workflow);
            return new JSONObject();
        });
        server.on("CANCEL_WORKFLOW", r -> {
            server.update(r.objectId, item(server, r.objectId, r.data.optString("workflow_id"), "workflows"),
                    new JSONObject().put("status", WORKFLOW_CANCELED).put("updated_time", now()));
            return new JSONObject();
        });
        server.on("UPDATE_WORKFLOW_STATUS", r -> {
            server.update(r.objectId, item(server, r.objectId, r.data.optString("workflow_id"), "workflows"),
                    new JSONObject().put("status", r.data.optInt("workflow_status")).put("updated_time", now()));
            return new JSONObject();
        });
        server.on("ADD_WORKFLOW_MILESTONE", r -> {
            item(server, r.objectId, r.itemId, "workflows");
            String id = server.add(r.objectId, "milestones", new JSONObject().put("parent", r.itemId).put("workflow", r.itemId)
                    .put("name", r.data.optString("name")).put("description", r.data.optString("description"))
                    .put("order_number", r.data.optString("order_number")).put("sequence", sequence(server)).put("created_time", now()));
            append(server, r.objectId, r.itemId, "milestones", id);
            return new JSONObject();
        });
        server.on("UPDATE_WORKFLOW_MILESTONE", r -> {
            server.update(r.objectId, item(server, r.objectId, r.data.optString("milestone_id"), "milestones"),
                    copy(r.data, "milestone_id"));
            return new JSONObject();
        });
        server.on("DELETE_WORKFLOW_MILESTONE", r -> {
            String id = item(server, r.objectId, r.data.optString("milestone_id"), "milestones");
            server.delete(r.objectId, id);
            removeFrom(server, r.objectId, r.itemId, "milestones", id);
            return new JSONObject();
        });
        server.on("UPDATE_WORKFLOW_VARIABLE", r -> {
            // Roles and workspace variables are items of kind "variables" of the workflow, named
            // by "name". An added role is given a name and takes the sent value as its label; an
            // update with var_type_custom relabels a role, one without it assigns the role.
            item(server, r.objectId, r.itemId, "workflows");
            JSONArray added = r.data.optJSONArray("ADD");
            for (int i = 0; added != null && i < added.length(); i++) {
                JSONObject a = added.getJSONObject(i);
                String name = a.optString("name");
                server.add(r.objectId, "variables", new JSONObject().put("parent", r.itemId)
                        .put("name", name.isEmpty() ? server.newId("role") : name).put("label", a.optString("string_value"))
                        .put("string_value", "").put("var_type_custom", a.optString("var_type_custom", ROLE)));
            }
            JSONArray updated = r.data.optJSONArray("UPDATE");
            for (int i = 0; updated != null && i < updated.length(); i++) {
                JSONObject u = updated.getJSONObject(i);
                String id = variable(server, r.objectId, r.itemId, u.optString("name"));
                if (id == null) {
                    server.add(r.objectId, "variables", copy(u).put("parent", r.itemId));
                } else if (ROLE.equals(u.optString("var_type_custom"))) {
                    server.update(r.objectId, id, new JSONObject().put("label", u.optString("string_value")));
                } else {
                    server.update(r.objectId, id, copy(u, "name"));
                }
            }
            JSONArray deleted = r.data.optJSONArray("DELETE");
            JSONArray deletedRoles = new JSONArray(server.get(r.objectId, r.itemId).optString("deleted_roles", "[]"));
            for (int i = 0; deleted != null && i < deleted.length(); i++) {
                String id = variable(server, r.objectId, r.itemId, deleted.getJSONObject(i).optString("name"));
                if (id == null) {
                    throw new CoreError404("no variable " + deleted.getJSONObject(i).optString("name"));
                }
                deletedRoles.put(server.delete(r.objectId, id));
            }
            server.update(r.objectId, r.itemId, variableLists(server, r.objectId, r.itemId)
                    .put("deleted_roles", deletedRoles.toString()));
            return new JSONObject();
        });
    }

    private static final String ROLE = "VAR_TYPE_ROLE_NAME";

    /** The workflow's "roles" and "variables", as the workflow reads them, from its variable items. */
    private static JSONObject variableLists(CoreServer server, String binderId, String workflowId) throws JSONException {
        JSONArray roles = new JSONArray();
        JSONArray variables = new JSONArray();
        for (String id : server.children(binderId, "variables", workflowId)) {
            JSONObject v = server.get(binderId, id);
            (ROLE.equals(v.optString("var_type_custom")) ? roles : variables).put(v);
        }
        return new JSONObject().put("roles", roles.toString()).put("variables", variables.toString());
    }

    private static String variable(CoreServer server, String binderId, String workflowId, String name) {
        for (String id : server.children(binderId, "variables", workflowId)) {
            if (name.equals(server.get(binderId, id).optString("name"))) {
                return id;
            }
        }
        return null;
    }

    /** An order number after the given step and before the next one; after the last without one. */
    private static double orderAfter(CoreServer server, String binderId, String workflowId, String afterStepId) {
        double after = 0;
        double next = Double.NaN;
        JSONObject anchor = afterStepId.isEmpty() ? null : server.get(binderId, afterStepId);
        for (String id : server.children(binderId, "steps", workflowId)) {
            double o = server.get(binderId, id).optDouble("order_number", 0);
            if (anchor == null) {
                after = Math.max(after, o);
            } else if (o > anchor.optDouble("order_number", 0) && (Double.isNaN(next) || o < next)) {
                next = o;
            }
        }
        if (anchor == null) {
            return after + 1;
        }
        after = anchor.optDouble("order_number", 0);
        return Double.isNaN(next) ? after + 1 : (after + next) / 2;
    }

    /** Rewrites the workflow's ordered step list and its step counts. */
    private static void stepList(CoreServer server, String binderId, String workflowId) throws JSONException {
        List<String> ids = server.children(binderId, "steps", workflowId);
        ids.sort((a, b) -> Double.compare(server.get(binderId, a).optDouble("order_number", 0),
                server.get(binderId, b).optDouble("order_number", 0)));
        int processed = 0;
        for (String id : ids) {
            if (server.get(binderId, id).optInt("status") >= STEP_DONE) {
                processed++;
            }
        }
        server.put(binderId, workflowId, new JSONObject().put("steps", new JSONArray(ids))
                .put("total_steps", ids.size()).put("processed_steps", processed));
    }

    private static void flows(CoreServer server) {
        server.on("PURE_FLOW_REQUEST_CREATE", r -> {
            String id = server.add(r.objectId, "flows", new JSONObject().put("name", r.data.optString("name")).put("has_todo_flag", true)
                    .put("note", r.data.opt("note")).put("board_id", r.objectId).put("sequence", sequence(server)).put("created_time", now()));
            activity(server, r.objectId, r.client.userId(), id, "created");
            return new JSONObject().put("flow_id", id);
        });
        // SUBSCRIBE_BOARD_FLOW gets the flow's events: FLOW_SET_BOOKMARK_UPDATE, FLOW_UPDATED,
        // FLOW_TODO_UPDATED (completed or reopened) and FLOW_DELETED.
        server.on("SUBSCRIBE_BOARD_FLOW", r -> {
            server.subscribe(r.objectId + "/" + item(server, r.objectId, r.itemId, "flows") + "/flow", r);
            return new JSONObject();
        });
        server.on("FLOW_BOOKMARK", r -> {
            server.update(r.objectId, item(server, r.objectId, r.itemId, "flows"),
                    new JSONObject().put("is_bookmarked", r.data.optBoolean("is_bookmarked")));
            flowEvent(server, r.objectId, r.itemId, "FLOW_SET_BOOKMARK_UPDATE");
            return new JSONObject();
        });
        server.on("FLOW_REQUEST_SET_COMPLETE", r -> {
            boolean completed = r.data.optBoolean("is_completed");
            server.update(r.objectId, item(server, r.objectId, r.itemId, "flows"), new JSONObject().put("is_completed", completed));
            activity(server, r.objectId, r.client.userId(), r.itemId, completed ? "completed" : "reopened");
            flowEvent(server, r.objectId, r.itemId, "FLOW_TODO_UPDATED");
            return new JSONObject();
        });
        server.on("FLOW_REQUEST_UPDATE_FLOW_INFO", r -> {
            item(server, r.objectId, r.itemId, "flows");
            server.update(r.objectId, r.itemId, copy(r.data, "mentioned_user_ids"));
            activity(server, r.objectId, r.client.userId(), r.itemId, "updated");
            flowEvent(server, r.objectId, r.itemId, "FLOW_UPDATED");
            return new JSONObject();
        });
        server.on("PURE_FLOW_REQUEST_DELETE", r -> {
            String id = item(server, r.objectId, r.data.optString("item_id"), "flows");
            for (String activity : server.children(r.objectId, "activities", id)) {
                server.delete(r.objectId, activity);
            }
            server.delete(r.objectId, id);
            flowEvent(server, r.objectId, id, "FLOW_DELETED");
            return new JSONObject();
        });
        server.on("BOARD_REQUEST_COPY_FLOW", r -> {
            // The copy in to_board_id is a new flow, open, with the original's name, note and marks.
            JSONObject flow = server.get(r.objectId, item(server, r.objectId, r.data.optString("flow_id"), "flows"));
            String to = r.data.optString("to_board_id");
            if (to.isEmpty()) {
                throw new CoreError404("no binder to copy the flow to");
            }
            String id = server.add(to, "flows", copy(flow, "kind", "is_completed", "is_bookmarked").put("board_id", to)
                    .put("sequence", sequence(server)).put("created_time", now()));
            activity(server, to, r.client.userId(), id, "created");
            return new JSONObject();
        });
        server.on("GET_FLOW_FROM_ITEMOBJECT", r -> {
            // The flow an item belongs to: the item itself when it is a flow, the flow it is under
            // (an activity), or the flow made on it (base_object); nothing when there is none.
            JSONObject item = server.get(r.objectId, r.data.optString("item_id"));
            if (r.data.optString("item_id").isEmpty() || item == null) {
                throw new CoreError404("no item " + r.data.optString("item_id") + " in " + r.objectId);
            }
            String flow = "flows".equals(item.optString("kind")) ? r.data.optString("item_id") : null;
            JSONObject parent = server.get(r.objectId, item.optString("parent"));
            if (flow == null && parent != null && "flows".equals(parent.optString("kind"))) {
                flow = item.optString("parent");
            }
            flow = flow != null ? flow : find(server, r.objectId, "flows", "base_object", r.data.optString("item_id"));
            return flow == null ? new JSONObject() : new JSONObject().put("flow_id", flow);
        });
    }

    private static void flowEvent(CoreServer server, String binderId, String flowId, String name) throws JSONException {
        server.publish(binderId + "/" + flowId + "/flow",
                new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", name))));
    }

    private static void activity(CoreServer server, String binderId, String userId, String flowId, String action) throws JSONException {
        server.add(binderId, "activities", new JSONObject().put("parent", flowId).put("action", action)
                .put("actor", member(server, binderId, userId)).put("created_time", now()));
    }

    private static void templates(CoreServer server) {
        // Using a template makes a workflow binder, owned by the signed-in user and in the user's
        // binders under the name given, from the template binder's last workflow, with the
        // variables given; copying one adds a template binder to the user's templates.
        server.on("USE_WORKFLOW_TEMPLATE", r -> {
            String templateId = r.data.optString("template_board_id");
            String board = copyBoard(server, r, templateId, 100, r.data.optString("name"), r.data.optString("description"),
                    r.data.optJSONArray("variables"));
            server.put(board, "", new JSONObject().put("due_date", r.data.optLong("due_date"))
                    .put("welcome_msg", r.data.optString("welcome_msg")));
            if (r.data.has("viewers") || r.data.has("viewer_teams")) {
                server.handle(new CoreServer.Request(new JSONObject().put("type", "BOARD_INVITE").put("object_id", board)
                        .put("data", new JSONObject().put("user_ids", r.data.optJSONArray("viewers"))
                                .put("team_ids", r.data.optJSONArray("viewer_teams")).put("access_type", 100)), r.client));
            }
            String user = r.client.userId();
            BinderRequests.update(server, user, BinderRequests.userBoard(server, user, board), new JSONObject().put("board_type", 100)
                    .put("workflow", last(server, board)).put("workflow_template_board_id", templateId));
            return new JSONObject().put("board_id", board);
        });
        server.on("COPY_WORKFLOW_TEMPLATE", r -> {
            String board = copyBoard(server, r, r.data.optString("template_board_id"), 200, null, null, null);
            server.add(r.client.userId(), "workflow_templates", new JSONObject().put("board_id", board).put("inner_board_id", board)
                    .put("board_type", 200).put("workflow", last(server, board)).put("is_temp", r.data.optBoolean("save_as_temp_board")));
            return new JSONObject().put("board_id", board);
        });
        server.on("LIST_WORKFLOW_TEMPLATES", r -> new JSONObject().put("workflow_templates",
                CoreServer.idList(server.items(r.objectId, "workflow_templates"))));
    }

    private static String last(CoreServer server, String board) {
        JSONArray workflows = server.get(board, "").optJSONArray("workflows");
        return workflows == null || workflows.length() == 0 ? "" : workflows.optString(workflows.length() - 1);
    }

    /**
     * A new binder of the type (or the binder target_board_id names) holding a copy of the template
     * binder's last workflow, its variables (with the values given: variable_name, variable_value,
     * variable_is_team) and its steps, each with a copy of its todo or transaction, whose role
     * assignees become the roles' users. A new workflow binder (100) is the user's, as its owner.
     */
    private static String copyBoard(CoreServer server, CoreServer.Request r, String templateId, int type,
                                    String name, String description, JSONArray variables) throws JSONException, CoreServer.CoreError {
        JSONObject template = server.get(templateId, "");
        String workflowId = template == null ? "" : last(server, templateId);
        if (workflowId.isEmpty()) {
            throw new CoreError404("template " + templateId + " has no workflow");
        }
        String board = r.data.optString("target_board_id");
        if (!board.isEmpty() && server.get(board, "") == null) {
            throw new CoreError404("no binder " + board);
        }
        board = board.isEmpty() ? server.newId("board-") : board;
        JSONObject workflow = copy(server.get(templateId, workflowId), "kind", "steps");
        if (name != null && !name.isEmpty()) {
            workflow.put("name", name);
        }
        if (description != null && !description.isEmpty()) {
            workflow.put("description", description);
        }
        server.put(board, "", new JSONObject().put("type", type).put("name", workflow.optString("name")));
        if (type == 100 && BinderRequests.member(server, board, r.client.userId()) == null) {
            String owner = BinderRequests.join(server, board, r.client.userId(), new JSONObject().put("is_owner", true).put("access_type", 300));
            server.put(board, "", new JSONObject().put("owner", owner));
        }
        String copy = server.add(board, "workflows", workflow.put("status", OPEN).put("template_board_id", templateId)
                .put("creator", member(server, board, r.client.userId())).put("sequence", sequence(server)));
        append(server, board, "", "workflows", copy);
        for (String id : server.children(templateId, "variables", workflowId)) {
            server.add(board, "variables", copy(server.get(templateId, id), "kind").put("parent", copy));
        }
        for (int i = 0; variables != null && i < variables.length(); i++) {
            JSONObject v = variables.getJSONObject(i);
            JSONObject values = new JSONObject().put("string_value", v.optString("variable_value"))
                    .put("is_team", v.optBoolean("variable_is_team"));
            String id = variable(server, board, copy, v.optString("variable_name"));
            if (id == null) {
                server.add(board, "variables", values.put("parent", copy).put("name", v.optString("variable_name"))
                        .put("variable_type", v.optString("variable_type", "string")).put("var_type_custom", v.optString("var_type_custom")));
            } else {
                server.update(board, id, values);
            }
        }
        for (String stepId : server.children(templateId, "steps", workflowId)) {
            JSONObject step = copy(server.get(templateId, stepId), "kind", "base_object", "outgoings");
            JSONArray assignees = new JSONArray();
            for (int i = 0; step.optJSONArray("assignees") != null && i < step.getJSONArray("assignees").length(); i++) {
                assignees.put(assigneeIn(server, templateId, step.getJSONArray("assignees").getString(i), board, copy));
            }
            String base = copyBase(server, r, templateId, server.get(templateId, stepId).optString("base_object"), board, copy);
            server.add(board, "steps", step.put("parent", copy).put("workflow", copy).put("status", 0)
                    .put("sequence", sequence(server)).put("assignees", assignees).put("base_object", base));
        }
        stepList(server, board, copy);
        server.put(board, copy, variableLists(server, board, copy));
        return board;
    }

    /** A copy in the new binder of a template step's todo or transaction (its base object), or "". */
    private static String copyBase(CoreServer server, CoreServer.Request r, String templateId, String baseId, String board,
                                   String workflowId) throws JSONException, CoreServer.CoreError {
        JSONObject base = baseId.isEmpty() ? null : server.get(templateId, baseId);
        String kind = base == null ? "" : base.optString("kind");
        if (kind.equals("transactions")) {
            JSONObject answer = (JSONObject) server.handler("COPY_TRANSACTION").handle(new CoreServer.Request(new JSONObject()
                    .put("type", "COPY_TRANSACTION").put("object_id", templateId)
                    .put("data", new JSONObject().put("transaction_id", baseId).put("to_board_id", board)), r.client));
            return answer.getString("transaction_id");
        } else if (!kind.equals("todos")) {
            return "";
        }
        JSONObject todo = copy(base, "kind", TodoRequests.REMINDERS).put("binder_id", board).put("sequence", sequence(server))
                .put("assignee", assigneeIn(server, templateId, base.optString("assignee"), board, workflowId)).put("created_time", now());
        return server.add(board, "todos", todo);
    }

    /** A template step's assignee in the new binder: the user or team its role is given, else the same member or role. */
    private static String assigneeIn(CoreServer server, String templateId, String assignee, String board, String workflowId)
            throws JSONException {
        if (!assignee.startsWith("${") || !assignee.endsWith("}")) {
            return memberIn(server, templateId, assignee, board);
        }
        String id = variable(server, board, workflowId, assignee.substring(2, assignee.length() - 1));
        JSONObject role = id == null ? new JSONObject() : server.get(board, id);
        String value = role.optString("string_value");
        return value.isEmpty() ? assignee : role.optBoolean("is_team") ? team(server, board, value) : member(server, board, value);
    }

    /**
     * A reference (of a todo or a transaction) is an item of the kind under the request's item,
     * listed in that item's property of the same name, naming one file ("file") or page ("page");
     * RETRIEVE_LIST of its "reference_files" answers that file or page with its type.
     */
    private static void references(CoreServer server) {
        CoreServer.Handler list = server.handler("RETRIEVE_LIST");
        server.on("RETRIEVE_LIST", r -> {
            JSONObject ref = server.get(r.objectId, r.itemId);
            if (ref == null || !"reference_files".equals(r.data.optString("property"))) {
                return list.handle(r);
            }
            JSONArray files = new JSONArray();
            for (String type : new String[]{"file", "page"}) {
                if (ref.has(type)) {
                    files.put(new JSONObject().put("id", ref.getString(type)).put("type", type.toUpperCase(java.util.Locale.ROOT)));
                }
            }
            return new JSONObject().put("reference_files", files);
        });
    }

    /** The workflow step whose base object is the item, or null. */
    private static String stepOf(CoreServer server, String binderId, String baseId) {
        return baseId.isEmpty() ? null : find(server, binderId, "steps", "base_object", baseId);
    }

    /** The step's id when it is a step of the workflow; else 404. */
    private static String workflowStep(CoreServer server, String binderId, String workflowId, String stepId) throws CoreServer.CoreError {
        if (!workflowId.equals(server.get(binderId, item(server, binderId, stepId, "steps")).optString("parent"))) {
            throw new CoreError404("step " + stepId + " is not a step of " + workflowId);
        }
        return stepId;
    }

    /** The assignees of a workflow step with the base object: the todo's, the transaction steps' or the signees'. */
    private static JSONArray assigneesOf(CoreServer server, String binderId, String baseId) {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        JSONObject base = baseId.isEmpty() ? null : server.get(binderId, baseId);
        String kind = base == null ? "" : base.optString("kind");
        boolean transaction = kind.equals("transactions");
        if (kind.equals("todos")) {
            ids.add(base.optString("assignee"));
        } else if (transaction || kind.equals("signatures")) {
            for (String id : server.children(binderId, transaction ? "steps" : "signee", baseId)) {
                ids.add(server.get(binderId, id).optString(transaction ? "assignee" : "actor"));
            }
        }
        ids.remove("");
        return new JSONArray(ids);
    }

    /** Rewrites the assignees of the workflow step whose base object is the item, if there is one. */
    private static void refreshStep(CoreServer server, String binderId, String baseId) throws JSONException, CoreServer.CoreError {
        String step = stepOf(server, binderId, baseId);
        if (step != null) {
            server.update(binderId, step, new JSONObject().put("assignees", assigneesOf(server, binderId, baseId)));
        }
    }

    /** Replaces the step's outgoing branches (items of kind "outgoings" under it) with the ones given. */
    private static void outgoings(CoreServer server, String binderId, String stepId, JSONArray given)
            throws JSONException, CoreServer.CoreError {
        for (String id : server.children(binderId, "outgoings", stepId)) {
            server.delete(binderId, id);
        }
        for (int i = 0; given != null && i < given.length(); i++) {
            server.add(binderId, "outgoings", copy(given.getJSONObject(i)).put("parent", stepId));
        }
        server.update(binderId, stepId, new JSONObject().put("outgoings", new JSONArray(server.children(binderId, "outgoings", stepId))));
    }

    /**
     * An assignee as a request names it (assignee_user_id or assignee_team_id): a role
     * placeholder ("${name}") as it is, else the binder's member of the user or team; "" for none.
     */
    private static String assignee(CoreServer server, String binderId, JSONObject who) throws JSONException {
        String user = who.optString("assignee_user_id");
        return user.startsWith("${") ? user : party(server, binderId, who, "assignee_user_id", "assignee_team_id");
    }

    /** The binder's member of the team under teamKey, else of the user under userKey; "" for none. */
    private static String party(CoreServer server, String binderId, JSONObject data, String userKey, String teamKey) throws JSONException {
        if (!data.optString(teamKey).isEmpty()) {
            return team(server, binderId, data.getString(teamKey));
        }
        return data.optString(userKey).isEmpty() ? "" : member(server, binderId, data.getString(userKey));
    }

    /** The member of the binder "to" that is the same user, team or email as the member of the binder "from". */
    private static String memberIn(CoreServer server, String from, String memberId, String to) throws JSONException {
        JSONObject m = memberId.isEmpty() || memberId.startsWith("${") ? null : server.get(from, memberId);
        if (m == null || from.equals(to)) {
            return memberId;
        }
        if (m.optBoolean("is_team")) {
            return team(server, to, m.optString("team_id"));
        }
        String key = m.optString("user_id").isEmpty() ? "email" : "user_id";
        return member(server, to, key, m.optString(key), new JSONObject());
    }

    /** The first item of the kind whose key holds the value, or null. */
    private static String find(CoreServer server, String binderId, String kind, String key, String value) {
        for (String id : server.items(binderId, kind)) {
            if (value.equals(server.get(binderId, id).optString(key))) {
                return id;
            }
        }
        return null;
    }

    /** The item of the kind with the sequence, or null. */
    private static String find(CoreServer server, String binderId, String kind, long sequence) {
        return find(server, binderId, kind, "sequence", String.valueOf(sequence));
    }

    /** The item of the kind with the sequence; 404 when there is none. */
    static String bySequence(CoreServer server, String binderId, String kind, long sequence) throws CoreServer.CoreError {
        String id = find(server, binderId, kind, sequence);
        if (id == null) {
            throw new CoreError404("no " + kind + " with sequence " + sequence + " in " + binderId);
        }
        return id;
    }

    /**
     * Serves a request of another type for the same client, as if it had sent it with no listener
     * (e.g. ASSIGN_TODO for a transfer), and gives its answer.
     */
    private static Object forward(CoreServer server, CoreServer.Request r, String type, String objectId, String itemId,
                                  JSONObject data) throws JSONException, CoreServer.CoreError {
        JSONObject request = new JSONObject().put("type", type).put("object_id", objectId).put("item_id", itemId).put("data", data);
        return server.handler(type).handle(new CoreServer.Request(request, r.client));
    }

    // ---- helpers shared with TodoRequests and SignRequests

    /** Adds a reference of the kind to the file or page ("file" or "page") under the request's item. */
    static String addReference(CoreServer server, CoreServer.Request r, String kind, String type, String fileId,
                               JSONObject values) throws JSONException {
        return addReference(server, r.objectId, r.itemId, r.client.userId(), kind, type, fileId, values);
    }

    /** Adds a reference of the kind, made by the user, to the file or page under the item. */
    static String addReference(CoreServer server, String binderId, String itemId, String userId, String kind, String type,
                               String fileId, JSONObject values) throws JSONException {
        String ref = server.add(binderId, kind, values.put("parent", itemId).put(type, fileId)
                .put("creator", member(server, binderId, userId)).put("sequence", sequence(server))
                .put("created_time", now()));
        append(server, binderId, itemId, kind, ref);
        return ref;
    }

    /** Deletes the references of the kind and takes them off the request's item's list. */
    static void deleteReferences(CoreServer server, CoreServer.Request r, String kind, JSONArray ids)
            throws JSONException, CoreServer.CoreError {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            server.delete(r.objectId, item(server, r.objectId, ids.getString(i), kind));
            removeFrom(server, r.objectId, r.itemId, kind, ids.getString(i));
        }
    }

    static class CoreError404 extends CoreServer.CoreError {
        CoreError404(String message) {
            super(404, message);
        }
    }

    /** The item id when the object has an item of that id and kind; else 404. */
    static String item(CoreServer server, String objectId, String itemId, String kind) throws CoreServer.CoreError {
        JSONObject item = server.get(objectId, itemId);
        if (itemId == null || itemId.isEmpty() || item == null || !kind.equals(item.optString("kind"))) {
            throw new CoreError404(kind + " " + itemId + " not found in " + objectId);
        }
        return itemId;
    }

    /** The binder's member item (kind "users") of the user, added on first use. */
    static String member(CoreServer server, String binderId, String userId) throws JSONException {
        return member(server, binderId, "user_id", userId, new JSONObject());
    }

    static String team(CoreServer server, String binderId, String teamId) throws JSONException {
        return member(server, binderId, "team_id", teamId, new JSONObject().put("is_team", true));
    }

    /** The member whose key holds the value, added with the values on first use. */
    static String member(CoreServer server, String binderId, String key, String value, JSONObject values) throws JSONException {
        for (String id : server.items(binderId, "users")) {
            if (value != null && value.equals(server.get(binderId, id).optString(key))) {
                return id;
            }
        }
        String id = server.add(binderId, "users", values.put(key, value));
        BinderRequests.members(server, binderId);
        return id;
    }

    static void append(CoreServer server, String objectId, String itemId, String key, String value) throws JSONException {
        JSONObject item = server.put(objectId, itemId, null);
        JSONArray list = item.optJSONArray(key);
        item.put(key, (list == null ? new JSONArray() : list).put(value));
    }

    static void removeFrom(CoreServer server, String objectId, String itemId, String key, String value) throws JSONException {
        JSONObject item = server.put(objectId, itemId, null);
        JSONArray list = item.optJSONArray(key);
        JSONArray kept = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (!value.equals(list.optString(i))) {
                kept.put(list.opt(i));
            }
        }
        item.put(key, kept);
    }

    /** A copy of the data without the given keys. */
    static JSONObject copy(JSONObject data, String... skip) throws JSONException {
        JSONObject values = merge(new JSONObject(), data);
        for (String k : skip) {
            values.remove(k);
        }
        return values;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            into.put(k, from.get(k));
        }
        return into;
    }

    static long sequence(CoreServer server) {
        return Long.parseLong(server.newId(""));
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
