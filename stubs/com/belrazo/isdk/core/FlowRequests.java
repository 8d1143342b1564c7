// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): a
// binder's transactions, workflows and flows, and the workflow template library, plus the helpers
// TodoRequests and SignRequests share. A binder is an object whose id is the binder id; it is
// created by the first item written into it. Transactions ("transactions"), workflows
// ("workflows") and flows ("flows") are its items; their steps, milestones, references and
// activities are items whose "parent" is the transaction, workflow or flow. Users (assignees,
// creators) are kept as binder members: items of kind "users" holding the user_id.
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
        server.on("RESEND_REMINDER", r -> {
            long sequence = r.data.optLong("action_sequence");
            for (String kind : new String[]{"transactions", "signatures"}) {
                for (String id : server.items(r.objectId, kind)) {
                    if (server.get(r.objectId, id).optLong("sequence") == sequence) {
                        server.update(r.objectId, id, new JSONObject().put("last_reminder_time", now()));
                        return new JSONObject();
                    }
                }
            }
            throw new CoreError404("no action with sequence " + sequence);
        });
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
            server.update(r.objectId, item(server, r.objectId, r.itemId, "transactions"),
                    new JSONObject().put("my_reminder_time", r.data.optLong("reminder_time")));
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
    }

    /** Stores a transaction and its steps (assignees as members); answers its id. */
    private static String createTransaction(CoreServer server, CoreServer.Request r, String binderId, JSONObject data) throws JSONException {
        JSONObject values = copy(data, "steps", "step_groups", "editor_user_id", "editor_team_id");
        if (data.has("step_groups")) {
            values.put("step_groups", data.get("step_groups").toString());
        }
        if (data.has("editor_user_id")) {
            values.put("editor", member(server, binderId, data.getString("editor_user_id")));
        }
        long now = now();
        String id = server.add(binderId, "transactions", values.put("status", data.optInt("status", OPEN))
                .put("creator", member(server, binderId, r.client.userId())).put("sequence", sequence(server))
                .put("created_time", now).put("updated_time", now));
        JSONArray steps = data.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            JSONObject step = copy(s, "assignee_user_id", "assignee_team_id").put("parent", id).put("status", 0)
                    .put("sequence", sequence(server)).put("order_number", s.optString("order_number", String.valueOf(i + 1)));
            if (s.has("assignee_team_id")) {
                step.put("assignee", team(server, binderId, s.getString("assignee_team_id")));
            } else if (s.has("assignee_user_id")) {
                step.put("assignee", member(server, binderId, s.getString("assignee_user_id")));
            }
            server.add(binderId, "steps", step);
        }
        return id;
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
            item(server, r.objectId, r.itemId, "workflows");
            int type = r.data.optInt("type");
            JSONObject step = new JSONObject().put("parent", r.itemId).put("workflow", r.itemId).put("type", type)
                    .put("name", r.data.optString("name")).put("status", 0).put("sequence", sequence(server))
                    .put("is_parallel_with_prev_step", r.data.optBoolean("is_parallel_with_prev_step")).put("is_visible", true)
                    .put("order_number", String.valueOf(orderAfter(server, r.objectId, r.itemId, r.data.optString("insert_after_step_id"))))
                    .put("created_time", now());
            JSONArray assignees = new JSONArray();
            if (r.data.has("todo")) {
                JSONObject t = new JSONObject(r.data.getString("todo"));
                String assignee = t.optString("assignee_user_id").isEmpty() ? "" : member(server, r.objectId, t.getString("assignee_user_id"));
                JSONObject todo = new JSONObject().put("name", t.optString("name")).put("note", t.optString("note"))
                        .put("due_date", t.optLong("due_date")).put("assignee", assignee).put("todo_type", "flow_todo");
                step.put("base_object", server.add(r.objectId, "todos", todo.put("binder_id", r.objectId)
                        .put("sequence", sequence(server)).put("created_time", now())));
                if (!assignee.isEmpty()) {
                    assignees.put(assignee);
                }
            } else if (r.data.has("transaction")) {
                JSONObject t = new JSONObject(r.data.getString("transaction"));
                step.put("base_object", createTransaction(server, r, r.objectId, t));
            }
            String id = server.add(r.objectId, "steps", step.put("assignees", assignees));
            stepList(server, r.objectId, r.itemId);
            return new JSONObject().put("step_id", id);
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
            JSONArray roles = new JSONArray();
            JSONArray variables = new JSONArray();
            for (String id : server.children(r.objectId, "variables", r.itemId)) {
                JSONObject v = server.get(r.objectId, id);
                (ROLE.equals(v.optString("var_type_custom")) ? roles : variables).put(v);
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("roles", roles.toString())
                    .put("variables", variables.toString()).put("deleted_roles", deletedRoles.toString()));
            return new JSONObject();
        });
    }

    private static final String ROLE = "VAR_TYPE_ROLE_NAME";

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
                    .put("board_id", r.objectId).put("sequence", sequence(server)).put("created_time", now()));
            activity(server, r, id, "created");
            return new JSONObject().put("flow_id", id);
        });
        server.on("FLOW_BOOKMARK", r -> {
            server.update(r.objectId, item(server, r.objectId, r.itemId, "flows"),
                    new JSONObject().put("is_bookmarked", r.data.optBoolean("is_bookmarked")));
            return new JSONObject();
        });
        server.on("FLOW_REQUEST_SET_COMPLETE", r -> {
            boolean completed = r.data.optBoolean("is_completed");
            server.update(r.objectId, item(server, r.objectId, r.itemId, "flows"), new JSONObject().put("is_completed", completed));
            activity(server, r, r.itemId, completed ? "completed" : "reopened");
            return new JSONObject();
        });
        server.on("FLOW_REQUEST_UPDATE_FLOW_INFO", r -> {
            item(server, r.objectId, r.itemId, "flows");
            server.update(r.objectId, r.itemId, copy(r.data, "mentioned_user_ids"));
            activity(server, r, r.itemId, "updated");
            return new JSONObject();
        });
    }

    private static void activity(CoreServer server, CoreServer.Request r, String flowId, String action) throws JSONException {
        server.add(r.objectId, "activities", new JSONObject().put("parent", flowId).put("action", action)
                .put("actor", member(server, r.objectId, r.client.userId())).put("created_time", now()));
    }

    private static void templates(CoreServer server) {
        // Using a template makes a workflow binder from the template binder's last workflow and adds it
        // to the signed-in user's binders; copying one adds a template binder to the user's templates.
        server.on("USE_WORKFLOW_TEMPLATE", r -> {
            String board = copyBoard(server, r, r.data.optString("template_board_id"), 100,
                    r.data.optString("name"), r.data.optString("description"));
            server.put(board, "", new JSONObject().put("due_date", r.data.optLong("due_date"))
                    .put("welcome_msg", r.data.optString("welcome_msg")));
            server.add(r.client.userId(), "user_board", new JSONObject().put("board_id", board).put("type", 100)
                    .put("workflow", last(server, board)));
            return new JSONObject().put("board_id", board);
        });
        server.on("COPY_WORKFLOW_TEMPLATE", r -> {
            String board = copyBoard(server, r, r.data.optString("template_board_id"), 200, null, null);
            server.add(r.client.userId(), "workflow_templates", new JSONObject().put("board_id", board).put("type", 200)
                    .put("workflow", last(server, board)).put("is_temp", r.data.optBoolean("save_as_temp_board")));
            return new JSONObject().put("board_id", board);
        });
        server.on("LIST_WORKFLOW_TEMPLATES", r -> new JSONObject().put("workflow_templates",
                CoreServer.idList(server.items(r.objectId, "workflow_templates"))));
    }

    private static String last(CoreServer server, String board) {
        JSONArray workflows = server.get(board, "").optJSONArray("workflows");
        return workflows == null || workflows.length() == 0 ? "" : workflows.optString(workflows.length() - 1);
    }

    /** A new binder of the type holding a copy of the template binder's last workflow and its steps. */
    private static String copyBoard(CoreServer server, CoreServer.Request r, String templateId, int type,
                                    String name, String description) throws JSONException, CoreServer.CoreError {
        JSONObject template = server.get(templateId, "");
        String workflowId = template == null ? "" : last(server, templateId);
        if (workflowId.isEmpty()) {
            throw new CoreError404("template " + templateId + " has no workflow");
        }
        String board = server.newId("board-");
        JSONObject workflow = merge(new JSONObject(), server.get(templateId, workflowId));
        if (name != null && !name.isEmpty()) {
            workflow.put("name", name);
        }
        if (description != null && !description.isEmpty()) {
            workflow.put("description", description);
        }
        server.put(board, "", new JSONObject().put("type", type).put("name", workflow.optString("name")));
        workflow.remove("steps");
        String copy = server.add(board, "workflows", workflow.put("status", OPEN).put("template_board_id", templateId)
                .put("creator", member(server, board, r.client.userId())).put("sequence", sequence(server)));
        append(server, board, "", "workflows", copy);
        for (String stepId : server.children(templateId, "steps", workflowId)) {
            JSONObject step = merge(new JSONObject(), server.get(templateId, stepId));
            step.remove("base_object");
            server.add(board, "steps", step.put("parent", copy).put("workflow", copy).put("status", 0).put("sequence", sequence(server)));
        }
        stepList(server, board, copy);
        return board;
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

    // ---- helpers shared with TodoRequests and SignRequests

    /** Adds a reference of the kind to the file or page ("file" or "page") under the request's item. */
    static void addReference(CoreServer server, CoreServer.Request r, String kind, String type, String fileId,
                             JSONObject values) throws JSONException {
        String ref = server.add(r.objectId, kind, values.put("parent", r.itemId).put(type, fileId)
                .put("creator", member(server, r.objectId, r.client.userId())).put("sequence", sequence(server))
                .put("created_time", now()));
        append(server, r.objectId, r.itemId, kind, ref);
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
