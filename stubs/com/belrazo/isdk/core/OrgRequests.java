// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// org. A group (the org, or a team) lists its members as items of kind "group_users" (user_id, and
// unit_id naming the org unit the member is in; the org's own member also holds its role, "acl");
// the org's units are items of kind "org_units" (name, parent unit) and its public teams items of
// kind "org_public_teams" (group_id, group_name), both listed by the generic RETRIEVE_LIST. It
// serves the member directory search (SEARCH_ORG_MEMBER: by ids, or by keyword after a start sequence, clients
// or internal users only when asked), the unit search (SEARCH_ORG_UNIT), the user's
// role in the org (GET_USER_ROLE), an admin's changes of a member (UPDATE_GROUP_MEMBER,
// UPDATE_MEMBER_DISTRIBUTION_LIST, UPDATE_MEMBER_EMAIL_PHONE), the org by its "org_domain"
// (READ_ORG_BY_DOMAIN, and SEND_HTTP_REQUEST of the domain's group), office hours, busy users, the
// member a QR token names, and SUBSCRIBE_GROUP: kept under "orgId/group", it is told GROUP_UPDATED
// (groupUpdated) whenever a request here changes the org's members; an administrator's change of
// the org's settings, made on the server outside these requests, is published there the same way.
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
        server.on("SUBSCRIBE_GROUP", r -> {
            if (server.get(r.objectId, "") == null) {
                throw new CoreServer.CoreError(404, "org " + r.objectId + " not found");
            }
            server.subscribe(r.objectId + "/group", r);
            return events("GROUP_SUBSCRIBED");
        });
        server.on("QUERY_QR_TOKEN", r -> {
            // The token is the one its owner was given (kept on the owner's user as "qr_token").
            String userId = server.findObject("qr_token", r.data.optString("token"));
            if (userId == null) {
                throw new CoreServer.CoreError(404, "no user with this QR token");
            }
            String orgId = server.get(userId, "").optString("org_id");
            String member = ContactRequests.orgMember(server, orgId, userId);
            return member == null ? new JSONObject() : new JSONObject().put("group_id", orgId).put("group_user_id", member);
        });
        server.on("READ_ORG_BY_DOMAIN", r -> new JSONObject().put("org_id", orgByDomain(server,
                r.data.optString("domain", r.client.domainUrl))));
        server.on("SEND_HTTP_REQUEST", r -> {
            // The server's call to another web service can't be made here: what it would fetch, the
            // group of a domain (POST <domain>/group, GROUP_REQUEST_READ), is answered from the org
            // the store holds for that domain; any other call is refused.
            String url = r.data.optString("url");
            if (!url.endsWith("/group") || !r.data.optString("payload").contains("GROUP_REQUEST_READ")) {
                throw new CoreServer.CoreError(404, "the stand-in makes no HTTP call to " + url);
            }
            String orgId = orgByDomain(server, url.substring(0, url.length() - "/group".length()));
            JSONObject org = server.get(orgId, "");
            JSONObject group = new JSONObject().put("id", orgId);
            for (String key : new String[]{"name", "tac", "status", "integrations", "support", "client_support"}) {
                group.putOpt(key, org.opt(key));
            }
            for (String key : new String[]{"group_caps", "group_settings"}) {
                group.put(key, json(org, key));
            }
            JSONObject tags = json(org, "group_tags");
            JSONArray list = new JSONArray();
            for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
                String name = it.next();
                list.put(new JSONObject().put("name", name).put("string_value", tags.optString(name)));
            }
            group.put("tags", list);
            String content = new JSONObject().put("object", new JSONObject().put("group", group)).toString();
            return new JSONObject().put("content", content);
        });
        server.on("READ_OFFICE_HOUR", r -> {
            JSONObject org = server.get(r.objectId, "");
            if (org == null) {
                throw new CoreServer.CoreError(404, "org " + r.objectId + " not found");
            }
            // "1" within the org's office hours now (or when it has none), "0" outside them.
            return new JSONObject().put("status", open(org) ? "1" : "0");
        });
        server.on("READ_USER_BUSY_TIME", r -> {
            // Busy: a meet the user has not declined overlaps the time asked for.
            long from = r.data.optLong("from_timestamp");
            long to = r.data.optLong("to_timestamp");
            JSONArray busy = new JSONArray();
            for (String userId : BinderRequests.strings(r.data, "user_ids")) {
                for (String id : server.items(userId, "meets")) {
                    JSONObject meet = server.get(userId, id);
                    if (meet.optInt("rsvp_status") != 20 && meet.optLong("scheduled_start_time") < to
                            && meet.optLong("scheduled_end_time") > from) {
                        busy.put(userId);
                        break;
                    }
                }
            }
            return new JSONObject().put("users", busy);
        });
        server.on("UPDATE_GROUP_MEMBER", r -> updateMember(server, r, copy(r.data, "name", "first_name", "last_name")));
        server.on("UPDATE_MEMBER_DISTRIBUTION_LIST", r -> updateMember(server, r, new JSONObject()
                .put("client_distribution_list", new JSONArray(BinderRequests.strings(r.data, "roles")))));
        server.on("UPDATE_MEMBER_EMAIL_PHONE", r -> {
            String userId = r.data.optString("user_id");
            String email = r.data.optString("email");
            String owner = server.findObject("email", email);
            if (owner != null && !owner.equals(userId)) {
                throw new CoreServer.CoreError(409, "email " + email + " is another user's");
            }
            JSONObject values = copy(r.data, "email", "phone_number");
            if (values.has("email")) {
                values.put("is_email_verified", false);
            }
            JSONObject done = updateMember(server, r, values);
            // The member is told of the change unless the admin turned it off.
            for (String[] channel : new String[][]{{"email", "email_off"}, {"phone_number", "sms_off"}}) {
                if (values.has(channel[0]) && !r.data.optBoolean(channel[1])) {
                    server.add(userId, "outbox", new JSONObject().put("to", values.optString(channel[0]))
                            .put("about", "UPDATE_MEMBER_EMAIL_PHONE").put("sent_time", System.currentTimeMillis()));
                }
            }
            return done;
        });
    }

    /** {event: [{name}]} as a group subscription reads it. */
    private static JSONObject events(String name) throws JSONException {
        return new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", name)));
    }

    /** Tells the org's SUBSCRIBE_GROUP subscribers that the org (its settings or members) changed. */
    static void groupUpdated(CoreServer server, String orgId) throws JSONException {
        server.publish(orgId + "/group", events("GROUP_UPDATED"));
    }

    /**
     * Merges the values into the member the request names (data user_id) and into its user; only an
     * admin of the org may. 404 when the user is not a member, 403 when the caller is no admin.
     */
    private static JSONObject updateMember(CoreServer server, CoreServer.Request r, JSONObject values)
            throws JSONException, CoreServer.CoreError {
        String userId = r.data.optString("user_id");
        String member = ContactRequests.orgMember(server, r.objectId, userId);
        if (member == null) {
            throw new CoreServer.CoreError(404, "user " + userId + " is not a member of org " + r.objectId);
        }
        JSONObject caller = r.client.userId() == null ? null : server.get(r.client.userId(), "");
        if (caller == null || !r.objectId.equals(caller.optString("org_id")) || !caller.optBoolean("is_org_admin")) {
            throw new CoreServer.CoreError(403, "only an admin of the org may change its members");
        }
        server.put(userId, "", values);
        server.update(r.objectId, member, values);
        groupUpdated(server, r.objectId);
        return new JSONObject();
    }

    /** The keys of the data that it holds with a value that is not empty. */
    private static JSONObject copy(JSONObject data, String... keys) throws JSONException {
        JSONObject values = new JSONObject();
        for (String key : keys) {
            if (!data.optString(key).isEmpty()) {
                values.put(key, data.get(key));
            }
        }
        return values;
    }

    /** The id of the org whose "org_domain" is the domain (with or without its scheme); 404 when none is. */
    private static String orgByDomain(CoreServer server, String domain) throws CoreServer.CoreError {
        String host = host(domain);
        for (String candidate : new String[]{host, "https://" + host, "http://" + host}) {
            String orgId = host.isEmpty() ? null : server.findObject("org_domain", candidate);
            if (orgId != null) {
                return orgId;
            }
        }
        throw new CoreServer.CoreError(404, "no org at domain " + domain);
    }

    private static String host(String domain) {
        String host = domain == null ? "" : domain.replaceFirst("^https?://", "");
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /** The JSON text the org holds under the key, as an object ({} when it holds none). */
    private static JSONObject json(JSONObject org, String key) throws JSONException {
        String text = org.optString(key);
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** Whether now, in the org's time zone, is within its office hours (a special day's, else the weekday's). */
    private static boolean open(JSONObject org) throws JSONException {
        JSONObject hours = json(org, "office_hour");
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of(org.optString("timezone", "America/Los_Angeles")));
        JSONObject today = null;
        JSONArray special = hours.optJSONArray("special_days");
        for (int i = 0; special != null && i < special.length(); i++) {
            String date = special.getJSONObject(i).optString("date");
            if (date.equals(now.toLocalDate().toString()) || date.equals(String.valueOf(now.getDayOfYear()))) {
                today = special.getJSONObject(i);
            }
        }
        JSONArray weekdays = hours.optJSONArray("weekdays");
        for (int i = 0; today == null && weekdays != null && i < weekdays.length(); i++) {
            if (now.getDayOfWeek().name().equalsIgnoreCase(weekdays.getJSONObject(i).optString("day_of_week"))) {
                today = weekdays.getJSONObject(i);
            }
        }
        if (today == null) {
            return weekdays == null && special == null;
        }
        String time = now.toLocalTime().toString().substring(0, 5);
        return !today.optBoolean("is_close") && time.compareTo(today.optString("start_time")) >= 0
                && time.compareTo(today.optString("end_time")) < 0;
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
