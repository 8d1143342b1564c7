/*
 * Holds requests that cannot be sent while the user is not online and replays them later.
 * sendOrCacheRequest runs a request at once when the SDK reports ONLINE and otherwise queues it;
 * sendAllCachedRequests drains the queue in insertion order. One shared instance and a concurrent
 * queue let different threads add and drain requests.
 */
package com.belrazo.binder.model.util;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestCacheManager {

    private final Queue<RequestRunnable> requestQueue = new ConcurrentLinkedQueue<>();

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialisation runs once even with concurrent callers.
     */
    private static class InstanceHolder {
        public static final RequestCacheManager instance = new RequestCacheManager();

    }

    private RequestCacheManager() {};

    public static RequestCacheManager getInstance() {
        return InstanceHolder.instance;
    }

    public void addRequest(RequestRunnable request) {
        Log.d("RequestCacheManager", "Cache request.");
        requestQueue.add(request);
    }

    public RequestRunnable removeRequest() {
        return requestQueue.poll();
    }

    public void clearRequests() {
        requestQueue.clear();
    }

    public boolean hasRequest() {
        return !requestQueue.isEmpty();
    }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, so the count costs time and may be stale
     * under concurrent changes.
     */
    public int getRequestsNum() {
        return requestQueue.size();
    }

    public void sendOrCacheRequest(RequestRunnable requestRunnable) {
        MxBinderSdk.UserState currentUserState = SdkFactory.getBinderSdk().getUserState();
        Log.v("RequestCacheManager", "sendOrCacheRequest(), currentUserState={}", currentUserState);
        if (currentUserState == MxBinderSdk.UserState.ONLINE) {
            requestRunnable.run(requestRunnable.getParamMap());
        } else {
            addRequest(requestRunnable);
        }
    }

    public void sendAllCachedRequests() {
        Log.d("RequestCacheManager", "sendAllCachedRequests(), cached requests number is {}", getRequestsNum());
        while (hasRequest()) {
            RequestRunnable requestRunnable = removeRequest();
            // Another thread may empty the queue between hasRequest and poll; a null result ends
            // the loop.
            if (requestRunnable == null) {
                break;
            }
            requestRunnable.run(requestRunnable.getParamMap());
        }
    }

    public static abstract class RequestRunnable {

        /**
         * Stored at construction and passed back to run when the request finally executes, whether
         * at once or from the cache.
         */
        private final Map<String, String> paramMap;

        public RequestRunnable(Map<String, String> paramMap) {
            this.paramMap = paramMap;
        }

        public Map<String, String> getParamMap() {
            return paramMap;
        }

        public abstract void run(Map<String, String> paramMap);
    }

}
