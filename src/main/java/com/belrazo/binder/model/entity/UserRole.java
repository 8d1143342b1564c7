/*
 * Turns a server privileges payload into an immutable UserRole whose boolean query methods report
 * what the current user may do. from() splits the payload into chat, meet, relation, file, routing
 * and contact sections. It substitutes one empty object for any section that is absent, then reads
 * each flag through readBool, which falls back to a per-flag default when the key is missing. Some
 * defaults follow the isDefault argument and others are fixed at true or false. The nested holder
 * classes only carry the values, and most query methods return one field of one holder.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.isdk.protocol.JsonResponseData;

import org.json.JSONObject;

public final class UserRole {
    /**
     * Read from the payload's own "is_default" key, which is true when absent, not copied from the
     * isDefault argument of from(). That argument only picks fallback values, so the two can
     * differ.
     */
    private final boolean defaultRole;
    /**
     * Layout selector: 0 means timeline and 1 means dashboard. A parsed value outside those two,
     * such as 2, makes both showTimeline() and showDashboard() return false.
     */
    private final int template;

    /**
     * When the role is built by from(), none of these holders is null, because every missing
     * section is replaced by an empty object and still yields a holder filled with defaults.
     */
    private final ConversationPrivilege conversationPrivilege;
    private final MeetPrivilege meetPrivilege;
    private final RelationPrivilege relationPrivilege;
    private final FilePrivilege filePrivilege;
    private final RoutingPrivilege routingPrivilege;
    private final ContactPrivilege contactPrivilege;

    public boolean isDefault() {
        return defaultRole;
    }

    public boolean showTimeline() {
        // Example: from(null, true) leaves template at 0, so this returns true. from(null, false)
        // sets template to 1, so this returns false and showDashboard() returns true.
        return template == 0;
    }

    public boolean showDashboard() {
        return template == 1;
    }

    public boolean canCreateConversation() {
        // Backed by the chat key "can_start_chat", which falls back to the isDefault argument of
        // from() when absent.
        return conversationPrivilege.canCreate;
    }

    public boolean canInviteContactFromConversation() {
        // Backed by "can_invite_from_contact" in the chat section; when the key is absent it
        // follows isDefault.
        return conversationPrivilege.canInviteFromContact;
    }

    public boolean canOwnerRemoveMember() {
        return conversationPrivilege.canOwnerRemoveMember;
    }

    /* instant meet */
    public boolean canStartMeet() {
        // Reads "can_start_instant_meet"; like every meet flag, it is true when the key is absent.
        return meetPrivilege.canStart;
    }

    /* schedule meet */
    public boolean canScheduleMeet() {
        return meetPrivilege.canSchedule;
    }

    /* Local user */
    public boolean canCreateRelation() {
        // Backed by "can_add_local_user" in the relation section, falling back to isDefault.
        return relationPrivilege.canCreate;
    }

    public boolean canSendChatMessage() {
        return conversationPrivilege.canSendMessage;
    }

    /* Show read receipt */
    public boolean isReadReceiptShown() {
        // Backed by "can_show_read_receipt", which falls back to isDefault rather than to a fixed
        // value.
        return conversationPrivilege.showReadReceipt;
    }

    public boolean canShareScreen() {
        return meetPrivilege.canShareScreen;
    }

    public boolean canTurnOnCamera() {
        return meetPrivilege.canTurnOnCamera;
    }

    public boolean canShareFile() {
        return meetPrivilege.canShareFile;
    }

    public boolean canAddFile() {
        return filePrivilege.canAddFile;
    }

    public boolean canRenameFile() {
        return filePrivilege.canRenameFile;
    }

    public boolean canMoveFile() {
        return filePrivilege.canMoveFile;
    }

    public boolean canCreateClip() {
        return filePrivilege.canCreateClip;
    }

    public boolean canShareExternally() {
        // Maps to "can_share_publiclink", one of the few file flags that falls back to false when
        // absent.
        return filePrivilege.canSharePublicLink;
    }

    public boolean canShareInternally() {
        return filePrivilege.canShareInternally;
    }

    public boolean canCreateFolder() {
        return filePrivilege.canCreateFolder;
    }

    public boolean canCreateNote() {
        return filePrivilege.canCreateNote;
    }

    public boolean canCreateLocation() {
        return filePrivilege.canCreateLocation;
    }

    public boolean canDownloadFile() {
        return filePrivilege.canDownloadFile;
    }

    public boolean canCreateSign() {
        // Maps to "can_create_sign", the only file flag whose fallback is the isDefault argument.
        // "can_sign_files", behind canSignFile(), falls back to true.
        return filePrivilege.canCreateSign;
    }

    public boolean canSignFile() {
        return filePrivilege.canSignFile;
    }

    public boolean canCreateWhiteboard() {
        return filePrivilege.canCreateWhiteboard;
    }

    public boolean canCreateTodo() {
        return filePrivilege.canCreateTodo;
    }

    public boolean canCreateApproval() {
        return filePrivilege.canCreateApproval;
    }

    public boolean canCreateAcknowledge() {
        return filePrivilege.canCreateAcknowledge;
    }

    public boolean canCreateFileRequest() {
        return filePrivilege.canCreateFileRequest;
    }

    public boolean canCreateMeetRequest() {
        return filePrivilege.canCreateMeetRequest;
    }

    public boolean canCreateForm() {
        return filePrivilege.canCreateForm;
    }

    public boolean canCreatePDFForm() { return filePrivilege.canCreatePdfForm; }

    public boolean canCreateLaunchWebApp() { return filePrivilege.canCreateLaunchWebApp; }

    public boolean canAddSpotComment() { return filePrivilege.canAddSpotComment; }

    public boolean canAcceptACD() {
        // Reads "can_accept_acd" from the routing section; it is true when absent.
        return routingPrivilege.canAcceptAcd;
    }

    /**
     * Contact section: "can_access_business_directory" falls back to true, while
     * "can_view_all_clients", behind canViewAllClients(), falls back to false.
     */
    public boolean canAccessBusinessDirectory() { return contactPrivilege.canAccessBusinessDirectory; }

    public boolean canViewAllClients() { return contactPrivilege.canViewAllClients; }

    public boolean canDownloadAndShareMeetRecord() { return meetPrivilege.canDownloadAndShareMeetRecord; }

    @Override
    public String toString() {
        // Debug text built from the default flag, the template, and the conversation, meet,
        // relation and file holders, each rendered by its own toString().
        return "UserRole{" +
                "mIsDefault=" + defaultRole +
                ", mTemplate=" + template +
                ", mConversationPrivilege=" + conversationPrivilege +
                ", mMeetPrivilege=" + meetPrivilege +
                ", mRelationPrivilege=" + relationPrivilege +
                ", mFilePrivilege=" + filePrivilege +
                '}';
    }

    /**
     * Private, so from() is the only way to create a role; the holders are stored as given,
     * without null checks.
     */
    private UserRole(boolean defaultRole, int template, ConversationPrivilege conversationPrivilege, MeetPrivilege meetPrivilege,
                     RelationPrivilege relationPrivilege, FilePrivilege filePrivilege, RoutingPrivilege routingPrivilege,
                     ContactPrivilege contactPrivilege) {
        this.defaultRole = defaultRole;
        this.template = template;

        this.conversationPrivilege = conversationPrivilege;
        this.meetPrivilege = meetPrivilege;
        this.relationPrivilege = relationPrivilege;
        this.filePrivilege = filePrivilege;
        this.routingPrivilege = routingPrivilege;
        this.contactPrivilege = contactPrivilege;
    }

    /**
     * Builds a role from the privileges payload, whose sections are looked up by key. A null
     * payload is treated as an empty one, so every flag gets its fallback. For example, from(null,
     * false) yields canCreateConversation() false, canSendChatMessage() true and showDashboard()
     * true.
     */
    public static UserRole from(JsonResponseData privileges, boolean isDefault) {
        // One empty wrapper serves as the fallback for the missing payload and for each missing
        // section; it is only read afterwards, so a single instance covers all of them.
        JsonResponseData EMPTY = new JsonResponseData(new JSONObject());
        if (privileges == null) {
            privileges = EMPTY;
        }

        // chat
        JsonResponseData chatPrivileges = privileges.dataWithKey("chat");
        // dataWithKey returns null when there is no "chat" object. Replacing that null with EMPTY
        // lets every chat flag fall back to its default instead of throwing a NullPointerException
        // on hasKey inside readBool.
        if (chatPrivileges == null) {
            chatPrivileges = EMPTY;
        }

        // meet
        JsonResponseData meetPrivileges = privileges.dataWithKey("meet");
        // Same fallback for the meet section, and likewise for each section below.
        if (meetPrivileges == null) {
            meetPrivileges = EMPTY;
        }

        // relation
        JsonResponseData relationPrivileges = privileges.dataWithKey("relation");
        if (relationPrivileges == null) {
            relationPrivileges = EMPTY;
        }

        // file
        JsonResponseData filePrivileges = privileges.dataWithKey("file");
        if (filePrivileges == null) {
            filePrivileges = EMPTY;
        }

        // routing
        JsonResponseData routingPrivileges = privileges.dataWithKey("routing");
        if (routingPrivileges == null) {
            routingPrivileges = EMPTY;
        }

        // contact
        JsonResponseData supportContactPrivileges = privileges.dataWithKey("contact");
        if (supportContactPrivileges == null) {
            supportContactPrivileges = EMPTY;
        }

        // Arguments follow the ConversationPrivilege constructor order. Starting chats, inviting
        // from contacts and showing read receipts follow isDefault. Invite by email is false;
        // sending messages and owner removal are true. Example: with no chat section and isDefault
        // false, canCreateConversation() is false but canSendChatMessage() is true.
        ConversationPrivilege conversationPrivilege = new ConversationPrivilege(readBool(
                chatPrivileges, "can_start_chat", isDefault), readBool(
                chatPrivileges, "can_invite_from_contact", isDefault),
                readBool(chatPrivileges, "can_invite_by_email", false),
                readBool(chatPrivileges, "can_send_message", true),
                readBool(chatPrivileges, "can_show_read_receipt", isDefault),
                readBool(chatPrivileges, "can_owner_remove_member", true));

        // Every meet flag falls back to true, so an absent meet section allows all meet actions.
        MeetPrivilege meetPrivilege = new MeetPrivilege(readBool(meetPrivileges,
                "can_start_instant_meet", true), readBool(meetPrivileges,
                "can_schedule_meet", true), readBool(meetPrivileges,
                "can_share_screen", true), readBool(meetPrivileges,
                "can_share_file", true), readBool(meetPrivileges,
                "can_turn_on_camera", true),
                readBool(meetPrivileges, "can_download_and_share_meeting_recording", true));

        // Local-user creation falls back to isDefault.
        RelationPrivilege relationPrivilege = new RelationPrivilege(readBool(
                relationPrivileges, "can_add_local_user", isDefault));

        // Arguments are positional and must match the FilePrivilege constructor, whose order
        // differs from the field order: rename, move and PDF form come last, after spot comment.
        // Fallbacks are true except public link (false) and sign creation (isDefault). Since all
        // arguments are booleans, swapping two entries compiles and silently moves one flag's
        // value into another getter.
        FilePrivilege filePrivilege = new FilePrivilege(readBool(filePrivileges,
                "can_add_file", true), readBool(filePrivileges,
                "can_create_clip", true), readBool(filePrivileges,
                "can_share_publiclink", false), readBool(filePrivileges,
                "can_share_internally", true), readBool(filePrivileges,
                "can_create_folder", true), readBool(filePrivileges,
                "can_create_note", true), readBool(filePrivileges,
                "can_create_sign", isDefault), readBool(filePrivileges,
                "can_sign_files", true), readBool(filePrivileges,
                "can_create_location", true), readBool(filePrivileges,
                "can_download_file", true), readBool(filePrivileges,
                "can_create_whiteboard", true), readBool(filePrivileges,
                "can_create_todo", true), readBool(filePrivileges,
                "can_create_approval", true), readBool(filePrivileges,
                "can_create_acknowledge", true), readBool(filePrivileges,
                "can_create_file_request", true), readBool(filePrivileges,
                "can_create_meet_request", true), readBool(filePrivileges,
                "can_create_form", true), readBool(filePrivileges,
                "can_create_launch_web_app", true), readBool(filePrivileges,
                "can_add_spot_comment", true), readBool(filePrivileges,
                "can_rename_file", true), readBool(filePrivileges,
                "can_move_file", true), readBool(filePrivileges,
                "can_create_pdf_form", true));

        // Accepting routed work falls back to true.
        RoutingPrivilege routingPrivilege = new RoutingPrivilege(readBool(
                routingPrivileges, "can_accept_acd", true)
        );

        // Directory access falls back to true; viewing all clients falls back to false.
        ContactPrivilege contactPrivilege = new ContactPrivilege(
                readBool(supportContactPrivileges, "can_access_business_directory", true),
                readBool(supportContactPrivileges, "can_view_all_clients", false));

        // The template falls back to 0 for a default role and 1 otherwise, and a "template" key
        // overrides it. Example: isDefault true with "template":"1" gives 1, so showDashboard() is
        // true.
        int template = isDefault ? 0 : 1;
        if (privileges.hasKey("template")) {
            String strTemp = privileges.stringValueWithKey("template");
            // TextUtils.isEmpty is true for null or a zero-length string, in which case the
            // fallback is kept. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which from() does not catch.
            if (!TextUtils.isEmpty(strTemp)) {
                template = Integer.parseInt(strTemp);
            }
        }

        // The stored default flag comes from "is_default" in the payload, true when absent,
        // regardless of the isDefault argument.
        return new UserRole(readBool(privileges
                , "is_default"
                , true), template, conversationPrivilege, meetPrivilege,
                relationPrivilege, filePrivilege, routingPrivilege, contactPrivilege);

    }

    /**
     * Presence is checked with hasKey, so whatever boolValueWithKey returns for a present key is
     * used, even false. Only an absent key yields defaultValue.
     */
    private static boolean readBool(@NonNull JsonResponseData result,
                                    @NonNull String key,
                                    boolean defaultValue) {
        if (result.hasKey(key)) {
            return result.boolValueWithKey(key);
        }
        return defaultValue;
    }

    /**
     * Chat flags. The constructor parameters are in the same order as the fields, and from()
     * passes them positionally.
     */
    private static final class ConversationPrivilege {
        final boolean canCreate;
        final boolean canInviteFromContact;
        final boolean canInviteByEmail;
        final boolean canSendMessage;
        final boolean showReadReceipt;
        final boolean canOwnerRemoveMember;

        ConversationPrivilege(boolean canCreate,
                              boolean canInviteFromContact,
                              boolean canInviteByEmail,
                              boolean canSendMessage,
                              boolean showReadReceipt,
                              boolean canOwnerRemoveMember) {
            this.canCreate = canCreate;
            this.canInviteFromContact = canInviteFromContact;
            this.canInviteByEmail = canInviteByEmail;
            this.canSendMessage = canSendMessage;
            this.showReadReceipt = showReadReceipt;
            this.canOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{" +
                    "mCanCreate=" + canCreate +
                    ", mCanInviteFromContact=" + canInviteFromContact +
                    ", mCanInviteByEmail=" + canInviteByEmail +
                    ", mCanSendMessage=" + canSendMessage +
                    ", mShowReadReceipt=" + showReadReceipt +
                    ", mCanOwnerRemoveMember=" + canOwnerRemoveMember +
                    '}';
        }
    }

    /**
     * Meet flags, all of which from() defaults to true; the last one covers downloading and
     * sharing meeting recordings.
     */
    private static final class MeetPrivilege {
        final boolean canStart;
        final boolean canSchedule;

        final boolean canShareScreen;
        final boolean canShareFile;
        final boolean canTurnOnCamera;
        final boolean canDownloadAndShareMeetRecord;

        MeetPrivilege(boolean canStart, boolean canSchedule,
                      boolean canShareScreen, boolean canShareFile,
                      boolean canTurnOnCamera,
                      boolean canDownloadAndShareMeetRecord) {
            this.canStart = canStart;
            this.canSchedule = canSchedule;

            this.canShareScreen = canShareScreen;
            this.canShareFile = canShareFile;
            this.canTurnOnCamera = canTurnOnCamera;
            this.canDownloadAndShareMeetRecord = canDownloadAndShareMeetRecord;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{" +
                    "mCanStart=" + canStart +
                    ", mCanSchedule=" + canSchedule +
                    ", mCanShareScreen=" + canShareScreen +
                    ", mCanShareFile=" + canShareFile +
                    ", mCanTurnOnCamera=" + canTurnOnCamera +
                    ", mCanDownloadAndShareMeetRecord=" + canDownloadAndShareMeetRecord +
                    '}';
        }
    }

    /**
     * Single relation flag, read from "can_add_local_user".
     */
    private static final class RelationPrivilege {
        final boolean canCreate;

        RelationPrivilege(boolean canCreate) {
            this.canCreate = canCreate;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{" +
                    "mCanCreate=" + canCreate +
                    '}';
        }
    }

    /**
     * File flags. The constructor takes canCreatePDFForm as its last parameter, after rename and
     * move, although the field sits beside canCreateForm. A new flag must be added to the
     * constructor and to from() in matching positions.
     */
    private static final class FilePrivilege {
        final boolean canAddFile;
        final boolean canCreateClip;
        final boolean canSharePublicLink;
        final boolean canShareInternally;

        final boolean canCreateFolder;
        final boolean canCreateNote;
        final boolean canCreateSign;
        final boolean canSignFile;

        final boolean canCreateLocation;
        final boolean canDownloadFile;
        final boolean canCreateWhiteboard;
        final boolean canCreateTodo;
        final boolean canCreateApproval;
        final boolean canCreateAcknowledge;
        final boolean canCreateFileRequest;
        final boolean canCreateMeetRequest;

        final boolean canCreateForm;
        final boolean canCreatePdfForm;
        final boolean canCreateLaunchWebApp;

        final boolean canAddSpotComment;

        final boolean canRenameFile;
        final boolean canMoveFile;

        /**
         * Plain positional assignment; from() passes values in exactly this parameter order.
         */
        FilePrivilege(boolean canAddFile, boolean canCreateClip,
                      boolean canSharePublicLink, boolean canShareInternally,
                      boolean canCreateFolder, boolean canCreateNote,
                      boolean canCreateSign, boolean canSignFile,
                      boolean canCreateLocation, boolean canDownloadFile,
                      boolean canCreateWhiteboard, boolean canCreateTodo,
                      boolean canCreateApproval, boolean canCreateAcknowledge,
                      boolean canCreateFileRequest, boolean canCreateMeetRequest,
                      boolean canCreateForm, boolean canCreateLaunchWebApp,
                      boolean canAddSpotComment,
                      boolean canRenameFile, boolean canMoveFile, boolean canCreatePDFForm) {
            this.canAddFile = canAddFile;
            this.canCreateClip = canCreateClip;
            this.canSharePublicLink = canSharePublicLink;
            this.canShareInternally = canShareInternally;

            this.canCreateFolder = canCreateFolder;
            this.canCreateNote = canCreateNote;
            this.canCreateSign = canCreateSign;
            this.canSignFile = canSignFile;

            this.canCreateLocation = canCreateLocation;
            this.canDownloadFile = canDownloadFile;
            this.canCreateWhiteboard = canCreateWhiteboard;
            this.canCreateTodo = canCreateTodo;
            this.canCreateApproval = canCreateApproval;
            this.canCreateAcknowledge = canCreateAcknowledge;
            this.canCreateFileRequest = canCreateFileRequest;
            this.canCreateMeetRequest = canCreateMeetRequest;

            this.canCreateForm = canCreateForm;
            this.canCreateLaunchWebApp = canCreateLaunchWebApp;

            this.canAddSpotComment = canAddSpotComment;

            this.canRenameFile = canRenameFile;
            this.canMoveFile = canMoveFile;
            this.canCreatePdfForm = canCreatePDFForm;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer("FilePrivilege{");
            sb.append("mCanAddFile=").append(canAddFile);
            sb.append(", mCanCreateClip=").append(canCreateClip);
            sb.append(", mCanSharePublicLink=").append(canSharePublicLink);
            sb.append(", mCanShareInternally=").append(canShareInternally);
            sb.append(", mCanCreateFolder=").append(canCreateFolder);
            sb.append(", mCanCreateNote=").append(canCreateNote);
            sb.append(", mCanCreateSign=").append(canCreateSign);
            sb.append(", mCanSignFile=").append(canSignFile);
            sb.append(", mCanCreateLocation=").append(canCreateLocation);
            sb.append(", mCanDownloadFile=").append(canDownloadFile);
            sb.append(", mCanCreateWhiteboard").append(canCreateWhiteboard);
            sb.append(", mCanCreateTodo").append(canCreateTodo);
            sb.append(", mCanCreateApproval").append(canCreateApproval);
            sb.append(", mCanCreateAcknowledge").append(canCreateAcknowledge);
            sb.append(", mCanCreateFileRequest").append(canCreateFileRequest);
            sb.append(", mCanCreateMeetRequest").append(canCreateMeetRequest);
            sb.append(", mCanCreateForm").append(canCreateForm);
            sb.append(", mCanCreateLaunchWebApp").append(canCreateLaunchWebApp);
            sb.append(", mCanAddSpotComment").append(canAddSpotComment);
            sb.append(", mCanCreatePDFForm").append(canCreatePdfForm);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Holds only the routing flag "can_accept_acd".
     */
    private static final class RoutingPrivilege {
        final boolean canAcceptAcd;
        RoutingPrivilege(boolean canAcceptAcd) {
            this.canAcceptAcd = canAcceptAcd;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + canAcceptAcd +
                    '}';
        }
    }

    /**
     * Contact flags for directory access and client visibility.
     */
    private static final class ContactPrivilege {
        final boolean canAccessBusinessDirectory;
        final boolean canViewAllClients;

        ContactPrivilege(boolean canAccessBusinessDirectory, boolean canViewAllClients) {
            this.canAccessBusinessDirectory = canAccessBusinessDirectory;
            this.canViewAllClients = canViewAllClients;
        }

        @Override
        public String toString() {
            return "ContactPrivilege{" +
                    "canAccessBusinessDirectory=" + canAccessBusinessDirectory +
                    '}';
        }
    }
}
