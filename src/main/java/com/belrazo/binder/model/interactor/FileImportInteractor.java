/*
 * Declares how files enter one binder. init binds the target binder. Every create or upload method
 * takes suppressFeed and an optional ChatContent, and exactly the methods that take a requestId
 * also return a JsonResponse at once, besides using the callback. putDeferredRequest links a
 * DeferredFileUploading to a request id.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DeferredFileUploading;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.controller.OnCustomChatContentCallback;
import com.belrazo.sdk.chat.model.ChatContent;

import java.util.Map;

/**
 * Interactor for importing files into a binder.
 */
public interface FileImportInteractor {

    void init(BinderObject binder);

    /**
     * The custom chat content callback below comes paired with its own destination binder,
     * separate from the one given to init.
     */
    void setChatContentFilteredListener(OnChatContentFilteredListener chatContentFilteredListener);

    void setCustomChatContentCallback(BinderObject destinationBinder, OnCustomChatContentCallback customChatContentCallback);

    /**
     * Registers a DeferredFileUploading under a request id, the same kind of id that
     * createUrlFile, createImageFile and the other JsonResponse methods take.
     */
    void putDeferredRequest(String requestId, DeferredFileUploading deferredUploading);

    /**
     * Whiteboard and web-note sizes are int, while image, PDF, video, clip, audio and location
     * sizes are long.
     */
    void createWhiteboardFile(@Nullable BinderFolder folder, int width, int height, @Nullable String name,
                              boolean suppressFeed, @Nullable ChatContent chatContent,
                              @Nullable Interactor.Callback<BinderFile> callback);

    /**
     * Returns a JsonResponse directly as well as using the callback; requestId may be null here.
     */
    JsonResponse createUrlFile(@Nullable String requestId, @Nullable BinderFolder folder, @NonNull String url,
                               @Nullable String name, boolean suppressFeed, @Nullable ChatContent chatContent,
                               boolean defer, @Nullable Interactor.Callback<BinderFile> callback);

    void createWebNote(@Nullable BinderFolder folder, @NonNull String path, @Nullable String name, int width,
                       int height, String extra, boolean suppressFeed, @Nullable ChatContent chatContent,
                       int editorType, @Nullable Interactor.Callback<BinderFile> callback);

    /**
     * thumbPath and originalPath are optional, alongside the required image path.
     */
    JsonResponse createImageFile(@Nullable String requestId, @Nullable BinderFolder folder, @NonNull String path,
                                 @Nullable String name, long width, long height, @Nullable String thumbPath,
                                 @Nullable String originalPath, boolean suppressFeed,
                                 @Nullable ChatContent chatContent, @Nullable Interactor.Callback<BinderFile> callback);

    void createPdfFile(@Nullable BinderFolder folder, @NonNull String path, @Nullable String name, long width,
                       long height, String bgPath, String thumbPath, boolean suppressFeed,
                       @Nullable ChatContent chatContent, @Nullable Interactor.Callback<BinderFile> callback);

    /**
     * Deprecated; unlike the other creators it takes a Uri and a path together, plus a file size
     * and a useFileDesp flag.
     */
    @Deprecated
    JsonResponse createVideoFile(String requestId, BinderFolder folder, Uri uri, String path, @Nullable String name,
                                 long fileSize, long width, long height, String bgPath, String thumbPath,
                                 long mediaLength, boolean useFileDesp, boolean suppressFeed,
                                 @Nullable ChatContent chatContent, @Nullable Interactor.Callback<BinderFile> callback);

    /**
     * mediaLength goes with clip and audio files, as it does with the deprecated video creator.
     */
    void createClipFile(@Nullable BinderFolder folder, @NonNull String path, @Nullable String name, long width,
                        long height, String bgPath, String thumbPath, long mediaLength, boolean suppressFeed,
                        @Nullable ChatContent chatContent, @Nullable Interactor.Callback<BinderFile> callback);

    void createAudioFile(@Nullable BinderFolder folder, String path, @Nullable String name, long width, long height,
                         String bgPath, String thumbPath, long mediaLength, boolean suppressFeed,
                         @Nullable ChatContent chatContent, @Nullable Interactor.Callback<BinderFile> callback);

    /**
     * path may be null, and an optional map of string tags goes with the file.
     */
    JsonResponse createLocationFile(@Nullable String requestId, @Nullable BinderFolder folder, @Nullable String path,
                                    @Nullable String name, long width, long height, @Nullable String thumbPath,
                                    @Nullable Map<String, String> tags, boolean suppressFeed,
                                    @Nullable ChatContent chatContent, @Nullable Interactor.Callback<BinderFile> callback);

    /**
     * The first of two overloads: this one reads from a required file path with an optional name,
     * and the next reads from a Uri with a required name.
     */
    JsonResponse uploadResourceFile(@Nullable String requestId, @Nullable BinderFolder folder, @NonNull String path,
                                    @Nullable String name, boolean suppressFeed, @Nullable ChatContent chatContent,
                                    @Nullable Interactor.Callback<BinderFile> callback);

    JsonResponse uploadResourceFile(String requestId, BinderFolder folder, Uri uri, @NonNull String name,
                                    boolean suppressFeed, ChatContent chatContent,
                                    Interactor.Callback<BinderFile> callback);

    /**
     * Ask the server for a feed id and a file id for an upload; they are written into the given feed.
     */
    void generateUploadFileFeed(UploadFileFeed uploadFileFeed);

    /**
     * Takes the BinderFile that is being uploaded; the callback may be null.
     */
    void cancelUploadingFile(@NonNull BinderFile binderFile, @Nullable Interactor.Callback<Void> callback);

    void cleanup();

    /**
     * Holder for the ids generateUploadFileFeed obtains.
     */
    class UploadFileFeed {
        /**
         * Public fields with no constructor, both null until generateUploadFileFeed fills them.
         */
        public String mFeedId;
        public String mFileId;
    }
}
