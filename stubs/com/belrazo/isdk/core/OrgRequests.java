// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// org. A group (the org, or a team) lists its members as items of kind "group_users" (user_id, and
// unit_id naming the org unit the member is in; the org's own member also holds its role, "acl");
// the org's units are items of kind "org_units" (name, parent unit) and its public teams items of
// kind "org_public_teams" (group_id, group_name), both listed by the generic RETRIEVE_LIST. It
// serves the member directory search (SEARCH_ORG_MEMBER: by ids, or by keyword after a start sequence, clients
// or internal users only when asked), the unit search (SEARCH_ORG_UNIT) and the user's
// role in the org (GET_USER_ROLE).
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class OrgRequests {
    private static final String MEMBERS = "group_users";
    private static final String UNITS = "org_units";

    static void register(CoreServer server) {
        server.on("SEARCH_ORG_MEMBER", r -> {
            String keyword = r.data.optString("keyword").toLowerCase();
            JSONArray ids = r.data.optJSONArray("user_ids");
            List<String> found = new ArrayList<>();
            for (String id : server.items(r.objectId, MEMBERS)) {
                JSONObject member = withProfile(server, r.objectId, id);
                if (!member.has("sequence")) {
                    member.put("sequence", FlowRequests.sequence(server));
                }
                boolean client = member.optInt("user_type") == 120;
                boolean match = inUnit(server, r.objectId, member.optString("unit_id"), r.itemId,
                        r.data.optBoolean("recursively"))
                        && matches(member, "user_id", r.data) && matches(member, "email", r.data)
                        && matches(member, "phone_number", r.data)
                        && !(r.data.optBoolean("filter_client") && !client) && !(r.data.optBoolean("filter_internal") && client);
                if (match && ids != null) {
                    String userId = member.optString("user_id");
                    String email = member.optString("email");
                    match = false;
                    for (int i = 0; i < ids.length(); i++) {
                        match |= ids.optString(i).equals(userId) || ids.optString(i).equals(email);
                    }
                } else if (match) {
                    // "start" is the sequence of the last member already listed.
                    match = member.optLong("sequence") > r.data.optLong("start")
                            && (member.optString("name") + " " + member.optString("first_name") + " "
                            + member.optString("last_name") + " " + member.optString("email")).toLowerCase().contains(keyword);
                }
                if (match) {
                    found.add(id);
                }
            }
            found.sort((a, b) -> Long.compare(server.get(r.objectId, a).optLong("sequence"), server.get(r.objectId, b).optLong("sequence")));
            int limit = r.data.optInt("limit", Integer.MAX_VALUE);
            int end = limit <= 0 ? found.size() : Math.min(limit, found.size());
            return new JSONObject().put(MEMBERS, CoreServer.idList(found.subList(0, end)));
        });
        server.on("SEARCH_ORG_UNIT", r -> {
            String keyword = r.data.optString("keyword").toLowerCase();
            List<String> found = new ArrayList<>();
            for (String id : server.items(r.objectId, UNITS)) {
                if (!id.equals(r.itemId) && inUnit(server, r.objectId, id, r.itemId, true)
                        && server.get(r.objectId, id).optString("name").toLowerCase().contains(keyword)) {
                    found.add(id);
                }
            }
            return new JSONObject().put(UNITS, CoreServer.idList(found));
        });
        server.on("GET_USER_ROLE", r -> {
            JSONObject user = server.get(r.objectId, "");
            String orgId = user == null ? "" : user.optString("org_id");
            for (String id : server.items(orgId, MEMBERS)) {
                JSONObject member = server.get(orgId, id);
                if (r.objectId.equals(member.optString("user_id")) && !member.optString("acl").isEmpty()) {
                    return new JSONObject(member.optString("acl"));
                }
            }
            return new JSONObject();
        });
    }

    /** The member with the properties of its user (as the user's profile has them now). */
    private static JSONObject withProfile(CoreServer server, String groupId, String memberId) throws JSONException {
        JSONObject member = server.get(groupId, memberId);
        JSONObject user = server.get(member.optString("user_id"), "");
        if (user != null) {
            for (Iterator<String> it = user.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.equals("password") && !key.equals("kind")) {
                    member.put(key, user.get(key));
                }
            }
        }
        return member;
    }

    /** True when the request names no value for the key or the member holds the value it names. */
    private static boolean matches(JSONObject member, String key, JSONObject data) {
        String value = data.optString(key);
        return value.isEmpty() || value.equals(member.optString(key));
    }

    /**
     * True when the unit is the given one ("" = the whole group), or, recursively, under it.
     */
    private static boolean inUnit(CoreServer server, String orgId, String unit, String within, boolean recursively) {
        if (within.isEmpty() || within.equals(unit)) {
            return true;
        }
        while (recursively && !unit.isEmpty()) {
            JSONObject p = server.get(orgId, unit);
            unit = p == null ? "" : p.optString("parent");
            if (within.equals(unit)) {
                return true;
            }
        }
        return false;
    }
}
