// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// pages of signature files and the signature elements on a page. A signature file made from a
// file gets copies of the file's pages (with their elements when copy_annotations), listed under
// the signature file. A signature element is assigned to a signee (its element_signature_signee;
// the signee keeps the ids of its elements and their count) or unassigned, signed (svg_tag,
// is_signed; online or as the local update of an offline signing) and given a draft value. A
// signee keeps its initials, signature style and uploaded signature (a resource by name) and the
// time it viewed the file; a page keeps the resources uploaded for its signature elements.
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
