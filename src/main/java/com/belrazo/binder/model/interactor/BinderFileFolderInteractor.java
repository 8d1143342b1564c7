/*
 * Declares the contract for a binder's file tree of folders, files, pages and signature files.
 * Change notifications go to the listeners given to init: a file-and-page listener, a folder
 * listener that extends it, and a separate signature-file listener. One-shot results come back
 * through Callback, inherited from Interactor. Operations cover subscribing to and retrieving
 * folder contents, creating, renaming, copying, moving, deleting and rotating items, and producing
 * or emailing public view links, with cleanup as the release point.
 */
package com.belrazo.binder.model.interactor;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;

import java.util.List;

public interface BinderFileFolderInteractor extends Interactor {
    /**
     * All events default to a debug log and nothing else, so implementers override only what they
     * handle. Created, updated and deleted events carry lists, while the order events carry the
     * folder or nothing.
     */
    interface OnBinderFilePageCallback {
        String LOG_TAG = "OnBinderFilePageCallback";

        default void onBinderFilesCreated(List<BinderFile> fileList) {
            Log.d(LOG_TAG, "onBinderFilesCreated: ");
        }

        default void onBinderFilesUpdated(List<BinderFile> fileList) {
            Log.d(LOG_TAG, "onBinderFilesUpdated: ");
        }

        default void onBinderFilesDeleted(List<BinderFile> fileList) {
            Log.d(LOG_TAG, "onBinderFilesDeleted: ");
        }

        default void onBinderFileOrderUpdated(BinderFolder folder) {
            Log.d(LOG_TAG, "onBinderFileOrderUpdated: ");
        }

        default void onBinderPagesCreated(List<BinderPage> pages) {
            Log.d(LOG_TAG, "onBinderPagesCreated: ");
        }

        default void onBinderPagesUpdated(List<BinderPage> pages) {
            Log.d(LOG_TAG, "onBinderPagesUpdated: ");
        }

        default void onBinderPagesDeleted(List<BinderPage> pages) {
            Log.d(LOG_TAG, "onBinderPagesDeleted: ");
        }

        default void onBinderPageOrderUpdated() {
            Log.d(LOG_TAG, "onBinderPageOrderUpdated: ");
        }
    }

    /**
     * Inherits every file and page event, so one folder listener receives the whole tree's
     * notifications. Its LOG_TAG hides the parent's field only for the defaults declared here, so
     * inherited file and page defaults still log under the parent's tag.
     */
    interface OnBinderFileFolderCallback extends OnBinderFilePageCallback {
        String LOG_TAG = "OnBinderFileFolderCallback";

        /**
         * This tag is 26 characters, over the 23 that Android lint's LongLogTag check accepts,
         * hence the suppression on each default that uses it.
         */
        @SuppressLint("LongLogTag")
        default void onBinderFoldersCreated(List<BinderFolder> folders) {
            Log.d(LOG_TAG, "onBinderFoldersCreated: ");
        }

        @SuppressLint("LongLogTag")
        default void onBinderFoldersUpdated(List<BinderFolder> folders) {
            Log.d(LOG_TAG, "onBinderFoldersUpdated: ");
        }

        @SuppressLint("LongLogTag")
        default void onBinderFoldersDeleted(List<BinderFolder> folders) {
            Log.d(LOG_TAG, "onBinderFoldersDeleted: ");
        }
    }

    /**
     * Stands alone rather than extending the file-and-page listener, and names its constant TAG
     * rather than LOG_TAG.
     */
    interface OnSignatureFileCallback {
        String TAG = "OnSignatureFileCallback";

        default void onSignatureFilesCreated(List<SignatureFile> files) {
            Log.d(TAG, "onSignatureFilesCreated: ");
        }

        default void onSignatureFilesUpdated(List<SignatureFile> files) {
            Log.d(TAG, "onSignatureFilesUpdated: ");
        }

        default void onSignatureFilesDeleted(List<SignatureFile> files) {
            Log.d(TAG, "onSignatureFilesDeleted: ");
        }
    }

    void init(BinderObject binderObject, OnBinderFileFolderCallback callback,
              OnSignatureFileCallback signatureCallback);

    /**
     * Variant that takes an extra includeTxnFolder flag before the two listeners.
     */
    @SuppressWarnings("unused")
    void init(BinderObject binderObject, boolean includeTxnFolder,
              OnBinderFileFolderCallback callback, OnSignatureFileCallback signatureCallback);

    @SuppressWarnings("unused")
    void setCustomChatContentCallback(OnCustomChatContentCallback cb);

    @SuppressWarnings("all")
    BinderFolder getTxnFolder();

    void subscribeSubFolders(BinderFolder binderObject, Callback<List<BinderFolder>> callback);

    @SuppressWarnings("unused")
    @NonNull
    List<BinderFolder> retrieveSubFolders(@Nullable BinderFolder parentFolder);

    @SuppressWarnings("all")
    void subscribeSubFiles(BinderFolder binderObject, Callback<List<BinderFile>> callback);

    @SuppressWarnings("all")
    void subscribeSignatureFiles(Callback<List<SignatureFile>> callback);

    @SuppressWarnings("unused")
    void retrieveSignatureFiles(Callback<List<SignatureFile>> callback);

    @SuppressWarnings("all")
    void createFolder(String name, BinderFolder folder, Callback<BinderFolder> callback);

    @SuppressWarnings("unused")
    void renameFolder(@NonNull BinderFolder folder, String newName, Callback<Void> callback);

    void deleteFolder(@NonNull BinderFolder folder, boolean deleteForAll, Callback<Void> callback);

    /**
     * The overloads differ in how the target binder is named and in what comes back. This one and
     * the next report the copied files, while the chat-content form completes with Void.
     */
    void copyFiles(@NonNull List<BinderFile> files, UserBinder binderId, BinderFolder folder,
                   Callback<List<BinderFile>> callback);

    /**
     * Adds pages, convertToPdf and isRichText as extra options, and chatContents may be null.
     */
    @SuppressWarnings("unused")
    void copyFiles(@NonNull List<BinderFile> files, @NonNull String binderId, BinderFolder folder,
                   List<String> pages, boolean convertToPdf, boolean isRichText,
                   @Nullable List<ChatContent> chatContents, Callback<List<BinderFile>> callback);

    @SuppressWarnings("unused")
    void copyFiles(@NonNull List<BinderFile> files, @NonNull String binderId, BinderFolder folder,
                   @Nullable List<ChatContent> chatContents, Callback<Void> callback);

    void renameFile(@NonNull BinderFile file, @NonNull String name, Callback<Void> callback);

    void deleteFiles(@NonNull List<BinderFile> files, Callback<Void> callback);

    void cancelUploadingFile(@NonNull BinderFile file, Callback<Void> callback);

    /**
     * The target is given as a UserBinder plus optional page ids, while the overload below names
     * the binder by a non-null id string.
     */
    void moveFiles(@NonNull List<BinderFile> files, UserBinder binder, BinderFolder folder,
                   List<String> pageIds, Callback<Void> callback);

    void moveFiles(@NonNull List<BinderFile> files, BinderFolder folder, @NonNull String binderId,
                   Callback<Void> callback);

    @SuppressWarnings("unused")
    void moveFile(BinderFile file, BinderFile baseFile, Callback<Void> callback);

    /**
     * The four overloads accept a single folder, a folder list, a single file, or files plus
     * pages. All of them report through OnRequestPublicViewUrlCallback rather than the generic
     * Callback.
     */
    void requestPublicViewUrl(@NonNull BinderFolder folder, OnRequestPublicViewUrlCallback callback);

    void requestPublicViewUrl(@NonNull List<BinderFolder> folders, OnRequestPublicViewUrlCallback callback);

    @SuppressWarnings("all")
    void requestPublicViewUrl(@NonNull BinderFile file, OnRequestPublicViewUrlCallback callback);

    @SuppressWarnings("unused")
    void requestPublicViewUrl(List<BinderFile> files, List<BinderPage> pages, OnRequestPublicViewUrlCallback callback);

    /**
     * Sends the links to the given addresses with a message instead of returning them, and
     * completion carries no value.
     */
    @SuppressWarnings("unused")
    void emailPublicViewUrl(List<BinderFolder> folders, List<BinderFile> files,
                            List<BinderPage> pages, List<String> emails, String message,
                            Callback<Void> callback);

    /**
     * The rotation methods take no callback, so callers get no completion or error signal from
     * them. degree is a primitive long.
     */
    void rotateFile(@NonNull BinderFile file, long degree);

    void rotatePage(@NonNull BinderPage page, long degree);

    @SuppressWarnings("unused")
    void rotatePages(@NonNull List<BinderPage> pages, long degree);

    @SuppressWarnings("unused")
    void createFile(@NonNull List<BinderPage> pages, String pageIds, @Nullable BinderFolder folder, Callback<Void> callback);

    /**
     * The answer arrives as a Boolean through the non-null callback, and folder may be null.
     */
    @SuppressWarnings("unused")
    void checkFileExists(@NonNull String name, @Nullable BinderFolder folder, @NonNull Callback<Boolean> callback);

    /**
     * Counterpart to init.
     */
    void cleanup();
}
