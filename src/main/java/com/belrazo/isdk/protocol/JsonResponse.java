/*
 * Parses a reply string into a JSONObject and classifies its "code" string as a ResponseCodeType,
 * which the isRequest* methods test. The numeric-code constructor substitutes a minimal {"code":
 * ...} template when it gets no usable text, while the single-string constructor parses only
 * non-empty text. The accessors read "data", "error", "request_id" and arrays from the parsed
 * object on demand, and they return null or 0 when parsing failed or a key is absent. mock builds
 * a pending response flagged as synthetic.
 */
package com.belrazo.isdk.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
    /**
     * Only 10000 and 10001 select their own template in the two-argument constructor; any other
     * value, including 0 and 10002, falls back to the failed template.
     */
    public static final int RESPONSE_CODE_NONE = 0;
    public static final int RESPONSE_CODE_SUCCESS = 10000;
    public static final int RESPONSE_CODE_PENDING = 10001;
    public static final int RESPONSE_CODE_ERROR = 10002;

    /**
     * Minimal reply bodies; pendingJson, for instance, is {"code": "RESPONSE_PENDING"}, which
     * parses to PENDING.
     */
    private static final String pendingJson = String.format("{\"code\": \"%s\"}",
            "RESPONSE_PENDING");
    private static final String successJson = String.format("{\"code\": \"%s\"}",
            "RESPONSE_SUCCESS");
    private static final String failedJson = String.format("{\"code\": \"%s\"}",
            "RESPONSE_FAILED");

    /**
     * Stays null when no string was parsed or the text was not a JSON object, which is why each
     * accessor checks it first.
     */
    private JSONObject json;

    /**
     * Null until a "code" key is parsed, so all isRequest* checks return false for replies without
     * a code.
     */
    private ResponseCodeType codeType;

    public String responseStr;
    public String responseCode;
    public String responseState;
    private boolean mock;

    public JsonResponse() {
        this(successJson);
    }

    public JsonResponse(String responseStr) {
        this.responseStr = responseStr;
        // Empty text skips parsing and leaves json and codeType null, whereas the no-argument
        // constructor parses the success template.
        if (!TextUtils.isEmpty(responseStr)) {
            parseResponse();
        }
    }

    public JsonResponse(int code, String responseStr) {
        // "null\n" is handled like an empty reply: code 10001 with "" becomes pendingJson, so
        // isRequestPending() returns true.
        if (TextUtils.isEmpty(responseStr) || responseStr.equals("null\n")) {
            // dump more log if responseStr is INVALID_RESP
            if ("null\n".equals(responseStr)) {
                Log.e("JsonResponse", "JsonResponse response is INVALID_RESP, need check internal SDK!");
            }
            if (code == JsonResponse.RESPONSE_CODE_PENDING) {
                responseStr = pendingJson;
            } else if (code == JsonResponse.RESPONSE_CODE_SUCCESS) {
                responseStr = successJson;
            } else {
                responseStr = failedJson;
            }
        }
        this.responseStr = responseStr;

        parseResponse();
    }

    @Nullable
    public static JsonResponse mock(@NonNull String requestId) {
        try {
            // Starts from the pending template so isRequestPending() is true. request_id is added
            // only when non-empty, and mock is set after construction because the constructor
            // leaves it false.
            JSONObject json = new JSONObject(pendingJson);
            if (!android.text.TextUtils.isEmpty(requestId)) {
                json.put("request_id", requestId);
            }
            JsonResponse response = new JsonResponse(json.toString());
            response.mock = true;
            return response;
        } catch (JSONException e) {
            Log.d("JsonResponse", "mock: ");
            return null;
        }
    }

    private void parseResponse() {
        try {
            json = new JSONObject(responseStr);
            if (json.has("code")) {
                // responseCode keeps the raw text, and resolveCodeType maps only the three known
                // strings, sending everything else to NONE.
                responseCode = json.optString("code", null);
                resolveCodeType();
            }

            if (json.has("state")) {
                responseState = json.optString("state", null);
                // Writes the state back as its string form, so a numeric or boolean state reads as
                // text afterwards.
                json.put("state", responseState);
            }
        } catch (JSONException e) {
            Log.w("JsonResponse", e.getMessage());
        }
    }

    private void resolveCodeType() {
        switch (responseCode) {
            case "RESPONSE_SUCCESS":
                codeType = ResponseCodeType.SUCCESS;
                break;
            case "RESPONSE_PENDING":
                codeType = ResponseCodeType.PENDING;
                break;
            case "RESPONSE_FAILED":
                codeType = ResponseCodeType.ERROR;
                break;
            default:
                codeType = ResponseCodeType.NONE;
                break;
        }
    }

    public boolean isMock() {
        return mock;
    }

    public String getState() {
        return responseState;
    }

    public ResponseCodeType getCodeType() {
        return codeType;
    }

    public boolean isRequestDone() {
        // Only SUCCESS and ERROR count as done; PENDING, NONE and an unset code all return false.
        return codeType == ResponseCodeType.SUCCESS || codeType == ResponseCodeType.ERROR;
    }

    public boolean isRequestSuccess() {
        return codeType == ResponseCodeType.SUCCESS;
    }

    public boolean isRequestPending() {
        return codeType == ResponseCodeType.PENDING;
    }

    @Override
    public String toString() {
        return responseStr;
    }

    public JsonResponseData getDatas() {
        if (json == null) {
            return null;
        }
        JSONObject data = json.optJSONObject("data");
        return data != null ? new JsonResponseData(data) : null;
    }

    public String getRequestId() {
        if (json == null) {
            return null;
        }
        // optString without a fallback returns an empty string, not null, when "request_id" is
        // absent; null comes back only when nothing was parsed.
        return json.optString("request_id");
    }

    public String[] stringArrayValueWithKey(String key) {
        String[] array = null;

        if (json != null) {
            JSONArray jsonArray = json.optJSONArray(key);
            // Null for a missing, non-array or empty value; elements that are not strings come
            // back as their text.
            if (jsonArray != null && jsonArray.length() > 0) {
                array = new String[jsonArray.length()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = jsonArray.optString(i, null);
                }
            }
        }

        return array;
    }

    /**
     * @return The error detail, null if no error
     */
    public JsonResponseData getError() {
        if (json == null) {
            return null;
        }
        JSONObject error = json.optJSONObject("error");
        return error != null ? new JsonResponseData(error) : null;
    }

    public int getErrorCode() {
        if (json == null) {
            return 0;
        }
        JSONObject error = json.optJSONObject("error");
        // 0 covers no error object, no detail_code, and a detail_code that is not numeric.
        return error != null ? error.optInt("detail_code", 0) : 0;
    }

    public String getErrorDescription() {
        if (json == null) {
            return null;
        }
        JSONObject error = json.optJSONObject("error");
        // Returns an empty string when an error object exists without a "description".
        return error != null ? error.optString("description") : null;
    }

    public String getOriginalError() {
        if (json == null) {
            return null;
        }
        JSONObject error = json.optJSONObject("error");
        return error != null ? error.optString("original_error") : null;
    }

    public enum ResponseCodeType {
        /**
         * The reply has done, success.
         */
        SUCCESS,

        /**
         * The reply has done, but error.
         */
        ERROR,

        /**
         * The reply include partly data, keep waiting for reminder reply.
         */
        PENDING,

        /**
         * None code type
         */
        NONE
    }

    public enum ResponseErrorCode {

    }
}
