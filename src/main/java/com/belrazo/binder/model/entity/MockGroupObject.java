/*
 * Stands in for a group by serving every group value from a JSON object given at construction,
 * with no server subscription. The constructor flattens the JSON "tags" array into a name-to-value
 * object and hands tags, caps and settings to the inherited settings holders. Messaging
 * integration flags and the web app id are filled lazily by scanning the "integrations" array.
 * Subscribe, refresh and unsubscribe do nothing, so the data never changes after construction.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.util.JSONUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group object class
 */
public final class MockGroupObject extends GroupObject {

    private final String serverUrl;
    private final JSONObject groupJson;
    private final JSONArray integrations;
    private final JSONObject tags;
    private Boolean wechatEnabled = null;
    private Boolean whatsAppEnabled = null;
    private Boolean lineEnabled = null;
    private String webAppId;

    public MockGroupObject(@NonNull MxBinderSdk binderSdk, @NonNull String serverUrl, @NonNull JSONObject groupJson) {
        // An empty object id is passed because this group is never loaded from the server.
        super(binderSdk, "");
        this.serverUrl = serverUrl;
        this.groupJson = groupJson;
        this.integrations = JSONUtils.optJSONArray(groupJson, "integrations");
        // Tags are built before tagSettings is set, because it takes the built object.
        this.tags = buildTags();
        this.tagSettings.setJson(tags);
        this.capSettings.setJson(JSONUtils.optJSONObject(groupJson, "group_caps"));
        this.groupSettings.setJson(JSONUtils.optJSONObject(groupJson, "group_settings"));
    }

    private void loadIntegrations() {
        // All three flags are reset to false before the scan, so repeated calls give the same
        // result and any type not listed stays false.
        wechatEnabled = Boolean.FALSE;
        whatsAppEnabled = Boolean.FALSE;
        lineEnabled = Boolean.FALSE;
        int count = integrations.length();
        for (int i = 0; i < count; i++) {
            JSONObject jsonObject = integrations.optJSONObject(i);
            if (jsonObject != null) {
                String type = jsonObject.optString("type");
                if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                    wechatEnabled = Boolean.TRUE;
                } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                    whatsAppEnabled = Boolean.TRUE;
                } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                    lineEnabled = Boolean.TRUE;
                } else if ("GROUP_INTEGRATION_LOCAL".equalsIgnoreCase(type)) {
                    JSONObject webApp = jsonObject.optJSONObject("webapp");
                    if (webApp != null) {
                        webAppId = webApp.optString("id");
                    }
                }
            }
        }
    }

    /**
     * Flattens entries such as {"name":"a","string_value":"x"} into {"a":"x"}. When two entries
     * share a name, the later one overwrites the earlier.
     */
    private JSONObject buildTags() {
        JSONObject result = new JSONObject();
        JSONArray jsonArray = JSONUtils.optJSONArray(groupJson, "tags");
        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    result.putOpt(jsonObject.optString("name"), jsonObject.optString("string_value"));
                }
            } catch (JSONException e) {
                // On a JSONException the error is logged and the loop stops, so tags added before
                // the failing entry are kept.
                Log.w("MockGroupObject", "", e);
                break;
            }
        }
        return result;
    }

    @Override
    public void subscribe(OnSubscribeListener listener) {
        // Do nothing
    }

    @Override
    public void refresh(@NonNull String orgid) {
        // Do nothing
    }

    @Override
    public void unsubscribe(OnSubscribeListener listener) {
        //Do nothing
    }

    @Override
    public String getCaps() {
        if (groupJson == null) {
            return "";
        }
        JSONObject caps = JSONUtils.optJSONObject(groupJson, "group_caps");
        return caps.toString();
    }

    @Override
    public String getSettings() {
        if (groupJson == null) {
            return "";
        }
        JSONObject settings = JSONUtils.optJSONObject(groupJson, "group_settings");
        return settings.toString();
    }

    @Override
    public String getTags() {
        if (tags == null) {
            return "";
        }

        return tags.toString();
    }

    @Override
    public String getGroupId() {
        return groupJson.optString("id");
    }

    @Override
    public String getName() {
        return groupJson.optString("name");
    }

    @Override
    public String getPolicyUrl() {
        // With server URL S, group id "g1" and tac 42 this returns S + "/group/g1/resource/42". A
        // missing or non-positive tac gives "".
        long tac = groupJson.optLong("tac");
        if (tac > 0) {
            return serverUrl + "/group/" + getGroupId() + "/resource/" + tac;
        } else {
            return "";
        }
    }

    @Override
    public final int getGroupSubscriptionStatus() {
        // Maps the status string to 100 for normal, 200 for canceled and 300 for expired; any
        // other value, including a missing one, gives 0.
        String status = groupJson.optString("status");
        if ("GROUP_NORMAL_SUBSCRIPTION".equals(status)) {
            return 100;
        } else if ("GROUP_CANCELED_SUBSCRIPTION".equals(status)) {
            return 200;
        } else if ("GROUP_EXPIRED_SUBSCRIPTION".equals(status)) {
            return 300;
        } else {
            return 0;
        }
    }

    @Override
    public String getGroupSupportEmail() {
        // Reads the email at support.user.email in the group JSON.
        JSONObject support = JSONUtils.optJSONObject(groupJson, "support");
        JSONObject user = JSONUtils.optJSONObject(support, "user");
        return user.optString("email");
    }

    @Override
    public String getGroupClientSupportEmail() {
        JSONObject support = JSONUtils.optJSONObject(groupJson, "client_support");
        JSONObject user = JSONUtils.optJSONObject(support, "user");
        return user.optString("email");
    }

    @Override
    public boolean hasLine() {
        // A null flag means the integrations array has not been scanned yet; one scan fills all
        // three flags.
        if (lineEnabled == null) {
            loadIntegrations();
        }
        return lineEnabled;
    }

    @Override
    public boolean hasWeChat() {
        if (wechatEnabled == null) {
            loadIntegrations();
        }
        return wechatEnabled;
    }

    @Override
    public boolean hasWhatsApp() {
        if (whatsAppEnabled == null) {
            loadIntegrations();
        }
        return whatsAppEnabled;
    }

    @Override
    public String getWebAppId() {
        // Unlike the flags, an empty web app id triggers a new scan on every call, because a group
        // without a local web app never fills it.
        if (TextUtils.isEmpty(webAppId)) {
            loadIntegrations();
        }
        return webAppId;
    }
}
