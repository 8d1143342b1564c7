/*
 * Answers permission and feature questions for the UI by combining settings held on a group object
 * with the current user's role; each check that consults both requires both to be true. The
 * constructor wires the pieces together. It subscribes to group updates, or fetches a mock group
 * when the group has no object id. It then loads the role from the profile interactor, requests a
 * guest role when the current user has no id, and registers for role changes. Role changes reach
 * the listeners set and group updates reach groupSettingListeners, and release clears both sets
 * and drops the subscriptions.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public final class ACLManager {
    private static final String TAG = "ACLManager";

    private final GroupManager groupManager;

    private final MyProfileInteractor profileInteractor;

    /**
     * Cached at construction and replaced by the mock group when one is fetched.
     * isCalendarEnabled, showEmojiBtn, canShareInternally and isIdleAlertEnable read this field,
     * while the other checks ask groupManager afresh on every call.
     */
    private GroupObject groupObject;

    /**
     * Starts as the profile interactor's role and is overwritten by role callbacks, reInitUserRole
     * and retrieveGuestRole, whichever runs last.
     */
    private UserRole userRole;

    /**
     * Notified on user role changes, while groupSettingListeners is notified on group updates.
     * Being a set, it ignores a listener registered twice.
     */
    private final Set<Listener> listeners = new ArraySet<>();

    private final Set<Listener> groupSettingListeners = new ArraySet<>();

    public interface Listener {
        void onUpdated();
    }

    private final MyProfileInteractor.OnUserRoleCallback userRoleCallback = new MyProfileInteractor.OnUserRoleCallback() {
        @Override
        public void onUserRoleUpdated(UserRole userRole) {
            ACLManager.this.userRole = userRole;
            // Iterates a copy, so a listener may subscribe or unsubscribe from inside onUpdated
            // without disturbing the loop.
            Iterator<Listener> it = new ArrayList<>(listeners).iterator();
            while (it.hasNext()) {
                it.next().onUpdated();
            }
        }
    };

    /**
     * Reloads the role synchronously; no listener is notified.
     */
    public void reInitUserRole() {
        Log.d(TAG, "reInitUserRole: ");
        userRole = profileInteractor.getUserRole();
    }

    /**
     * Package-private teardown. After it runs, no listener receives further callbacks. It
     * unsubscribes from whichever object the groupObject field holds at that moment.
     */
    void release() {
        listeners.clear();
        groupSettingListeners.clear();
        groupObject.unsubscribe(subscribeListener);
        profileInteractor.removeUserRoleCallback(userRoleCallback);
    }

    /**
     * Field initialisers, including subscribeListener and userRoleCallback, run before this body,
     * so both are usable here even though subscribeListener is declared further down.
     */
    ACLManager(GroupManager groupManager, MyProfileInteractor profileInteractor) {
        this.groupManager = groupManager;
        groupObject = groupManager.getGroupObject();
        // A group without an object id is not subscribed to. Instead a mock group is fetched and
        // stored when it arrives, and a failure leaves the original object in place.
        if (TextUtils.isEmpty(groupObject.getObjectId())) {
            groupManager.retrieveMockGroup(new Interactor.Callback<GroupObject>() {
                @Override
                public void onCompleted(GroupObject groupObject) {
                    ACLManager.this.groupObject = groupObject;
                }

                @Override
                public void onError(int err, String msg) {
                }
            });
        } else {
            groupObject.subscribe(subscribeListener);
        }
        // profileInteractor must be set before retrieveGuestRole runs, because that method's
        // callbacks fall back to it.
        this.profileInteractor = profileInteractor;
        UserObject user = profileInteractor.getCurrentUser();
        userRole = profileInteractor.getUserRole();
        // Until the asynchronous guest lookup completes, userRole holds the role loaded just
        // above.
        if (TextUtils.isEmpty(user.getUserId())) {
            // guest, should be guest role
            retrieveGuestRole();
        }
        profileInteractor.addUserRoleCallback(userRoleCallback);
    }

    private GroupObject getGroupObject() {
        return groupManager.getGroupObject();
    }

    /**
     * Only onUpdated does anything: it forwards group changes to groupSettingListeners through a
     * copy of the set, as userRoleCallback does. Errors and subscription confirmation are ignored.
     */
    private final GroupObject.OnSubscribeListener subscribeListener = new GroupObject.OnSubscribeListener() {
        @Override
        public void onError(int err, String msg) {

        }

        @Override
        public void onSubscribed() {

        }

        @Override
        public void onUpdated() {
            Iterator<Listener> it = new ArrayList<>(groupSettingListeners).iterator();
            while (it.hasNext()) {
                it.next().onUpdated();
            }
        }
    };

    public void subscribe(Listener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(Listener listener) {
        listeners.remove(listener);
    }

    public void subscribeGroupSettingListeners(Listener listener) {
        groupSettingListeners.add(listener);
    }

    public void unsubscribeGroupSettingListeners(Listener listener) {
        groupSettingListeners.remove(listener);
    }

    public boolean showTimeline() {
        return userRole.showTimeline();
    }

    public boolean showDashboard() {
        return userRole.showDashboard();
    }

    public boolean showMeetLink() {
        return getGroupObject().showMeetLink();
    }

    /**
     * Auto-recording also needs recording itself to be enabled; for example, recording off with
     * auto-record on gives false.
     */
    public boolean autoRecordMeet() {
        return isMeetRecordingEnable() && isAutoRecordMeetEnable();
    }

    public boolean isMeetRecordingEnable() {
        return getGroupObject().enableRecordingMeetings();
    }

    /**
     * When the group carries the enable_meet_auto_recording field, its value decides. Otherwise
     * autoRecordMeet is used, so a group lacking the field but with autoRecordMeet true yields
     * true.
     */
    public boolean isAutoRecordMeetEnable() {
        boolean autoRecording;
        if (getGroupObject().isEnableMeetAutoRecordingFiledExist()) {
            autoRecording = getGroupObject().enableMeetAutoRecording();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}", autoRecording);
        } else {
            autoRecording = getGroupObject().autoRecordMeet();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}", autoRecording);
        }
        return autoRecording;
    }

    /**
     * Group-and-role checks like this one require both switches. A group that allows screen
     * sharing still denies it to a role without the permission.
     */
    public boolean canShareScreen() {
        return getGroupObject().canShareScreen() && userRole.canShareScreen();
    }

    public boolean canShareFile() {
        return getGroupObject().canShareFile() && userRole.canShareFile();
    }

    public boolean canStartMeet() {
        return getGroupObject().enableCall() && userRole.canStartMeet();
    }

    /**
     * Scheduling needs three things: calls enabled, scheduling allowed in the UI, and the role's
     * scheduling permission.
     */
    public boolean canScheduleMeet() {
        return getGroupObject().enableCall() && getGroupObject().canScheduleMeetingInUI()
                && userRole.canScheduleMeet();
    }

    /**
     * Starting a conversation also requires permission to invite contacts, while deleting one
     * needs only canCreateConversation.
     */
    public boolean canStartConversation() {
        return userRole.canCreateConversation() && userRole.canInviteContactFromConversation();
    }

    public boolean canDeleteConversation() {
        return userRole.canCreateConversation();
    }

    public boolean canOwnerRemoveMember() {
        return userRole.canOwnerRemoveMember();
    }

    public boolean canInviteContactFromConversation() {
        return userRole.canInviteContactFromConversation();
    }

    public boolean showToDo() {
        return getGroupObject().showToDo() && userRole.canCreateTodo();
    }

    public boolean canUploadFile() {
        return getGroupObject().canUploadFile();
    }

    public boolean showConversationEmail() {
        return getGroupObject().showConversationEmail();
    }

    public long getContentEditTime() {
        return getGroupObject().getContentEditInterval();
    }

    public boolean canCreateRelation() {
        return userRole.canCreateRelation();
    }

    public boolean canSendChatMessage() {
        return userRole.canSendChatMessage();
    }

    public boolean isReadReceiptShown() {
        return userRole.isReadReceiptShown();
    }

    public boolean showMeetVideo() {
        return getGroupObject().showMeetVideo() && userRole.canTurnOnCamera();
    }

    public boolean isMeetingEnabled() {
        return getGroupObject().enableCall();
    }

    public boolean isCalendarEnabled() {
        return groupObject.enableCalendar();
    }

    public boolean showEmojiBtn() {
        return groupObject.showEmojiBtn();
    }

    public boolean isVcfEnabled() {
        return getGroupObject().enableVCF();
    }

    public boolean isWebEnabled() {
        return getGroupObject().enableWeb();
    }

    /**
     * Voice messages reuse the role's chat permission rather than a separate one.
     */
    public boolean canSendVoiceMessage() {
        return getGroupObject().enableVoiceMessage() && userRole.canSendChatMessage();
    }

    public boolean canAddFile() {
        return userRole.canAddFile();
    }

    public boolean canRenameFile() {
        return userRole.canRenameFile();
    }

    public boolean canMoveFile() {
        return userRole.canMoveFile();
    }

    public boolean canCreateClip() {
        return userRole.canCreateClip();
    }

    @Deprecated
    public boolean canShareExternally() {
        return userRole.canShareExternally();
    }

    /**
     * With no group object the role alone decides; otherwise the group's copy-to flag must also be
     * on.
     */
    public boolean canShareInternally() {
        // without group_object data, enable default.
        if (groupObject == null) {
            return userRole.canShareInternally();
        }

        // with group_object data
        return groupObject.isCopyToEnabled() && userRole.canShareInternally();
    }

    public boolean canCreateFolder() {
        return userRole.canCreateFolder();
    }

    public boolean canCreateNote() {
        return userRole.canCreateNote();
    }

    public boolean canCreateLocation() {
        return userRole.canCreateLocation();
    }

    public boolean canDownloadFile() {
        return userRole.canDownloadFile();
    }

    public boolean canCreateAcknowledgement() {
        return getGroupObject().enableAcknowledgement()
                && userRole.canCreateAcknowledge();
    }

    public boolean canCreateApproval() {
        return getGroupObject().enableApproval()
                && userRole.canCreateApproval();
    }

    public boolean canCreateMeetRequest() {
        return getGroupObject().isMeetRequestEnable()
                && userRole.canCreateMeetRequest();
    }

    public boolean canCreateFileRequest() {
        return getGroupObject().enableFileRequest()
                && userRole.canCreateFileRequest();
    }

    public boolean canCreateForm() {
        return getGroupObject().enableFormRequest()
                && userRole.canCreateForm();
    }

    public boolean canCreatePDFForm() {
        return getGroupObject().enablePDFForm()
                && userRole.canCreatePDFForm();
    }

    public boolean canCreateDocuSign() {
        return getGroupObject().enableDocuSign()
                && userRole.canCreateSign();
    }

    /**
     * Depends only on the group setting; the role is not consulted.
     */
    public boolean canCreateJumio() {
        return getGroupObject().enableJumio();
    }

    public boolean canCreateSign() {
        return getGroupObject().isESignEnabled()
                && userRole.canCreateSign();
    }

    public boolean canSignFile() {
        return getGroupObject().isESignEnabled()
                && userRole.canSignFile();
    }

    public boolean canCreateWhiteboard() {
        return userRole.canCreateWhiteboard();
    }

    public boolean canAddSpotComment() {
        return userRole.canAddSpotComment();
    }

    /**
     * Looks up the guest role on the default-domain group asynchronously and returns at once. It
     * does nothing when groupManager is null, and listeners are not notified when the role is
     * replaced.
     */
    public void retrieveGuestRole() {
        if (groupManager == null) {
            return;
        }
        groupManager.getGroupObjectWithDefaultDomain(new Interactor.Callback<GroupObject>() {
            @Override
            public void onCompleted(GroupObject groupObject) {
                userRole = groupObject.getGuestUserRole();
                if (userRole == null) {
                    // no guest role: fall back to the current user's role
                    userRole = profileInteractor.getUserRole();
                }
            }

            @Override
            public void onError(int err, String msg) {
                // On a failed lookup, the user's own role from the profile interactor is kept.
                userRole = profileInteractor.getUserRole();
            }
        });
    }

    public boolean isIdleAlertEnable() {
        return groupObject.isIdleAlertEnable();
    }

    public boolean canAccessBusinessDirectory() {
        return userRole.canAccessBusinessDirectory();
    }

    public boolean canViewAllClients() {
        return userRole.canViewAllClients();
    }

    public boolean isContentLibraryEnable() {
        return getGroupObject().isContentLibraryEnable();
    }

    public boolean isActionLibraryEnabled() {
        return getGroupObject().isActionLibraryEnabled();
    }

    /**
     * Both this and isTransactionTodoEnabled return true regardless of group or role.
     */
    public boolean canEditActionByInternal() {
        return true;
    }

    public boolean isTransactionTodoEnabled() {
        return true;
    }

    /**
     * All three conditions must hold: the group allows sharing meet recordings, the role may
     * download and share them, and copy-to is enabled.
     */
    public boolean canDownloadAndShareMeetRecord() {
        return getGroupObject().canShareMeetRecord() &&
                userRole.canDownloadAndShareMeetRecord()
                && getGroupObject().isCopyToEnabled(); //Enable Copy to flag in org is also responsible for download permission
    }

}
