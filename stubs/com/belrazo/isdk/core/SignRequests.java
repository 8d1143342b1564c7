// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): a
// binder's signature files (e-sign). A signature file is an item of kind "signatures" of the
// binder; its signees are items of kind "signee" whose "parent" is the file, listed in signing
// order, each with its actor (a binder member) and the page elements it signs (a user's
// "my_signee" is the signee its member is, worked out for the reader by mySignee); its replies are
// references (kind "references") under the file. A copy (to another binder too) gets copies of
// the pages, their elements and the signees, not started; replacing takes the pages of another
// signature file or file, without elements. Sign statuses as the entities read them: 10 not
// started, 20 signing, 30 finished, 40 declined.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SignRequests {
    private static final int NOT_STARTED = 10;
    private static final int SIGNING = 20;
    private static final int FINISHED = 30;
    private static final int DECLINED = 40;

    static void register(CoreServer server) {
        server.on("CREATE_BOARD_SIGNATURE", r -> {
            JSONObject original = server.get(r.objectId, r.data.optString("original_file"));
            String originalName = original == null ? "" : original.optString("name");
            String name = r.data.optString("new_file_name", originalName);
            long now = FlowRequests.now();
            String id = server.add(r.objectId, "signatures", new JSONObject().put("name", name)
                    .put("file_name", name).put("original_file_name", originalName).put("status", NOT_STARTED)
                    .put("creator", FlowRequests.member(server, r.objectId, r.client.userId()))
                    .put("sequence", FlowRequests.sequence(server)).put("created_time", now).put("updated_time", now));
            return new JSONObject().put("signature_id", id);
        });
        server.on("UPDATE_BOARD_SIGNATURE", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            server.update(r.objectId, r.itemId, FlowRequests.copy(r.data, "editor_user_id", "editor_team_id",
                    "action_agent_configs", "force_generate_feed", "force_generate_reopen_feed", "is_prepare_ready")
                    .put("updated_time", FlowRequests.now()));
            return new JSONObject();
        });
        server.on("CREATE_SIGNATURE_SIGNEES", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            addSignees(server, r, r.data.optJSONArray("signees"));
            return new JSONObject();
        });
        server.on("UPDATE_SIGNATURE_SIGNEE", r -> {
            // The given emails and user ids, in order, become the signees; unnamed ones are dropped.
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            List<String> old = server.children(r.objectId, "signee", r.itemId);
            for (String id : old) {
                server.delete(r.objectId, id);
            }
            for (String key : new String[]{"user_ids", "signees"}) {
                JSONArray list = r.data.optJSONArray(key);
                for (int i = 0; list != null && i < list.length(); i++) {
                    addSignee(server, r, new JSONObject().put(key.equals("user_ids") ? "user_id" : "email", list.getString(i)));
                }
            }
            return new JSONObject();
        });
        server.on("DELETE_SIGNATURE_SIGNEE", r -> {
            JSONArray ids = r.data.optJSONArray("signees");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                server.delete(r.objectId, FlowRequests.item(server, r.objectId, ids.getString(i), "signee"));
            }
            return new JSONObject();
        });
        server.on("REORDER_SIGNATURE_SIGNEE", r -> {
            // Each signee is taken out and put back in the given order, which is the list order.
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            JSONArray ids = r.data.optJSONArray("signees");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = FlowRequests.item(server, r.objectId, ids.getString(i), "signee");
                JSONObject signee = server.remove(r.objectId, id);
                server.put(r.objectId, id, signee.put("order_number", String.valueOf(i + 1)));
            }
            for (String id : server.children(r.objectId, "signee", r.itemId)) {
                server.update(r.objectId, id, new JSONObject());
            }
            return new JSONObject();
        });
        server.on("BATCH_UPDATE_SIGNATURE_SIGNEES", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            addSignees(server, r, r.data.optJSONArray("ADD"));
            JSONArray updated = r.data.optJSONArray("UPDATE");
            for (int i = 0; updated != null && i < updated.length(); i++) {
                JSONObject u = updated.getJSONObject(i);
                String id = FlowRequests.item(server, r.objectId, u.optString("signee_id"), "signee");
                if (u.has("user_id")) {
                    server.update(r.objectId, id, new JSONObject().put("actor", FlowRequests.member(server, r.objectId, u.getString("user_id"))));
                }
                if (u.has("order_number")) {
                    server.update(r.objectId, id, new JSONObject().put("order_number", u.getString("order_number")));
                }
                elements(server, r, id, u);
            }
            JSONArray deleted = r.data.optJSONArray("DELETE");
            for (int i = 0; deleted != null && i < deleted.length(); i++) {
                server.delete(r.objectId, FlowRequests.item(server, r.objectId, deleted.getJSONObject(i).optString("signee_id"), "signee"));
            }
            return new JSONObject();
        });
        server.on("START_SIGNATURE", r -> {
            server.update(r.objectId, FlowRequests.item(server, r.objectId, r.itemId, "signatures"),
                    new JSONObject().put("status", SIGNING));
            return new JSONObject();
        });
        server.on("SUBMIT_SIGNED_SIGNATURE_ELEMENTS", r -> {
            JSONObject file = server.get(r.objectId, FlowRequests.item(server, r.objectId, r.itemId, "signatures"));
            String mine = mySignee(server, r.objectId, r.itemId, r.client.userId());
            if (file.optInt("status") != SIGNING || mine.isEmpty()) {
                throw new CoreServer.CoreError(403, "the file is not open for the user to sign");
            }
            if (!r.data.optBoolean("is_draft")) {
                JSONObject signee = server.get(r.objectId, mine);
                JSONArray elements = signee.optJSONArray("elements");
                for (int i = 0; elements != null && i < elements.length(); i++) {
                    server.put(r.objectId, elements.getString(i), new JSONObject().put("is_signed", true));
                }
                server.update(r.objectId, mine, new JSONObject().put("is_submitted", true)
                        .put("submitted_elements_count", signee.optInt("elements_count")));
                boolean all = true;
                for (String id : server.children(r.objectId, "signee", r.itemId)) {
                    JSONObject s = server.get(r.objectId, id);
                    all &= s.optInt("elements_count") == 0 || s.optBoolean("is_submitted");
                }
                if (all) {
                    server.update(r.objectId, r.itemId, new JSONObject().put("status", FINISHED));
                }
            }
            return new JSONObject();
        });
        server.on("DECLINE_SIGNATURE_ELEMENTS", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            String mine = mySignee(server, r.objectId, r.itemId, r.client.userId());
            if (!mine.isEmpty()) {
                server.update(r.objectId, mine, new JSONObject().put("msg", r.data.optString("message")));
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("status", DECLINED));
            return new JSONObject();
        });
        server.on("RESET_SIGNATURE_STATUS", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            for (String id : server.children(r.objectId, "signee", r.itemId)) {
                server.update(r.objectId, id, new JSONObject().put("is_submitted", false).put("submitted_elements_count", 0).put("msg", ""));
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("status", SIGNING).put("detail_status", 0));
            return new JSONObject();
        });
        server.on("REOPEN_BOARD_SIGNATURE", r -> {
            server.update(r.objectId, FlowRequests.item(server, r.objectId, r.itemId, "signatures"),
                    new JSONObject().put("status", r.data.optInt("status", SIGNING)).put("detail_status", 0));
            return new JSONObject();
        });
        server.on("SIGNATURE_SET_SIGNING", r -> {
            server.update(r.objectId, FlowRequests.item(server, r.objectId, r.itemId, "signatures"),
                    new JSONObject().put("is_signing", r.data.optBoolean("is_signing")));
            return new JSONObject();
        });
        server.on("COPY_BOARD_SIGNATURE", r -> {
            String from = FlowRequests.item(server, r.objectId, r.data.optString("signature_id"), "signatures");
            String to = r.data.optString("to_board_id", r.objectId);
            long now = FlowRequests.now();
            JSONObject values = FlowRequests.copy(server.get(r.objectId, from), "kind", "references", "is_signing",
                    "last_reminder_time");
            String copy = server.add(to, "signatures", values.put("status", NOT_STARTED).put("detail_status", 0)
                    .put("is_template", r.data.optBoolean("is_template")).put("creator", FlowRequests.member(server, to, r.client.userId()))
                    .put("sequence", FlowRequests.sequence(server)).put("created_time", now).put("updated_time", now));
            FileRequests.copyPages(server, r.objectId, from, to, copy, true);
            copySignees(server, r, from, to, copy);
            return new JSONObject().put("signature_id", copy);
        });
        server.on("REPLACE_BOARD_SIGNATURE", r -> {
            // The source is the signature file of from_signature_sequence, else the file from_file_spath names.
            String target = FlowRequests.bySequence(server, r.objectId, "signatures", r.data.optLong("to_signature_sequence"));
            String fromBoard = r.data.optString("from_board_id", r.objectId);
            long fromSequence = r.data.optLong("from_signature_sequence");
            String source = fromSequence != 0 ? FlowRequests.bySequence(server, fromBoard, "signatures", fromSequence)
                    : FlowRequests.item(server, fromBoard, r.data.optString("from_file_spath"), "files");
            deletePages(server, r.objectId, target);
            for (String id : server.children(r.objectId, "signee", target)) {
                server.update(r.objectId, id, new JSONObject().put("elements", new JSONArray()).put("elements_count", 0));
            }
            FileRequests.copyPages(server, fromBoard, source, r.objectId, target, false);
            server.update(r.objectId, target, new JSONObject().put("updated_time", FlowRequests.now()));
            return new JSONObject();
        });
        server.on("DELETE_BOARD_SIGNATURE", r -> {
            String id = FlowRequests.item(server, r.objectId, r.data.optString("signature_id"), "signatures");
            deletePages(server, r.objectId, id);
            for (String kind : new String[]{"signee", "references"}) {
                for (String child : server.children(r.objectId, kind, id)) {
                    server.delete(r.objectId, child);
                }
            }
            server.delete(r.objectId, id);
            return new JSONObject();
        });
        server.on("CREATE_SIGNATURE_REFERENCE", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            FlowRequests.addReference(server, r, "references", "file",
                    FlowRequests.item(server, r.objectId, r.data.optString("file_id"), "files"), new JSONObject());
            return new JSONObject();
        });
        server.on("UPLOAD_SIGNATURE_ATTACHMENT", r -> {
            // The attachment becomes a file of the binder, kept under the signature file, and a reply to it.
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            java.io.File local = new java.io.File(r.data.optString("file_path"));
            if (!local.isFile()) {
                throw new CoreServer.CoreError(404, "no file at " + local);
            }
            long now = FlowRequests.now();
            String file = server.add(r.objectId, "files", new JSONObject().put("parent", r.itemId)
                    .put("name", r.data.optString("file_name", local.getName())).put("file_size", local.length())
                    .put("creator", FlowRequests.member(server, r.objectId, r.client.userId())).put("created_time", now).put("updated_time", now));
            FlowRequests.addReference(server, r, "references", "file", file, new JSONObject());
            return new JSONObject();
        });
        server.on("DELETE_SIGNATURE_REFERENCE", r -> {
            FlowRequests.item(server, r.objectId, r.itemId, "signatures");
            FlowRequests.deleteReferences(server, r, "references", r.data.optJSONArray("references"));
            return new JSONObject();
        });
    }

    /** Deletes the signature file's pages and their elements. */
    private static void deletePages(CoreServer server, String binderId, String signatureId) throws JSONException, CoreServer.CoreError {
        for (String page : server.children(binderId, "pages", signatureId)) {
            for (String element : server.children(binderId, "elements", page)) {
                server.delete(binderId, element);
            }
            server.delete(binderId, page);
        }
    }

    /**
     * Copies the signees of the file into its copy, in order, as members of the copy's binder, each
     * with the copies of its elements (pages and elements were copied in the same order), unsigned.
     */
    private static void copySignees(CoreServer server, CoreServer.Request r, String from, String to, String copy)
            throws JSONException, CoreServer.CoreError {
        Map<String, String> elementCopies = new HashMap<>();
        List<String> pages = server.children(r.objectId, "pages", from);
        List<String> pageCopies = server.children(to, "pages", copy);
        for (int i = 0; i < pages.size(); i++) {
            List<String> elements = server.children(r.objectId, "elements", pages.get(i));
            List<String> copies = server.children(to, "elements", pageCopies.get(i));
            for (int j = 0; j < elements.size(); j++) {
                elementCopies.put(elements.get(j), copies.get(j));
                server.put(to, copies.get(j), new JSONObject().put("is_signed", false).put("element_signature_signee", "")
                        .put("element_current_signature_page", pageCopies.get(i)));
            }
        }
        for (String id : server.children(r.objectId, "signee", from)) {
            JSONObject signee = server.get(r.objectId, id);
            JSONObject actor = server.get(r.objectId, signee.optString("actor"));
            String actorCopy = actor.has("team_id") ? FlowRequests.team(server, to, actor.getString("team_id"))
                    : actor.has("user_id") ? FlowRequests.member(server, to, actor.getString("user_id"))
                    : FlowRequests.member(server, to, "email", actor.optString("email"), new JSONObject());
            JSONArray elements = new JSONArray();
            JSONArray old = signee.optJSONArray("elements");
            for (int i = 0; old != null && i < old.length(); i++) {
                if (elementCopies.containsKey(old.getString(i))) {
                    elements.put(elementCopies.get(old.getString(i)));
                }
            }
            String signeeCopy = server.add(to, "signee", new JSONObject().put("parent", copy).put("actor", actorCopy)
                    .put("current_signature", copy).put("order_number", signee.optString("order_number"))
                    .put("elements", elements).put("elements_count", elements.length()).put("is_submitted", false)
                    .put("sequence", FlowRequests.sequence(server)).put("created_time", FlowRequests.now()));
            for (int i = 0; i < elements.length(); i++) {
                server.put(to, elements.getString(i), new JSONObject().put("element_signature_signee", signeeCopy));
            }
        }
    }

    /** The signee of the signature file that the user's member is ("my_signee" as the user reads it), or "". */
    static String mySignee(CoreServer server, String binderId, String fileId, String userId) {
        String me = BinderRequests.member(server, binderId, userId);
        for (String id : server.children(binderId, "signee", fileId)) {
            if (me != null && me.equals(server.get(binderId, id).optString("actor"))) {
                return id;
            }
        }
        return "";
    }

    /** Adds a signee for each entry (a user as addSignee takes it, or an email), with its elements if given. */
    private static void addSignees(CoreServer server, CoreServer.Request r, JSONArray list) throws JSONException, CoreServer.CoreError {
        for (int i = 0; list != null && i < list.length(); i++) {
            Object s = list.get(i);
            JSONObject who = s instanceof JSONObject ? (JSONObject) s : new JSONObject().put("email", s.toString());
            elements(server, r, addSignee(server, r, who), who);
        }
    }

    /** Adds a signee for the user (user_id, email or team_id) at the end of the signing order. */
    private static String addSignee(CoreServer server, CoreServer.Request r, JSONObject who) throws JSONException, CoreServer.CoreError {
        String actor;
        if (who.has("team_id")) {
            actor = FlowRequests.team(server, r.objectId, who.getString("team_id"));
        } else if (who.has("user_id")) {
            actor = FlowRequests.member(server, r.objectId, who.getString("user_id"));
        } else {
            actor = FlowRequests.member(server, r.objectId, "email", who.optString("email"), new JSONObject());
        }
        int count = server.children(r.objectId, "signee", r.itemId).size();
        String id = server.add(r.objectId, "signee", new JSONObject().put("parent", r.itemId).put("actor", actor)
                .put("current_signature", r.itemId).put("order_number", who.optString("order_number", String.valueOf(count + 1)))
                .put("elements_count", 0).put("is_submitted", false).put("sequence", FlowRequests.sequence(server))
                .put("created_time", FlowRequests.now()));
        return id;
    }

    /** Sets the signee's page elements (or clears them) and marks each element with its signee. */
    private static void elements(CoreServer server, CoreServer.Request r, String signeeId, JSONObject change) throws JSONException, CoreServer.CoreError {
        JSONArray elements = change.optJSONArray("elements");
        if (elements == null && !change.optBoolean("clear_signee_elements")) {
            return;
        }
        elements = elements == null ? new JSONArray() : elements;
        for (int i = 0; i < elements.length(); i++) {
            server.put(r.objectId, elements.getString(i), new JSONObject().put("element_signature_signee", signeeId));
        }
        server.update(r.objectId, signeeId, new JSONObject().put("elements", elements).put("elements_count", elements.length()));
    }
}
