/*
 * Mutable holder for the settings of one action: title, due dates, reminder, folder, ordered
 * steps, assignee and reviewer ordering, step groups and related flags. Callers set the public
 * fields directly. steps2Json and stepGroups2Json turn the two lists into JSON arrays by calling
 * each element's own toJson.
 */
package com.belrazo.binder.model.vo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.AssigneeOptions;
import com.belrazo.binder.model.AssigneeOrder;
import com.belrazo.binder.model.entity.BinderTransaction.StepGroup;
import com.belrazo.binder.model.entity.UserObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class ActionData
{
    public int type;

    public String title = "";

    public String description = "";

    public long dueDate;

    public int dueInTimeframe = 0;

    public boolean excludeWeekends = false;

    public long reminderTime;

    public boolean hasCustomFolder = false;

    @Nullable
    public String customFolderName = null;

    /**
     * Kept in order, and steps2Json writes the steps in this list order.
     */
    public List<ActionStep> steps = new ArrayList<ActionStep>(2);

    public String card = "";

    public String customData = "";

    public AssigneeOrder assigneeOrder = AssigneeOrder.SEQUENTIAL;

    public AssigneeOrder reviewerOrder = AssigneeOrder.PARALLEL;

    public AssigneeOptions assigneeOpts = AssigneeOptions.ALL;

    public AssigneeOptions reviewerOpts = AssigneeOptions.ANYONE;

    /**
     * Final and never null, so callers must add and remove groups in place instead of replacing
     * the list.
     */
    @NonNull
    public final List<StepGroup> stepGroups = new ArrayList<StepGroup>();

    public String subType = "";

    public boolean isReopen = false;

    public boolean isActionCompleted = false;

    /**
     * A LinkedHashMap, so iteration returns entries in the order they were inserted.
     */
    public LinkedHashMap<String, String> actionTextMap = new LinkedHashMap<String, String>();

    public boolean allowDeclineOption = false;

    /**
     * Boxed so it can hold null as well as true or false.
     */
    public Boolean runtimeEditingEnable = null;

    public UserObject preparer = null;

    public int status = 0;

    /**
     * Returns an empty array, not null, when there are no steps. A step whose serialization failed
     * adds the partial object its toJson returned.
     */
    public JSONArray steps2Json()
    {
        JSONArray result = new JSONArray();
        for (ActionStep step : steps) {
            result.put(step.toJson());
        }
        return result;
    }

    @Nullable
    public JSONArray stepGroups2Json()
    {
        // Unlike steps2Json, an empty list yields null here, so callers must check the result for
        // null.
        if (stepGroups.isEmpty()) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (StepGroup group : stepGroups) {
            result.put(group.toJson());
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Prints only some fields and leaves out reminder, step groups and most flags; each step
        // prints in its JSON form.
        return "ActionData{" +
                "type=" + type +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", dueDate=" + dueDate +
                ", hasCustomFolder=" + hasCustomFolder +
                ", customFolderName=" + customFolderName +
                ", steps=" + steps +
                ", assigneeOrder=" + assigneeOrder +
                ", assigneeOpts=" + assigneeOpts +
                ", subType=" + subType +
                '}';
    }
}
