// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): the
// server's in-memory store and the request handlers. Objects hold items; each item, and the object
// itself (item id ""), is a property map. An item's "kind" names the list it is in (the property a
// RETRIEVE_LIST asks for, e.g. "tags"), and its "owner" the item whose list it is (e.g. a page's
// elements; none for the object's own lists). RETRIEVE_LIST answers {property: [{id}]} for the
// owner given as its item id and, when it subscribes, later gets
// {property: [{id, operation: ADD|UPDATE|DELETE}]} for each change made through add/update/delete. Handlers are registered by request type; a type with no handler is
// refused with detail_code 404.
package com.belrazo.isdk.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoreServer {
    /** The one server of the process, shared by every core. */
    public static final CoreServer SERVER = new CoreServer();

    /** objectId -> itemId ("" = the object) -> properties. */
    private final Map<String, Map<String, JSONObject>> objects = new LinkedHashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    /** "objectId/kind" -> the subscribed requests. */
    private final Map<String, List<Request>> subscriptions = new HashMap<>();
    private int nextId = 1;

    /** Lists whose first answer is the bare array of ids (data: [id, ...]), as their readers take it. */
    private static final List<String> ID_ARRAY_LISTS = Arrays.asList("files", "folders");
    /** A handler answering with this single key has the wrapper send its value itself as the data. */
    static final String BARE_DATA = "";

    /** One request as the server sees it. */
    public static class Request {
        public final String type;
        public final String requestId;
        public final String objectId;
        public final String itemId;
        public final JSONObject data;
        public final JSONObject options;
        public final MxBinderSdkCoreWrapper client;

        Request(JSONObject json, MxBinderSdkCoreWrapper client) {
            this.type = json.optString("type");
            this.requestId = json.optString("request_id", null);
            this.objectId = json.optString("object_id", "");
            this.itemId = json.optString("item_id", "");
            JSONObject d = json.optJSONObject("data");
            this.data = d == null ? new JSONObject() : d;
            JSONObject o = json.optJSONObject("options");
            this.options = o == null ? new JSONObject() : o;
            this.client = client;
        }
    }

    /** A handler answers a request with the response's data, or throws CoreError to refuse it. */
    public interface Handler {
        JSONObject handle(Request request) throws JSONException, CoreError;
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
                subscribe(topic(r.objectId, r.itemId, kind), r);
            }
            List<String> ids = items(r.objectId, r.itemId, kind);
            return ID_ARRAY_LISTS.contains(kind) ? new JSONObject().put(BARE_DATA, new JSONArray(ids))
                    : new JSONObject().put(kind, idList(ids));
        });
        AccountRequests.register(this);
        BinderRequests.register(this);
        PageRequests.register(this);
    }

    public void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    JSONObject handle(Request request) throws JSONException, CoreError {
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

    /** Keeps the request to receive what is published under the topic. */
    public void subscribe(String topic, Request r) {
        List<Request> list = subscriptions.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            subscriptions.put(topic, list);
        }
        list.add(r);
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

    private static String topic(String objectId, String owner, String kind) {
        return owner.isEmpty() ? objectId + "/" + kind : objectId + "/" + owner + "/" + kind;
    }

    private void publishItem(String objectId, JSONObject item, String itemId, String operation) throws JSONException {
        String kind = item.optString("kind");
        JSONArray changed = new JSONArray().put(new JSONObject().put("id", itemId).put("operation", operation));
        publish(topic(objectId, item.optString("owner"), kind), new JSONObject().put(kind, changed));
    }

    /**
     * Adds an item of the kind to the object under a fresh id and publishes the ADD; values may
     * name its "owner".
     */
    public String add(String objectId, String kind, JSONObject values) throws JSONException {
        String id = newId(kind + "-");
        JSONObject item = put(objectId, id, values).put("kind", kind);
        publishItem(objectId, item, id, "ADD");
        return id;
    }

    /** Merges the values into an existing item and publishes the UPDATE; 404 when it is unknown. */
    public JSONObject update(String objectId, String itemId, JSONObject values) throws JSONException, CoreError {
        JSONObject item = get(objectId, itemId);
        if (item == null) {
            throw new CoreError(404, "object " + objectId + "/" + itemId + " not found");
        }
        put(objectId, itemId, values);
        publishItem(objectId, item, itemId, "UPDATE");
        return item;
    }

    /** Removes an item and publishes the DELETE; 404 when it is unknown. */
    public JSONObject delete(String objectId, String itemId) throws JSONException, CoreError {
        JSONObject item = remove(objectId, itemId);
        if (item == null) {
            throw new CoreError(404, "object " + objectId + "/" + itemId + " not found");
        }
        publishItem(objectId, item, itemId, "DELETE");
        return item;
    }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    /** The properties of an item ("" or null = the object itself), or null when there are none. */
    public JSONObject get(String objectId, String itemId) {
        Map<String, JSONObject> items = objects.get(objectId == null ? "" : objectId);
        return items == null ? null : items.get(itemId == null ? "" : itemId);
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

    public JSONObject remove(String objectId, String itemId) {
        Map<String, JSONObject> items = objects.get(objectId);
        return items == null ? null : items.remove(itemId == null ? "" : itemId);
    }

    /** The ids of the object's own items of the kind (those with no owner), in creation order. */
    public List<String> items(String objectId, String kind) {
        return items(objectId, "", kind);
    }

    /** The ids of an object's items of the kind whose "owner" is the given item, in creation order. */
    public List<String> items(String objectId, String owner, String kind) {
        List<String> ids = new ArrayList<>();
        Map<String, JSONObject> items = objects.get(objectId);
        if (items != null) {
            for (Map.Entry<String, JSONObject> e : items.entrySet()) {
                JSONObject p = e.getValue();
                if (!e.getKey().isEmpty() && kind.equals(p.optString("kind")) && owner.equals(p.optString("owner"))) {
                    ids.add(e.getKey());
                }
            }
        }
        return ids;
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
