// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// user's binders. A user's binders are items of the user object with kind "user_board".
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONObject;

class BinderRequests {
    static void register(CoreServer server) {
        server.on("RETRIEVE_TIMELINE_V1", r -> {
            JSONArray boards = new JSONArray();
            for (String id : server.items(r.objectId, "user_board")) {
                JSONObject item = server.get(r.objectId, id);
                boards.put(new JSONObject().put("id", id)
                        .put("board_id", item.optString("board_id"))
                        .put("real_board_id", item.optString("board_id")));
            }
            return new JSONObject().put("boards", boards);
        });
    }
}
