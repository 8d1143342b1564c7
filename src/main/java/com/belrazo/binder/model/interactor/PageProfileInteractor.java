/*
 * Declares operations on a single binder page: subscribing to its elements, comments, position
 * comments and activities, and creating, updating or deleting elements, comments, signature
 * elements and signees. init takes the page together with an OnBinderPageCallback, whose methods
 * cover changes to each of those item kinds plus page, vector and deletion events. Operation
 * results come back through Callback, which resolves to the nested type inherited from Interactor
 * because it is not imported here. Several operations also take a keepLocked flag or optional
 * ChatContent and TextMessagePayload arguments marked @Nullable.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.CorePreActionListener;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.TextMessagePayload;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;

import java.util.List;

public interface PageProfileInteractor extends Interactor {

    /**
     * Receives the page and its listener together. The listener's defaults only log, so an
     * implementer may override just the events it needs.
     */
    void init(BinderPage page, OnBinderPageCallback pageCallback);

    void setCustomChatContentCallback(OnCustomChatContentCallback callback);

    /**
     * The listener is parameterized on TextMessagePayload, the same payload type the comment
     * methods below accept.
     */
    void setWillSendMessageListener(CorePreActionListener<TextMessagePayload> listener);

    // subscribe events of binder page
    void subscribe();

    /**
     * Each subscribe variant delivers a list of its own item type through the callback.
     */
    void subscribeElements(Callback<List<BinderPageElement>> callback);

    void subscribeComments(Callback<List<BinderComment>> callback);

    void subscribePositionComments(Callback<List<BinderPositionComment>> callback);

    void subscribeActivities(boolean hasMyComments, Callback<List<BinderFeed>> callback);

    void deleteElement(@NonNull BinderPageElement element, Callback<Void> callback);

    /**
     * List form of deleteElement; the list itself is annotated non-null.
     */
    void deleteElements(@NonNull List<BinderPageElement> elements, Callback<Void> callback);

    /**
     * The four createElement overloads share a name but not a shape. This one has no keepLocked
     * flag, while in the others the callback comes just before keepLocked at the end, so calls are
     * matched by argument count and types.
     */
    void createElement(String type, Callback<BinderPageElement> callback);

    void createElement(String elementType, int captureType, Callback<BinderPageElement> callback, boolean keepLocked);

    /**
     * Here the first String is a folder id, whereas in the overload above it is an element type.
     * Both take an int captureType second.
     */
    void createElement(String folderId, int captureType, String fileName, String filePath, Callback<BinderPageElement> callback, boolean keepLocked);

    void createElement(String elementType, int captureType, List<String> audioPaths, List<String> imagePathList,
                       Callback<BinderPageElement> callback, boolean keepLocked);

    /**
     * isFillElement is an int, not a boolean.
     */
    void createSignatureElement(@NonNull String signeeId, int isFillElement, Callback<BinderPageElement> callback);

    /**
     * elementValues and elementType are two separate string lists passed side by side.
     */
    void updateSignatureElement(@NonNull BinderPageElement element, @NonNull String signeeId, List<String> elementValues,
                                List<String> elementType, Callback<Void> callback);

    void deleteSignatureElements(@NonNull List<BinderPageElement> elements, Callback<Void> callback);

    void updateElement(@NonNull BinderPageElement element, String text, Callback<BinderPageElement> callback);

    void updateElement(@NonNull BinderPageElement element, String fileName, List<String> audioPaths, List<String> imagePathList,
                       Callback<BinderPageElement> callback);

    // create sources for signature element
    void createSignee(UserObject userObject, Callback<BinderSignee> callback);

    void createSignee(String emailAddress, Callback<BinderSignee> callback);

    /**
     * Pairs with unassignSignatureElement below. The element is annotated non-null, but the
     * assignee is not.
     */
    void assignSignatureElementTo(@NonNull BinderPageElement element, BinderSignee assignee, Callback<Void> callback);

    void unassignSignatureElement(@NonNull BinderPageElement element, Callback<Void> callback);

    /**
     * Same parameters as signElement below; the two differ only in name, so the offline path is
     * chosen by which method is called.
     */
    void signElementOffline(@NonNull BinderSignatureElement element, String signatureFullName, String
            signatureFont, String imageData, Callback<Void> callback);

    void signElement(@NonNull BinderSignatureElement element, String signatureFullName, String
            signatureFont, String imageData, Callback<Void> callback);

    /**
     * Takes a resourceType string and an isLogo flag alongside the file name and path.
     */
    void uploadSignatureElementResource(BinderSignatureElement element, String fileName, String filePath, String resourceType, boolean isLogo, Callback<Void> callback);

    void createComment(String content, String audioName, List<String> fileNames, String mimeType, long duration, Callback<BinderComment> callback);

    /**
     * Extended createComment in which assignComment refers to another BinderComment, and
     * chatContent and payload may be null.
     */
    void createComment(String subject, String audioName, List<String> fileNames, String mimeType, long duration, BinderComment assignComment, @Nullable ChatContent chatContent, @Nullable TextMessagePayload payload, Callback<BinderComment> callback);

    /**
     * Text-based updateComment. The overload below also takes x and y coordinates and the chat
     * content and payload pair.
     */
    void updateComment(@NonNull BinderComment comment, @NonNull String text, String audioName, List<String> fileNames, Callback<Void> callback);

    void deleteComment(@NonNull BinderComment comment, Callback<Void> callback);

    /**
     * Degrees are passed as a long.
     */
    void rotate(long degrees, Callback<Void> callback);

    void updateVector(String vector, boolean notifyPage, Callback<Void> callback);

    /**
     * requestPageEditor and removePageEditor form a matching pair, each reporting through its own
     * callback.
     */
    void requestPageEditor(Callback<Void> callback);

    void removePageEditor(Callback<Void> callback);

    void rename(@NonNull String title, Callback<Void> callback);

    // create position comment for annotation
    void createPositionComment(int locationX, int locationY, String annotation, String audioName, String mimeType, long duration, List<String> fileNames, @Nullable ChatContent chatContent, @Nullable TextMessagePayload payload, Callback<BinderPositionComment> callback);

    void updateComment(@NonNull BinderComment comment, int locationX, int locationY, String annotation, String audioName, List<String> fileNames, @Nullable ChatContent chatContent, @Nullable TextMessagePayload payload, Callback<Void> callback);

    /**
     * Takes no parameters and no callback, so it gives no completion signal.
     */
    void cleanup();

    /**
     * isDraft exists only on this initials variant, not on updateSigneeSignature below; both take
     * an int requiredType.
     */
    void updateSigneeInitials(BinderSignee signee, String signeeInitials, int requiredType, boolean isDraft, Callback<Void> callback);

    void updateSigneeSignature(BinderSignee signee, String filePath, String signatureName, String fontFamily, int requiredType, Callback<Void> callback);

    void submitSigneeViewTime(BinderSignee signee, Callback<Void> callback);

    void updateEditorType(int editorType, Callback<Void> callback);

    /**
     * Takes a page explicitly rather than using the page given to init, as does
     * updateNoteAutoSaveSettings below.
     */
    void updatePageTag(BinderPage page, String tagId, String tagName, Callback<Void> callback);

    void updateNoteAutoSaveSettings(BinderPage page, boolean autoSave, Callback<Void> callback);

    void updateDraftValue(BinderSignatureElement element, String name, String value, Callback<Void> callback);

    /**
     * Events come in created, updated and deleted triples for elements, comments, position
     * comments and activities, each with the affected list. Page update, vector update and page
     * deletion carry no payload. Every default only logs its name under TAG.
     */
    interface OnBinderPageCallback {
        String TAG = "OnBinderPageCallback";

        default void onPageElementsCreated(List<BinderPageElement> elements) {
            Log.d(TAG, "onPageElementsCreated: ");
        }

        default void onPageElementsUpdated(List<BinderPageElement> elements) {
            Log.d(TAG, "onPageElementsUpdated: ");
        }

        default void onPageElementsDeleted(List<BinderPageElement> elements) {
            Log.d(TAG, "onPageElementsDeleted: ");
        }

        default void onPageUpdated() {
            Log.d(TAG, "onPageUpdated: ");
        }

        default void onPageVectorUpdated() {
            Log.d(TAG, "onPageVectorUpdated: ");
        }

        default void onPageDeleted() {
            Log.d(TAG, "onPageDeleted: ");
        }

        default void onPageCommentsCreated(List<BinderComment> comments) {
            Log.d(TAG, "onPageCommentsCreated: ");
        }

        default void onPageCommentsUpdated(List<BinderComment> comments) {
            Log.d(TAG, "onPageCommentsUpdated: ");
        }

        default void onPageCommentsDeleted(List<BinderComment> comments) {
            Log.d(TAG, "onPageCommentsDeleted: ");
        }

        default void onPositionCommentsCreated(List<BinderPositionComment> comments) {
            Log.d(TAG, "onPositionCommentsCreated: ");
        }

        default void onPositionCommentsUpdated(List<BinderPositionComment> comments) {
            Log.d(TAG, "onPositionCommentsUpdated: ");
        }

        default void onPositionCommentsDeleted(List<BinderPositionComment> comments) {
            Log.d(TAG, "onPositionCommentsDeleted: ");
        }

        default void onPageActivitiesCreated(List<BinderFeed> activities) {
            Log.d(TAG, "onPageActivitiesCreated: ");
        }

        default void onPageActivitiesUpdated(List<BinderFeed> activities) {
            Log.d(TAG, "onPageActivitiesUpdated: ");
        }

        default void onPageActivitiesDeleted(List<BinderFeed> activities) {
            Log.d(TAG, "onPageActivitiesDeleted: ");
        }
    }
}
