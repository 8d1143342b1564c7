/*
 * Defines the callbacks an image page presenter uses to drive its view: drawing backgrounds,
 * adding, updating and deleting page elements, reporting errors, checking connectivity and showing
 * position comments.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.page.PageView;

import java.util.List;

public interface ImagePageView extends PageView {

    public void showWhiteBoardBackground();

    public void showElements(List<BinderPageElement> elementList);

    public void addElements(List<BinderPageElement> elementList);

    public void updateElements(List<BinderPageElement> elementList);

    public void deleteElements(List<BinderPageElement> elementList);

    /**
     * Lets the view replace an element's local id with the id assigned by the server, so later
     * updates find it.
     */
    public void idMap(String dstId, String serverId);

    public void showBackground(String path, int rotation, boolean fitWidth, boolean isOriginal, String name);

    public void showPlayButton(boolean enabled);

    public void loadResourceForElement(String elementId);

    public void showNetworkError();

    public void showGenericError();

    public boolean isNetworkAvailable();

    public void showPositionComments(List<BinderPositionComment> positionComments);
    public void hiddenNewPositionCommets();

    public void checkSigneeHasElement(BinderPageElement e);
}
