package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assignee of a transaction whose buttons and actor are read from properties.
 */
public class TransactionAssignee extends EntityBase {
    private BinderMember cachedActor;

    /**
     * Get the action buttons parsed from the "buttons" property. Each {@link Action}
     * contains the button text, payload, button type and UI style.
     *
     * @return the action buttons, or null if there are none or they cannot be parsed.
     */
    public Action[] getActions() {
        Action[] actions = null;
        String buttons = super.getProperty("buttons");
        if (!TextUtils.isEmpty(buttons)) {
            try {
                // An empty JSON array gives a zero-length array, not null. A property that is not
                // a JSON array leaves actions null.
                JSONArray json = new JSONArray(buttons);
                actions = new Action[json.length()];

                for (int i = 0; i < actions.length; i++) {
                    // If an element is not an object, the exception skips the remaining slots. The
                    // array already allocated is returned with those entries null.
                    JSONObject obj = json.getJSONObject(i);
                    Action action = new Action();
                    action.text = obj.optString("text");
                    action.payload = obj.optString("payload");
                    action.btnType = obj.optString("btn_type");
                    action.uiStyle = obj.optString("ui_style");
                    actions[i] = action;
                }
            } catch (JSONException e) {
                Log.w("TransactionAssignee", "", e);
            }
        }
        return actions;
    }

    /**
     * A non-static inner class, so each Action holds a reference to its TransactionAssignee.
     */
    public class Action {
        public String text;
        public String payload;
        public String btnType;
        public String uiStyle;
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public BinderMember getActor() {
        String actor = super.getProperty("actor");
        if (!TextUtils.isEmpty(actor)) {
            // Reuses the member while the actor id is unchanged, and rebuilds it when the id
            // changes.
            if (this.cachedActor == null || !Objects.equals(this.cachedActor.getId(), actor)) {
                this.cachedActor = new BinderMember();
                this.cachedActor.setId(actor);
                this.cachedActor.setObjectId(this.mObjectId);
            }
        } else {
            // An empty actor property clears the cache and returns null.
            this.cachedActor = null;
        }
        return this.cachedActor;
    }

    /***
     * return the updated time of this transcation
     */
    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }
}
