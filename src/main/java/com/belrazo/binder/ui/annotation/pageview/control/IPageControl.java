package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import com.am.svg.SvgElement;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;

import java.util.Date;
import java.util.List;

/**
 * Page action interface.
 */
public interface IPageControl {

    /**
     * Shown select view context menu
     *
     * @param rect      selected rect
     * @param style     can edit or can delete
     * @param isScaling whether scale the selection
     */
    void showSelectContextMenu(final RectF rect, final ShapeDrawStyle style, final boolean isScaling, int rotate, boolean isSliding, boolean isMulSelection);

    /**
     * Hide select view context menu
     */
    void hideSelectContextMenu();

    /**
     * Set Undo button enabled
     *
     * @param isEnabled whether the button is enabled
     */
    void setUndoEnabled(boolean isEnabled);

    /**
     * Set Redo button enabled
     *
     * @param isEnabled whether the button is enabled
     */
    void setRedoEnabled(boolean isEnabled);

    /**
     * Pick image.
     */
    void pickImage();

    /**
     * Set the shape draw style.
     *
     * @param style ShapeDrawStyle
     */
    void setShapeDrawTool(ShapeDrawStyle style);

    /**
     * Show the stroke setting button to allow user to choose the color and width styles.
     *
     * @param color The default stroke color.
     * @param width The default stroke width.
     */
    void showStrokeSettingButton(final Integer color, final float width);

    /**
     * Show the signature image view.
     */
    void editSignature();

    /**
     * To get the saved signature file path.
     *
     * @return String, saved image path, or null when not saved yet.
     */
    String getSignaturePath();

    /**
     * To get the saved initials file path.
     */
    String getInitialsPath();

    /**
     * Show the dialog view(s) to get the stamp file path.
     *
     * @param callback StampSelectCallback
     */
    void getStampPath(StampSelectCallback callback);

    /**
     * To get full name.
     *
     * @return String user name, or null if fail
     */
    String getFullName();

    /**
     * To get email.
     *
     * @return String email, or null if fail
     */
    String getEmail();

    /**
     * To get phone number.
     *
     * @return String phone number, or null if fail
     */
    String getPhoneNumber();

    /**
     * Get user title.
     *
     * @return the current user's title.
     */
    String getUserTitle();

    /**
     * To get user's displayed identifier.
     *
     * @return String, user name if login with username, or email if login with email or phone number if login with phone number
     */
    String getUserDisplayId();

    /**
     * Show the initials input view.
     */
    void editInitials();

    /**
     * Open the tag view, to create the audio bubble tag and link on the page.
     *
     * @param tagData BubbleTagData, used to construct the final tag data and used to locate the tag on the page.
     */
    void createAudioBubble(BubbleTagData tagData);

    /**
     * Open the tag view, to play, delete or change the exist audio bubble tag.
     *
     * @param tagData BubbleTagData
     */
    void editAudioBubble(BubbleTagData tagData);

    /**
     * Popup a dialog to edit the text bubble when a bubble text write on shap view.
     *
     * @param text initial text, if it is null, it's means add, else means edit
     * @param x text bubble shape server view x axis
     * @param y text bubble shape server view y axis
     * @param color initial color
     * @param bgAlpha initial background transparent rat, value between 0 -- 1.0
     * @param size initial size
     */
    void showBubbleText(final String text, final float x, final float y, final Integer color, final float bgAlpha, final Integer size, final float scale, final Typeface typeface);

    /**
     * Show text style select view.
     */
    void showTextStyleSelectView(TextTagData tagData, final float x, final float y);

    /**
     * Hide text style select view.
     */
    void hideTextStyleSelectView();

    /**
     * Triggered when the laser pointer is moved by the specified user.
     *
     * @param userId the user ID who send this laser pointer
     * @param x      the move coordinate X.
     * @param y      the move coordinate Y.
     */
    void onLaserPointerMoved(String userId, long x, long y);

    /**
     * Triggered when the laser pointer is hide by the specified user.
     *
     * @param userId the user ID who send this laser pointer
     */
    void onLaserPointerCleared(String userId);

    //Signature
    void showActionPanel();

    /**
     * This is the counterpart of showActionPanel above; each call should be paired with an earlier
     * show.
     */
    void hideActionPanel();

    void updateSigner();

    /**
     * Hide or show the action/save view on the right panel.
     *
     * @param show true means show, false means hide.
     */
    void showActionBarRightButton(boolean show);

    /**
     * Display the AutoSaveUI Status.
     *
     * @param isShown whether the status is shown
     * @param isSuccess true means sucess, false means fail.
     */
    void updateAutoSaveUI(boolean isShown, boolean isSuccess);

    /**
     * Adjust the RectF with all-signed SQ to get new RectF.
     *
     * @param rectF RectF, from the tagData which will be to locate the created bubble tag.
     * @return RectF, adjusted from origin RectF or same one if nothing adjusted
     */
    RectF adjustRectF(RectF rectF);

    void showNetworkError();

    void showGenericError();

    //DateCtrl
    String formatDate(Date date);

    /**
     * The chosen date comes back through the callback, not as a return value. Callers cannot read
     * the selection right after this call returns. The current date and the format are both passed
     * as strings.
     */
    void selectDate(DateSelectCallback callback, String curDate, String format);

    //DropDown
    void selectChoices(PDFDropDownCallback callback, String choiceArray, String selectedChoice, String selectedNumber);

    //ForApproval.
    boolean isAllElementSigned(String viewMode);

    void showPositionComment(BinderPositionComment comment);

    /**
     * These coordinates are floats, unlike the long coordinates of onLaserPointerMoved. Values
     * taken from one cannot be passed to the other without conversion.
     */
    void addPositionComment(float x, float y);

    void onEnterPassword(BinderFile binderFile);

    int getBrandingColor();

    /**
     * The content length is a long, so sizes above the int range, about 2 GB, still fit.
     */
    void onDownloadRequested(String downloadUrl, String downloadFileName, String downloadMimeType, long downloadContentLength, String fileId, String pageId);

    boolean isMeetInProgress();

    void notifyPageSetInvalid();

    boolean isAttachmentViewMode();
    /**
     * The return type is void, so callers get no result from this call. Any outcome of the check
     * has to be reported by the implementation itself.
     */
    void checkSigneeHasElement(BinderPageElement element);
    /**
     * Despite its name, this method returns nothing. The selected element is passed in to the
     * implementation, not read back from it.
     */
    void getSelectElement(SvgElement selectElement);
    /**
     * Both bar heights are floats, so they can be used directly in RectF arithmetic such as
     * adjustRectF without casting.
     */
    float getSignBarHeight();
    float getToolBarHeight();

    void deleteSelectedElement();
    void updateElements(List<BinderPageElement> elements);

    boolean isUsedInMeeting();
}
