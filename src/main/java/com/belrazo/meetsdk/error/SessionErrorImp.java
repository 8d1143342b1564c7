/*
 * Turns error codes from the AV, DS and CB providers into SessionError values that carry an SDK
 * integer code and a message from a static code-to-text table. Each fromXxxErrorCode method
 * chooses a code, uses 1 when no case matches, and hands it to getError, which calls the private
 * constructor. A code with no entry in the table gets an empty message, never null. The table is
 * filled once in the static initializer, when the class is first initialized.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.SessionError;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

import java.util.HashMap;

public class SessionErrorImp implements SessionError {
    private int errorCode;
    private String errorMessage;

    /**
     * Both proxy constants become code 3. TIMEOUT_JOINSERVER becomes 1286 and INTERNAL_SERVER
     * becomes 1285, and neither has a table entry, so those errors carry an empty message. A null
     * code throws NullPointerException at the enum switch.
     */
    public static SessionError fromAVErrorCode(AVProvider.AVErrorCode code) {
        // This is the fallback for any constant without a case: it gives code 1 with "Unknown
        // error!".
        int errorCode = 1;
        switch(code) {
            case TIMEOUT_JOINSERVER:
                errorCode = 1286;
                break;
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                errorCode = 3;
                break;
            case INVALID_PARAM:
                errorCode = 2;
                break;
            case INTERNAL:
                errorCode = 6;
                break;
            case ERR_VIDEO_NO_DEVICE:
                errorCode = 1283;
                break;
            case INTERNAL_SERVER:
                errorCode = 1285;
                break;
        }

        return SessionErrorImp.getError(errorCode, messages.get(Integer.valueOf(errorCode)));
    }

    /**
     * Codes 518 to 520 have table messages. INTERNAL_SERVER (521) and TIMEOUT_JOINSERVER (522)
     * have none, so for example INTERNAL_SERVER yields code 521 with message "". Unmatched
     * constants fall back to 1, and a null code throws at the switch.
     */
    public static SessionError fromDSErrorCode(DSProvider.DSErrorCode code) {
        int errorCode = 1;
        switch(code) {
            case INTERNAL_SERVER:
                errorCode = 521;
                break;
            case START_DS_DENIED:
                errorCode = 518;
                break;
            case INVALID_DSID:
                errorCode = 520;
                break;
            case STOP_DS_DENIED:
                errorCode = 519;
                break;
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                errorCode = 3;
                break;
            case TIMEOUT_JOINSERVER:
                errorCode = 522;
                break;
            case INVALID_PARAM:
                errorCode = 2;
                break;
        }

        return SessionErrorImp.getError(errorCode, messages.get(Integer.valueOf(errorCode)));
    }

    /**
     * Only START_CB_DENIED is told apart, and its code 2052 has no table entry, so its message is
     * "". Every other value, including null (the == test does not throw), gives 1 with "Unknown
     * error!".
     */
    public static SessionError fromCBErrorCode(CBProvider.CBErrorCode code) {
        int errorCode = 1;
        if (CBProvider.CBErrorCode.START_CB_DENIED == code) {
            errorCode = 2052;
        }

        return SessionErrorImp.getError(errorCode, messages.get(Integer.valueOf(errorCode)));
    }

    /**
     * The caller's message is used as given, and a null message becomes "" in the constructor.
     */
    public static SessionError getError(int errorCode, String errorMessage) {
        return new SessionErrorImp(errorCode, errorMessage);
    }

    /**
     * For example getError(2) takes "Invalid parameters!" from the table, while getError(9999) has
     * no entry and gets an empty message.
     */
    public static SessionError getError(int errorCode) {
        return new SessionErrorImp(errorCode, messages.get(Integer.valueOf(errorCode)));
    }

    private SessionErrorImp(int errorCode, String message) {
        // This default is what makes getErrorMessage return "" rather than null when the lookup
        // misses.
        this.errorMessage = "";
        this.errorCode = errorCode;
        if (message != null) {
            this.errorMessage = message;
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * For example getError(2) prints "error code=[2] message=Invalid parameters!".
     */
    public String toString() {
        return "error code=[" + this.errorCode + "] message=" + this.errorMessage;
    }

    /**
     * This is a package-private, static, mutable table shared by every lookup above. HashMap
     * ignores insertion order, so the unsorted puts below do not matter. A code may be added here
     * without touching the mapping methods.
     */
    static HashMap<Integer, String> messages = new HashMap();
    static {
        messages.put(Integer.valueOf(1), "Unknown error!");
        messages.put(Integer.valueOf(2), "Invalid parameters!");
        messages.put(Integer.valueOf(3), "Network Proxy connection failed. Please make sure it is valid.");
        messages.put(Integer.valueOf(4), "Connect server failed!");
        messages.put(Integer.valueOf(5), "The API must be called in Main Thread!");
        messages.put(Integer.valueOf(258), "Already in one session, end or leave the session firstly!");
        messages.put(Integer.valueOf(274), "Has not joined session!");
        messages.put(Integer.valueOf(259), "Session invalid, you have quited session or session has been ended!");
        messages.put(Integer.valueOf(260), "Component invalid, component has already been ended or session has been ended!");
        messages.put(Integer.valueOf(261), "Component initialization failed!");
        messages.put(Integer.valueOf(513), "Screen share conference is not ready!");
        messages.put(Integer.valueOf(514), "ScreenShare already in progress!");
        messages.put(Integer.valueOf(515), "No screen share in progress!");
        messages.put(Integer.valueOf(516), "Screen share privilege not acquired");
        messages.put(Integer.valueOf(517), "Start screen share failed!");
        messages.put(Integer.valueOf(531), "ScreenShare isn't in start/resume state!");
        messages.put(Integer.valueOf(518), "Another one is in progress!");
        messages.put(Integer.valueOf(519), "You are not presenter nor host!");
        messages.put(Integer.valueOf(520), "ScreenShare has been stopped!");
        messages.put(Integer.valueOf(769), "File presenting already in progress!");
        messages.put(Integer.valueOf(770), "File presenting privilege not acquired");
        messages.put(Integer.valueOf(771), "Input file doesn't exist!");
        messages.put(Integer.valueOf(772), "Fail to upload file to server!");
        messages.put(Integer.valueOf(784), "No sharing page found!");
        messages.put(Integer.valueOf(775), "Fail to convert file!");
        messages.put(Integer.valueOf(1025), "Audio conference not ready!");
        messages.put(Integer.valueOf(1026), "VOIP already in progress!");
        messages.put(Integer.valueOf(1027), "Audio recording device not found!");
        messages.put(Integer.valueOf(1028), "Audio playback device not found!");
        messages.put(Integer.valueOf(1281), "Video conference not ready!");
        messages.put(Integer.valueOf(1282), "Video already in progress!");
        messages.put(Integer.valueOf(1283), "Camera capture device not found or occupied by other application!");
        messages.put(Integer.valueOf(1284), "Video camera has not been turned on!");
        messages.put(Integer.valueOf(1296), "Has not joined video yet!");
        messages.put(Integer.valueOf(1537), "Chat already in progress!");
        messages.put(Integer.valueOf(1793), "Already started recording");
    }
}
