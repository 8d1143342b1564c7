/*
 * Presents one binder page as an image with annotation elements, standing between ImagePageView
 * and PageProfileInteractor. initialize must run first: it creates the interactor and registers
 * this object, so later interactor events arrive in the onPage* and onPositionComments* methods.
 * onViewCreate attaches the view, loads elements and position comments, and keeps the elements and
 * svgTags maps, both keyed by element id, in step with those events. User edits go through
 * createElement, updateElement and deleteElement. These check the network, branch on sign elements
 * and the AnnotationDataMgr sign stage, and report failures through handleError. backgroundPath
 * and originalLoaded remember which background image was last shown, so it can be redrawn.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ImagePagePresenterImpl implements ImagePagePresenter, PageProfileInteractor.OnBinderPageCallback {
    /**
     * Logs use the interface's simple name; CreateSignatureCallback logs under the same tag.
     */
    static final String TAG = ImagePagePresenter.class.getSimpleName();

    private Context context;
    private BinderPage page;
    /**
     * Package-visible, along with view, so CreateSignatureCallback can reach them directly; view
     * is null whenever no view is attached, which is why callbacks check it.
     */
    PageProfileInteractor interactor;
    ImagePageView view;

    /**
     * Element id to element, filled by the element subscription and create events and emptied by
     * delete events; edits look elements up here, and an id missing from it is skipped by most of
     * them.
     */
    private Map<String, BinderPageElement> elements = new HashMap<>();
    /**
     * Last svg tag seen per element id, used by onPageElementsUpdated to drop updates that did not
     * change the tag; onViewDestroy keeps it.
     */
    private Map<String, String> svgTags = new HashMap<>();

    /**
     * Path from the latest background or original download, reused by onPageUpdated to redraw with
     * a new rotation.
     */
    private String backgroundPath;

    /**
     * Non-null only while view.updateElements runs, so canDeleteElement called during that call
     * can recognise elements in the batch.
     */
    private List<BinderPageElement> updatingElements = null;
    /**
     * Set once the original image is shown, which makes downloadOriginalPath return early; a
     * normal background download sets it back to false.
     */
    private boolean originalLoaded = false;

    @Override
    public void initialize(BinderPage page) {
        // A null page is replaced by an empty BinderPage so later page calls have an object to
        // work on.
        this.page = page;
        if (this.page == null) {
            this.page = new BinderPage();
        }

        interactor = new PageProfileInteractorImpl();
        interactor.init(this.page, this);

        interactor.subscribe();
    }

    @Override
    public void cleanup() {
        // Afterwards interactor and elements are null, so no method using them may be called
        // again.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        elements = null;
        context = null;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onViewCreate(ImagePageView view) {
        this.view = view;
        // Requires initialize to have run, since interactor is used right away.
        interactor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // An explicit iterator lets sign elements without a signee be removed from the
                // received list in place, so they are neither recorded nor passed to the view.
                for(Iterator<BinderPageElement> it = response.iterator(); it.hasNext();) {
                    BinderPageElement element = it.next();
                    if (SignUtils.isSignElement(element.getType())) {
                        if (element.toSignatureElement().getSignee() != null) {
                            elements.put(element.getId(), element);
                            svgTags.put(element.getId(), element.getSvgTag());
                        } else{
                            it.remove(); // sign elements without an assigned signee are not shown
                        }
                    } else {
                        elements.put(element.getId(), element);
                        svgTags.put(element.getId(), element.getSvgTag());
                    }
                }
                // If every element was removed or none arrived, showElements is not called.
                if (view != null && !response.isEmpty()) {
                    view.showElements(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
        // Comments are loaded here once and reloaded after every comments event.
        refreshPositionComments();
    }

    @Override
    public void downloadBackgroundPath() {
        // Type 0 pages only get the whiteboard background and download nothing.
        if (page.getType() == 0) {
            if (view != null) {
                view.showWhiteBoardBackground();
            }
        } else if (page.isGif()) {
            // The GIF original is fetched automatically on Wi-Fi, when it is already stored, when
            // its size is unknown, or when it is at most 2 * 1024 * 1024 = 2,097,152 bytes; a 3 MB
            // GIF on mobile data with no stored copy shows the play button instead.
            if (isWifiConnected() || page.existOriginalImage() || (page.getOriginalResource() == null || page.getOriginalResource().getContentLength() <= (2 * 1024 * 1024))) {
                if (view != null) {
                    view.showPlayButton(false);
                }
                downloadOriginalPath(true);
            } else {
                if (view != null) {
                    view.showPlayButton(true);
                }
            }
        } else {
            view.showProgress();
            page.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String s, String path) {
                    Log.d("OnDownloadListener", "downloadBackgroundPath {}", path);
                    // Stored even if the view is gone, so onPageUpdated can draw it later.
                    backgroundPath = path;
                    if (view != null) {
                        originalLoaded = false;
                        // Rotation is reduced modulo 360 before the cast, so 450 becomes 90.
                        view.showBackground(path, (int) (page.getRotation() % 360), page.isGif(), false, page.getContentType());
                        view.hideProgress();
                    }
                }

                @Override
                public void onProgressUpdate(String s, long l, long l1) {

                }

                @Override
                public void onError(String s, int errorCode, String errorMsg) {
                    // A failed background download only hides the spinner, with no error shown.
                    Log.e("OnDownloadListener", "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMsg + "]");
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void downloadOriginalPath(boolean isShowProgress) {
        if (page == null) {
            return;
        }

        // After the original has been shown once, further calls do nothing.
        if (originalLoaded) {
            return;
        }
        if (view != null && isShowProgress) {
            view.showProgress();
        }
        page.downloadOriginalImage(new EntityBase.OnDownloadListener() {
            @Override
            public void onComplete(String s, String path) {
                Log.d("OnDownloadListener", "downloadOriginalImage {}", path);
                backgroundPath = path;
                if (view != null) {
                    // originalLoaded is set only when a view received the image.
                    originalLoaded = true;
                    view.showBackground(path, (int) (page.getRotation() % 360), page.isGif(), true, page.getContentType());
                    view.hideProgress();
                }
            }

            @Override
            public void onProgressUpdate(String s, long l, long l1) {

            }

            @Override
            public void onError(String s, int errorCode, String errorMessage) {
                Log.e("OnDownloadListener", "downloadOriginalImage errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    // Unlike the normal background download, a failure here also shows a generic
                    // error.
                    view.hideProgress();
                    view.showGenericError();
                }
            }
        });
    }

    @Override
    public void onViewDestroy() {
        // Only elements is cleared; svgTags and backgroundPath stay, and the null view makes
        // pending callbacks skip the UI.
        elements.clear();
        view = null;
    }

    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);
        for (BinderPageElement element : elements) {
            // A repeated id overwrites the earlier entry in both maps.
            this.elements.put(element.getId(), element);
            svgTags.put(element.getId(), element.getSvgTag());
        }
        if (view != null) {
            view.addElements(elements);
        }
    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);
        List<BinderPageElement> updatedElements = new ArrayList<>();
        for (BinderPageElement element : elements) {
            // An update whose tag equals the stored one is dropped: with "a" stored as "<x/>", an
            // update carrying "<x/>" is only logged, while "<y/>" is forwarded and stored; ids not
            // yet known are always forwarded.
            if (svgTags.containsKey(element.getId()) && svgTags.get(element.getId()).equals(element.getSvgTag())) {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getId());
            } else {
                updatedElements.add(element);
                svgTags.put(element.getId(), element.getSvgTag());
            }
        }
        if (view != null) {
            if (!updatedElements.isEmpty()) {
                // updatingElements is set only for the duration of the updateElements call.
                updatingElements = updatedElements;
                view.updateElements(updatedElements);
                updatingElements = null;
            }
        }
    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);
        for (BinderPageElement element : elements) {
            this.elements.remove(element.getId());
            svgTags.remove(element.getId());
        }
        if (view != null) {
            view.deleteElements(elements);
        }
    }

    @Override
    public void onPageUpdated() {
        if (view != null && page.getType() != 0) {
            // The background is redrawn only in sign stage 0; the original flag stays false for
            // TIFF pages even when the original was loaded.
            if (AnnotationDataMgr.getInstance().getSignStage() == 0) {
                if (originalLoaded && !page.isTiff()) {
                    view.showBackground(backgroundPath, (int) (page.getRotation() % 360), page.isGif(), true, page.getContentType());
                } else {
                    view.showBackground(backgroundPath, (int) (page.getRotation() % 360), page.isGif(), false, page.getContentType());
                }
            }
        }
    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> commentList) {
        // The given lists are not applied; each comments event reloads the full list through a new
        // subscription.
        refreshPositionComments();
    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> commentList) {
        refreshPositionComments();
    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> commentList) {
        refreshPositionComments();
    }

    private void refreshPositionComments() {
        interactor.subscribePositionComments(new Interactor.Callback<List<BinderPositionComment>>() {
            @Override
            public void onCompleted(List<BinderPositionComment> response) {
                Log.d(TAG, "onCompleted() called with: response = {}", response);
                if(view != null) {
                    view.showPositionComments(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void createElement(final String id, String svgTag, int elementType, List<String> names, List<String> paths, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], elementType = [" + elementType + "], names = [" + names + "], paths = [" + paths + "]");
        if (SignUtils.isSignElement(elementType)) {
            // Sign elements need the network and an attached view, since view is used without a
            // null check.
            if (!view.isNetworkAvailable()) {
                handleError(3000, null, callback);
                return;
            }
            // The assignee is read once, when creation starts, and carried into
            // CreateSignatureCallback.
            final BinderSignee assignee = AnnotationDataMgr.getInstance().getAssignee();
            interactor.createSignatureElement(svgTag, elementType, new CreateSignatureCallback(this, id, assignee, names, svgTag, paths, callback));
        } else {
            interactor.createElement(svgTag, elementType, names, paths, new Interactor.Callback<BinderPageElement>() {
                @Override
                public void onCompleted(BinderPageElement response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);
                    if (view != null) {
                        // Lets the view replace its local id with the server id.
                        view.idMap(id, response.getId());
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    handleError(errorCode, errorMessage, callback);
                }
            }, false);
        }
    }

    @Override
    public void updateElement(final String id, String svgTag, int elementType, List<String> names, List<String> paths, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", id, svgTag, elementType, names, paths);
        // Code 3000 makes handleError show the network error.
        if (!view.isNetworkAvailable()) {
            handleError(3000, null, callback);
            return;
        }
        final List<String> modifiedNames = new ArrayList<>();
        final List<String> modifiedPaths = new ArrayList<>();
        if (paths != null && !paths.isEmpty() && names != null && !names.isEmpty()) {
            // nextIndex keeps names aligned with paths while entries are skipped: with names [n1,
            // n2] and paths ["/a/binder.data/img.png", "/cache/new.png"], and a temp folder not
            // inside either, the first pair is skipped and the lists become [n2] and
            // ["/cache/new.png"]; if either input list is null or empty, both stay empty.
            for (ListIterator<String> it = paths.listIterator(); it.hasNext(); ) {
                int index = it.nextIndex();
                String path = it.next();
                if (path.contains("binder.data") && !path.contains(SdkFactory.getBinderSdk().getResourceTempFolder()))
                    continue;// skip upload resources if resource is already on binder

                modifiedPaths.add(path);
                String singName = names.get(index);
                modifiedNames.add(singName);
            }
        }

        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", id, svgTag, modifiedNames, modifiedPaths);
        if (SignUtils.isSignElement(elementType)) {
            // Stage 1 updates with the filtered lists; stages 2 and 4 sign offline with the
            // unfiltered first entry; in any other stage nothing happens and callback is not
            // called.
            if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                AnnotationDataMgr.getInstance().setHasChanged(true);
                interactor.updateSignatureElement(elements.get(id), svgTag, modifiedNames, modifiedPaths, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        handleError(errorCode, errorMessage, callback);
                    }
                });
            } else if (AnnotationDataMgr.getInstance().getSignStage() == 2 || AnnotationDataMgr.getInstance().getSignStage() == 4) {
                final BinderSignatureElement element = (elements.get(id) == null) ? null : elements.get(id).toSignatureElement();
                // An id missing from elements ends here with only a log entry, and callback is not
                // called.
                if (element == null) {
                    Log.e(TAG, "binderSignatureElement is null");
                    return;
                }

                // Type 100 is always marked locally signed; other types take the stored status for
                // this id.
                if (element.getType() == 100) {
                    element.setLocalSigned(true);
                } else {
                    element.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(id));
                }

                if (names != null && names.size() > 0) {
                    // A missing path is passed as an empty string; after signing, the view reloads
                    // the element's resource.
                    interactor.signElementOffline(element, svgTag, names.get(0), (paths != null && !paths.isEmpty()) ? paths.get(0) : "", new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (view != null)
                                view.loadResourceForElement(element.getId());
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, callback);
                        }
                    });
                } else {
                    // With no names, null name and path are sent and no resource is reloaded.
                    interactor.signElementOffline(element, svgTag, null, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, callback);
                        }
                    });
                }
            }
        } else {
            interactor.updateElement(elements.get(id), svgTag, modifiedNames, modifiedPaths, new Interactor.Callback<BinderPageElement>() {
                @Override
                public void onCompleted(BinderPageElement response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    handleError(errorCode, errorMessage, callback);
                }
            });
        }
    }

    @Override
    public void deleteElement(final String id, int elementType, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", id, elementType);
        if (!view.isNetworkAvailable()) {
            handleError(3000, null, callback);
            return;
        }
        // An id missing from elements is ignored, and callback is not called.
        if (elements.containsKey(id)) {
            if (SignUtils.isSignElement(elementType)) {
                // In stage 1 the signee is unassigned first, and deletion starts only after that
                // succeeds.
                if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    interactor.unassignSignatureElement(elements.get(id), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                            deleteSignatureElement(elements.get(id), callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode, errorMessage, callback);
                        }
                    });
                } else {
                    deleteSignatureElement(elements.get(id), callback);
                }
            } else {
                interactor.deleteElement(elements.get(id), new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        // A 404 is neither shown nor forwarded, so callback hears nothing on that
                        // path.
                        if (errorCode != 404) {
                            handleError(errorCode, errorMessage, callback);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void updateDraftValue(String id, int type, String key, String value, final Interactor.Callback<Void> callback) {
        // Only known ids of sign types are sent; for any other type nothing happens and callback
        // is not called.
        if (elements.containsKey(id)) {
            final BinderPageElement element = elements.get(id);
            if (element == null) {
                return;
            }
            if (SignUtils.isSignElement(type)) {
                interactor.updateDraftValue(element.toSignatureElement(), key, value, callback);
            }
        }
    }

    @Override
    public void getResourcePath(String id, String originName, final Interactor.Callback<String> callback) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + originName + "]");
        final BinderPageElement element = elements.get(id);
        // For an unknown id callback is not called; otherwise callback must be non-null, since
        // both results are forwarded to it directly.
        if (element == null) {
            return;
        }
        element.fetchResourcePath(originName, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String response) {
                callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public boolean canDeleteElement(String id) {
        // The checks run in order: offline gives false; an element in the current update batch, an
        // unknown id or a sign element gives true; any other element is deletable only if it has
        // no creator or the current user created it.
        if (!view.isNetworkAvailable()) {
            return false;
        }

        if (!CollectionUtil.isEmpty(updatingElements)) {
            for (BinderPageElement pageElement : updatingElements) {
                // Ids are compared ignoring case here, unlike the map lookup below.
                if (id.equalsIgnoreCase(pageElement.getId())) {
                    return true;
                }
            }
        }

        BinderPageElement element = elements.get(id);
        if (element == null) {
            return true;
        }

        if (SignUtils.isSignElement(element.getType())) {
            return true;
        }

        UserObject user = element.getCreator();
        return user == null || user.isMyself();
    }

    /**
     * Shows a network or generic error on the view and forwards it to the callback.
     * Does nothing when the view is gone.
     *
     * @param err error code
     * @param msg Optional error message
     */
    final void handleError(int err, String msg, Interactor.Callback<Void> callback) {
        if (view != null) {
            // 3000 is the code the network checks in this class pass.
            if (err == 3000) {
                view.showNetworkError();
            } else {
                view.showGenericError();
            }
            if (callback != null) {
                callback.onError(err, msg);
            }
        }
    }

    /**
     * Internal function is deleting a signature element
     *
     * @param callback instance of Interactor.Callback<Void>
     */
    private void deleteSignatureElement(final BinderPageElement element, final Interactor.Callback<Void> callback) {
        // The interactor deletes in batches, so the single element is wrapped in a one-item list.
        List<BinderPageElement> elements1 = new ArrayList<BinderPageElement>(1);
        elements1.add(element);
        interactor.deleteSignatureElements(elements1, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // On success the data is marked changed and the view checks whether the element's
                // signee still has elements.
                AnnotationDataMgr.getInstance().setHasChanged(true);
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.checkSigneeHasElement(element);
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                handleError(errorCode, errorMessage, callback);
            }
        });
    }

    public boolean isWifiConnected() {
        // Requires setContext to have been called; when the platform reports no Wi-Fi network
        // info, the result is false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != wifiNetworkInfo) {
            return wifiNetworkInfo.isConnected();
        }
        return false;
    }
}
