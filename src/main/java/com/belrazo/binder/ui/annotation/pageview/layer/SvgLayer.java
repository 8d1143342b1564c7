/*
 * Holds the page's annotation and sign-field elements in an SvgImage in unscaled coordinates and
 * draws them as clones that are scaled and translated by the current display matrix.
 * onDisplayMatrixChanged supplies the scale, the offsets and their inverse, and those values are
 * shared by drawing, hit testing and the conversion of copies back before saving. Elements arrive
 * either from the user through addSvg(SvgElement), which updates or creates the element through
 * ModelCallback with callbacks that undo the local change on failure, or from the model as tag
 * strings, which are parsed and converted by element type. Removals and hide or show changes go
 * through the same model callback and record UndoableAction entries in UndoRedoManager, and the
 * undo and redo methods replay those entries. Sign-stage values read from AnnotationDataMgr decide
 * which sign fields are auto-filled, selectable or counted as signed.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgSignCheckboxElement;
import com.am.svg.SvgSignDateElement;
import com.am.svg.SvgSignFullNameElement;
import com.am.svg.SvgSignTextElement;
import com.am.svg.SvgSignatureElement;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * As an Undoable, the layer receives its own recorded actions back through undo and redo, keyed by
 * the action type stored when each action was pushed.
 */
public class SvgLayer extends View implements ISvgLayer, ILayer.MatrixListener, Undoable {

    /**
     * Model elements stay in unscaled coordinates; every drawing, hit test or lookup works on
     * clones, so the display transform is never written into these instances except through the
     * copies.
     */
    private SvgImage svgImage = new SvgImage();
    /*
     * Have drawn elements.
     */
    private List<SvgElement> drawnElements = new CopyOnWriteArrayList<>();
    /*
     * Scaled copies of drawn elements, keyed by unique id, reused by onDraw().
     */
    private Map<String, SvgElement> drawnElementCache = new HashMap<>();

    private SelectCallback selectCallback;
    private Matrix displayMatrix;

    /**
     * Copied from the display matrix in onDisplayMatrixChanged; scale stays 0 until the first
     * matrix arrives, and onDraw, selectElementByXY and getElementById return early while it is 0.
     */
    private float scale;
    private float translateX;
    private float translateY;
    /**
     * Taken from the inverted display matrix, so unapplyMatrix can turn a drawn copy back into
     * page coordinates before its tag is saved.
     */
    private float inverseScale;
    private float inverseTranslateX;
    private float inverseTranslateY;
    /**
     * Maps the tag generated at local creation to the local unique id, so that when the model
     * sends the same tag back with its own id, addSvg(String, ...) can spot and drop the local
     * element.
     */
    private Map<String, String> tagIdMap = new HashMap<>();
    /**
     * Set by every removeSvg that passes the model check, even to null when the id is not found;
     * addSvg from a tag restores its hidden flag onto a re-added element with the same id and then
     * clears it.
     */
    private SvgElement deletedElement;
    private IPageControl pageControl;
    private ModelCallback modelCallback;
    private SensorManager sensorManager;
    private Context context;

    private float pageWidth;
    private float pageHeight;

    /**
     * Each constructor keeps the context, which MediaPlayerHelper lookups in removeSvg and
     * onDetachedFromWindow need.
     */
    public SvgLayer(Context context) {
        super(context);
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }


    public SvgLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public SvgLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Matrix.getValues fills nine values in row-major order, so callers index the result with the
     * Matrix.MSCALE_X and MTRANS_X/MTRANS_Y constants.
     */
    private float[] getMatrixValues(Matrix matrix) {
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        return matrixValues;
    }

    /**
     * Returns false so the gesture is not consumed here; the resulting view transform reaches this
     * layer through onDisplayMatrixChanged.
     */
    @Override
    public boolean scaleTo(float scaleFactor, float focusX, float focusY, float scaleBase) {
        return false;
    }

    @Override
    public boolean scrollBy(float distanceX, float distanceY) {
        return false;
    }

    /**
     * Tests drawnElements, the scaled copies, so the page coordinates are compared in the same
     * space the elements were drawn in. The first hit that is an Image or AudioBubble is handed to
     * selectCallback; hits of any other style are passed over. selectCallback must be set before a
     * double tap reaches this method.
     */
    @Override
    public boolean doubleTap(float pageX, float pageY) {
        for (SvgElement e : drawnElements) {
            if (e.testPointInPath(pageX, pageY)) {
                if (e.getShapeDrawStyle() == ShapeDrawStyle.Image || e.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
                    selectCallback.doubleTapSelect(e);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean rotate(int angleDegree) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float pageX, float pageY) {
        return false;
    }

    /**
     * Turns the SvgImage's large-resource redraw cache on for the length of a scale gesture;
     * onScaleEnd turns it off again.
     */
    @Override
    public void onScaleBegin() {
        svgImage.setCacheLargeResourceForRedraw(true);
    }

    @Override
    public void onScaleEnd() {
        svgImage.setCacheLargeResourceForRedraw(false);
    }

    @Override
    public void setPageSize(float pageWidth, float pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scaling copies by 0 would collapse them, so nothing is drawn until the first display
        // matrix has arrived.
        if (scale == 0f) {
            Log.i("SvgLayer", "onDraw mScale is 0 ");
            return;
        }
        for (SvgElement element : svgImage.getElements()) {
            if (!element.canDraw()) {
                continue;
            }

            // First draw of this id: the clone is scaled and translated into view space, drawn,
            // then stored in both the map and the list used for hit tests.
            if (!drawnElementCache.containsKey(element.getUniqueId())) {
                SvgElement copy = element.cloneElement();
                copy.scale(scale);
                copy.translate(translateX, translateY, false);
                copy.draw(canvas);
                drawnElementCache.put(element.getUniqueId(), copy);
                drawnElements.add(copy);

                // These sign-stage 2 steps run only on this first-draw branch, so an element is
                // saved from here at most once until its cache entry is dropped.
                if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    // A type 90 element that is read-only or not required, and that carries the
                    // current signer's non-empty text, is converted back to page coordinates and
                    // its tag is sent to the model without a callback.
                    if (copy.getElementType() == 90 && (copy.isReadOnly() || !copy.isRequired())) {
                        if (copy instanceof SvgSignTextElement && ((SvgSignTextElement) copy).isMySign() && !TextUtils.isEmpty(((SvgSignTextElement) copy).getContents())) {
                            unapplyMatrix(copy);// save the draw svg with original matrix
                            AnnotationDataMgr.getInstance().setLocalSignStatus(copy.getUniqueId(), copy.isLocalSigned());
                            modelCallback.updateElement(copy.getUniqueId(), copy.tagGenerate(), copy.getElementType(), null, null, null);
                        }
                    } else if (isAutoFillText(copy) || isAutoFillDate(copy)) {
                        refreshSignElement(copy);
                    } else if (!TextUtils.isEmpty(copy.getParseDraftValue())) {
                        refreshDateElement(copy);
                    }
                }
            } else {
                // Cached path: copyWithElement pulls the model's current attributes into the copy,
                // which is then scaled and translated again for the current matrix.
                SvgElement copy = drawnElementCache.get(element.getUniqueId());
                copy.copyWithElement(element); // copy attr from model to cache
                copy.scale(scale);
                copy.translate(translateX, translateY, false);
                copy.draw(canvas);
            }
        }
    }

    @Override
    public void addSvg(SvgElement svgElement) {
        Log.d("SvgLayer", "addSvg() called with: svgElement = [" + svgElement + "], tag = "
                + svgElement.tagGenerate());
        // Delegates with a null callback, so the outcome of the model request is only seen through
        // the action-bar refresh.
        addSvg(svgElement, null);
    }

    /**
     * An element already in svgImage, found by indexOf and so by the element's equals, takes the
     * update path; any other element is appended and created in the model. Both paths send one
     * request to ModelCallback whose failure callback rolls the local change back.
     */
    public void addSvg(final SvgElement svgElement, final Interactor.Callback<Void> callback) {
        Log.i("SvgLayer", "addSvg() called with: svgElement = {}, callback = {}", svgElement, callback);
        // Sign elements record their local sign status before any model call; type 100 is always
        // recorded as signed, the other sign types use the element's own flag.
        if (SignUtils.isSignElement(svgElement.getElementType())) {
            if (svgElement.getElementType() == 100)
                AnnotationDataMgr.getInstance().setLocalSignStatus(svgElement.getUniqueId(), true);
            else
                AnnotationDataMgr.getInstance().setLocalSignStatus(svgElement.getUniqueId(), svgElement.isLocalSigned());
        }
        // Locally signed elements of types 70 and 60 are fixed to their final size; the cast
        // expects those types to be SvgImageElement instances.
        if (svgElement.isLocalSigned() && (svgElement.getElementType() == 70
                || svgElement.getElementType() == 60)) {
            ((SvgImageElement) svgElement).finalTheSize();
        }
        final int index = svgImage.getElements().indexOf(svgElement);
        if (index != -1) {
            // For a type 100 element whose field flags make isRadioButton true, every other
            // element with the same form name is unchecked, so only the chosen member stays
            // selected.
            if (SignUtils.isSignElement(svgElement.getElementType()) && svgElement.getElementType() == 100 && isRadioButton(svgElement)) {
                // getGroupSvgElements returns clones, so setChecked and setSigned below do not
                // touch the instances in svgImage; the change reaches the model through
                // updateDraftValue and updateElement.
                List<SvgElement> elements = getGroupSvgElements(svgElement.getFormName());
                if (elements != null && elements.size() > 0) {
                    for (SvgElement element : elements) {
                        if (TextUtils.equals(element.getUniqueId(), svgElement.getUniqueId())) {
                            continue;
                        }
                        AnnotationDataMgr.getInstance().setLocalSignStatus(element.getUniqueId(), true);
                        ((SvgSignCheckboxElement) element).setChecked(false);
                        ((SvgSignCheckboxElement) element).setSigned(true);
                        ArrayList elementRes = new ArrayList<>();
                        ArrayList resourceIds = new ArrayList<>();
                        element.getResources(elementRes, resourceIds);
                        String draftValue = element.getDraftValue();
                        try {
                            if (!TextUtils.isEmpty(draftValue)) {
                                // The stored draft JSON gets its "value" field set to "0"; a parse
                                // failure is logged and the updateElement call below still runs.
                                JSONObject object = new JSONObject(draftValue);
                                object.put("value", "0");
                                modelCallback.updateDraftValue(element.getUniqueId(), element.getElementType(), object.toString(), "", null);
                            }
                        } catch (Exception e) {
                            Log.e("SvgLayer", "clean radio button error");
                        }
                        modelCallback.updateElement(element.getUniqueId(), element.tagGenerate(), element.getElementType(), elementRes, resourceIds, null);
                    }
                }
            }
            // A clone of the element currently in the slot is taken before it is replaced, so
            // onError can put the previous state back.
            final SvgElement oldElement = svgImage.getElements().get(index).cloneElement();
            final Interactor.Callback<Void> elementCallback = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    refreshSignActionBar();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                    // a bad request leaves the local element as it is
                    if (errorCode == 400) {
                        return;
                    }
                    // On any other failure the old clone goes back into the captured index and is
                    // unhidden, and the view redraws.
                    svgImage.getElements().set(index, oldElement);
                    hideSvg(oldElement.getUniqueId(), false);
                    invalidate();
                    refreshSignActionBar();
                }
            };
            // Clears the auto-save indicator whether the draft request succeeds or fails.
            Interactor.Callback<Void> draftCallback = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    updateAutoSaveUI(false);
                }

                @Override
                public void onError(int errorCode, String message) {
                    updateAutoSaveUI(false);
                }
            };
            // The incoming element replaces the old one and is unhidden; the hideSvg call also
            // pushes a show action unless an undo or redo is running.
            svgImage.getElements().set(index, svgElement);
            hideSvg(svgElement.getUniqueId(), false);
            // getResources fills the two lists, which travel with the tag so the model can store
            // the element's resources.
            if (svgElement.hasResource()) {
                ArrayList elementRes = new ArrayList<>();
                ArrayList resourceIds = new ArrayList<>();
                svgElement.getResources(elementRes, resourceIds);
                String tag = svgElement.tagGenerate();
                modelCallback.updateElement(svgElement.getUniqueId(), tag, svgElement.getElementType(), elementRes, resourceIds, elementCallback);
                // In sign stage 2, auto-save elements also send a draft value; an unchecked type
                // 100 checkbox sends its tag with the draft, every other element sends null there.
                if (svgElement.isSupportAutoSave() && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    updateAutoSaveUI(true);
                    boolean isUnCheckedCheckbox = svgElement.getElementType() == 100 && !((SvgSignCheckboxElement) svgElement).isChecked();
                    modelCallback.updateDraftValue(svgElement.getUniqueId(), svgElement.getElementType(), svgElement.draftValueGenerate(), isUnCheckedCheckbox ? tag : null, draftCallback);
                }
            } else {
                // Type 90 contents made only of whitespace are cleared and the method returns
                // before any model call. For example "  " is not empty but trims to "", so it is
                // cleared; "" is already empty and continues.
                if (svgElement.getElementType() == 90) {
                    if (!TextUtils.isEmpty(((SVGTextareaElement) svgElement).getContents()) &&
                            TextUtils.isEmpty(((SVGTextareaElement) svgElement).getContents().trim())) {
                        ((SVGTextareaElement) svgElement).setContents(null);
                        invalidate();
                        return;
                    }
                }

                // The tag sent with the draft is generated while the contents are null, so it
                // holds the layout without the text; the contents are put back before the full tag
                // is sent by updateElement below. The casts expect an SvgSignTextElement here.
                if (svgElement.isSupportAutoSave() && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                    updateAutoSaveUI(true);
                    String draftValue = svgElement.draftValueGenerate();
                    String contents = ((SvgSignTextElement) svgElement).getContents();
                    ((SvgSignTextElement) svgElement).setContents(null);
                    String tag = svgElement.tagGenerate();
                    ((SvgSignTextElement) svgElement).setContents(contents);

                    modelCallback.updateDraftValue(svgElement.getUniqueId(), svgElement.getElementType(), draftValue, tag, draftCallback);
                }

                modelCallback.updateElement(svgElement.getUniqueId(), svgElement.tagGenerate(), svgElement.getElementType(), null, null , elementCallback);
            }
            invalidate();
            return;
        }
        // New elements are appended, so they draw above every existing element.
        svgImage.addElement(svgElement);
        String tag = svgElement.tagGenerate();
        // The tag recorded here is what addSvg(String, ...) later matches when the model echoes
        // this element back.
        tagIdMap.put(tag, svgElement.getUniqueId());
        // Records an add action, type 0, with two separate clones unless this call is itself
        // replaying an undo or redo.
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this,
                    0,
                    svgElement.cloneElement(),
                    svgElement.cloneElement()));
        }
        final Interactor.Callback<Void> createCallback = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void v) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                refreshSignActionBar();
            }

            // A failed create hides the element instead of removing it, so it remains in svgImage.
            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
                hideSvg(svgElement.getUniqueId(), true);
                invalidate();
                refreshSignActionBar();
            }
        };
        if (svgElement.hasResource()) {
            ArrayList elementRes = new ArrayList<>();
            ArrayList resourceIds = new ArrayList<>();
            svgElement.getResources(elementRes, resourceIds);
            modelCallback.createElement(svgElement.getUniqueId(), tag, svgElement.getElementType(), elementRes, resourceIds, createCallback);
        } else {
            modelCallback.createElement(svgElement.getUniqueId(), tag, svgElement.getElementType(), null, null, createCallback);
        }
        invalidate();
    }

    @Override
    public void addSvg(List<SvgElement> svgElements) {
        Log.d("SvgLayer", "addSvg() called with: svgElements = [" + svgElements + "]");

        List<String> needHideIds = new ArrayList<>();
        List<SvgElement> needRemoveElements = new ArrayList<>();

        for (SvgElement element : svgElements) {
            int index = svgImage.getElements().indexOf(element);
            if (index != -1) {
                svgImage.getElements().set(index, element);
                needHideIds.add(element.getUniqueId());
                needRemoveElements.add(element);
            }
        }
        // update model
        for (SvgElement element : needRemoveElements) {
            if (element.hasResource()) {
                ArrayList elementRes = new ArrayList<>();
                ArrayList resourceIds = new ArrayList<>();
                element.getResources(elementRes, resourceIds);
                modelCallback.updateElement(element.getUniqueId(), element.tagGenerate(), element.getElementType(), elementRes, resourceIds, null);
            } else {
                modelCallback.updateElement(element.getUniqueId(), element.tagGenerate(), element.getElementType(), null, null, null);
            }
        }

        hideSvg(needHideIds, false);
    }

    @Override
    public boolean addSvg(String svgId, int svgType, String tag, boolean readOnly, String draftValue) {
        return addSvg(svgId, svgType, tag, false, readOnly, draftValue);
    }

    @Override
    public boolean addSvg(String svgId, int svgType, String tag, boolean isSigned, boolean readOnly, String draftValue) {
        Log.d("SvgLayer", "addSvg() called with: uniqueId = [" + svgId + "], elementType = [" + svgType
                + "], svgTag = [" + tag + "]");
        boolean isExist = false;
        // A known tag means a locally created element has come back with the model's id. The old
        // element is removed through idMap, except in sign stage 4 for types 60, 70 and 120, where
        // it is kept; undo history has its ids remapped in every case.
        if (tagIdMap.containsKey(tag)) {
            String oldUniqueId = tagIdMap.get(tag);
            if (AnnotationDataMgr.getInstance().getSignStage() != 4
                    || svgType != 60 && svgType != 70 && svgType != 120) {
                Log.d("SvgLayer", "Detect svg uniqueId changed from " + oldUniqueId + " to " + svgId);
                idMap(oldUniqueId, svgId);
            }
            UndoRedoManager.getInstance().idMap(oldUniqueId, svgId);
            tagIdMap.remove(tag);
            isExist = true;
        }
        try {
            // This local variable shadows the field; the parsed elements are added to
            // this.svgImage below.
            SvgImage svgImage = SvgParser.parse(tag);

            for (SvgElement newElement : svgImage.getElements()) {
                // Groups whose id starts with audioBubble, audioTag or textTag are turned into
                // audio-bubble elements before the type-specific conversions.
                if (newElement instanceof SvgGroupElement
                        && !TextUtils.isEmpty(newElement.getId())
                        && (newElement.getId().startsWith("audioBubble")
                        || newElement.getId().startsWith("audioTag")
                        || newElement.getId().startsWith("textTag"))) {
                    newElement = ((SvgGroupElement) newElement).toAudioBubble();
                }
                newElement.setDraftValue(draftValue);

                // svgType picks the conversion. Each cast expects the parsed element to be of the
                // matching class; a ClassCastException falls into the last catch and stops
                // processing any further elements from this tag.
                if (svgType == 30) {
                    newElement = ((SvgImageElement) newElement).toSignature();
                }
                if (svgType == 10) {
                    newElement = ((SvgPathElement)newElement).toArrow();
                }
                if (svgType == 70) {
                    newElement = ((SvgImageElement) newElement).toSignInitials();
                    // In sign stage 2 with a draft present, the initials image points at the local
                    // file from pageControl.
                    if (!TextUtils.isEmpty(draftValue) && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                        ((SvgImageElement) newElement).setLocalLink(pageControl.getInitialsPath());
                    }
                }
                if (svgType == 60) {
                    newElement = ((SvgImageElement) newElement).toSignSignature();
                    if (!TextUtils.isEmpty(draftValue) && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                        ((SvgImageElement) newElement).setLocalLink(pageControl.getSignaturePath());
                    }
                }

                if (svgType == 120) {
                    newElement = ((SvgImageElement) newElement).toSignStamp();
                }

                // The checkbox's signed flag comes from the caller, which is false when reached
                // through the five-argument overload.
                if (svgType == 100) {
                    newElement = ((SvgImageElement) newElement).toSignCheckbox();
                    ((SvgSignCheckboxElement) newElement).setSigned(isSigned);
                }
                // An empty date field in sign stage 2 is filled from the parsed draft value.
                if (svgType == 80) {
                    newElement = ((SVGTextareaElement) newElement).toSignDate();
                    if (TextUtils.isEmpty(((SvgSignDateElement) newElement).getContents())
                            && !TextUtils.isEmpty(draftValue)
                            && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                        ((SVGTextareaElement) newElement).setContents(newElement.getParseDraftValue());
                    }
                }

                if (svgType == 110) {
                    newElement = ((SVGTextareaElement) newElement).toFullName();

                }
                if (svgType == 140) {
                    newElement = ((SVGTextareaElement) newElement).toEmail();
                }
                if (svgType == 150) {
                    newElement = ((SVGTextareaElement) newElement).toPhoneNumber();
                }
                if (svgType == 160) {
                    newElement = ((SVGTextareaElement) newElement).toUserTitle();
                }
                if (svgType == 130) {
                    newElement = ((SVGTextareaElement) newElement).toUserId();
                }
                // Type 90 also takes its read-only flag from the caller and, like dates, is filled
                // from the parsed draft when empty in sign stage 2.
                if (svgType == 90) {
                    newElement = ((SVGTextareaElement) newElement).toSignText();
                    ((SvgSignTextElement) newElement).setReadOnly(readOnly);
                    if (TextUtils.isEmpty(((SvgSignTextElement) newElement).getContents())
                            && !TextUtils.isEmpty(draftValue)
                            && AnnotationDataMgr.getInstance().getSignStage() == 2) {
                        ((SVGTextareaElement) newElement).setContents(newElement.getParseDraftValue());
                    }
                }
                // The id is set after every conversion, so the element finally added carries the
                // model's id.
                newElement.setUniqueId(svgId);

                // restore the hidden state of the element removed before
                if (deletedElement != null && deletedElement.getUniqueId().equals(svgId)) {
                    Log.d("SvgLayer", "mDeleteElement==hidden" + deletedElement.isHidden());
                    newElement.setHidden(deletedElement.isHidden());
                    deletedElement = null;
                }

                // The model callback must be attached before loadResources, which may use it to
                // fetch resources; either outcome triggers a redraw.
                this.svgImage.addElement(newElement);
                newElement.setModelCallback(modelCallback);
                newElement.loadResources(new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void v) {
                        invalidate();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        invalidate();
                    }
                });
            }

        } catch (XmlPullParserException e) {
            Log.e("SvgLayer", "addSvg", e);
        } catch (IOException e) {
            Log.e("SvgLayer", "addSvg", e);
        } catch (Exception e) {
            Log.e("SvgLayer", "addSvg", e);
        }
        return isExist;
    }

    @Override
    public void removeSvg(String id) {
        removeSvg(id, false);
    }

    /**
     * Clears the model elements and both draw caches without notifying the model or recording
     * undo.
     */
    public void removeAllSvgs() {
        if (null != svgImage) {
            svgImage.getElements().clear();
        }
        drawnElements.clear();
        drawnElementCache.clear();
        invalidate();
    }

    @Override
    public void removeSvg(String id, boolean isFromModel) {
        if (!modelCallback.canDeleteElement(id)) {
            Log.d("SvgLayer", "removeSvg() called with: id = [" + id
                    + "], not created by myself, ignore...");
            return;
        }
        Log.d("SvgLayer", "removeSvg() called with: id = [" + id + "], isFromModel = ["
                + isFromModel + "]");
        if (null != svgImage) {
            final SvgElement element = findElementById(svgImage.getElements(), id);
            // save delete element.
            deletedElement = element;
            if (element != null) {
                // Any playing audio is stopped, whichever element it belongs to.
                if(MediaPlayerHelper.getInstance(context).isPlaying()){
                    MediaPlayerHelper.getInstance(context).cleanUp();
                }
                // The index is captured before removal so a failed delete can put the element back
                // in its former place.
                final int index = svgImage.getElements().indexOf(element);
                svgImage.getElements().remove(element);
                if (!isFromModel) {
                    // Only locally started removals reach the model; removals from the model are
                    // local only.
                    modelCallback.deleteElement(id, element.getElementType(), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void v) {
                            refreshSignActionBar();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            refreshSignActionBar();
                            // A failed delete re-inserts and unhides the element unless the error
                            // code is 404. The try block guards the insert, since the list may
                            // have shrunk below the saved index by the time the callback runs.
                            if (index != -1 && errorCode != 404) {
                                try {
                                    svgImage.getElements().add(index, element);
                                    hideSvg(element.getUniqueId(), false);
                                    invalidate();
                                } catch (Exception e) {
                                    Log.w("SvgLayer", "", e);
                                }
                            }
                        }
                    });
                }
                // Records a remove action, type 1, holding the removed instance itself; undo
                // re-adds a clone of it.
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction && !isFromModel) {
                    UndoRedoManager.getInstance().pushUndo(new UndoableAction(this,
                            1,
                            element,
                            element));
                }
            }
        }
        // The drawn copy leaves both draw caches so a later re-add is cloned afresh and runs
        // onDraw's first-draw steps again.
        SvgElement drawnElement = findElementById(drawnElements, id);
        if (drawnElement != null) {
            drawnElements.remove(drawnElement);
        }
        drawnElementCache.remove(id);

        invalidate();
    }

    @Override
    public void removeSvg(List<String> ids) {
        List<SvgElement> needRemoveElements = new ArrayList<>(ids.size());
        for (SvgElement element : svgImage.getElements()) {
            if (ids.contains(element.getUniqueId())) {
                needRemoveElements.add(element);
            }
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = true;
        for (String id : ids) {
            removeSvg(id);
        }
        UndoRedoManager.getInstance().mIsUndoRedoAction = false;
        UndoRedoManager.getInstance().pushUndo(new UndoableAction(this,
                1,
                needRemoveElements,
                needRemoveElements));
    }

    @Override
    public void hideSvg(String id, boolean hide) {
        Log.d("SvgLayer", "hideSvg() called with: id = [" + id + "], hidden = [" + hide + "]");
        for (SvgElement element : svgImage.getElements()) {
            if (element.getUniqueId().equals(id)) {
                element.setHidden(hide);
                if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
                    UndoRedoManager.getInstance().pushUndo(new UndoableAction(this,
                            hide ? 3 : 4,
                            element,
                            element));
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    public List<SvgElement> getGroupSvgElements(String formName) {
        List<SvgElement> items = new ArrayList<>();
        for (SvgElement element : svgImage.getElements()) {
            if (!TextUtils.isEmpty(element.getFormName()) && element.getFormName().equals(formName)) {
                items.add(element.cloneElement());
            }
        }
        return items;
    }

    @Override
    public void hideSvg(List<String> ids, boolean hide) {
        Log.d("SvgLayer", "hideSvg() called with: ids = [" + ids + "], hidden = [" + hide + "]");
        List<SvgElement> needHideElements = new ArrayList<>(ids.size());
        for (SvgElement element : svgImage.getElements()) {
            if (ids.contains(element.getUniqueId())) {
                needHideElements.add(element);
                element.setHidden(hide);
            }
        }
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this,
                    hide ? 3 : 4,
                    needHideElements,
                    needHideElements));
        }
        invalidate();
    }

    @Override
    public void hideSvgElements(List<SvgElement> elements, boolean hide) {
        for (SvgElement element : elements) {
            element.setHidden(hide);
        }
        if (!UndoRedoManager.getInstance().mIsUndoRedoAction) {
            UndoRedoManager.getInstance().pushUndo(new UndoableAction(this,
                    hide ? 3 : 4,
                    elements,
                    elements));
        }
        invalidate();
    }

    @Override
    public SvgElement selectElementByXY(float pageX, float pageY, ShapeDrawStyle drawStyle) {
        if (scale == 0f) {
            Log.i("SvgLayer", "selectElementByXY mScale is 0 ");
            return null;
        }
        List<SvgElement> elements = new ArrayList<>();
        for (int i = svgImage.getElements().size() - 1; i >= 0; i--) {
            SvgElement element = svgImage.getElements().get(i);
            SvgElement copy = element.cloneElement();
            copy.scale(scale);
            copy.translate(translateX, translateY, false);
            copy.generatePath();
            float hitX = pageX;
            // In sign stage 1 with the Sign tool, a type 100 box is hit to its right as well: the
            // width is multiplied by the aspect_ratio attribute, or by 3 without one. For example,
            // bounds 100 to 120 give width 20 and newWidth 60, so a tap at x 150, which is at most
            // 160, is moved to 119, inside the box.
            if (drawStyle == ShapeDrawStyle.Sign && copy.getElementType() == 100
                     && AnnotationDataMgr.getInstance().getSignStage() == 1) {
                RectF bounds = copy.getBounds();
                float width = bounds.right - bounds.left;
                float newWidth;
                if (copy.getOtherAttributes() != null
                        && copy.getOtherAttributes().containsKey("aspect_ratio")) {
                    float ratio = Float.parseFloat(copy.getOtherAttributes().get("aspect_ratio"));
                    newWidth = width * ratio;
                } else {
                    newWidth = width * 3.0f;
                }
                if (pageX > bounds.right && pageX <= (bounds.left + newWidth)) {
                    hitX = bounds.right - 1;
                }
            }
            if (copy.testPointInPath(hitX, pageY)) {
                // The AudioBubble tool only picks audio bubbles and passes over every other hit.
                if (drawStyle == ShapeDrawStyle.AudioBubble && drawStyle != copy.getShapeDrawStyle()) {
                    continue;
                }

                EntityBase signee;
                // The Sign tool skips non-sign elements and, in sign stage 2, skips sign fields
                // whose signee is missing or differs from the current signee.
                if (drawStyle == ShapeDrawStyle.Sign && !SignUtils.isSignElement(copy.getElementType())) {
                    continue;
                } else if (drawStyle == ShapeDrawStyle.Sign
                        && SignUtils.isSignElement(copy.getElementType())
                        && AnnotationDataMgr.getInstance().getSignStage() == 2
                        && ((signee = AnnotationDataMgr.getInstance().getSignee(copy.getUniqueId())) == null
                        || !signee.equals(AnnotationDataMgr.getInstance().getCurrentSignee()))) {
                    continue;
                } else if (drawStyle == ShapeDrawStyle.Select
                        || drawStyle == ShapeDrawStyle.Eraser
                        || drawStyle == copy.getShapeDrawStyle()
                        || AnnotationDataMgr.getInstance().getSignStage() == 1) {
                    if (!copy.isHidden()) {
                        // A visible non-sign hit is returned at once; visible sign hits are
                        // collected so a field still to be signed can win over one already signed.
                        if (!SignUtils.isSignElement(copy.getElementType())) {
                            return copy;
                        }
                        elements.add(copy);
                    }
                }
            }
        }
        // Returns the first collected element that is not locally signed, in top-to-bottom order;
        // when all are signed, the loop ends on the last one collected.
        if (elements.size() > 0) {
            SvgElement element = null;

            for (SvgElement elem : elements) {
                element = elem;
                if (!elem.isLocalSigned()) {
                    break;
                }
            }
            return element;
        }
        return null;
    }

    @Override
    public List<SvgElement> selectElementsByRect(RectF rect, ShapeDrawStyle drawStyle) {
        if (drawStyle != ShapeDrawStyle.Select) {
            return null;
        }
        List<SvgElement> elements = new ArrayList<>();
        for (SvgElement element : drawnElements) {
            element.generatePath();
            RectF bounds = element.getBounds();
            if (bounds.intersect(rect)) {
                elements.add(element.cloneElement());
            }
        }
        return elements;
    }

    @Override
    public void unapplyMatrix(SvgElement element) {
        Log.d("SvgLayer", "unapplyMatrix() called with: svgElement = [" + element + "]");
        element.scale(inverseScale);
        element.translate(inverseTranslateX, inverseTranslateY, false);
    }

    @Override
    public void setSelectCallback(SelectCallback callback) {
        this.selectCallback = callback;
    }

    @Override
    public void bringToFront(String id) {
        SvgElement svgElement = null;
        for (SvgElement element : svgImage.getElements()) {
            if (element.getUniqueId().equals(id)) {
                svgElement = element;
                break;
            }
        }
        if (svgElement != null) {
            removeSvg(id);
            addSvg(svgElement);
        }
        pageControl.hideSelectContextMenu();
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void setModelCallback(ModelCallback modelCallback) {
        this.modelCallback = modelCallback;
    }

    @Override
    public void idMap(String oldId, String newId) {
        removeSvg(oldId, true);
    }

    @Override
    public void onSignatureSaved(String path) {
        for (SvgElement element : svgImage.getElements()) {
            if (element.getShapeDrawStyle() == ShapeDrawStyle.Signature) {
                SvgImageElement signature = (SvgSignatureElement) element;
                if (FilenameUtils.getName(path).equals(signature.getHref())) {
                    signature.setCacheLargeResourceForRedraw(false);
                    signature.setLocalLink(path);
                }
            }
        }
        invalidate();
    }

    @Override
    public SvgElement getElementById(String id) {
        if (scale == 0f) {
            Log.i("SvgLayer", "getElementById mScale is 0");
            return null;
        }
        for (SvgElement element : svgImage.getElements()) {
            if (id.equals(element.getUniqueId())) {
                SvgElement copy = element.cloneElement();
                copy.generatePath();
                Log.i("taylor", "getElementById: original svg tag = " + copy.tagGenerate());
                Log.i("taylor", "getElementById: scale = {}, tx = {}, ty = {}", scale, translateX, translateY);
                copy.scale(scale);
                copy.translate(translateX, translateY, false);
                return copy;
            }
        }
        return null;
    }

    @Override
    public void onDisplayMatrixChanged(Matrix displayMatrix) {
        Log.d("SvgLayer", "onDisplayMatrixChanged() called with: displayMatrix = ["
                + displayMatrix + "]");
        this.displayMatrix = displayMatrix;
        float[] matrixValues = getMatrixValues(displayMatrix);
        scale = matrixValues[Matrix.MSCALE_X];
        AnnotationDataMgr.getInstance().setScale(scale);
        translateX = matrixValues[Matrix.MTRANS_X];
        translateY = matrixValues[Matrix.MTRANS_Y];
        Matrix inverse = new Matrix();
        if (displayMatrix != null) {
            displayMatrix.invert(inverse);
            matrixValues = getMatrixValues(inverse);
            inverseScale = matrixValues[Matrix.MSCALE_X];
            inverseTranslateX = matrixValues[Matrix.MTRANS_X];
            inverseTranslateY = matrixValues[Matrix.MTRANS_Y];
        }
        invalidate();
    }

    // action types: 0 add, 1 remove, 2 update, 3 hide, 4 show
    @Override
    public void undo(int actionType, SvgElement element) {
        switch (actionType) {
            case 0:
                removeSvg(element.getUniqueId());
                break;
            case 1:
                addSvg(element.cloneElement());
                break;
            case 2:
                replaceElement(element);
                break;
            case 3:
                hideSvg(element.getUniqueId(), false);
                break;
            case 4:
                hideSvg(element.getUniqueId(), true);
                break;
        }
    }

    @Override
    public void undo(int actionType, List<SvgElement> elements) {
        switch (actionType) {
            // List actions support remove, hide and show. Add and update are logged and
            // ignored.
            case 1:
                for (SvgElement element : elements) {
                    addSvg(element.cloneElement());
                }
                break;
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / REMOVE / UPDATE");
                break;
            case 3:
                hideSvgElements(elements, false);
                break;
            case 4:
                hideSvgElements(elements, true);
                break;
        }
    }

    @Override
    public void redo(int actionType, SvgElement element) {
        switch (actionType) {
            case 0:
                addSvg(element.cloneElement());
                break;
            case 1:
                removeSvg(element.getUniqueId());
                break;
            case 2:
                replaceElement(element);
                break;
            case 3:
                hideSvg(element.getUniqueId(), true);
                break;
            case 4:
                hideSvg(element.getUniqueId(), false);
                break;
        }
    }

    @Override
    public void redo(int actionType, List<SvgElement> elements) {
        switch (actionType) {
            case 1:
                for (SvgElement element : elements) {
                    removeSvg(element.getUniqueId());
                }
                break;
            case 0:
            case 2:
                Log.w("SvgLayer", "Can't support list operation for ADD / REMOVE / UPDATE");
                break;
            case 3:
                hideSvgElements(elements, true);
                break;
            case 4:
                hideSvgElements(elements, false);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (hasAudioBubble())
            MediaPlayerHelper.getInstance(context).cleanUp();
    }

    @Override
    public float getScale() {
        return scale;
    }

    /**
     * Find the element in the elements by id
     *
     * @param elements
     * @param id
     * @return If not found return null, otherwise return the SvgElement.
     */
    private SvgElement findElementById(List<SvgElement> elements, String id) {
        // Returns the first match; a null or empty id returns null without scanning.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (final SvgElement element : elements) {
            if (id.equals(element.getUniqueId())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Swaps in an element matched by equals without any model request or cache change; onDraw's
     * copyWithElement carries the new attributes into the cached copy.
     */
    private void replaceElement(SvgElement element) {
        int index = svgImage.getElements().indexOf(element);
        if (index != -1) {
            svgImage.getElements().set(index, element);
            invalidate();
        }
    }

    @Override
    public boolean isAllElementSigned() {
        if (svgImage.getElements() == null || svgImage.getElements().size() == 0) {
            return false;
        }
        for (SvgElement element : svgImage.getElements()) {
            if (SignUtils.isSignElement(element.getElementType())) {
                for (SvgElement ele : svgImage.getElements()) {
                    if (SignUtils.isSignElement(ele.getElementType())) {
                        if (AnnotationDataMgr.getInstance().getSignStage() == 1) {
                            return true;
                        } else if (!ele.isLocalSigned()) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on date elements of the current signer that have text: the copy goes back to page
     * coordinates, is resized, and its tag is sent without a callback.
     */
    private void refreshDateElement(SvgElement element) {
        if (element instanceof SvgSignDateElement && ((SvgSignTextElement) element).isMySign()
                && !TextUtils.isEmpty(((SvgSignTextElement) element).getContents())) {
            unapplyMatrix(element);
            ((SvgSignDateElement) element).adjustSize();
            modelCallback.updateElement(element.getUniqueId(), element.tagGenerate(), element.getElementType(), null, null, null);
        }
    }

    /**
     * Like refreshDateElement but for every sign-text element of the current signer; full-name and
     * date fields are resized, and the local sign status is recorded before the tag is saved.
     */
    private void refreshSignElement(SvgElement element) {
        if (element instanceof SvgSignTextElement && ((SvgSignTextElement) element).isMySign()
                && !TextUtils.isEmpty(((SvgSignTextElement) element).getContents())) {
            unapplyMatrix(element);// save the draw svg with original matrix
            if (element instanceof SvgSignFullNameElement) {
                ((SvgSignFullNameElement) element).adjustSize();
            } else if (element instanceof SvgSignDateElement) {
                ((SvgSignDateElement) element).adjustSize();
            }
            AnnotationDataMgr.getInstance().setLocalSignStatus(element.getUniqueId(), element.isLocalSigned());
            modelCallback.updateElement(element.getUniqueId(), element.tagGenerate(), element.getElementType(), null, null, null);
        }
    }

    /**
     * Only in sign stages 1, 2 and 4 is the right action-bar button shown, based on
     * selectCallback's answer to whether all elements are signed.
     */
    private void refreshSignActionBar() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 1
                || AnnotationDataMgr.getInstance().getSignStage() == 2
                || AnnotationDataMgr.getInstance().getSignStage() == 4) {
            pageControl.showActionBarRightButton(selectCallback.isAllElementSigned());
        }
    }

    /**
     * Only sign stage 2 shows the auto-save indicator; the second argument passed is always false
     * here.
     */
    private void updateAutoSaveUI(boolean autoSaving) {
        if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            pageControl.updateAutoSaveUI(autoSaving, false);
        }
    }

    /**
     * A date field counts only when its auto-fill flag is set.
     */
    private static boolean isAutoFillDate(SvgElement element) {
        return element.getElementType() == 80 && element.isAutoFill();
    }

    /**
     * Types 110, 130, 140, 150 and 160, the ones converted to full name, user id, email, phone
     * number and user title, count only when flagged for auto-fill.
     */
    private static boolean isAutoFillText(SvgElement element) {
        return (element.getElementType() == 110 ||
                element.getElementType() == 150 ||
                element.getElementType() == 130 ||
                element.getElementType() == 140 ||
                element.getElementType() == 160) && element.isAutoFill();
    }

    /**
     * Checks the drawn copies, so only bubbles that have been drawn are found.
     */
    private boolean hasAudioBubble() {
        boolean hasBubble = false;
        for (SvgElement element : drawnElements) {
            if (element.getShapeDrawStyle() == ShapeDrawStyle.AudioBubble) {
                hasBubble = true;
                break;
            }
        }
        return hasBubble;
    }

    /**
     * Tests bit 0x8000 of the field flags; a null element returns false.
     */
    private boolean isRadioButton(SvgElement element) {
        if (element != null) {
            return (element.getFieldFlags() & 0x8000) == 0x8000;
        }
        return false;
    }

    @Override
    public void loadResourceForElement(String uniqueId, final Interactor.Callback<String> callback) {
        // the last element with the id wins
        SvgElement found = null;
        for (SvgElement element : svgImage.getElements()) {
            if (uniqueId.equals(element.getUniqueId())) {
                found = element;
            }
        }
        final SvgElement svgElement = found;
        if (svgElement != null) {
            svgElement.setModelCallback(modelCallback);
            svgElement.loadResources(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    invalidate();
                    if (callback != null) {
                        if (svgElement instanceof SvgImageElement) {
                            callback.onCompleted(((SvgImageElement) svgElement).getLocalLink());
                        } else {
                            callback.onCompleted(null);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("SvgLayer", "onError() called with: errorCode = {}, message = {}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Replaces matching elements and drops their cached copies, so the next onDraw clones them
     * afresh and reruns the first-draw sign-stage steps; drawnElements loses whatever equals each
     * element.
     */
    public void updateGroupElements(List<SvgElement> elements) {
        for (SvgElement element : elements) {
            int index = svgImage.getElements().indexOf(element);
            if (index != -1) {
                svgImage.getElements().set(index, element);
                drawnElementCache.remove(element.getUniqueId());
                drawnElements.remove(element);
            }
        }
        invalidate();
    }
}
