/*
 * Holds state shared by the annotation and signing screens in one singleton, created at class load
 * and returned by getInstance. It keeps the current drawing tool and the pen, highlight and font
 * settings. It also keeps the labels and image paths for signature fields, a per-page local sign
 * status, a signee list and a list of elements to replace. The constructor calls reset, which
 * restores tool and style defaults but leaves labels, sign stage and sign status unchanged.
 * resetSignStatus must run before setSignee, because the signee list starts out null.
 */
package com.belrazo.binder.ui.annotation.model;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Pair;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.Variables;
import com.belrazo.isdk.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnnotationDataMgr {

    /**
     * Default pen width, which reset applies through setStrokeWidth.
     */
    public static final int DEFAULTANNOTATION_POINTSSIZE = 4;

    /**
     * Default highlight weight. reset applies it after setStrokeWidth, which would otherwise leave
     * the highlight weight equal to the pen width.
     */
    public static final int DEFAULTANNOTATION_HIGHLIGHTSIZE = 9;

    public static final String DEFAULTANNOTATION_TEXTFONTNAME = "SANS_SERIF";

    public static final int DEFAULTANNOTATION_TEXTFONTSIZE = 19;

    public static final float TEXT_SIZE_HEIGHT_PERCENT = 0.3f;

    /**
     * Used by position: reset takes index 3 for the pen, 2 for the highlight and 6 for the font
     * color. Reordering the entries changes those defaults.
     */
    public static final int[] COLORS = new int[]{
            0xFF202020,
            0xFF333366,
            Color.RED,
            0xFF0066DE,
            0xFFFF9900,
            0xFF00cc00, // green
            0xFFffff00, // yellow
    };


    public final static int DEFAULT_DS_ANNOTATION_ARROW_SIZE = 1;

    public final static int DEFAULT_DS_ANNOTATION_COLOR = Color.YELLOW;

    /**
     * Int constants for the current signing phase, stored in signStage. NONE is the starting
     * value, and reset does not change the stage.
     */
    public interface SignStage {

        int NONE = 0;

        int ASSIGN_FIELD = 1;

        int SIGN = 2;

        int PREVIEW_SIGN = 3;

        int SIGN_NOW = 4;

        int EDIE_SIGN = 5;
    }

    /**
     * Must stay declared after COLORS. Static fields initialize in text order, and the
     * constructor's reset reads COLORS, which would still be null if this came first.
     */
    private static AnnotationDataMgr instance = new AnnotationDataMgr();

    private int signStage = SignStage.NONE;

    private boolean resettingElements = false;

    /**
     * None means no tool is active, which is exactly what isActive tests.
     */
    private ShapeDrawStyle currentlySelectedTool = ShapeDrawStyle.None;

    private int currentlySelectedColor;

    private int strokeWidth;

    private int highlightColor;

    private int highlightWeight;

    private String fontFamily;

    private int fontColor;

    private int fontSize;

    private BinderSignee assignee;

    private String assigneeEmail;

    private String labelSignature; // the label signature.

    private String labelInitials; // the label initials.

    private String labelDate; // the label date.

    private String labelText; // the label text.

    private String labelCheckbox; // the label checkbox.

    private String fullNameLabel; // the full name label

    private String stampLabel; // the stamp label

    private String emailLabel; // the email label

    private String phoneNumberLabel; // the phone number label

    private String userTitleLabel; // the title label

    private String userIdLabel; // the id label

    private float labelFontSize;

    private String checkEmptyPath;

    private String checkCheckedPath;

    private String radioEmptyPath;

    private String radioCheckedPath;

    private String mySignaturePath;

    private String myInitialPath;

    private String fullName;

    private float density;

    /**
     * Starts at 1.0, and reset does not touch it.
     */
    private float scale = 1.0f;

    /**
     * Null until setDrawableRectF is called.
     */
    private RectF drawableRectF;

    private BinderSignee currentSignee;

    /**
     * reset sets this back to false.
     */
    private boolean editing = false;

    /**
     * Keyed by page id. It stays null until resetSignStatus runs; before that, setLocalSignStatus
     * does nothing and isLocalSignStatus returns false.
     */
    private Map<String, Boolean> signStatusMap;

    /**
     * Stays null until resetSignStatus creates it, and setSignee relies on it existing.
     */
    private List<BinderSignee> signeeList;

    private SvgElement currentElement;

    private String anonymousTmpSvgPath;

    private boolean anonymousSign;

    private int fieldColor;

    private int fieldHandlerColor;

    private Resources resources;

    private String initialsText;

    private boolean declined;

    private boolean markAsCompleted;

    /**
     * reset clears this together with editing.
     */
    private boolean hasChanged;

    private List<Variables> variables;

    private WorkflowStep workflowStep;

    /**
     * Defaults to false, and reset leaves it unchanged.
     */
    private boolean showDDR = false;

    private boolean editPreview = false;

    /**
     * Pairs of element id and page object id. putNeedReplaceElement keeps element ids unique, and
     * both reset and clearReplaceDdrWithDraftList empty the list.
     */
    private List<Pair<String, String>> replaceDdrWithDraftList = new ArrayList<>();

    /**
     * Determine whether an element, or any element of the given page, is in the replace list.
     * @param dId The id of the element.
     * @param pageObjId The objId of the document page.
     * @return true if it needs to be replaced.
     */
    public boolean isNeedRepaced(String dId, String pageObjId)
    {
        // An entry matches on its element id, or on its page id when that id is non-empty, so one
        // entry with a page id covers every element on that page. For example, with entry (e1,
        // p1), a call with (e2, p1) returns true.
        for (Iterator iter = replaceDdrWithDraftList.iterator(); iter.hasNext();) {
            Pair t = (Pair)iter.next();
            if(((String)t.first).equals(dId))
            return true;
            if (!TextUtils.isEmpty((String) t.second) && pageObjId.equals((String)t.second))
                return true;
        }
        return false;
    }

    /**
     * Adds the pair unless an entry with the same element id already exists. In that case the
     * stored page id is kept, even if the new one differs.
     */
    public void putNeedReplaceElement(String elementId, String pageObjId)
    {
        for (Iterator iter = replaceDdrWithDraftList.iterator(); iter.hasNext();) {
            Pair t = (Pair)iter.next();
            if(((String)t.first).equals(elementId)) return;
        }
        replaceDdrWithDraftList.add(new Pair<String, String>(elementId,pageObjId));
    }

    public void clearReplaceDdrWithDraftList()
    {
        replaceDdrWithDraftList.clear();
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public String getmRadioEmptyPath() {
        return radioEmptyPath;
    }

    public void setmRadioEmptyPath(String mRadioEmptyPath) {
        this.radioEmptyPath = mRadioEmptyPath;
    }

    public String getmRadioCheckedPath() {
        return radioCheckedPath;
    }

    public void setmRadioCheckedPath(String mRadioCheckedPath) {
        this.radioCheckedPath = mRadioCheckedPath;
    }

    public int getHighlightWeight() {
        return highlightWeight;
    }

    public void setHighlightWeight(int highlightWeight) {
        this.highlightWeight = highlightWeight;
    }

    public String getEmailLabel()
    {
        return emailLabel;
    }

    public String getPhoneNumberLabel()
    {
        return phoneNumberLabel;
    }

    public String getUserTitleLabel()
    {
        return userTitleLabel;
    }

    public String getUserIdLabel()
    {
        return userIdLabel;
    }


    public void setEmailLabel(String emailLabel)
    {
        this.emailLabel = emailLabel;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel)
    {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public void setUserTitleLabel(String userTitleLabel)
    {
        this.userTitleLabel = userTitleLabel;
    }

    public void setUserIdLabel(String userIdLabel)
    {
        this.userIdLabel = userIdLabel;
    }

    public void setFontFamily(String fontFamily)
    {
        this.fontFamily = fontFamily;
    }

    public String getFontFamily()
    {

        return fontFamily;
    }

    public int getFontColor()
    {
        return fontColor;
    }

    public void setFontColor(int fontColor)
    {
        this.fontColor = fontColor;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public BinderSignee getCurrentSignee() {
        return currentSignee;
    }

    public void setCurrentSignee(BinderSignee currentSignee) {
        this.currentSignee = currentSignee;
    }

    /**
     * Private constructor; reset gives the single instance its tool and style defaults.
     */
    private AnnotationDataMgr() {
        reset();
    }

    public static AnnotationDataMgr getInstance() {
        return instance;
    }

    public ShapeDrawStyle getCurrentlySelectedTool() {
        return currentlySelectedTool;
    }

    /**
     * True for four shape tools: arrow, line, rectangle and ellipse.
     */
    public boolean isArrowGroupSelected() {
        return (currentlySelectedTool == ShapeDrawStyle.ArrowLine
                || currentlySelectedTool == ShapeDrawStyle.Line
                || currentlySelectedTool == ShapeDrawStyle.Rect
                || currentlySelectedTool == ShapeDrawStyle.Ellipse);
    }

    public void setCurrentlySelectedTool(ShapeDrawStyle currentlySelectedTool) {
        this.currentlySelectedTool = currentlySelectedTool;
    }


    /**
     * False only while the tool is None, which is the state reset leaves.
     */
    public boolean isActive() {
        return currentlySelectedTool != ShapeDrawStyle.None;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth)
    {
        setStrokeWidth(strokeWidth, false);
    }

    /**
     * Writes the same value to both the pen width and the highlight weight.
     */
    public void setStrokeWidth(int strokeWidth, boolean isHighlight)
    {
        setHighlightWeight(strokeWidth);
        this.strokeWidth = strokeWidth;
    }

    public int getCurrentlySelectedColor() {
        return currentlySelectedColor;
    }

    public void setCurrentlySelectedColor(int currentlySelectedColor) {
        setCurrentlySelectedColor(currentlySelectedColor, false);
    }

    public void setStampLabel(String stampLabel) {
        this.stampLabel = stampLabel;
    }

    public String getStampLabel() {
        return stampLabel;
    }

    /**
     * Writes the same value to both the pen color and the highlight color.
     */
    public void setCurrentlySelectedColor(int currentlySelectedColor, boolean isHighlight) {
        setHighlightColor(currentlySelectedColor);
        this.currentlySelectedColor = currentlySelectedColor;
    }

    /**
     * Order matters here, because setStrokeWidth and setCurrentlySelectedColor also overwrite the
     * highlight weight and color. The highlight setters must therefore run after them. After reset
     * the pen width is 4, the highlight weight 9, the pen color COLORS[3] and the highlight color
     * COLORS[2]. Labels, paths, sign stage, sign status, signees and scale keep their values.
     */
    public void reset() {
        setStrokeWidth(DEFAULTANNOTATION_POINTSSIZE);
        setCurrentlySelectedTool(ShapeDrawStyle.None);
        setCurrentlySelectedColor(COLORS[3]);
        setHighlightColor(COLORS[2]);
        setHighlightWeight(DEFAULTANNOTATION_HIGHLIGHTSIZE);
        setFontFamily(DEFAULTANNOTATION_TEXTFONTNAME);
        setFontSize(DEFAULTANNOTATION_TEXTFONTSIZE);
        setFontColor(COLORS[6]);
        editing = false;
        hasChanged = false;
        replaceDdrWithDraftList.clear();
    }

    public void setEditing(boolean isEditing) {
        this.editing = isEditing;
    }

    public boolean isEditing() {
        return editing;
    }

    public int getSignStage() {
        return signStage;
    }

    public void setSignStage(int signStage) {
        this.signStage = signStage;
    }

    public BinderSignee getAssignee() {
        return assignee;
    }

    public void setAssignee(BinderSignee assignee) {
        this.assignee = assignee;
    }

    public String getLabelSignature() {
        return labelSignature;
    }

    public void setLabelSignature(String labelSignature) {
        this.labelSignature = labelSignature;
    }

    public String getLabelInitials() {
        return labelInitials;
    }

    public void setLabelInitials(String labelInitials) {
        this.labelInitials = labelInitials;
    }

    public String getLabelDate() {
        return labelDate;
    }

    public void setLabelDate(String labelDate) {
        this.labelDate = labelDate;
    }

    public String getFullNameLabel() {
        return fullNameLabel;
    }

    public void setFullNameLabel(String fullNameLabel) { this.fullNameLabel = fullNameLabel; }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public float getLabelFontSize() {
        return labelFontSize;
    }

    public void setLabelFontSize(float labelFontSize) {
        this.labelFontSize = labelFontSize;
    }

    public String getCheckEmptyPath() {
        return checkEmptyPath;
    }

    public void setCheckEmptyPath(String checkEmptyPath) {
        this.checkEmptyPath = checkEmptyPath;
    }

    public String getCheckCheckedPath() {
        return checkCheckedPath;
    }

    public String getAssigneeEmail() {
        return assigneeEmail;
    }

    public void setAssigneeEmail(String assigneeEmail) {
        this.assigneeEmail = assigneeEmail;
    }

    public void setCheckCheckedPath(String checkCheckedPath) {
        this.checkCheckedPath = checkCheckedPath;
    }

    public String getMySignaturePath() {
        return mySignaturePath;
    }

    public void setMySignaturePath(String mySignaturePath) {
        this.mySignaturePath = mySignaturePath;
    }

    public String getMyInitialPath() {
        return myInitialPath;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setMyInitialPath(String myInitialPath) {
        this.myInitialPath = myInitialPath;
    }

    public String getAnonymousTmpSvgPath() {
        return anonymousTmpSvgPath;
    }

    public void setAnonymousTmpSvgPath(String anonymousTmpSvgPath) {
        this.anonymousTmpSvgPath = anonymousTmpSvgPath;
    }

    public boolean isAnonymousSign() {
        return anonymousSign;
    }

    public void setAnonymousSign(boolean anonymousSign) {
        this.anonymousSign = anonymousSign;
    }

    /**
     * Creates the map and the list on the first call, then empties those same objects on later
     * calls.
     */
    public void resetSignStatus() {
        if (signStatusMap == null) {
            signStatusMap = new HashMap<>();
        } else {
            signStatusMap.clear();
        }
        if (signeeList == null) {
            signeeList = new ArrayList<>();
        } else {
            signeeList.clear();
        }
    }

    public void setLocalSignStatus(String pageId, boolean status) {
        // Ignored until resetSignStatus has created the map.
        if (signStatusMap != null) {
            signStatusMap.put(pageId, status);
        }
    }

    /**
     * Returns false for a page id not yet recorded, and also before resetSignStatus has run.
     */
    public boolean isLocalSignStatus(String pageId) {
        if (signStatusMap != null && signStatusMap.containsKey(pageId)) {
            return signStatusMap.get(pageId);
        } else {
            return false;
        }
    }

    /**
     * Requires resetSignStatus to have run first, because signeeList starts null. A signee already
     * present, by equals, is not added again, so the list holds no duplicates.
     */
    public void setSignee(BinderSignee signee) {
        if (!signeeList.contains(signee)) {
            signeeList.add(signee);
        }
    }

    /**
     * Builds a temporary signature element from the given id and the first signee's object id,
     * then takes the signee it produces. It returns the stored signee equal to that one, so the
     * match depends on BinderSignee equality. Returns null when the list is null or empty, or when
     * nothing matches.
     */
    public BinderSignee getSignee(String objectId) {
        if (signeeList != null && signeeList.size() > 0) {
            BinderSignatureElement element = new BinderSignatureElement();
            element.setId(objectId);
            element.setObjectId(signeeList.get(0).getObjectId());
            BinderSignee signee = element.getSignee();
            if (signeeList.contains(signee)) {
                int index = signeeList.indexOf(signee);
                return signeeList.get(index);
            }
        }
        return null;
    }

    public void setDensity(float density) {
        this.density = density;
    }


    public float getDensity() {
        return density;
    }

    public void setCurrentElement(SvgElement currentElement) {

        this.currentElement = currentElement;
    }

    public SvgElement getCurrentElement() {

        return currentElement;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setDrawableRectF(RectF drawableRectF) {
        this.drawableRectF = drawableRectF;
    }

    public RectF getDrawableRectF() {
        return drawableRectF;
    }

    public int getFieldColor() {
        return fieldColor;
    }

    public void setFieldColor(int fieldColor) {
        this.fieldColor = fieldColor;
    }

    public int getFieldHandlerColor() {
        return fieldHandlerColor;
    }

    public void setFieldHandlerColor(int fieldHandlerColor) {
        this.fieldHandlerColor = fieldHandlerColor;
    }

    public String getLabelCheckbox() {
        return labelCheckbox;
    }

    public void setLabelCheckbox(String labelCheckbox) {
        this.labelCheckbox = labelCheckbox;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public String getInitialsText() {
        return initialsText;
    }

    public void setInitialsText(String initialsText) {
        this.initialsText = initialsText;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setDeclined(boolean declined) {
        this.declined = declined;
    }

    public boolean isHasChanged() {
        return hasChanged;
    }

    public void setHasChanged(boolean hasChanged) {
        this.hasChanged = hasChanged;
    }


    public void setVariables(List<Variables> variables) {
        this.variables = variables;
    }

    public List<Variables> getVariables() {
        return variables;
    }

    public void setWorkflowStep(WorkflowStep pf) {
        this.workflowStep = pf;
    }

    public WorkflowStep getWorkflowStep() {
        return workflowStep;
    }

    public void setShowDDR(boolean show) {
        this.showDDR = show;
    }

    public boolean isShowDDR()
    {
        return showDDR;
    }

    public void setEditPreview(boolean editPreview){this.editPreview = editPreview;}

    public boolean isEditPreview(){return this.editPreview;}

    public void setMarkAsCompleted(boolean markAsCompleted) {
        this.markAsCompleted = markAsCompleted;
    }

    public boolean isMarkAsCompleted() {
        return markAsCompleted;
    }

    public void setResettingElements(boolean resettingElements) {
        this.resettingElements = resettingElements;
    }

    public boolean isResettingElements() { return resettingElements; }
}
