package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.DueConfig;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.FlowStepTemplate;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.List;

/**
 * Extends Interactor, so the unqualified Callback resolves to the member type inherited from it.
 */
public interface TodoProfileInteractor extends Interactor {
    void init(BinderTodo todo, OnTodoProfileCallback callback);

    void setCustomChatContentCallback(OnCustomChatContentCallback callback);

    /**
     * The listener is typed on TextMessagePayload, the same payload type that createComment and
     * updateComment accept as an optional argument.
     */
    void setWillSendMessageListener(CorePreActionListener<TextMessagePayload> listener);

    void copyTodo(@NonNull UserBinder target, Callback<BinderTodo> callback);

    void copyTodo(@NonNull BinderObject target, Callback<BinderTodo> callback);

    /**
     * Extends the BinderObject overload with a title, a description and a markAssignee flag; all
     * three overloads return the resulting BinderTodo.
     */
    void copyTodo(@NonNull BinderObject target, String title, String description, boolean markAssignee, Callback<BinderTodo> callback);

    void deleteTodo(Callback<Void> callback);

    void subscribeComments(Callback<List<BinderComment>> callback);

    void subscribeActivities(Callback<List<BinderFeed>> callback);

    void subscribeReferences(Callback<List<BinderReference>> callback);

    /**
     * Accepts any EntityBase subtype as a reference, and the overload below adds the
     * isSendNotification flag.
     */
    void createReferences(List<EntityBase> refs, Callback<Void> callback);

    void createReferences(List<EntityBase> refs, boolean isSendNotification, Callback<Void> callback);

    void deleteReference(BinderReference reference, Callback<Void> callback);

    void deleteReference(BinderReference reference, boolean isSendNotification, Callback<Void> callback);

    void updateName(String name, Callback<Void> callback);

    void updateName(String name, boolean isSendNotification, Callback<Void> callback);

    void updateNote(String note, boolean isImportant, boolean isSendNotification, Callback<Void> callback);

    /**
     * Both editor settings are plain ints, so the caller always passes both values together.
     */
    void updateEditorType(int editorType, int documentEditorSdkType, Callback<Void> callback);

    /**
     * Deprecated in favour of the overload below, which adds editorType and documentEditorSubType.
     */
    @Deprecated
    void update(String name, List<String> assignees, String description, long dueDate, Callback<Void> callback);

    void update(String name, List<String> assignees, String description, long dueDate, int editorType, int documentEditorSubType, Callback<Void> callback);

    /**
     * Changes only the name and description, without assignees or a due date, and takes an
     * explicit notification flag.
     */
    void update(String todoName, String description, boolean isSendNotification, Callback<Void> callback);

    void updateFlowStep(String binderId, String entityId, long dueDate, Boolean dueOn, String name, String description, int editorType, int documentEditorSdkType, FlowStepTemplate template, boolean isOverwrite, @Nullable Callback<Void> callback);

    /**
     * Replaces the long due date of the overload above with a Nullable DueConfig and adds a boxed
     * reminder flag.
     */
    void updateFlowStep(String binderId, String entityId, @Nullable DueConfig dueConfig, @Nullable Boolean dueOn, Boolean reminder, String name, String description, int editorType, int documentEditorSdkType, FlowStepTemplate template, boolean isOverwrite, @Nullable Callback<Void> callback);

    void setDueDate(long dueDate, Callback<Void> callback);

    void setDueDate(long dueDate, boolean isSendMessage, boolean isSendNotification, Callback<Void> callback);

    /**
     * Both the DueConfig and the dueOn flag may be null.
     */
    void updateDueConfig(@Nullable DueConfig dueConfig, @Nullable Boolean dueOn, boolean isSendMessage, boolean isSendNotification, Callback<Void> callback);

    void setReminderMe(long reminderTime, boolean isSendMessage, Callback<Void> callback);

    /**
     * The delegate is a UserObject, and the three flags are passed separately for the message, the
     * notification and urgency.
     */
    void assignTo(UserObject delegatePartner, boolean isSendMessage, boolean isSendNotification, boolean isUrgent, Callback<Void> callback);

    /**
     * The caller supplies the forum id, the comment id and the timestamp, while the chat content
     * and text payload may be null; the created BinderComment comes back through the callback.
     */
    void createComment(String enForumId, String commentId, List<String> mentions, String content, long timestamp, @Nullable ChatContent chatContent, @Nullable TextMessagePayload textMessagePayload, Callback<BinderComment> callback);

    void updateComment(@NonNull BinderComment comment, @NonNull String binderId, String content, List<String> mentions, @Nullable ChatContent chatContent, @Nullable TextMessagePayload textMessagePayload, Callback<Void> callback);

    void deleteComment(@NonNull BinderComment component, Callback<Void> callback);

    void markFlagged(boolean flag, boolean importance, Callback<Void> callback);

    /**
     * Takes an explicit status, whereas markAsCompleted below takes none and accepts a null
     * callback.
     */
    void markCompleted(boolean status, Callback<Void> callback);

    void markAsCompleted(@Nullable Callback<Void> callback);

    /**
     * Identifies the binder and the user by id strings, unlike assignTo, which takes a UserObject.
     */
    void setAssignee(@NonNull String binderId, @NonNull String userId, Callback<Void> callback);

    void cleanup();

    /**
     * The list methods receive batches grouped by kind of change, and the last three signal a
     * change without carrying data.
     */
    interface OnTodoProfileCallback {
        void onCommentsCreated(List<BinderComment> comment);

        void onCommentsUpdated(List<BinderComment> comment);

        void onCommentsDeleted(List<BinderComment> comment);

        void onActivitiesCreated(List<BinderFeed> activity);

        void onActivitiesUpdated(List<BinderFeed> activity);

        void onActivitiesDeleted(List<BinderFeed> activity);

        void onAttachmentsCreated(List<BinderReference> attachment);

        void onAttachmentsUpdated(List<BinderReference> attachment);

        void onAttachmentsDeleted(List<BinderReference> attachment);

        void onTodoUpdated();

        void onTodoDeleted();

        void onTodoReminderUpdated();
    }
}
