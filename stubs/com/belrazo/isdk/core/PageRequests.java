// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): what
// opening a page asks for. RETRIEVE_PROPERTY is how an entity downloads one of its files (a page's
// background, vector or thumbnail, for example): the core fetches the file and answers its local
// path under the property's name. Here the path is the one the store holds for the item; an item
// or file the store does not have is refused with 404. SUBSCRIBE_BOARD_PAGE is answered by
// CoreServer's default for subscriptions.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONObject;

class PageRequests {
    static void register(CoreServer server) {
        server.on("RETRIEVE_PROPERTY", r -> {
            JSONObject item = server.get(r.objectId, r.itemId);
            JSONArray properties = r.data.optJSONArray("properties");
            JSONObject answer = new JSONObject();
            for (int i = 0; properties != null && i < properties.length(); i++) {
                String key = properties.optString(i);
                String path = item == null ? "" : item.optString(key);
                if (path.isEmpty()) {
                    throw new CoreServer.CoreError(404, "no " + key + " for " + r.objectId + "/" + r.itemId);
                }
                answer.put(key, path);
            }
            return answer;
        });
    }
}
