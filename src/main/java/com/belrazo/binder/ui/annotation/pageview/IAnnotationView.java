package com.belrazo.binder.ui.annotation.pageview;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.InputStream;
import java.util.List;

/**
 * A page that shows a background, the page's svg annotations and position comments, and lets the
 * user draw, select, edit and sign annotations.
 */
public interface IAnnotationView extends IDrawerAttributes {

    /**
     * Told of every point erased, in page coordinates.
     */
    interface EraseCallback {
        void onPointErased(float x, float y);
    }

    /**
     * Told of every change of the page-to-view matrix.
     */
    interface MatrixChangedCallback {
        void onMatrixChanged(Matrix matrix);
    }

    void setPrimary(boolean primary);

    /**
     * Maps points in place: page to view when to is true, view to page otherwise.
     */
    void mapPoint(float[] points, boolean to);

    int[] getBitmapSizeForPDFRender();

    void setPageSize(float width, float height);

    void setColor(int color);

    void showBackground(String path);

    void showBackground(String path, int angle, boolean gif, boolean isOriginalImage, String contentType);

    void showBackground(InputStream is);

    void showBackground(Bitmap bitmap);

    void showBackground(Bitmap bitmap, boolean reset);

    void showBackground(Bitmap bitmap, int angle, boolean reset);

    void addSvg(String id, int elementType, String svgTag, boolean isFieldLocked, String formName);

    void addSvg(String id, int elementType, String svgTag, boolean isLegacySvg, boolean isFieldLocked, String formName);

    void deleteSvg(String id);

    void startAnnotationWithShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    void stopAnnotation(boolean save);

    void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    void stampSelfSign();

    float getScale();

    void bringSelectedElementToFront();

    void deleteSelectedElement();

    void doneSelectedElement();

    void doneSelectedElement(Interactor.Callback<Void> callback);

    void reassignSuccess();

    void doCheckUncheck();

    void deleteGroupsDone();

    void setPageControl(IPageControl pageControl);

    void setModelCallback(ModelCallback modelCallback);

    void undo();

    void redo();

    void addImage(String path);

    void onSignatureSaved(String signaturePath);

    void onAudioBubbleSaved(BubbleTagData bubbleTagData);

    void setTextTagData(TextTagData textTagData);

    void doneEditText();

    boolean isScaled();

    void idMap(String oldId, String newId);

    void addSignField(int type, float x, float y, float width, float height);

    boolean isElementSelected();

    String getCurrentElementId();

    void selectElementById(String id);

    void loadResourceForElement(String elementId);

    void resetSuppMatrix();

    void invalidateSvgLayer();

    void showPositionComments(List<BinderPositionComment> list);

    void showCreatePositionComment(float x, float y);
}
