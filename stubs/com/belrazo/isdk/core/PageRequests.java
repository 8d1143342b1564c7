// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): what a
// page holds beside its content: ASSIGN_PAGE_SIGNATURE_ELEMENT records the signee of a sign field (element_signature_signee).
package com.belrazo.isdk.core;

import org.json.JSONObject;

class PageRequests {

    static void register(CoreServer server) {
        server.on("ASSIGN_PAGE_SIGNATURE_ELEMENT", r -> {
            server.put(r.objectId, r.itemId, new JSONObject().put("element_signature_signee", r.data.getString("signee_id")));
            return new JSONObject();
        });
    }
}
