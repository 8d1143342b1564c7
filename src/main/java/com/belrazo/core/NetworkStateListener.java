package com.belrazo.core;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

/**
 * Registered by a GroupManager built while offline. On the first connect it runs the fetches the
 * constructor skipped (app config, mock group, SSO options) and unregisters itself, so they run
 * once.
 */
final class NetworkStateListener implements MEPCoreManager.OnNetworkStateChangedListener {
    private final GroupManager groupManager;

    NetworkStateListener(@NonNull GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        if (!connected) {
            return;
        }
        Log.d("GroupManager", "network connected, running deferred fetches");
        MEPCoreManager.getInstance().unregisterNetworkStateChangedListener(this);
        // Same order as the online branch of the GroupManager constructor: the invitation group
        // gives the app config if there is one, else the mock group does once it arrives.
        if (groupManager.group != null) {
            groupManager.retrieveAppConfig(groupManager.group.getWebAppId(), null);
        }
        groupManager.retrieveMockGroup(new Interactor.Callback<GroupObject>() {
            @Override
            public void onCompleted(GroupObject obj) {
                if (groupManager.group == null) {
                    groupManager.retrieveAppConfig(obj.getWebAppId(), null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("GroupManager", "retrieveMockGroup errorCode={},message={}",
                        errorCode, message);
            }
        });
        groupManager.retrieveSsoOptions(null);
    }
}
