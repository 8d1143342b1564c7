package com.belrazo.binder.model.interactor;

import java.util.List;

/**
 * Interactor for fetch user cap.
 */
public interface UserCapInteractor extends Interactor {

    /**
     * Values for the capType argument of getValue, getStringValue and getStringListValue. 0 reads
     * the meet owner's cap.
     */
    public static final int USER_CAP_TYPE_MEET_OWNER = 0;
    // Current user cap
    public static final int USER_CAP_TYPE_MYSELF = 1;

    /**
     * Fetch user cap
     *
     * @param callback the callback will be invoked once the interactor has fetch user cap completed.
     */
    void fetchUserCap(Callback<Void> callback);

    /**
     * Fetch user cap for a session owner.
     *
     * @param sessionId Session id
     * @param callback The callback will be invoked once the interactor has fetched user cap completed
     */
    void fetchSessionOwnerCap(String sessionId, Callback<Void> callback);

    /**
     * Fetch user cap for a session simulatively.
     *
     * @param sessionId Session id
     * @param callback The callback will be invoked once the interactor has fetched user cap completed
     */
    void fetchSessionOwnerCap(String sessionId, String userId, boolean isBinder, Callback<Void> callback);

    /**
     * Get long value for key
     *
     * @param key          key of value
     * @param defaultValue default value
     * @return class value
     */
    long getValue(int capType, String key, long defaultValue);

    /**
     * Get string value for key
     *
     * @param key          key of value
     * @param defaultValue default value
     * @return class value
     */
    String getStringValue(int capType, String key, String defaultValue);

    /**
     * Get string list value for key
     *
     * @param key key of value
     * @return class value
     */
    List<String> getStringListValue(int capType, String key);
}
