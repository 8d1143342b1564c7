// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// pages of signature files and the signature elements on a page. A signature file made from a
// file gets copies of the file's pages (with their elements when copy_annotations), listed under
// the signature file. A signature element is assigned to a signee (its element_signature_signee;
// the signee keeps the ids of its elements and their count) or unassigned, signed (svg_tag,
// is_signed; online or as the local update of an offline signing) and given a draft value. A
// signee keeps its initials, signature style and uploaded signature (a resource by name) and the
// time it viewed the file; a page keeps the resources uploaded for its signature elements.
// BATCH_UPDATE_PAGE_ELEMENTS adds, changes and deletes elements on the file's pages and sets the
// values of their dynamic data ("ddrs"), all or nothing.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SignPageRequests {

    static void register(CoreServer server) {
        CoreServer.Handler createSignature = server.handler("CREATE_BOARD_SIGNATURE");
        server.on("CREATE_BOARD_SIGNATURE", r -> {
            JSONObject answer = (JSONObject) createSignature.handle(r);
            FileRequests.copyPages(server, r.objectId, r.data.optString("original_file"), r.objectId,
                    answer.getString("signature_id"), r.data.optBoolean("copy_annotations"));
            return answer;
        });
        server.on("ASSIGN_PAGE_SIGNATURE_ELEMENT", r -> {
            String signeeId = r.data.optString("signee_id");
            JSONObject signee = server.get(r.objectId, signeeId);
            if (signee == null || !signee.optString("kind").startsWith("signee")) {
                throw new CoreServer.CoreError(404, "signee " + signeeId + " not found");
            }
            unassign(server, r.objectId, r.itemId, element(server, r));
            FlowRequests.append(server, r.objectId, signeeId, "elements", r.itemId);
            countElements(server, r.objectId, signeeId);
            server.update(r.objectId, r.itemId, new JSONObject().put("element_signature_signee", signeeId));
            return new JSONObject();
        });
        server.on("UNASSIGN_PAGE_SIGNATURE_ELEMENT", r -> {
            unassign(server, r.objectId, r.itemId, element(server, r));
            server.update(r.objectId, r.itemId, new JSONObject().put("element_signature_signee", ""));
            return new JSONObject();
        });
        CoreServer.Handler sign = r -> {
            element(server, r);
            FileRequests.keepResources(r, r.itemId);
            JSONObject values = new JSONObject();
            for (String key : new String[]{"svg_tag", "is_signed"}) {
                if (r.data.has(key)) {
                    values.put(key, r.data.get(key));
                }
            }
            server.update(r.objectId, r.itemId, values);
            return new JSONObject();
        };
        server.on("UPDATE_PAGE_SIGNATURE_ELEMENT", sign);
        server.on("LOCAL_UPDATE_SIGNATURE_ELEMENT", sign);
        server.on("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE", r -> {
            JSONObject page = server.get(r.objectId, r.itemId);
            if (page == null || !"pages".equals(page.optString("kind"))) {
                throw new CoreServer.CoreError(404, "page " + r.objectId + "/" + r.itemId + " not found");
            }
            FileRequests.keepResource(r, r.itemId, r.data.optString("resource_name"), r.data.optString("resource_path"));
            return new JSONObject();
        });
        server.on("BOARD_REQUEST_SIGNEE_UPDATE", r -> {
            signee(server, r);
            JSONObject values = new JSONObject().put("initials_text", r.data.optString("initials_text"))
                    .put("signature_style", r.data.optInt("signature_style"));
            if (r.data.optBoolean("is_clear_signature")) {
                values.put("signature", "");
            }
            server.update(r.objectId, r.itemId, values);
            return new JSONObject();
        });
        server.on("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE", r -> {
            signee(server, r);
            String name = r.data.optString("resource_name");
            FileRequests.keepResource(r, r.itemId, name, r.data.optString("resource_path"));
            server.update(r.objectId, r.itemId, new JSONObject().put("signature", name)
                    .put("initials_text", r.data.optString("initials_text")).put("signature_style", r.data.optInt("signature_style")));
            return new JSONObject();
        });
        server.on("SUBMIT_SIGNEE_VIEW_TIME", r -> {
            signee(server, r);
            server.update(r.objectId, r.itemId, new JSONObject().put("view_time", System.currentTimeMillis()));
            return new JSONObject();
        });
        server.on("SUBMIT_SIGNATURE_ELEMENT_DRAFT", r -> {
            element(server, r);
            String draft = r.data.optString("draft_value");
            JSONObject values = new JSONObject().put("draft_value", draft).put("has_draft_value", !draft.isEmpty());
            if (r.data.has("svg_tag")) {
                values.put("svg_tag", r.data.getString("svg_tag"));
            }
            server.update(r.objectId, r.itemId, values);
            return new JSONObject();
        });
        server.on("BATCH_UPDATE_PAGE_ELEMENTS", r -> {
            String signatureId = FlowRequests.item(server, r.objectId, r.data.optString("signature_id"), "signatures");
            JSONArray add = list(r.data, "ADD");
            JSONArray update = list(r.data, "UPDATE");
            JSONArray delete = list(r.data, "DELETE");
            JSONArray ddrs = list(r.data, "ddrs");
            // every page and element is checked before anything is written
            for (JSONArray changes : new JSONArray[]{add, update, delete, ddrs}) {
                for (int i = 0; i < changes.length(); i++) {
                    JSONObject change = changes.getJSONObject(i);
                    String pageId = signaturePage(server, r.objectId, signatureId, change.optString("page_id"));
                    if (changes != add && changes != ddrs) {
                        JSONObject element = server.get(r.objectId, change.optString("element_id"));
                        if (element == null || !"elements".equals(element.optString("kind")) || !pageId.equals(element.optString("parent"))) {
                            throw new CoreServer.CoreError(404, "no element " + change.optString("element_id") + " on page " + pageId);
                        }
                    }
                }
            }
            JSONArray added = new JSONArray();
            long now = FlowRequests.now();
            for (int i = 0; i < add.length(); i++) {
                JSONObject a = add.getJSONObject(i);
                String pageId = a.getString("page_id");
                String draft = a.optString("draft_value");
                String id = server.add(r.objectId, "elements", new JSONObject().put("parent", pageId).put("page", pageId)
                        .put("element_current_signature_page", pageId).put("svg_tag", a.optString("svg_tag"))
                        .put("svg_tag_type", a.optInt("type")).put("readonly", a.optBoolean("readonly"))
                        .put("draft_value", draft).put("has_draft_value", !draft.isEmpty()).put("is_signature", true)
                        .put("creator", FlowRequests.member(server, r.objectId, r.client.userId()))
                        .put("created_time", now).put("updated_time", now));
                added.put(new JSONObject().put("item_id", id).put("client_uuid", a.optString("client_uuid")));
            }
            for (int i = 0; i < update.length(); i++) {
                JSONObject u = update.getJSONObject(i);
                JSONObject values = new JSONObject().put("updated_time", now);
                for (String key : new String[]{"svg_tag", "readonly"}) {
                    if (u.has(key)) {
                        values.put(key, u.get(key));
                    }
                }
                if (u.has("type")) {
                    values.put("svg_tag_type", u.getInt("type"));
                }
                if (u.optBoolean("clear_draft_value")) {
                    values.put("draft_value", "").put("has_draft_value", false);
                }
                server.update(r.objectId, u.getString("element_id"), values);
            }
            for (int i = 0; i < delete.length(); i++) {
                String elementId = delete.getJSONObject(i).getString("element_id");
                unassign(server, r.objectId, elementId, server.get(r.objectId, elementId));
                server.delete(r.objectId, elementId);
            }
            for (int i = 0; i < ddrs.length(); i++) {
                setDdr(server, r.objectId, ddrs.getJSONObject(i));
            }
            for (JSONArray changes : new JSONArray[]{add, delete}) {
                for (int i = 0; i < changes.length(); i++) {
                    String pageId = changes.getJSONObject(i).getString("page_id");
                    server.update(r.objectId, pageId, new JSONObject().put("elements_count", server.children(r.objectId, "elements", pageId).size()));
                }
            }
            return new JSONObject().put("elements", added);
        });
    }

    private static JSONArray list(JSONObject data, String key) {
        JSONArray list = data.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /** The page when it is a page of the signature file; else 404. */
    private static String signaturePage(CoreServer server, String objectId, String signatureId, String pageId) throws CoreServer.CoreError {
        JSONObject page = server.get(objectId, pageId);
        if (page == null || !"pages".equals(page.optString("kind")) || !signatureId.equals(page.optString("parent"))) {
            throw new CoreServer.CoreError(404, "no page " + pageId + " in signature file " + signatureId);
        }
        return pageId;
    }

    /**
     * Sets the value of the page's dynamic data named by its sequence (or, without one, by its id),
     * kept as the page's "ddrs" JSON; one not there yet is added.
     */
    private static void setDdr(CoreServer server, String objectId, JSONObject change) throws JSONException, CoreServer.CoreError {
        String pageId = change.getString("page_id");
        JSONArray ddrs = new JSONArray(server.get(objectId, pageId).optString("ddrs", "[]"));
        JSONObject ddr = null;
        for (int i = 0; i < ddrs.length() && ddr == null; i++) {
            JSONObject d = ddrs.getJSONObject(i);
            if (change.has("sequence") ? d.optLong("sequence") == change.getLong("sequence") : d.optString("id").equals(change.optString("id"))) {
                ddr = d;
            }
        }
        if (ddr == null) {
            ddr = new JSONObject().put("id", change.optString("id")).put("sequence", change.optLong("sequence"));
            ddrs.put(ddr);
        }
        ddr.put("value", change.optString("value"));
        if (change.has("id")) {
            ddr.put("id", change.getString("id"));
        }
        server.update(objectId, pageId, new JSONObject().put("ddrs", ddrs.toString()));
    }

    /** The request's element; 404 when the item is not a page element. */
    private static JSONObject element(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        JSONObject element = server.get(r.objectId, r.itemId);
        if (element == null || !"elements".equals(element.optString("kind"))) {
            throw new CoreServer.CoreError(404, "element " + r.objectId + "/" + r.itemId + " not found");
        }
        return element;
    }

    /** The request's signee; 404 when the item is not a signee. */
    private static JSONObject signee(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        JSONObject signee = server.get(r.objectId, r.itemId);
        if (signee == null || !signee.optString("kind").startsWith("signee")) {
            throw new CoreServer.CoreError(404, "signee " + r.objectId + "/" + r.itemId + " not found");
        }
        return signee;
    }

    /** Takes the element off the signee it is assigned to, if any. */
    private static void unassign(CoreServer server, String objectId, String elementId, JSONObject element)
            throws JSONException, CoreServer.CoreError {
        String signeeId = element.optString("element_signature_signee");
        if (!signeeId.isEmpty() && server.get(objectId, signeeId) != null) {
            FlowRequests.removeFrom(server, objectId, signeeId, "elements", elementId);
            countElements(server, objectId, signeeId);
        }
    }

    private static void countElements(CoreServer server, String objectId, String signeeId) throws JSONException, CoreServer.CoreError {
        JSONArray elements = server.get(objectId, signeeId).optJSONArray("elements");
        server.update(objectId, signeeId, new JSONObject().put("elements_count", elements == null ? 0 : elements.length()));
    }
}
