// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): dynamic
// data references. QUERY_WORKFLOW_VARIABLE answers the properties of the workflow's variable of
// that name (items of kind "variables" whose "parent" is the workflow, as UPDATE_WORKFLOW_VARIABLE
// keeps them); a variable is resolved once it holds a value unless it says otherwise.
package com.belrazo.isdk.core;

import org.json.JSONObject;

class DdrRequests {

    static void register(CoreServer server) {
        server.on("QUERY_WORKFLOW_VARIABLE", r -> {
            String name = r.data.optString("name");
            for (String id : server.children(r.objectId, "variables", r.itemId)) {
                JSONObject v = new JSONObject(server.get(r.objectId, id).toString());
                if (name.equals(v.optString("name"))) {
                    if (!v.has("resolved")) {
                        v.put("resolved", !v.optString("string_value").isEmpty());
                    }
                    return v;
                }
            }
            throw new CoreServer.CoreError(404, "no variable " + name);
        });
    }
}
