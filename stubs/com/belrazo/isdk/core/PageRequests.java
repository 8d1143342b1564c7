// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): what a
// page holds beside its content. CREATE_PAGE_COMMENT with index_x/index_y adds a position comment
// (item of kind "page_position_comments" of the binder object: page, index_x, index_y, text, actor,
// position_comment_index, its number on the page) and answers its comment_id.
// ASSIGN_PAGE_SIGNATURE_ELEMENT records the signee of a sign field (element_signature_signee).
package com.belrazo.isdk.core;

import org.json.JSONObject;

class PageRequests {

    static void register(CoreServer server) {
        server.on("CREATE_PAGE_COMMENT", r -> {
            BinderRequests.board(server, r.objectId);
            String actor = BinderRequests.member(server, r.objectId, r.client.userId());
            if (actor == null || !r.data.has("index_x")) {
                throw new CoreServer.CoreError(403, "not a position comment of a member of binder " + r.objectId);
            }
            int number = 1;
            for (String id : server.items(r.objectId, "page_position_comments")) {
                if (server.get(r.objectId, id).optString("page").equals(r.itemId)) {
                    number++;
                }
            }
            JSONObject values = new JSONObject().put("page", r.itemId).put("actor", actor)
                    .put("index_x", r.data.getInt("index_x")).put("index_y", r.data.getInt("index_y"))
                    .put("text", r.data.optString("text")).put("position_comment_index", number)
                    .put("created_time", System.currentTimeMillis());
            return new JSONObject().put("comment_id", server.add(r.objectId, "page_position_comments", values));
        });
        server.on("ASSIGN_PAGE_SIGNATURE_ELEMENT", r -> {
            server.put(r.objectId, r.itemId, new JSONObject().put("element_signature_signee", r.data.getString("signee_id")));
            return new JSONObject();
        });
    }
}
