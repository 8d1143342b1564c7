// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// server's in-memory store and the request handlers. Objects hold items; each item, and the object
// itself (item id ""), is a property map. An item's "kind" names the list it is in (the property a
// RETRIEVE_LIST asks for, e.g. "tags"); an item's "parent" names the item it lists under (the
// RETRIEVE_LIST's item id, "" = the object itself). RETRIEVE_LIST answers {property: [{id}]} (or,
// for the kinds given to listAsIds, the bare array of ids as the data) and, when it
// subscribes (under listTopic of the object, kind and item id), later gets
// {property: [{id, operation: ADD|UPDATE|DELETE}]} for each change made through add/update/delete
// to an item of that kind and parent (a DELETE once the item is out of the lists, its properties
// still read while the DELETE is pushed; a change of parent is a DELETE in the old list and an ADD
// in the new one). Handlers are registered by request type; a type with no handler is refused with
// detail_code 404. A handler may mark its request pending and answer it later through the client.
// Named filters (JsonRequest.addFilter) keep the listed items their predicate accepts.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoreServer {
    /** The one server of the process, shared by every core. */
    static final CoreServer SERVER = new CoreServer();

    /** objectId -> itemId ("" = the object) -> properties. */
    private final Map<String, Map<String, JSONObject>> objects = new LinkedHashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    /** A topic (e.g. listTopic) -> the subscribed requests. */
    private final Map<String, List<Request>> subscriptions = new HashMap<>();
    /** Kinds whose RETRIEVE_LIST answer is the bare array of ids. */
    private final java.util.Set<String> idArrayKinds = new java.util.HashSet<>();
    /** RETRIEVE_LIST filter name -> the items it keeps. */
    private final Map<String, java.util.function.Predicate<JSONObject>> filters = new HashMap<>();
    /** "objectId/itemId" -> an item being deleted: listed no more, read while its DELETE is pushed. */
    private final Map<String, JSONObject> leaving = new HashMap<>();
    private int nextId = 1;

    /** The server, for a test that plays its administrator (e.g. sets an org's settings). */
    public static CoreServer getInstance() {
        return SERVER;
    }

    /** One request as the server sees it. */
    public static class Request {
        public final String type;
        public final String requestId;
        public final String objectId;
        public final String itemId;
        public final JSONObject data;
        public final JSONObject options;
        public final JSONArray filters;
        public final MxBinderSdkCoreWrapper client;
        /** Set by a handler that answers later: the request is answered RESPONSE_PENDING now. */
        public boolean pending;

        Request(JSONObject json, MxBinderSdkCoreWrapper client) {
            this.type = json.optString("type");
            this.requestId = json.optString("request_id", null);
            this.objectId = json.optString("object_id", "");
            this.itemId = json.optString("item_id", "");
            JSONObject d = json.optJSONObject("data");
            this.data = d == null ? new JSONObject() : d;
            JSONObject o = json.optJSONObject("options");
            this.options = o == null ? new JSONObject() : o;
            JSONArray f = json.optJSONArray("filters");
            this.filters = f == null ? new JSONArray() : f;
            this.client = client;
        }
    }

    /**
     * A handler answers a request with the response's data (a JSONObject, or a JSONArray where the
     * request's answer is a list), or throws CoreError to refuse it.
     */
    public interface Handler {
        Object handle(Request request) throws JSONException, CoreError;
    }

    public static class CoreError extends Exception {
        final int code;

        public CoreError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private CoreServer() {
        on("RETRIEVE_LIST", r -> {
            String kind = r.data.optString("property");
            if (r.options.optBoolean("is_subscribe")) {
                subscribe(listTopic(r.objectId, kind, r.itemId), r);
            }
            List<String> ids = children(r.objectId, kind, r.itemId);
            for (int i = 0; i < r.filters.length(); i++) {
                java.util.function.Predicate<JSONObject> keep = filters.get(r.filters.optString(i));
                if (keep != null) {
                    ids.removeIf(id -> !keep.test(get(r.objectId, id)));
                }
            }
            if (idArrayKinds.contains(kind)) {
                return new JSONArray(ids);
            }
            return new JSONObject().put(kind, idList(ids));
        });
        AccountRequests.register(this);
        BinderRequests.register(this);
        FeedRequests.register(this);
        MeetRequests.register(this);
        PeopleRequests.register(this);
        FileRequests.register(this);
        FlowRequests.register(this);
        TodoRequests.register(this);
        SignRequests.register(this);
        SettingsRequests.register(this);
        SignPageRequests.register(this);
        OrgRequests.register(this);
        ContactRequests.register(this);
        DdrRequests.register(this);
    }

    /** RETRIEVE_LIST of these kinds answers the bare array of ids. */
    public void listAsIds(String... kinds) {
        idArrayKinds.addAll(java.util.Arrays.asList(kinds));
    }

    /** RETRIEVE_LIST naming the filter keeps only the items the predicate accepts. */
    public void filter(String name, java.util.function.Predicate<JSONObject> keep) {
        filters.put(name, keep);
    }

    public void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    /** The handler registered for the type, or null. */
    public Handler handler(String type) {
        return handlers.get(type);
    }

    Object handle(Request request) throws JSONException, CoreError {
        Handler handler = handlers.get(request.type);
        if (handler != null) {
            return handler.handle(request);
        }
        String t = request.type;
        if (t.startsWith("SUBSCRIBE_") || t.startsWith("SUBSCIBE_") || t.startsWith("UNSUBSCRIBE_") || t.startsWith("UNSUBSCIBE_")) {
            return new JSONObject();
        }
        throw new CoreError(404, "request type " + t + " is not served by the core stand-in");
    }

    /**
     * Keeps the request to receive what is published under the topic, in place of one the client
     * sent before under the same id.
     */
    public void subscribe(String topic, Request r) {
        List<Request> list = subscriptions.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            subscriptions.put(topic, list);
        }
        list.removeIf(s -> s.client == r.client && s.requestId != null && s.requestId.equals(r.requestId));
        list.add(r);
    }

    /** Pushes no more of what is published under the topic to the client's requests. */
    public void unsubscribe(String topic, MxBinderSdkCoreWrapper client) {
        List<Request> list = subscriptions.get(topic);
        if (list != null) {
            list.removeIf(s -> s.client == client);
        }
    }

    /** Pushes the data to every request subscribed under the topic whose listener is still registered. */
    public void publish(String topic, JSONObject data) throws JSONException {
        List<Request> list = subscriptions.get(topic);
        if (list != null) {
            for (Request r : new ArrayList<>(list)) {
                r.client.push(r.requestId, data);
            }
        }
    }

    /** The topic of the list of the object's items of the kind under the parent ("" = the object). */
    public static String listTopic(String objectId, String kind, String parent) {
        return objectId + "/" + kind + (parent == null || parent.isEmpty() ? "" : "/" + parent);
    }

    private void publishItem(String objectId, JSONObject item, String itemId, String operation) throws JSONException {
        String kind = item.optString("kind");
        JSONArray changed = new JSONArray().put(new JSONObject().put("id", itemId).put("operation", operation));
        publish(listTopic(objectId, kind, item.optString("parent")), new JSONObject().put(kind, changed));
    }

    /** Adds an item of the kind to the object under a fresh id and publishes the ADD. */
    public String add(String objectId, String kind, JSONObject values) throws JSONException {
        return add(objectId, kind, newId(kind + "-"), values);
    }

    /** Adds an item of the kind to the object under the given id and publishes the ADD. */
    public String add(String objectId, String kind, String id, JSONObject values) throws JSONException {
        publishItem(objectId, put(objectId, id, values).put("kind", kind), id, "ADD");
        return id;
    }

    /** Merges the values into an existing item and publishes the UPDATE; 404 when it is unknown. */
    public JSONObject update(String objectId, String itemId, JSONObject values) throws JSONException, CoreError {
        JSONObject item = get(objectId, itemId);
        if (item == null) {
            throw new CoreError(404, "object " + objectId + "/" + itemId + " not found");
        }
        String parent = item.optString("parent");
        put(objectId, itemId, values);
        if (!parent.equals(item.optString("parent"))) {
            publishItem(objectId, new JSONObject().put("kind", item.optString("kind")).put("parent", parent), itemId, "DELETE");
        }
        publishItem(objectId, item, itemId, parent.equals(item.optString("parent")) ? "UPDATE" : "ADD");
        return item;
    }

    /**
     * Removes an item, then publishes its DELETE: a re-list no longer sees it, and its properties
     * can still be read while the DELETE is pushed (as a core's cache keeps them); 404 when it is
     * unknown.
     */
    public JSONObject delete(String objectId, String itemId) throws JSONException, CoreError {
        JSONObject item = itemId == null || itemId.isEmpty() ? null : remove(objectId, itemId);
        if (item == null) {
            throw new CoreError(404, "object " + objectId + "/" + itemId + " not found");
        }
        leaving.put(objectId + "/" + itemId, item);
        try {
            publishItem(objectId, item, itemId, "DELETE");
        } finally {
            leaving.remove(objectId + "/" + itemId);
        }
        return item;
    }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    /**
     * The properties of an item ("" or null = the object itself, or an item whose DELETE is being
     * pushed), or null when there are none.
     */
    public JSONObject get(String objectId, String itemId) {
        Map<String, JSONObject> items = objects.get(objectId == null ? "" : objectId);
        JSONObject p = items == null ? null : items.get(itemId == null ? "" : itemId);
        return p != null ? p : leaving.get(objectId + "/" + itemId);
    }

    /** Merges the values into the item's properties, creating the object and item as needed. */
    public JSONObject put(String objectId, String itemId, JSONObject values) throws JSONException {
        Map<String, JSONObject> items = objects.get(objectId);
        if (items == null) {
            items = new LinkedHashMap<>();
            objects.put(objectId, items);
        }
        String key = itemId == null ? "" : itemId;
        JSONObject p = items.get(key);
        if (p == null) {
            p = new JSONObject();
            items.put(key, p);
        }
        if (values != null) {
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String k = it.next();
                p.put(k, values.get(k));
            }
        }
        return p;
    }

    /**
     * Moves the item to just before the other item in its object's order (the order lists are
     * answered in), or to the end for null; publishes the UPDATE.
     */
    public void moveBefore(String objectId, String itemId, String beforeId) throws JSONException, CoreError {
        JSONObject item = get(objectId, itemId);
        if (item == null || (beforeId != null && get(objectId, beforeId) == null)) {
            throw new CoreError(404, "object " + objectId + "/" + itemId + " or " + beforeId + " not found");
        }
        Map<String, JSONObject> items = objects.get(objectId);
        Map<String, JSONObject> moved = new LinkedHashMap<>();
        items.remove(itemId);
        for (Map.Entry<String, JSONObject> e : items.entrySet()) {
            if (e.getKey().equals(beforeId)) {
                moved.put(itemId, item);
            }
            moved.put(e.getKey(), e.getValue());
        }
        moved.putIfAbsent(itemId, item);
        items.clear();
        items.putAll(moved);
        publishItem(objectId, item, itemId, "UPDATE");
    }

    public JSONObject remove(String objectId, String itemId) {
        Map<String, JSONObject> items = objects.get(objectId);
        return items == null ? null : items.remove(itemId == null ? "" : itemId);
    }

    /** The ids of an object's items whose property "kind" has the given value, in creation order. */
    public List<String> items(String objectId, String kind) {
        List<String> ids = new ArrayList<>();
        Map<String, JSONObject> items = objects.get(objectId);
        if (items != null) {
            for (Map.Entry<String, JSONObject> e : items.entrySet()) {
                if (!e.getKey().isEmpty() && kind.equals(e.getValue().optString("kind"))) {
                    ids.add(e.getKey());
                }
            }
        }
        return ids;
    }

    /** The id of the first object whose own properties hold the key with the value, or null. */
    public String findObject(String key, String value) {
        for (Map.Entry<String, Map<String, JSONObject>> e : objects.entrySet()) {
            JSONObject p = e.getValue().get("");
            if (p != null && !value.isEmpty() && value.equals(p.optString(key))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The ids of the object's items of the kind whose "parent" is the given item ("" = none). */
    public List<String> children(String objectId, String kind, String parent) {
        List<String> ids = new ArrayList<>();
        for (String id : items(objectId, kind)) {
            if (get(objectId, id).optString("parent").equals(parent == null ? "" : parent)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** {objectId, itemId} of the first item (not an object itself) holding the key with the value, or null. */
    public String[] findItem(String key, String value) {
        for (Map.Entry<String, Map<String, JSONObject>> e : objects.entrySet()) {
            for (Map.Entry<String, JSONObject> item : e.getValue().entrySet()) {
                if (!item.getKey().isEmpty() && !value.isEmpty() && value.equals(item.getValue().optString(key))) {
                    return new String[]{e.getKey(), item.getKey()};
                }
            }
        }
        return null;
    }

    /** [{"id": id}, ...] for the ids. */
    public static JSONArray idList(List<String> ids) throws JSONException {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            array.put(new JSONObject().put("id", id));
        }
        return array;
    }
}
