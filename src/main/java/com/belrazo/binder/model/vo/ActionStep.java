/*
 * Serializes one step of an action into a JSONObject that ActionData collects into an array. The
 * object holds the assignee, the list of step actions, the style and order number, and optionally
 * the group id and type.
 */
package com.belrazo.binder.model.vo;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionStep
{
    public UserObject assignee;

    public List<BinderTransaction.StepAction> actions = new ArrayList<BinderTransaction.StepAction>();

    public int actionStyle;

    public int orderNumber;

    public int stepType = 0;

    @Nullable
    public String stepGroupId;

    public int oriStepStatus = 0;

    @Override
    public String toString()
    {
        return toJson().toString();
    }

    /**
     * Builds the object one key at a time. On a JSONException it logs the error and returns the
     * keys written so far, so the result is never null but may be incomplete.
     */
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        try {
            UserObject user = assignee;
            // With a null assignee neither id key is written. A BinderMember whose isTeam is true
            // writes its team id instead of a user id.
            if (user != null) {
                if (user instanceof BinderMember && ((BinderMember) user).isTeam()) {
                    obj.put("assignee_team_id", assignee.getTeamId());
                } else {
                    obj.put("assignee_user_id", assignee.getUserId());
                }
            }
            JSONArray ja = new JSONArray();
            for (BinderTransaction.StepAction action : actions) {
                ja.put(action.toJson());
            }
            // Actions are stored as the string form of the array, not as a nested JSON array.
            obj.put("actions", ja.toString());

            obj.put("action_style", actionStyle);
            // The order number is written as a string, so 3 becomes "3".
            obj.put("order_number", String.valueOf(orderNumber));

            if (!TextUtils.isEmpty(stepGroupId)) {
                obj.put("step_group_id", stepGroupId);
            }

            // Zero is the default, and in that case the key is left out.
            if (stepType != 0) {
                obj.put("type", stepType);
            }

            if (stepType == 200) {
                obj.put("status", 40);
            }

        } catch (JSONException e) {
            Log.w("ActionStep", "toJson: {}", e.getMessage());
        }
        return obj;
    }

}
