/*
 * Declares operations on one user's agents: init binds the user and a callback that hears agent
 * creations, updates and deletions. Folder listings report success or failure through their own
 * listener interfaces, and imports report through an Interactor Callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;

import java.util.List;

/**
 * Interactor for the desktop agents of a user and the folders they expose.
 */
public interface XeAgentInteractor {

    void init(UserObject userObject, OnXeAgentCallback callback);

    String getAgentDownloadLink();

    void subscribeAgents(Interactor.Callback<List<XeAgent>> callback);

    void setPasscode(XeAgent agent, String passcode);

    void clearPasscode(XeAgent agent);

    /**
     * On success the listener gets the agent itself rather than a separate entry list; on failure
     * it gets an error code and a message.
     */
    void listAgentRootFolder(XeAgent agent, OnListAgentRootFolderCallback listener);

    void refreshAgentRootFolder(XeAgent agent);

    /**
     * On success the listener gets the listed Entry; refreshFolder takes the owning agent along
     * with the entry.
     */
    void listFolder(Entry entry, OnListFolderCallback listener);

    void refreshFolder(XeAgent agent, Entry entry);

    void importEntryTo(XeAgent agent, Entry entry, String destBinderId, Interactor.Callback<Void> callback);

    void cleanup();

    interface OnXeAgentCallback {

        void onAgentsCreated(List<XeAgent> agents);

        void onAgentsUpdated(List<XeAgent> agents);

        void onAgentsDeleted(List<XeAgent> agents);
    }

    interface OnListAgentRootFolderCallback {

        void onListAgentRootFolderRequestSuccess(XeAgent agent);

        void onListAgentRootFolderRequestFailed(int errorCode, String message);
    }

    interface OnListFolderCallback {

        void onListFolderRequestSuccess(Entry entry);

        void onListFolderRequestFailed(int errorCode, String message);
    }
}
