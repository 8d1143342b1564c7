/*
 * Holds the shared codes that the rest of the program exchanges: string keys and tags, integer
 * type and status codes, and a few enums, grouped into nested holder classes by subject. Every
 * field outside the enums is public static final and set from a literal, so Java treats it as a
 * compile-time constant and copies its value into each class that reads it. A changed value
 * therefore reaches those callers only after they are recompiled. The three enums with explicit
 * integer codes each offer a reverse lookup that scans values() and falls back to a fixed member
 * when no code matches. Several holders reuse the same numbers with different meanings, so a code
 * only means something within its own holder.
 */
package com.belrazo.binder.model;

/**
 * Declared final, so it cannot be subclassed; no code here creates an instance, and the class acts
 * only as a namespace for the top-level keys and the nested holders.
 */
public final class Constants {
	/**
	 * Java string equality is case-sensitive, so these keys match only when the exact text is
	 * used; for example TAG_API_GENERIC_CHANNEL mixes cases after its prefix while
	 * TAG_API_QUICK_LINK_CHANNEL is all upper case. Refer to the fields rather than retyping the
	 * text.
	 */
	public static final String TAG_GEOTAGGING = "Geotagging";
	public static final String EMPTY_STRING = "";
	public static final String UTF8 = "UTF8";
	public static final String TAG_API_CALL_FLAG = "API_MXCallFlag";
    public static final String TAG_API_REOPEN = "API_REOPEN";
    public static final String TAG_API_GENERIC_CHANNEL = "API_Is_Generic_Channel";
    public static final String TAG_API_QUICK_LINK_CHANNEL = "API_IS_QUICK_LINK";
    /**
     * These two constants lack the TAG_ prefix in their names, but their values still begin with
     * "API_" like the tag keys above.
     */
    public static final String BELRAZO_SOCIAL_SUSPENDED = "API_BELRAZO_SOCIAL_SUSPENDED";
    public static final String BELRAZO_ACD_LEAVE_MESSAGE = "API_Is_ACD_Leave_Message";
	/**
	 * Unlike the other keys, this value ends in an underscore; if it is ever changed, keep that
	 * last character, or any key formed by appending text to it would run together.
	 */
	public static final String MX_INBOX_TIP_SHOWN_FLAG = "MXInboxTipShownFlag_";
	public static final String AI_ASSISTANT_RESPONSE_STATUS = "ai_assistant_response_status";
    public static final String USER_TAG_DEF_NOTIFICATION_SETTINGS = "default_notification_settings";
    public static final int MAX_FLOW_STEP_LENGTH = 200;

    /**
     * Each action value is the same text as its constant name, so an action received as a string
     * can be matched with equals against these fields.
     */
    public static final class PreparerAgentActionType {
        public static final String SET_TITLE = "SET_TITLE";
        public static final String SET_DESCRIPTION = "SET_DESCRIPTION";
        public static final String ADD_ATTACHMENTS = "ADD_ATTACHMENTS";
        public static final String REPLACE_ESIGN_DOC = "REPLACE_ESIGN_DOC";
        public static final String PREFILL_FORM = "PREFILL_FORM";
	}

    /**
     * Codes step by ten from 0. CHAT_AGENT to FORM_AGENT use the same numbers 10 to 40 as
     * UserSubType, so 20 is the prepare agent in both holders, while UNSPECIFIED (0) exists only
     * here.
     */
    public final static class AgentType {
        public static final int UNSPECIFIED = 0;
        public static final int CHAT_AGENT = 10;
        public static final int PREPARE_AGENT = 20;
        public static final int REVIEW_AGENT = 30;
        public static final int FORM_AGENT = 40;
    }

    /**
     * NONE is 0, the default value of an int field that was never set, so an uninitialised trigger
     * type reads as no trigger.
     */
    public final static class WorkflowTriggerType {
        public static final int WORKFLOW_TRIGGER_TYPE_NONE = 0;
        public static final int WORKFLOW_TRIGGER_TYPE_WEBHOOK = 10;
        public static final int WORKFLOW_TRIGGER_TYPE_APPS = 20;
    }

    /**
     * Pairs each member with an integer code that is independent of its ordinal: GUEST has ordinal
     * 0 and code 0, but ALL has ordinal 1 and code 10, so code and ordinal must not be used in
     * place of each other.
     */
    public enum WaitingRoomAudience {
        WAITING_ROOM_AUDIENCE_GUEST(0),
        WAITING_ROOM_AUDIENCE_ALL(10);

        /**
         * Set once in the constructor and final, so each member's code is fixed for the life of
         * the program.
         */
        private final int intValue;
        WaitingRoomAudience(int intValue) { this.intValue = intValue; }

        /**
         * Scans the members in declaration order and returns the first whose code equals the
         * argument. intValueOf(10) returns WAITING_ROOM_AUDIENCE_ALL; intValueOf(5) or
         * intValueOf(-1) matches nothing and returns WAITING_ROOM_AUDIENCE_GUEST, so the result is
         * never null.
         */
        public static WaitingRoomAudience intValueOf(int value) {
            for (WaitingRoomAudience audience : values()) {
                if (audience.getIntValue() == value) {
                    return audience;
                }
            }
            // The fallback means an unknown code cannot be told apart from a real code 0 once
            // converted; a caller that must reject bad input has to check the number before
            // calling.
            return WAITING_ROOM_AUDIENCE_GUEST;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    /**
     * The values differ from the constant names in case and spelling: EXTERNAL_URL is
     * "externalurl" with no underscore, and the other is mixed case. Build comparisons from these
     * fields, never from the names.
     */
    public final static class AWaitActionEventType {
        public static final String WAITSHADOWFLOW = "waitShadowflow";
        public static final String EXTERNAL_URL = "externalurl";
    }

    /**
     * Codes step by ten from INVALID at 0. The first four values equal those of BinderFeedStatus
     * (0, 10, 20, 30 for invalid, pending, approved, denied), while JOINED at 40 exists only here.
     */
    public final static class RequestingUserStatus {

        /**
         * The private constructor stops code outside this class from creating an instance; most
         * holders below repeat the same empty private constructor.
         */
        private RequestingUserStatus() {

        }

        public static final int INVALID = 0;
        public static final int PENDING = 10;
        public static final int APPROVED = 20;
        public static final int DENIED = 30;
        public static final int JOINED = 40;
    }

    /**
     * Lower-case values; equals is case-sensitive, so an upper-case "EMAIL" would not match.
     */
    public final static class VerificationCodeType {

        private VerificationCodeType() {

        }

        public static final String EMAIL = "email";
        public static final String SMS = "sms";
    }

    /**
     * Field flags packed into one int; unlike the enumerated codes elsewhere in this file, several
     * may be set at once.
     */
    public final static class SIGN_FIELD_FLAGS_TYPE {

        private SIGN_FIELD_FLAGS_TYPE() {

        }

        /**
         * Each flag is a distinct power of two, so flags combine with | and are tested with &.
         * Example: READONLY | REQUIRED is 1 | 2 = 3, and (3 & SIGN_FIELD_FLAG_NO_EXPORT) is 3 & 4
         * = 0, so NO_EXPORT is off.
         */
        public static final int SIGN_FIELD_FLAG_READONLY = 1;
        public static final int SIGN_FIELD_FLAG_REQUIRED = 2;
        public static final int SIGN_FIELD_FLAG_NO_EXPORT = 4;
        /**
         * The flags jump here from bit 2 (value 4) to bit 12 (0x1000 = 4096) and then take one bit
         * each up to bit 19 (0x80000 = 524288). Bits 3 to 11 have no constant; a new flag must
         * take a bit that no other field here uses, never the next decimal number.
         */
        public static final int SIGN_FIELD_FLAG_TEXT_FIELD_MULTILINE = 0x1000;
        public static final int SIGN_FIELD_FLAG_TEXT_FIELD_PASSWORD = 0x2000;
        public static final int SIGN_FIELD_FLAG_BUTTON_NO_TOGGLE_TO_OFF = 0x4000;
        public static final int SIGN_FIELD_FLAG_BUTTON_RADIO = 0x8000;
        /**
         * 0x10000 is 65536 and the highest flag, 0x80000, is 524288; all sit far below the int
         * sign bit, so combining them never yields a negative number.
         */
        public static final int SIGN_FIELD_FLAG_BUTTON_PUSH_BUTTON = 0x10000;
        public static final int SIGN_FIELD_FLAG_CHOICE_FIELD_IS_COMBO = 0x20000;
        public static final int SIGN_FIELD_FLAG_CHOICE_FIELD_EDITABLE = 0x40000;
        public static final int SIGN_FIELD_FLAG_CHOICE_FIELD_SORTED = 0x80000;
    }

    /**
     * Values are capitalised words and must be matched with exactly this case.
     */
    public final static class IntegrationAppID {

        private IntegrationAppID() {

        }

        public static final String JUMIO = "Jumio";
        public static final String INTEGRATION = "Integration";
    }

    public final static class CustomActionType {

        private CustomActionType() {

        }

        /**
         * The value repeats the constant name exactly.
         */
        public static final String MANUAL_COMPLETE_ACTION = "MANUAL_COMPLETE_ACTION";
    }

    /**
     * The values are written in PascalCase, unlike the upper-case constant names, so the text
     * cannot be derived from the name.
     */
    public final static class IntegrationsSubfolderVariableType {

        private IntegrationsSubfolderVariableType() {

        }

        public static final String FLOW_CONVERSATION_NAME = "FlowConversationName";
        public static final String FLOW_START_DATE = "FlowStartDate";
        public static final String STEP_TITLE = "StepTitle";
        public static final String STEP_DESCRIPTION = "StepDescription";
        public static final String AUTOMATION_ROLE_EMAIL = "AutomationRoleEmail";
    }

    public final static class StepGroupCompletionType {

        private StepGroupCompletionType() {

        }

        /**
         * ALL is 0, the default of an unset int, so a completion type that was never assigned
         * reads as requiring all steps rather than one or a majority.
         */
        public static final int STEP_GROUP_COMPLETION_TYPE_ALL = 0;
        public static final int STEP_GROUP_COMPLETION_TYPE_ONE = 10;
        public static final int STEP_GROUP_COMPLETION_TYPE_MAJORITY = 20;
    }

    /**
     * Lower-case words; compare MeetAutoRecordingState, whose values are digit strings instead.
     */
    public final static class VendorAutoRecordingType {

        private VendorAutoRecordingType() {

        }

        public static final String NONE = "none";
        public static final String LOCAL = "local";
        public static final String CLOUD = "cloud";
    }

    public final static class VendorServiceType {

        private VendorServiceType() {

        }

        /**
         * DEFAULT to MSTEAM are consecutive (0 to 3) and OTHER jumps to 20, so 4 to 19 carry no
         * meaning here.
         */
        public static final int SERVICE_DEFAULT = 0;
        public static final int SERVICE_ZOOM = 1;
        public static final int SERVICE_OFFLINE = 2;
        public static final int SERVICE_MSTEAM = 3;
        public static final int SERVICE_OTHER = 20;
    }

    /**
     * Each string equals the name of a VendorServiceType constant: DEFAULT is "SERVICE_DEFAULT"
     * for code 0, ZOOM "SERVICE_ZOOM" for 1, and so on. None matches SERVICE_OTHER (20). MSTEAM is
     * declared before OFFLINE here but after it in the int holder, so pair the two holders by
     * name, not by position.
     */
    public final static class SessionServiceType {

        private SessionServiceType() {

        }

        public static final String DEFAULT = "SERVICE_DEFAULT";
        public static final String ZOOM = "SERVICE_ZOOM";
        public static final String MSTEAM = "SERVICE_MSTEAM";
        public static final String OFFLINE = "SERVICE_OFFLINE";
    }

    /**
     * Fourteen lower-case values. "transaction" is a prefix of "transaction_todo" and "form" a
     * suffix of "pdf_form", so a startsWith or endsWith test would match two types; compare whole
     * strings with equals.
     */
    public final static class FeedReassignObjectType {

        private FeedReassignObjectType() {

        }

        public static final String FEED_REASSIGN_OBJECT_TYPE_TODO = "todo";
        public static final String FEED_REASSIGN_OBJECT_TYPE_SIGNATURE = "signature";
        public static final String FEED_REASSIGN_OBJECT_TYPE_APPROVAL = "approval";
        public static final String FEED_REASSIGN_OBJECT_TYPE_ACKNOWLEDGE = "acknowledge";
        public static final String FEED_REASSIGN_OBJECT_TYPE_FILE_REQUEST = "file_request";
        public static final String FEED_REASSIGN_OBJECT_TYPE_MEET_REQUEST = "meet_request";
        public static final String FEED_REASSIGN_OBJECT_TYPE_FORM = "form";
        public static final String FEED_REASSIGN_OBJECT_TYPE_PDF_FORM = "pdf_form";
        public static final String FEED_REASSIGN_OBJECT_TYPE_LAUNCH_WEB_APP = "launch_web_app";
        public static final String FEED_REASSIGN_OBJECT_TYPE_TRANSACTION = "transaction";
        public static final String FEED_REASSIGN_OBJECT_TYPE_WORKFLOWSTEP = "workflow_step";
        public static final String FEED_REASSIGN_OBJECT_TYPE_INTEGRATION = "integration";
        public static final String FEED_REASSIGN_OBJECT_TYPE_TRANSACTION_TODO = "transaction_todo";
        public static final String FEED_REASSIGN_OBJECT_TYPE_DECISION = "decision";
    }

    /**
     * The constant names carry an E_WORKFLOW_UPDATE_FEED_ACTION_ prefix, but the values are only
     * the short action word.
     */
    public final static class WorkflowUpdateFeedType {

        private WorkflowUpdateFeedType() {

        }

        public static final String E_WORKFLOW_UPDATE_FEED_ACTION_ADD_STEP = "ADD_STEP";
        public static final String E_WORKFLOW_UPDATE_FEED_ACTION_UPDATE_STEP = "UPDATE_STEP";
        public static final String E_WORKFLOW_UPDATE_FEED_ACTION_DELETE_STEP = "DELETE_STEP";
    }

    /**
     * The stored codes are 0, 1 and 3; no member has code 2, and CREATION_TIME has ordinal 2 but
     * code 3.
     */
    public enum ActionsSortType {
        ALPHABETICALLY(0), DUE_DATE(1), CREATION_TIME(3);

        /**
         * The code used by getTypeByIndex and getIndex, not the ordinal; it is assigned only in
         * the constructor.
         */
        private int index;

        ActionsSortType(int index) {
            this.index = index;
        }

        /**
         * Scans the members and returns the one whose code equals the argument. getTypeByIndex(1)
         * gives DUE_DATE. getTypeByIndex(2) matches nothing and falls back to CREATION_TIME, whose
         * getIndex is 3, so a code of 2 does not survive a round trip.
         */
        public static ActionsSortType getTypeByIndex(int index) {
            for (ActionsSortType type : values()) {
                if (type.index == index) {
                    return type;
                }
            }
            // Any unmatched code, including negative ones, becomes CREATION_TIME, so the method
            // never returns null.
            return CREATION_TIME;
        }

        public int getIndex() {
            return index;
        }
    }

    public final static class DueTimeFrameType {

        /**
         * DAYS and WEEKS step by ten from 0, then FIXED and BEFORE_BOARD_DUE jump to 100 and 200.
         * DAYS is the value an unset int takes.
         */
        public static final int DUE_TIME_FRAME_DAYS = 0;
        public static final int DUE_TIME_FRAME_WEEKS = 10;
        public static final int DUE_TIME_FRAME_FIXED = 100;
        public static final int DUE_TIME_FRAME_BEFORE_BOARD_DUE = 200;
    }

    public final static class PropertyType {

        private PropertyType() {

        }

        /**
         * INVALID is 0, so an unset property type is recognisable as invalid rather than as a list
         * or text.
         */
        public static final int PROPERTY_TYPE_INVALID = 0;
        public static final int PROPERTY_TYPE_LIST = 10;
        public static final int PROPERTY_TYPE_TEXT = 20;
    }

    public final static class BoardReferenceType {

        private BoardReferenceType() {

        }

        /**
         * ATTACHMENT is 0, the default of an unset int, and SUPPORT_FILE sits at 5 between the
         * tens; codes from 1 to 4 and 6 to 9 are free.
         */
        public static final int REFERENCE_TYPE_ATTACHMENT = 0;
        public static final int REFERENCE_TYPE_SUPPORT_FILE = 5;
        public static final int REFERENCE_TYPE_FILE_REPLY = 10;
        public static final int REFERENCE_TYPE_PDF_FORM_FILE = 20;
    }

    public final static class BoardType {

        private BoardType() {

        }

        /**
         * DEFAULT is 0 and the other types are spaced in hundreds up to AI at 1000; the gaps
         * between them hold no codes.
         */
        public static final int BOARD_TYPE_DEFAULT = 0;
        public static final int BOARD_TYPE_WORKFLOW = 100;
        public static final int BOARD_TYPE_WORKFLOW_TEMPLATE = 200;
        public static final int BOARD_TYPE_SCHEDULE = 500;
        public static final int BOARD_TYPE_WORKFLOW_TEMPLATE_FOLDER = 700;
        public static final int BOARD_TYPE_AI = 1000;
    }

    public final static class WorkflowStepType {

        private WorkflowStepType() {

        }

        public static final int WORKFLOW_STEP_TYPE_INVALID = 0;
        public static final int WORKFLOW_STEP_TYPE_AB = 2;
        public static final int WORKFLOW_STEP_TYPE_AUTOMATION = 3;
        public static final int WORKFLOW_STEP_TYPE_CB = 4;
        public static final int WORKFLOW_STEP_TYPE_SHADOW_FLOW = 5;

        public static final int WORKFLOW_STEP_TYPE_SEND_FILE = 10;
        public static final int WORKFLOW_STEP_TYPE_FORM_FILLING = 20;
        public static final int WORKFLOW_STEP_TYPE_FILE_REQUEST = 30;
        public static final int WORKFLOW_STEP_TYPE_MEET_REQUEST = 31;
        public static final int WORKFLOW_STEP_TYPE_APPROVAL = 40;
        public static final int WORKFLOW_STEP_TYPE_ACKNOWLEDGE = 41;
        public static final int WORKFLOW_STEP_TYPE_SIGNATURE = 50;
        public static final int WORKFLOW_STEP_TYPE_TODO = 60;
        public static final int WORKFLOW_STEP_TYPE_DOCSIGN = 70;
        /**
         * From 72 the codes run consecutively up to 77 instead of in tens, and 71 is unassigned,
         * so check this whole list before adding a code in this range.
         */
        public static final int WORKFLOW_STEP_TYPE_LAUNCH_WEB_APP = 72;
        public static final int WORKFLOW_STEP_TYPE_INTEGRATION = 73;
        public static final int WORKFLOW_STEP_TYPE_TODO_TRANSACTION = 74;
        public static final int WORKFLOW_STEP_TYPE_DECISION = 75;
        public static final int WORKFLOW_STEP_TYPE_AWAIT = 76;
        public static final int WORKFLOW_STEP_TYPE_PDF_FORM = 77;
    }

    public final static class WorkflowStepStatus {

        private WorkflowStepStatus() {

        }

        /**
         * READY is 6, between INITIAL (0) and STARTED (10). The codes 0, 10, 20, 30 and 40
         * reappear in WorkflowStatus under running, completed, canceled and faulted, but SKIPPED
         * (50) and PRECONDITION_NOT_MET (60) have no counterpart there.
         */
        public static final int WORKFLOW_STEP_STATUS_INITIAL = 0;
        public static final int WORKFLOW_STEP_STATUS_READY = 6;
        public static final int WORKFLOW_STEP_STATUS_STARTED = 10;
        public static final int WORKFLOW_STEP_STATUS_COMPLETED = 20;
        public static final int WORKFLOW_STEP_STATUS_CANCELED = 30;
        public static final int WORKFLOW_STEP_STATUS_FAULTED = 40;
        public static final int WORKFLOW_STEP_STATUS_SKIPPED = 50;
        public static final int WORKFLOW_STEP_STATUS_PRECONDITION_NOT_MET = 60;
    }

    public final static class WorkflowStatus {

        private WorkflowStatus() {

        }

        /**
         * INITIAL is 0, so a workflow status field never written reads as initial.
         */
        public static final int WORKFLOW_STATUS_INITIAL = 0;
        public static final int WORKFLOW_STATUS_RUNNING = 10;
        public static final int WORKFLOW_STATUS_COMPLETED = 20;
        public static final int WORKFLOW_STATUS_CANCELED = 30;
        public static final int WORKFLOW_STATUS_FAULTED = 40;
    }

    /**
     * Each value equals its constant name, and all four begin with "TRAM", which is itself a key
     * in UserNotificationLocKey; a prefix test for "TRAM" would match all five, so compare whole
     * strings.
     */
    public final static class UserExtendedNotificationLocKey {

        private UserExtendedNotificationLocKey() {

        }

        public static final String TRAM_FILE_REQUEST = "TRAM_FILE_REQUEST";
        public static final String TRAM_FILE_REQUEST_REVIEW = "TRAM_FILE_REQUEST_REVIEW";
        public static final String TRAM_APPROVAL = "TRAM_APPROVAL";
        public static final String TRAM_APPROVAL_REVIEW = "TRAM_APPROVAL_REVIEW";
    }

    /**
     * Short upper-case keys, each equal to its constant name. Many differ by a single letter
     * (TADM, TRADM, SADM and BADM), so a mistyped literal is likely to be another valid key; use
     * the fields instead of string literals.
     */
    public final static class UserNotificationLocKey {

        private UserNotificationLocKey() {

        }

        public static final String TASM = "TASM";
        public static final String TRPM = "TRPM";
        public static final String TDAM = "TDAM";
        public static final String TBDM = "TBDM";
        public static final String TADM = "TADM";

        public static final String SAM = "SAM";
        public static final String SHM = "SHM";
        public static final String SDAM = "SDAM";
        public static final String SBDM = "SBDM";
        public static final String SADM = "SADM";

        public static final String TRAM = "TRAM";
        public static final String TREM = "TREM";
        public static final String TRBDM = "TRBDM";
        public static final String TRADM = "TRADM";

        public static final String TRROM = "TRROM";

        public static final String UCASM = "UCASM";
        public static final String UCAIM = "UCAIM";
 
        public static final String GIM = "GIM";
        public static final String GAMM = "GAMM";
        public static final String BTOM = "BTOM";
        public static final String GMGM = "GMGM";
        public static final String MTOM = "MTOM";
        public static final String MBM = "MBM";

        public static final String BIRMM = "BIRMM";
        public static final String BORMM = "BORMM";
        public static final String BARM = "BARM";
        
        public static final String TPRM = "TPRM";
        public static final String SPRM = "SPRM";
        public static final String TRPRM = "TRPRM";

        public static final String BBDM = "BBDM";
        public static final String BDAM = "BDAM";
        public static final String BADM = "BADM";
    }

    public final static class SignatureStyle {

        private SignatureStyle() {

        }
        /**
         * NONE is 0, the value an unset int takes.
         */
        public static final int SIGNATURE_STYLE_NONE = 0;
        public static final int SIGNATURE_STYLE_PRESELECTED = 10;
        public static final int SIGNATURE_STYLE_DRAWN_ON_DEVICE = 20;
    }

    public final static class RSVPStatus {

        private RSVPStatus() {

        }

        /**
         * NEEDS_ACTION is 0, so an RSVP status never written reads as still awaiting a reply
         * rather than as accepted or declined.
         */
        public static final int RSVP_NEEDS_ACTION = 0;
        public static final int RSVP_ACCEPTED = 10;
        public static final int RSVP_DECLINED = 20;
        public static final int RSVP_TENTATIVE = 30;
    }

    public final static class TodoControlsType {

        private TodoControlsType() {

        }

        /**
         * Codes start at 1, so 0, the default of an unset int, matches no controls type here.
         */
        public static final int CONTROLS_TYPE_EDITOR = 1;
        public static final int CONTROLS_TYPE_COMPLETABLE = 2;
    }

    public final static class BoardEditorType {

        private BoardEditorType() {

        }

        /**
         * ALL is 0, so an editor type that was never set reads as allowing all editors.
         */
        public static final int EDITOR_TYPE_ALL = 0;
        public static final int EDITOR_TYPE_INTERNAL_ONLY = 10;
        public static final int EDITOR_TYPE_ASSIGNEE_ONLY = 20;
    }

    public final static class RecurringMeetSaveType {

        private RecurringMeetSaveType() {

        }

        /**
         * Codes start at 10, so 0 is not a valid save type.
         */
        public static final int TYPE_THIS_MEET = 10;
        public static final int TYPE_THIS_AND_FOLLOWING_MEET = 20;
        public static final int TYPE_ALL_MEET = 30;
    }

    public final static class GroupSubscriptionStatus {

        private GroupSubscriptionStatus() {

        }

        /**
         * TRIAL is 0 and the other states step in hundreds, so an unset subscription status reads
         * as trial.
         */
        public static final int GROUP_TRIAL_SUBSCRIPTION = 0;
        public static final int GROUP_NORMAL_SUBSCRIPTION = 100;
        public static final int GROUP_CANCELED_SUBSCRIPTION = 200;
        public static final int GROUP_EXPIRED_SUBSCRIPTION = 300;
        public static final int GROUP_DISABLED_SUBSCRIPTION = 400;
    }

    public final static class RichTextFormat {

        private RichTextFormat() {

        }

        /**
         * Codes 10 to 30 with no 0 member, so an unset format matches none of them.
         */
        public static final int TEXT_FORMAT_BBCODE = 10;
        public static final int TEXT_FORMAT_CARD = 20;
        public static final int TEXT_FORMAT_MARKDOWN = 30;
    }


    public final static class GroupMemberStatus {

        private GroupMemberStatus() {

        }

        /**
         * The same three codes as TeamMemberStatus (0, 30, 40); 10 and 20 are unassigned in both.
         */
        public static final int INVALID = 0;
        public static final int INVITED = 30;
        public static final int MEMBER = 40;
    }

    public final static class BinderRoutingStatus {

        private BinderRoutingStatus() {

        }

        /**
         * OPEN_NO_TIMEOUT at 12 sits between OPEN (10) and IN_PROGRESS (20), and BOT_IN_PROGRESS
         * at 70 comes after the close codes, so numeric order does not follow declaration meaning.
         */
        public static final int ROUTING_STATUS_INVALID = 0;
        public static final int ROUTING_STATUS_OPEN = 10;
        public static final int ROUTING_STATUS_OPEN_NO_TIMEOUT = 12;
        public static final int ROUTING_STATUS_IN_PROGRESS = 20;
        public static final int ROUTING_STATUS_AGENT_COMPLETE = 30;
        public static final int ROUTING_STATUS_CLOSE = 40;
        public static final int ROUTING_STATUS_CLOSE_TIMEOUT = 50;
        public static final int ROUTING_STATUS_OFFICE_CLOSE = 60;
        public static final int ROUTING_STATUS_BOT_IN_PROGRESS = 70;
    }

    public final static class ChannelStatus {

        private ChannelStatus() {

        }

        /**
         * NORMAL is 0, so an unset channel status reads as normal.
         */
        public static final int NORMAL = 0;
        public static final int PENDING = 10;
        public static final int UNFOLLOWED = 20;

    }

    public final static class SocialType {

        private SocialType() {

        }

        /**
         * NONE is 0, so an unset social type reads as none; the rest step by ten.
         */
        public static final int NONE = 0;
        public static final int WECHAT = 10;
        public static final int LINE = 20;
        public static final int WHATSAPP = 30;

    }

    public final static class UserRelationStatus {

        private UserRelationStatus() {

        }

        /**
         * INIT is 0 and the others step in hundreds.
         */
        public static final int INIT = 0;
        public static final int PENDING = 100;
        public static final int NORMAL = 200;
    }

    public final static class PresenceType {

        private PresenceType() {

        }

        /**
         * The only presence string; it is separate from the integer codes of PresenceStatus and
         * not interchangeable with them.
         */
        public static final String AWAY = "away";
    }

    public final static class PresenceStatus {

        private PresenceStatus() {

        }

        /**
         * Codes step in hundreds and INVALID is -1, not 0, so an unset int (0) matches none of
         * these constants, not even INVALID.
         */
        public static final int ONLINE = 100;
        public static final int BUSY = 200;
        public static final int OFFLINE = 300;
        public static final int OOO = 400;
        public static final int INVALID = -1;
    }

    public final static class MEP_USER_TYPE {

        private MEP_USER_TYPE() {

        }

        //Don't modify those numbers below
        public static final int NORMAL = 0;
        /**
         * These three values equal USER_TYPE_NORMAL, USER_TYPE_SERVICE and USER_TYPE_LOCAL in
         * UserType (0, 90, 120); any comparison of one holder's codes against the other relies on
         * them staying equal.
         */
        public static final int SERVICE = 90;
        public static final int LOCAL = 120;
    }

    public final static class TransactionActionType {

        private TransactionActionType() {

        }

        /**
         * Each value repeats its constant name, except ACTION_TYPE_FILL_OUT_FORM, whose value is
         * "ACTION_TYPE_FILL_FORM".
         */
        public static final String ACTION_TYPE_APPROVE = "ACTION_TYPE_APPROVE";
        public static final String ACTION_TYPE_DECLINE = "ACTION_TYPE_DECLINE";
        public static final String ACTION_TYPE_ACKNOWLEDGE = "ACTION_TYPE_ACKNOWLEDGE";
        public static final String ACTION_TYPE_UPLOAD = "ACTION_TYPE_UPLOAD";
        public static final String ACTION_TYPE_REOPEN = "ACTION_TYPE_REOPEN";
        public static final String ACTION_TYPE_CONFIRM = "ACTION_TYPE_CONFIRM";
        public static final String ACTION_TYPE_TODO_MARK_COMPLETED = "ACTION_TYPE_TODO_MARK_COMPLETED";
        /**
         * Value and name differ here, so matching on the value must use this field; text built
         * from the constant name would not match.
         */
        public static final String ACTION_TYPE_FILL_OUT_FORM = "ACTION_TYPE_FILL_FORM";
        public static final String ACTION_TYPE_SIGN = "ACTION_TYPE_SIGN";
        public static final String ACTION_TYPE_LAUNCH = "ACTION_TYPE_LAUNCH";
        public static final String ACTION_TYPE_COMPLETE = "ACTION_TYPE_COMPLETE";
        public static final String ACTION_TYPE_START_VERIFICATION = "ACTION_TYPE_START_VERIFICATION";
        public static final String ACTION_TYPE_DONE = "ACTION_TYPE_DONE";
        public static final String ACTION_TYPE_DEFAULT = "ACTION_TYPE_DEFAULT";
    }

    public final static class TransactionActionStyle {

        private TransactionActionStyle() {

        }

        /**
         * BUTTON is 0, so an unset style reads as a button.
         */
        public static final int ACTION_STYLE_BUTTON = 0;
        public static final int ACTION_STYLE_CHECKBOX = 10;
    }

    public final static class TransactionTypeString {

        private TransactionTypeString() {

        }

        /**
         * Thirteen strings, each the exact name of the matching int constant in TransactionType,
         * from GENERIC to AWAIT; the name, not the number, is what links the two holders.
         */
        public static final String TRANSACTION_TYPE_GENERIC = "TRANSACTION_TYPE_GENERIC";
        public static final String TRANSACTION_TYPE_APPROVAL = "TRANSACTION_TYPE_APPROVAL";
        public static final String TRANSACTION_TYPE_ACKNOWLEDGE = "TRANSACTION_TYPE_ACKNOWLEDGE";
        public static final String TRANSACTION_TYPE_FILE_REQUEST = "TRANSACTION_TYPE_FILE_REQUEST";
        public static final String TRANSACTION_TYPE_MEET_REQUEST = "TRANSACTION_TYPE_MEET_REQUEST";
        public static final String TRANSACTION_TYPE_FORM_REQUEST = "TRANSACTION_TYPE_FORM_REQUEST";
        public static final String TRANSACTION_TYPE_PDF_FORM = "TRANSACTION_TYPE_PDF_FORM";
        public static final String TRANSACTION_TYPE_DOCUSIGN = "TRANSACTION_TYPE_DOCUSIGN";
        public static final String TRANSACTION_TYPE_LAUNCH_WEB_APP = "TRANSACTION_TYPE_LAUNCH_WEB_APP";
        public static final String TRANSACTION_TYPE_INTEGRATION = "TRANSACTION_TYPE_INTEGRATION";
        public static final String TRANSACTION_TYPE_TODO = "TRANSACTION_TYPE_TODO";
        public static final String TRANSACTION_TYPE_DECISION = "TRANSACTION_TYPE_DECISION";
        public static final String TRANSACTION_TYPE_AWAIT = "TRANSACTION_TYPE_AWAIT";
    }

    public final static class TransactionStepType {

        private TransactionStepType() {

        }

        /**
         * GENERIC is 0 and the other step types are spaced in hundreds.
         */
        public static final int STEP_TYPE_GENERIC = 0;
        public static final int STEP_TYPE_DOCUSIGN_CC = 100;
        public static final int STEP_TYPE_REVIEWER = 200;
    }

    public final static class TransactionType {

        private TransactionType() {

        }

        /**
         * Codes step by ten to FORM_REQUEST (50), skip 60, then continue at 70, 75, 77 to 80 and
         * 90; 60, 76 and the other gaps hold no type.
         */
        public static final int TRANSACTION_TYPE_GENERIC = 0;
        public static final int TRANSACTION_TYPE_APPROVAL = 10;
        public static final int TRANSACTION_TYPE_ACKNOWLEDGE = 20;
        public static final int TRANSACTION_TYPE_FILE_REQUEST = 30;
        public static final int TRANSACTION_TYPE_MEET_REQUEST = 40;
        public static final int TRANSACTION_TYPE_FORM_REQUEST = 50;
        public static final int TRANSACTION_TYPE_PDF_FORM = 70;
        public static final int TRANSACTION_TYPE_DOCUSIGN = 75;
        public static final int TRANSACTION_TYPE_LAUNCH_WEB_APP = 77;
        public static final int TRANSACTION_TYPE_INTEGRATION = 78;
        public static final int TRANSACTION_TYPE_TODO = 79;
        public static final int TRANSACTION_TYPE_DECISION = 80;
        public static final int TRANSACTION_TYPE_AWAIT = 90;
    }

    public final static class TransactionStatus {

        private TransactionStatus() {

        }

        public static final int TRANSACTION_STATUS_NONE = 0;
        /**
         * EDITING at 5 sits between NONE (0) and ACTIVE (10).
         */
        public static final int TRANSACTION_STATUS_EDITING = 5;
        public static final int TRANSACTION_STATUS_ACTIVE = 10;
        public static final int TRANSACTION_STATUS_INACTIVE = 20;
        public static final int TRANSACTION_STATUS_COMPLETED = 30;
        public static final int TRANSACTION_STATUS_CANCELED = 40;
        public static final int TRANSACTION_STATUS_EXPIRED = 50;
    }

    public final static class TransactionStepStatus {

        private TransactionStepStatus() {

        }

        /**
         * CANCELED (30) matches WorkflowStepStatus, but SKIPPED is 40 here and 50 there, and 50
         * here means REOPENED, so the same number means different things in the two holders.
         */
        public static final int STEP_STATUS_INITIAL = 0;
        public static final int STEP_STATUS_PENDING = 10;
        public static final int STEP_STATUS_COMPLETED = 20;
        public static final int STEP_STATUS_CANCELED = 30;
        public static final int STEP_STATUS_SKIPPED = 40;
        public static final int STEP_STATUS_REOPENED = 50;
    }

    public final static class FileSortOrdering {

        private FileSortOrdering() {

        }

        /**
         * ASC is 0, so an unset ordering reads as ascending.
         */
        public static final int ASC = 0;
        public static final int DESC = 1;
    }

    public final static class FileSortType {

        private FileSortType() {

        }

        /**
         * NONE is -1 while NAME is 0, so an unset int sort type reads as sort by name, not as no
         * sorting.
         */
        public static final int NONE = -1;
        public static final int NAME = 0;
        public static final int DATE = 1;
        public static final int TYPE = 2;
        public static final int AUTHOR = 3;
    }

    public final static class TransactionDisplayStatus {

        private TransactionDisplayStatus() {

        }

        /**
         * Lower-case words; matching is case-sensitive.
         */
        public static final String SUCCESS = "success";
        public static final String INFO = "info";
        public static final String WARNING = "warning";
        public static final String DANGER = "danger";
        public static final String EXPIRED = "expired";
    }

    public final static class TransactionAssigneeStatus {

        private TransactionAssigneeStatus() {

        }

        /**
         * QUEUED is 0, so an unset assignee status reads as queued.
         */
        public static final int ASSIGNEE_STATUS_QUEUED = 0;
        public static final int ASSIGNEE_STATUS_DONE = 10;
        public static final int ASSIGNEE_STATUS_ABORTED = 20;
    }

    public final static class BoardFolderType {

        private BoardFolderType() {

        }

        /**
         * NONE is 0 and the others step by ten.
         */
        public static final int FOLDER_TYPE_NONE = 0;
        public static final int FOLDER_TYPE_EMAIL = 10;
        public static final int FOLDER_TYPE_TRANSACTION = 20;
        public static final int FOLDER_TYPE_ESIGN = 30;
    }

    public final static class PushNotificationLevel {

        private PushNotificationLevel() {

        }

        /**
         * ALL is 0, so a level that was never set reads as notifying on everything.
         */
        public static final int PUSH_NOTIFICATION_LEVEL_ALL = 0;
        public static final int PUSH_NOTIFICATION_LEVEL_RELATED = 10;
        public static final int PUSH_NOTIFICATION_LEVEL_NOTHING = 20;
    }

    public final static class InvitationTokenType {

        private InvitationTokenType() {

        }

        /**
         * The value of PUBLIC_VIEW_TOKEN_BOARD is "view", not "board"; "board" belongs to
         * BOARD_INVITATION_TOKEN, so the name's last word does not give the text.
         */
        public static final String BOARD_INVITATION_TOKEN = "board";
        public static final String GROUP_INVITATION_TOKEN = "group";
        public static final String CONTACT_INVITATION_TOKEN = "contact";
        public static final String PUBLIC_VIEW_TOKEN_BOARD = "view";
    }

    public final static class BaseObjectType {

        private BaseObjectType() {

        }

        /**
         * Ten codes from NONE (0) to WORKFLOW (90) in steps of ten.
         */
        public static final int NONE = 0;
        public static final int COMMENT = 10;
        public static final int PAGE = 20;
        public static final int PAGE_POSITION = 30;
        public static final int TODO = 40;
        public static final int SIGNATURE = 50;
        public static final int SESSION = 60;
        public static final int FILE = 70;
        public static final int TRANSACTION = 80;
        public static final int WORKFLOW = 90;
    }

    public final static class WebAppRequestStatus {

        private WebAppRequestStatus() {

        }

        /**
         * SUCCESS is 0, so a status never written reads as success; ERROR and VIEWTOKENNULL start
         * at 10.
         */
        public static final int SUCCESS = 0;
        public static final int ERROR = 10;
        public static final int VIEWTOKENNULL = 20;
    }

    public final static class CallClientType {

        private CallClientType() {

        }

        /**
         * INVALID is 0 and the client types step by ten.
         */
        public static final int INVALID = 0;
        public static final int UC = 10;
        public static final int PHONE = 20;
    }

    public static final class CallStatus {

        private CallStatus() {

        }

        /**
         * Apart from INVALID, the codes fall into two bands, 100 to 130 and 200 to 240, each
         * stepping by ten; a new code belongs in the band of the states it sits beside.
         */
        public static final int INVALID = 0;
        public static final int INITIALIZED = 100;
        public static final int RINGING = 110;
        public static final int CONNECTING = 120;
        public static final int CONNECTED = 130;
        public static final int CANCELLED = 200;
        public static final int NOANSWER = 210;
        public static final int DECLINED = 220;
        public static final int ENDED = 230;
        public static final int FAILED = 240;
    }

    public final static class CallType {

        private CallType() {

        }

        /**
         * INVALID is 0, so an unset call type is recognisable as invalid.
         */
        public static final int INVALID = 0;
        public static final int OUTBOUND = 10;
        public static final int INBOUND = 20;
    }

    public final static class BinderSigneeDetailsStatus {

        private BinderSigneeDetailsStatus() {

        }

        /**
         * Only two codes; SKIPPED is 50, the same number WorkflowStepStatus uses for skipped.
         */
        public static final int SIGNEE_STATUS_NONE = 0;
        public static final int SIGNEE_STATUS_SKIPPED = 50;
    }

    public final static class BinderSigneeStatus {

        private BinderSigneeStatus() {

        }

        /**
         * Consecutive codes 0 to 5 with no gaps, so a new status can only be added after 5.
         */
        public static final int INVALID = 0;
        public static final int PENDING = 1;
        public static final int SIGNING = 2;
        public static final int DECLINED = 3;
        public static final int COMPLETED = 4;
        public static final int CANCELED = 5;
    }

    public final static class ActionDetailStatus {

        private ActionDetailStatus() {

        }

        /**
         * Only NONE (0) and MARK_AS_COMPLETED (50) are defined.
         */
        public static final int DETAIL_STATUS_NONE = 0;
        public static final int DETAIL_STATUS_MARK_AS_COMPLETED = 50;
    }

    public final static class BinderSignatureStatus {

        private BinderSignatureStatus() {

        }

        /**
         * EDITING at 15 sits between PREPARING (10) and IN_PROGRESS (20).
         */
        public static final int SIGNATURE_STATUS_INVALID = 0;
        public static final int SIGNATURE_STATUS_PREPARING = 10;
        public static final int SIGNATURE_STATUS_EDITING = 15;
        public static final int SIGNATURE_STATUS_IN_PROGRESS = 20;
        public static final int SIGNATURE_STATUS_FINISHED = 30;
        public static final int SIGNATURE_STATUS_DECLINED = 40;
    }

    public final static class BinderFeedStatus {

        private BinderFeedStatus() {

        }

        /**
         * The same numbers as the first four RequestingUserStatus codes.
         */
        public static final int FEED_STATUS_INVALID = 0;
        public static final int FEED_STATUS_PENDING = 10;
        public static final int FEED_STATUS_APPROVED = 20;
        public static final int FEED_STATUS_DENIED = 30;
    }

    public final static class UserOrgType {

        private UserOrgType() {

        }

        /**
         * All four values share the prefix "belrazo-business-", and MONTHLY and ANNUAL also share
         * "belrazo-business-pro-", so a prefix test selects groups of them and an exact match
         * needs equals.
         */
        public static final String SINGLE = "belrazo-business-single";
        public static final String FREE = "belrazo-business-free";
        public static final String MONTHLY = "belrazo-business-pro-monthly";
        public static final String ANNUAL = "belrazo-business-pro-annual";

    }

    public final static class UserOSType {

        private UserOSType() {

        }

        /**
         * Codes are grouped by range: 0 to 40 for the Windows entries, 100 to 150 for the Mac
         * entries, and 300 for cloud.
         */
        public static final int OS_TYPE_WINDOWS_XP = 0;
        public static final int OS_TYPE_WINDOWS_VISTA = 10;
        public static final int OS_TYPE_WINDOWS_7 = 20;
        public static final int OS_TYPE_WINDOWS_8 = 30;
        public static final int OS_TYPE_WINDOWS = 40;
        public static final int OS_TYPE_MAC = 100;
        public static final int OS_TYPE_MAC_10_6 = 110;
        public static final int OS_TYPE_MAC_10_7 = 120;
        public static final int OS_TYPE_MAC_10_8 = 130;
        public static final int OS_TYPE_MAC_10_9 = 140;
        public static final int OS_TYPE_MAC_10_10 = 150;
        public static final int OS_TYPE_CLOUD = 300;

    }

    public final static class EntryType {

        private EntryType() {

        }

        /**
         * UNKNOWN is 0, so an unset entry type reads as unknown.
         */
        public static final int ENTRY_UNKNOWN = 0;
        public static final int ENTRY_FILE = 10;
        public static final int ENTRY_FOLDER = 20;
        public static final int ENTRY_DRIVE = 30;
        public static final int ENTRY_BOARD = 40;
    }

    public final static class UserCategoryType {

        private UserCategoryType() {

        }

        /**
         * DEFAULT is 0 and the categories step by ten.
         */
        public static final int DEFAULT = 0;
        public static final int REAL = 10;
        public static final int TEAM = 20;
        public static final int BUSINESS_ORG = 30;
    }

    public final static class BinderPageElementType {

        private BinderPageElementType() {

        }

        /**
         * The extra spaces before the equals signs have no effect. Codes step by ten from 0 to
         * 160, and the SIGN_ elements begin at 60.
         */
        public static final int PAGE_ELEMENT_TYPE_UNDEFINED  = 0;
        public static final int PAGE_ELEMENT_TYPE_ARROW  = 10;
        public static final int PAGE_ELEMENT_TYPE_DOUBLE_ARROW  = 20;
        public static final int PAGE_ELEMENT_TYPE_SIGNATURE  = 30;
        public static final int PAGE_ELEMENT_TYPE_AUDIO_TAG  = 40;
        public static final int PAGE_ELEMENT_TYPE_TEXT_TAG  = 50;
        public static final int PAGE_ELEMENT_TYPE_SIGN_SIGNATURE  = 60;
        public static final int PAGE_ELEMENT_TYPE_SIGN_INITIALS  = 70;
        public static final int PAGE_ELEMENT_TYPE_SIGN_DATE  = 80;
        public static final int PAGE_ELEMENT_TYPE_SIGN_TEXT  = 90;
        public static final int PAGE_ELEMENT_TYPE_SIGN_CHECKBOX   = 100;
        public static final int PAGE_ELEMENT_TYPE_SIGN_FULL_NAME  = 110;
        public static final int PAGE_ELEMENT_TYPE_SIGN_STAMP  = 120;
        public static final int PAGE_ELEMENT_TYPE_SIGN_USER_ID  = 130;
        public static final int PAGE_ELEMENT_TYPE_SIGN_EMAIL  = 140;
        public static final int PAGE_ELEMENT_TYPE_SIGN_PHONE_NUMBER   = 150;
        public static final int PAGE_ELEMENT_TYPE_SIGN_USER_TITLE = 160;
    }

    /**
     * No explicit codes, so ordinal() and compareTo follow declaration order; reordering TILE and
     * LIST changes both.
     */
    public enum FileViewMode {
        TILE, LIST;
    }

    /**
     * NONE is declared first and so has ordinal 0; inserting or reordering members shifts the
     * ordinals of those after it.
     */
    public enum BinderState {
        NONE, READY, UPTODATE, MEET_UPTODATE;
    }

    public final static class ConnectionStatus {

        private ConnectionStatus() {

        }

        /**
         * Consecutive codes 0 to 3; CONNECTING is 3, after DISCONNECTED, so the numbers do not
         * follow the order of a connection attempt.
         */
        public static final int NONE = 0;
        public static final int CONNECTED = 1;
        public static final int DISCONNECTED = 2;
        public static final int CONNECTING = 3;
    }

    public final static class UserSubType {

        private UserSubType() {

        }

        /**
         * Same numbers as AgentType, but the 40 code is named FORM_ASSISTANT here and FORM_AGENT
         * there, and this holder has no 0 member.
         */
        public static final int CHAT_AGENT = 10;
        public static final int PREPARE_AGENT = 20;
        public static final int REVIEW_AGENT = 30;
        public static final int FORM_ASSISTANT = 40;
    }

    public final static class UserType {

        private UserType() {

        }

        /**
         * NORMAL is 0, so an unset user type reads as normal; most codes step by ten.
         */
        public static final int USER_TYPE_NORMAL = 0;
        public static final int USER_TYPE_DEVICE = 10;
        public static final int USER_TYPE_FACEBOOK = 20;
        public static final int USER_TYPE_AGENT = 30;
        public static final int USER_TYPE_FORCE = 40;
        public static final int USER_TYPE_SSO = 50;
        /**
         * LDAP is 51, directly after SSO at 50, breaking the steps of ten.
         */
        public static final int USER_TYPE_LDAP = 51;
        public static final int USER_TYPE_WEIBO = 60;
        public static final int USER_TYPE_TENCENT = 70;
        public static final int USER_TYPE_GOOGLE = 80;
        public static final int USER_TYPE_SERVICE = 90;
        public static final int USER_TYPE_BOT = 100;
        /**
         * USER_TYPE_SERVICE (90) and USER_TYPE_LOCAL (120) equal the SERVICE and LOCAL codes of
         * MEP_USER_TYPE.
         */
        public static final int USER_TYPE_LOCAL = 120; //Local Account
    }

    public final static class MemberType {

        private MemberType() {

        }

        /**
         * Consecutive codes 0 to 5; TEAM is 1 and ORG is 2 here, whereas UserGroupType uses 10 for
         * TEAM and 0 for ORG.
         */
        public static final int CONTACT = 0; // The contact flag of the member
        public static final int TEAM = 1; // The team flag of the member
        public static final int ORG = 2; // The org of the member
        public static final int ORG_MEMBER = 3; // The org member of the member
        public static final int TEAM_MEMBER = 4; // The team member of the member
        public static final int BINDER_MEMBER = 5; // The binder member of the member
    }

    public final static class UserGroupType {

        private UserGroupType() {

        }

        /**
         * ORG is 0, so an unset group type reads as an organisation.
         */
        public static final int ORG = 0;
        public static final int TEAM = 10;
        public static final int CLIENT_TEAM = 20;
        public static final int TEMP_TEAM = 30;
    }

    public final static class UserContactStatus {

        private UserContactStatus() {

        }

        /**
         * NORMAL is 0 and the other statuses step in hundreds up to UNKNOWN at 500.
         */
        public static final int CONTACT_NORMAL = 0;
        public static final int CONTACT_PENDING = 100;
        public static final int CONTACT_INVITED = 200;
        public static final int CONTACT_REGISTERED = 300;
        public static final int CONTACT_UNREGISTERED = 400;
        public static final int CONTACT_UNKNOWN = 500;
    }

    public final static class AIAssistantResponseStatus {

        private AIAssistantResponseStatus() {

        }

        /**
         * Upper-case values equal to their constant names.
         */
        public static final String IN_PROGRESS = "IN_PROGRESS";
        public static final String TERMINATED = "TERMINATED";
        public static final String COMPLETED = "COMPLETED";
    }

    public final static class MeetAutoRecordingState {

        private MeetAutoRecordingState() {

        }

        /**
         * The states are digit strings, not ints: compare with equals, not ==, and parsing them
         * with Integer.parseInt gives 1, 0 and -1.
         */
        public static final String ENABLED = "1";
        public static final String DISABLED = "0";
        public static final String NONE = "-1";
    }

    public final static class SessionRecordingStatus {

        private SessionRecordingStatus() {

        }

        /**
         * STOPPED is 0, so a recording status never written reads as stopped.
         */
        public static final int RECORDING_STOPPED = 0;
        public static final int RECORDING_STARTED = 10;
        public static final int RECORDING_PAUSED = 20;
        public static final int RECORDING_RESUMED = 30;
        public static final int RECORDING_SAVED = 40;
    }

    public final static class SessionStatus {

        private SessionStatus() {

        }

        /**
         * ENDED is 0, so a session status never written reads as ended rather than scheduled or
         * started.
         */
        public static final int SESSION_ENDED = 0;
        public static final int SESSION_SCHEDULED = 10;
        public static final int SESSION_STARTED = 20;
    }

    public final static class BinderResourceStatus {

        private BinderResourceStatus() {

        }

        /**
         * NONE is 0 and the codes step by ten; the states after CONVERT_FAILED (40) continue
         * upward from 50.
         */
        public static final int BOARD_RESOURCE_STATUS_NONE = 0;
        public static final int BOARD_RESOURCE_STATUS_QUEUED = 10;
        public static final int BOARD_RESOURCE_STATUS_CONVERTING = 20;
        public static final int BOARD_RESOURCE_STATUS_CONVERTED = 30;
        public static final int BOARD_RESOURCE_STATUS_CONVERT_FAILED = 40;
        /*
        * keepAndFailed is intended to inform you that we are unable to convert the file for you,
        * but we could keep the file in shared folder as is
        */
        public static final int BOARD_RESOURCE_STATUS_KEEP_UNCONVERTED = 50;
        /**
         * The last three codes step by ten from 60 to 80 after KEEP_UNCONVERTED at 50.
         */
        public static final int BOARD_RESOURCE_STATUS_TOO_MANY_PAGES = 60;
        public static final int BOARD_RESOURCE_STATUS_TOO_LARGE = 70;
        public static final int BOARD_RESOURCE_STATUS_INVALID_PASSWORD = 80;
    }

    public final static class TeamMemberStatus {

        private TeamMemberStatus() {

        }

        /**
         * Same numbers as GroupMemberStatus.
         */
        public static final int INVALID = 0;
        public static final int INVITED = 30;
        public static final int MEMBER = 40;
    }

    public final static class BinderMemberStatus {

        private BinderMemberStatus() {

        }

        /**
         * MEMBER is 0, so an unset member status reads as a full member rather than invited or
         * requested.
         */
        public static final int BOARD_MEMBER = 0;
        public static final int BOARD_INVITED = 10;
        public static final int BOARD_MEMBER_REQUESTED = 20;
        public static final int BOARD_VISITED = 30;
    }

    public final static class BinderFeedType {

        private BinderFeedType() {

        }

        public static final int FEED_INVALID = 0;
        public static final int FEED_BOARD_CREATE = 100;
        public static final int FEED_BOARD_NAME_CHANGE = 101;
        public static final int FEED_BOARD_COMMENT = 102;
        public static final int FEED_BOARD_VOICE_COMMENT = 103;
        public static final int FEED_BOARD_COMMENT_DELETE = 104;
        /**
         * 105 and 106 are unassigned in the board group.
         */
        public static final int FEED_BOARD_DUE_DATE_UPDATE = 107;
        public static final int FEED_BOARD_DUE_DATE_ARRIVE = 108;
        /**
         * The pages group jumps from 201 to 230 and then steps mostly by ten, with 262 and 271,
         * 272 filling in.
         */
        public static final int FEED_PAGES_CREATE = 200;
        public static final int FEED_PAGES_CREATE_WITH_ANNOTATION = 201;
        public static final int FEED_PAGES_ANNOTATION = 230;
        public static final int FEED_PAGES_UPDATE = 240;
        public static final int FEED_PAGES_DELETE = 250;
        public static final int FEED_PAGES_COMMENT = 260;
        public static final int FEED_PAGES_COMMENT_DELETE = 262;
        public static final int FEED_PAGES_RENAME = 270;
        public static final int FEED_PAGES_RECYCLE = 271;
        public static final int FEED_PAGES_MOVE = 272;

        public static final int FEED_EMAIL_RECEIVE = 300;

        public static final int FEED_RELATIONSHIP_JOIN = 500;
        public static final int FEED_RELATIONSHIP_LEAVE = 501;
        public static final int FEED_RELATIONSHIP_INVITE = 502;
        public static final int FEED_RELATIONSHIP_DECLINE = 503;
        public static final int FEED_RELATIONSHIP_CANCEL = 504;
        public static final int FEED_RELATIONSHIP_REMOVE = 505;
        public static final int FEED_RELATIONSHIP_CHANGE_ROLE = 506;

        public static final int FEED_TODO_CREATE = 600;
        public static final int FEED_TODO_CREATE_WITH_RESOURCE = 601;
        public static final int FEED_TODO_UPDATE = 602;
        public static final int FEED_TODO_DELETE = 603;
        public static final int FEED_TODO_ASSIGN = 604;
        public static final int FEED_TODO_COMMENT = 605;
        public static final int FEED_TODO_ATTACHMENT = 606;
        public static final int FEED_TODO_DUE_DATE = 607;
        public static final int FEED_TODO_COMPLETE = 608;
        public static final int FEED_TODO_REOPEN = 609;
        public static final int FEED_TODO_DUE_DATE_ARRIVE = 610;
        public static final int FEED_TODO_COMMENT_DELETE = 611;
        public static final int FEED_TODO_MARK_AS_COMPLETED = 612;

        public static final int FEED_FOLDER_CREATE = 700;
        public static final int FEED_FOLDER_RENAME = 701;
        public static final int FEED_FOLDER_RECYCLE = 702;
        public static final int FEED_FOLDER_DELETE = 703;

        /**
         * Session codes run from 800 to 806, with the note code at 810 after them.
         */
        public static final int FEED_SESSION_SCHEDULE = 800;
        public static final int FEED_SESSION_RESCHEDULE = 801;
        public static final int FEED_SESSION_START = 802;
        public static final int FEED_SESSION_END = 803;
        public static final int FEED_SESSION_RECORDING_READY = 804;
        public static final int FEED_SESSION_CANCEL = 805;
        public static final int FEED_SESSION_RENAME = 806;

        public static final int FEED_NOTE_CREATE = 810;

        public static final int FEED_CALL_LOG = 1000;
        public static final int FEED_AUDIO_CALL_LOG = 1010;

        /**
         * 1100 and 1110 step by ten, while the requesting-user codes at 1121 and 1122 do not.
         */
        public static final int FEED_RELATIONSHIP_INVITE_PENDING = 1100;
        public static final int FEED_RELATIONSHIP_REMOVE_PENDING = 1110;

        public static final int FEED_REQUESTING_USER_CREATE = 1121;
        public static final int FEED_REQUESTING_USER_UPDATE = 1122;

        /**
         * Signature codes run 1200 to 1209 with 1203 unused; the view-token codes 1210 and 1211
         * sit inside this range, and 1212 is unused before the signature codes resume at 1213.
         */
        public static final int FEED_SIGNATURE_STATUS_UPDATE = 1200;
        public static final int FEED_SIGNATURE_DELETE = 1201;
        public static final int FEED_SIGNATURE_RENAME = 1202;
        public static final int FEED_SIGNATURE_DUE_DATE_UPDATE = 1204;
        public static final int FEED_SIGNATURE_DUE_DATE_ARRIVE = 1205;
        public static final int FEED_SIGNATURE_FILE_REPLY = 1206;
        public static final int FEED_SIGNATURE_UPDATE = 1207;
        public static final int FEED_SIGNATURE_REOPEN = 1208;
        public static final int FEED_SIGNATURE_UPDATE_REOPEN = 1209;

        public static final int FEED_VIEWTOKEN_CREATE = 1210;
        public static final int FEED_VIEWTOKEN_DELETE = 1211;
        public static final int FEED_SIGNATURE_UPDATE_EDITING = 1213;
        public static final int FEED_SIGNATURE_UPDATE_READY = 1214;
        public static final int FEED_SIGNATURE_MARK_AS_COMPLETED = 1215;
        public static final int FEED_SIGNATURE_RESEND_REMINDER = 1216;
        public static final int FEED_SIGNATURE_UPDATE_AI_PREPARE_COMPLETED = 1217;

        /**
         * Declared first in its group but the highest value (1239); the transaction codes
         * otherwise run from 1220 with 1224 and 1233 unused. Declaration order has no effect on
         * the values.
         */
        public static final int FEED_TRANSACTION_UPDATE_AI_PREPARE_COMPLETED = 1239;
        public static final int FEED_TRANSACTION_CREATE = 1220;
        public static final int FEED_TRANSACTION_DELETE = 1221;
        public static final int FEED_TRANSACTION_UPDATE = 1222;
        public static final int FEED_TRANSACTION_UPDATE_REOPEN = 1223;
        public static final int FEED_TRANSACTION_ASSIGNEE_SUBMIT = 1225;
        /**
         * 1227 is declared before 1226, so the file order here is not numeric order.
         */
        public static final int FEED_TRANSACTION_EXPIRATION_DATE_ARRIVE = 1227;
        public static final int FEED_TRANSACTION_ATTACHMENT = 1226;
        public static final int FEED_TRANSACTION_STEP_SUBMIT_BATCH = 1228;
        public static final int FEED_TRANSACTION_STEP_REOPEN = 1229;
        public static final int FEED_TRANSACTION_EXPIRATION_UPDATE = 1230;
        public static final int FEED_TRANSACTION_FILE_REPLY = 1231;
        public static final int FEED_TRANSACTION_REOPEN = 1232;
        public static final int FEED_TRANSACTION_UPDATE_CUSTOM_RESULT = 1234;
        public static final int FEED_TRANSACTION_UPDATE_EDITING = 1235;
        public static final int FEED_TRANSACTION_UPDATE_READY = 1236;
        public static final int FEED_TRANSACTION_MARK_AS_COMPLETED = 1237;
        public static final int FEED_TRANSACTION_RESEND_REMINDER = 1238;

        /**
         * Step codes take 1300 to 1303, workflow lifecycle codes 1310 to 1321, and template edits
         * 1330 to 1332.
         */
        public static final int FEED_WORKFLOW_STEP_PREPARING = 1300;
        public static final int FEED_WORKFLOW_STEP_READY = 1301;
        public static final int FEED_WORKFLOW_STEP_SKIPPED = 1302;
        public static final int FEED_WORKFLOW_STEP_REOPEN = 1303;
        public static final int FEED_WORKFLOW_STARTED = 1310;
        public static final int FEED_WORKFLOW_COMPLETED = 1320;
        public static final int FEED_WORKFLOW_CANCELED = 1321;

        public static final int FEED_WORKFLOW_CREATE = 1330;
        public static final int FEED_WORKFLOW_UPDATE = 1331;
        public static final int FEED_WORKFLOW_DELETE = 1332;
                
        /**
         * The only code in the 1400 range.
         */
        public static final int FEED_REASSIGN = 1400;

        /**
         * 1502 is the only 1500 code below 1550; the two codes after it are consecutive.
         */
        public static final int FEED_SERVICE_REQUEST_COMPLETE = 1502;
        public static final int FEED_ACD_REQUEST_END = 1550;
        public static final int FEED_ACD_REQUEST_TIMEOUT = 1551;


    }

    public final static class BinderAccessType {

        private BinderAccessType() {

        }

        /**
         * NO_ACCESS is 0, so an unset access type grants nothing; UPLOAD_ONLY at 90 sits just
         * below READ at 100.
         */
        public static final int BOARD_NO_ACCESS = 0;
        public static final int BOARD_UPLOAD_ONLY = 90;
        public static final int BOARD_READ = 100;
        public static final int BOARD_READ_WRITE = 200;
        public static final int BOARD_OWNER = 300;
    }

    public final static class BinderFeedPageCreateType {

        private BinderFeedPageCreateType() {

        }

        /**
         * Consecutive codes 0 to 6 with INVALID at 0.
         */
        public static final int FEED_PAGES_CREATE_INVALID = 0;
        public static final int FEED_PAGES_CREATE_ADD_PAGE = 1;
        public static final int FEED_PAGES_CREATE_IMAGE_TRANSFERING = 2;
        public static final int FEED_PAGES_CREATE_IMAGE_TRANSFERRED = 3;
        public static final int FEED_PAGES_CREATE_FILE_TRANSFERING = 4;
        public static final int FEED_PAGES_CREATE_FILE_TRANSFERRED = 5;
        public static final int FEED_PAGES_CREATE_FILE_CONVERT_FAILED = 6;
    }

    public final static class BinderPageType {

        private BinderPageType() {

        }

        /**
         * WHITEBOARD is 0, so an unset page type reads as a whiteboard; NOT_SUPPORTED is 1 and the
         * rest step by ten to 90.
         */
        public static final int PAGE_TYPE_WHITEBOARD = 0;
        public static final int PAGE_TYPE_NOT_SUPPORTED = 1;
        public static final int PAGE_TYPE_IMAGE = 10;
        public static final int PAGE_TYPE_WEB = 20;
        public static final int PAGE_TYPE_VIDEO = 30;
        public static final int PAGE_TYPE_AUDIO = 40;
        public static final int PAGE_TYPE_PDF = 50;
        public static final int PAGE_TYPE_URL = 60;
        public static final int PAGE_TYPE_NOTE = 70;
        public static final int PAGE_TYPE_DESKTOPSHARE = 80;
        public static final int PAGE_TYPE_GEO = 90;

        /**
         * ANY at 999 stands apart from the real page types, far above GEO at 90.
         */
        public static final int PAGE_TYPE_ANY = 999;
    }

    public enum WaitingStatus {
        /**
         * Members are named in lower case, so name() and the generated valueOf(String) use these
         * lower-case words; each also carries a numeric code stepping by ten from 0.
         */
        none(0), pending(10), approved(20), denied(30), blocked(40);

        /**
         * The numeric code read by valueOf(int) and getState; it is assigned only in the
         * constructor.
         */
        int state;

        WaitingStatus(int state) {
            this.state = state;
        }

        /**
         * An overload beside the valueOf(String) that Java generates for every enum: an int
         * argument selects this method, a String the generated one, which throws
         * IllegalArgumentException for an unknown name. This one scans the members: valueOf(20)
         * gives approved, while valueOf(15) matches nothing and gives none.
         */
        public static WaitingStatus valueOf(int status) {
            for (WaitingStatus e : values()) {
                if (e.getState() == status) {
                    return e;
                }
            }
            // Unknown codes map to none, the same member as a real code 0, so the method never
            // returns null and never throws.
            return none;
        }

        public int getState() {
            return state;
        }
    }

}
