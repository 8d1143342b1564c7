/*
 * Declares the contract for a layer that holds SVG annotation elements and finds them by id, by
 * point, by rectangle or by group id. Elements are added singly, as a list, or as entries built
 * from an id, voice time, file type, ownership flag and url. They can later be removed, hidden,
 * brought to front or mapped to another id. A select callback, model callback and page control are
 * injected through setters.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

public interface ISvgLayer extends ILayer {

    void addSvg(SvgElement element);

    void addSvg(List<SvgElement> svgList);

    boolean addSvg(String svgId, int voiceTime, String fileType, boolean isMine, final String url);

    /**
     * Same as the five-argument addSvg plus a hidden flag; the boolean result's meaning is defined
     * by the implementation.
     */
    boolean addSvg(String svgId, int voiceTime, String fileType, boolean isMine, boolean isHide, final String url);

    void removeSvg(String id);

    void removeSvg(String id, boolean deleteResource);

    void removeSvg(List<String> ids);

    void hideSvg(String id, boolean hidden);

    void hideSvg(List<String> ids, boolean hidden);

    void hideSvgElements(List<SvgElement> ids, boolean hidden);

    /**
     * Both lookups take the current shape tool, so the active drawing style can take part in which
     * elements are picked.
     */
    SvgElement selectElementByXY(float x, float y, ShapeDrawStyle shapeDrawStyle);

    List<SvgElement> selectElementsByRect(RectF rect, ShapeDrawStyle shapeDrawStyle);

    void unapplyMatrix(SvgElement svgElement);

    void setSelectCallback(SelectCallback selectCallback);

    void bringToFront(String displayVoiceId);

    void setPageControl(IPageControl pageControlView);

    void setModelCallback(ModelCallback modelCallback);

    void idMap(String id, String targetId);

    void onSignatureSaved(String signatureId);

    SvgElement getElementById(String svgId);

    float getScale();

    boolean isAllElementSigned();

    /**
     * Resolves a resource id through an interactor callback that is handed a local url string,
     * rather than returning the url directly.
     */
    void loadResourceForElement(String resourceId, Interactor.Callback<String> resourceLocalUrl);

    List<SvgElement> getGroupSvgElements(String groupId);
}
