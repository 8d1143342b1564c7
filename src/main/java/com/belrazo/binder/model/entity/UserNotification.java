package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNotification extends EntityBase {
    private Long createdTime = null;
    private JSONObject apsAlert = null;
    private JSONObject requestObject = null;

    public UserNotification(String id, String ctx) {
        super(id, ctx);
    }

    /**
     * Parses "aps" once and keeps its "alert" member. A missing property, bad JSON (logged as a
     * warning) or a non-object "alert" leaves an empty JSONObject in the cache, so later calls do
     * not try to parse again.
     */
    @NonNull
    private JSONObject getApsAlert() {
        if (apsAlert == null) {
            String aps = getProperty("aps");
            if (!TextUtils.isEmpty(aps)) {
                try {
                    JSONObject apsObj = new JSONObject(aps);
                    apsAlert = apsObj.optJSONObject("alert");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }
            if (apsAlert == null) {
                apsAlert = new JSONObject();
            }
        }
        return apsAlert;
    }

    /**
     * Follows the same parse-once pattern as getApsAlert, for the "object" member of the "request"
     * property.
     */
    @NonNull
    private JSONObject getRequestObject() {
        if (requestObject == null) {
            String request = getProperty("request");
            if (!TextUtils.isEmpty(request)) {
                try {
                    JSONObject jsonObject = new JSONObject(request);
                    requestObject = jsonObject.optJSONObject("object");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }
            if (requestObject == null) {
                requestObject = new JSONObject();
            }
        }
        return requestObject;
    }

    /**
     * Returns "" when the request has no board or the board has no id; getWorkflowStep uses this
     * value as the step's object id.
     */
    public String getBoardID() {
        String boardID = "";
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            boardID = board.optString("id", "");
        }
        return boardID;
    }

    /**
     * A boxed Long lets null mark "not yet read". After the first call the value is kept, and the
     * property is not consulted again.
     */
    public long getCreatedTime() {
        if (createdTime == null) {
            createdTime = getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    /**
     * Reads only the first signature; -1 means there is no board, no signatures, or no sequence on
     * that signature.
     */
    public long getESignSequence() {
        long sequence = -1L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray esigns = board.optJSONArray("signatures");
            if (esigns != null && esigns.length() > 0) {
                sequence = esigns.optJSONObject(0).optLong("sequence", -1);
            }
        }
        return sequence;
    }

    public long getESignDueDate() {
        long ts = -1L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray esigns = board.optJSONArray("signatures");
            if (esigns != null && esigns.length() > 0) {
                JSONObject esign = esigns.optJSONObject(0);
                ts = esign.optLong("due_date", -1);
            }
        }
        return ts;
    }

    public long getWorkflowDueDate() {
        long ts = -1L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            ts = board.optLong("due_date", -1);
        }
        return ts;
    }

    /**
     * Unlike the other sequence getters, the fallback here is 0 rather than -1.
     */
    public long getFeedSequence() {
        long sequence = 0L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray feeds = board.optJSONArray("feeds");
            if (feeds != null && feeds.length() > 0) {
                sequence = feeds.optJSONObject(0).optLong("sequence", 0);
            }
        }
        return sequence;
    }

    /**
     * Never returns null: a missing "loc_args" gives an empty array, otherwise each entry is taken
     * as a string with "" as the fallback.
     */
    public String[] getLocArgs() {
        String[] args = null;
        JSONArray array = getApsAlert().optJSONArray("loc_args");
        if (array == null) {
            args = new String[0];
        } else {
            args = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                args[i] = array.optString(i, "");
            }
        }
        return args;
    }

    public String getLocKey() {
        return getApsAlert().optString("loc_key", "");
    }

    public String getExtendedLocKey() {
        return getProperty("extended_loc_key");
    }

    /**
     * Returns the sequence of the first relation under the request's "user" object, or -1 when
     * there is no user or no relations.
     */
    public long getRelationSequence() {
        long sequence = -1L;
        JSONObject user = getRequestObject().optJSONObject("user");
        if (user != null) {
            JSONArray relationes = user.optJSONArray("relations");
            if (relationes != null && relationes.length() > 0) {
                JSONObject relation = relationes.optJSONObject(0);
                sequence = relation.optLong("sequence", -1);
            }
        }
        return sequence;
    }

    /**
     * The team id comes from the request's "group" object, not from the board; returns "" when
     * absent.
     */
    public String getTeamID() {
        String groupID = "";
        JSONObject group = getRequestObject().optJSONObject("group");
        if (group != null) {
            groupID = group.optString("id", "");
        }
        return groupID;
    }

    public long getToDoSequence() {
        long sequence = -1L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray todos = board.optJSONArray("todos");
            if (todos != null && todos.length() > 0) {
                JSONObject todo = todos.optJSONObject(0);
                sequence = todo.optLong("sequence", -1);
            }
        }
        return sequence;
    }

    public long getToDoDueDate() {
        long ts = -1L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray todos = board.optJSONArray("todos");
            if (todos != null && todos.length() > 0) {
                JSONObject todo = todos.optJSONObject(0);
                ts = todo.optLong("due_date", -1);
            }
        }
        return ts;
    }

    public long getTransactionSequence() {
        long sequence = -1L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                sequence = transaction.optLong("sequence", -1);
            }
        }
        return sequence;
    }

    public long getTransactionDueDate() {
        long dueDate = -1L;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                dueDate = transaction.optLong("expiration_date", -1);
            }
        }
        return dueDate;
    }

    /**
     * Returns the type of the first transaction, or "" when there is no board or transaction.
     */
    public String getTransactionType() {
        String type = "";
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                type = transaction.optString("type", "");
            }
        }
        return type;
    }

    public String getTransactionSubtype() {
        String subtype = "";
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                subtype = transaction.optString("sub_type", "");
            }
        }
        return subtype;
    }

    /**
     * Scans the steps of the first transaction for the first one assigned to the signed-in user
     * and returns whether that step's type is "STEP_TYPE_DOCUSIGN_CC". Later steps for the same
     * user are not examined. With no matching step, or no board, transaction or steps, the result
     * is false.
     */
    public boolean isStepTypeDocuSignCC() {
        boolean isCC = false;
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                JSONObject transaction = transactions.optJSONObject(0);
                JSONArray steps = transaction.optJSONArray("steps");
                if (steps != null) {
                    for (int i = 0; i < steps.length(); i++) {
                        JSONObject step = steps.optJSONObject(i);
                        JSONObject toAudit = step.optJSONObject("assignee");
                        if (toAudit != null) {
                            JSONObject user = toAudit.optJSONObject("user");
                            if (user != null && TextUtils.equals(user.optString("id"),
                                    MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                                return TextUtils.equals(step.optString("type"), "STEP_TYPE_DOCUSIGN_CC");
                            }
                        }
                    }
                }
            }
        }
        return isCC;
    }

    /**
     * Pads the sequence to twelve digits after a fixed prefix in UUID layout; for example,
     * sequence 42 gives "00000000-0000-0000-0000-000000000042".
     */
    public String getItemId(long sequence) {
        return String.format("00000000-0000-0000-0000-%012d", sequence);
    }

    public boolean isWorkFlow() {
        if ("BOARD_TYPE_WORKFLOW".equals(getBoardType())) {
            return true;
        }
        return false;
    }

    /**
     * Builds a step reference only for workflow boards. The id comes from the first step of the
     * first workflow via getItemId, and the object id is the board id. Any missing level, an empty
     * array or a JSON error yields null rather than an exception.
     */
    public WorkflowStep getWorkflowStep() {
        if (!isWorkFlow()) return null;
        try {
            JSONObject board = getRequestObject().optJSONObject("board");
            if (board == null) return null;
            JSONArray workflows = board.optJSONArray("workflows");
            if (workflows == null) return null;
            if (workflows.length() < 1) return null;
            JSONArray steps = workflows.getJSONObject(0).optJSONArray("steps");
            if (steps == null) return null;
            if (steps.length() < 1) return null;

            String stepId = getItemId(((JSONObject) steps.opt(0)).optLong("sequence"));
            WorkflowStep step = new WorkflowStep();
            step.setId(stepId);
            step.setObjectId(getBoardID());

            return step;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isWorkFlowTemplateFolder() {
        if ("BOARD_TYPE_WORKFLOW_TEMPLATE_FOLDER".equals(getBoardType())) {
            return true;
        }
        return false;
    }

    /**
     * Returns "" when the board or its type is absent, in which case isWorkFlow and
     * isWorkFlowTemplateFolder are both false.
     */
    public String getBoardType() {
        String boardType = "";
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            boardType = board.optString("type", "");
        }
        return boardType;
    }

    /**
     * This flag and isSR both default to false when there is no board or the field is missing.
     */
    public boolean isContentLibrary() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optBoolean("is_content_library", false);
        }
        return false;
    }

    public boolean isSR() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (board != null) {
            return board.optBoolean("is_service_request", false);
        }
        return false;
    }

    /**
     * The "MBM" loc key selects the request's top-level "session". Any other key uses the
     * "session" nested inside the board's first "sessions" entry. Either way, "" is returned when
     * a level is missing.
     */
    public String getSessionKey() {
        String sessionKey = "";
        if (getLocKey().equals("MBM")) {
            JSONObject session = getRequestObject().optJSONObject("session");
            if (session != null) {
                sessionKey = session.optString("session_key");
            }
        } else {
            JSONObject board = getRequestObject().optJSONObject("board");
            if (board != null) {
                JSONArray sessions = board.optJSONArray("sessions");
                if (sessions != null) {
                    // optJSONObject(0) returns null for an empty array, so an empty sessions list
                    // falls through to "".
                    JSONObject session = sessions.optJSONObject(0);
                    JSONObject inner = session != null ? session.optJSONObject("session") : null;
                    if (inner != null) {
                        sessionKey = inner.optString("session_key");
                    }
                }
            }
        }
        return sessionKey;
    }
}
