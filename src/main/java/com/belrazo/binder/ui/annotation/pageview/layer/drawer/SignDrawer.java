/*
 * Handles one sign field element on an annotation page: creating it at a page point, drawing it as
 * selected, and turning touches into selection, dragging, resizing and filling. onTouchEvent picks
 * a handler by the shared sign stage: stages 1 and 4 go to handleEditTouchEvent, and stage 2 goes
 * to handleViewTouchEvent. Both handlers, and addSignField, end up in performElementAction, which
 * fills the element from values supplied by mPageControl (name, email, image paths, a stamp
 * callback or a date picker). The gesture fields are set on ACTION_DOWN and read on ACTION_MOVE
 * and ACTION_UP, so they depend on events arriving in that order. The current element, callbacks
 * and page control are inherited fields, and selection callbacks can replace mSvgElement during a
 * call.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgSignCheckboxElement;
import com.am.svg.SvgSignDateElement;
import com.am.svg.SvgSignEmailElement;
import com.am.svg.SvgSignFullNameElement;
import com.am.svg.SvgSignInitialsElement;
import com.am.svg.SvgSignPhoneNumberElement;
import com.am.svg.SvgSignSignatureElement;
import com.am.svg.SvgSignStampElement;
import com.am.svg.SvgSignTextElement;
import com.am.svg.SvgSignUserIdElement;
import com.am.svg.SvgSignUserTitleElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.control.DateSelectCallback;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class SignDrawer extends DrawerBase {
    private static final String TAG = "SignDrawer";
    /**
     * Origin of each drag step, starting at (-1, -1); ACTION_MOVE will not translate while x is
     * still -1, so dragging needs an earlier mapPoint on ACTION_DOWN.
     */
    private PointF lastTouchPoint = new PointF(-1, -1);
    /**
     * Raw coordinates of the last ACTION_UP that reselected an element because no drag was in
     * progress.
     */
    private PointF selectPoint = new PointF();
    /**
     * True when the current gesture may move the whole element; set on ACTION_DOWN and read on
     * ACTION_MOVE and ACTION_UP.
     */
    private boolean isDragging = false;
    /**
     * True while the gesture began on a resize handle, so ACTION_MOVE calls moveHandle instead of
     * translating; ACTION_UP clears it.
     */
    private boolean isHandleDragging = false;
    /**
     * Set once a drag has actually translated the element; later moves then continue even off the
     * element path, ACTION_UP skips its outside-tap check, and both ACTION_DOWN and ACTION_UP
     * reset it.
     */
    private boolean hasMoved = false;
    /**
     * Wall-clock time of the last ACTION_DOWN; ACTION_UP counts a release as a tap only if at most
     * 200 ms have passed since then.
     */
    long downTime = 0;

    public static float SIGN_WIDTH = 16.6f;
    public static float SIGN_HEIGHT = 7.18f;

    /**
     * Marks every event handled and acts only on ACTION_UP. A release inside the current element
     * fills it: the listed value types are filled every time, while any other type, such as
     * signature or initials, is filled only if not yet signed locally. A release outside tries to
     * select another element and fills it if it is not read-only; otherwise the draw ends.
     */
    private TouchResult handleViewTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mSvgElement != null && mSvgElement.containsPoint(new PointF(event.getX(), event.getY()))) {
                    // 100 check box, 80 date, 110 full name, 140 email, 150 phone number,
                    // 160 user title, 130 user id, 90 text, 120 stamp
                    if (mSvgElement.getElementType() == 100
                            || mSvgElement.getElementType() == 80
                            || mSvgElement.getElementType() == 110
                            || mSvgElement.getElementType() == 140
                            || mSvgElement.getElementType() == 150
                            || mSvgElement.getElementType() == 160
                            || mSvgElement.getElementType() == 130
                            || mSvgElement.getElementType() == 90
                            || mSvgElement.getElementType() == 120) {
                        performElementAction(true);
                    } else {
                        // A field that is already signed locally is left as it is, so tapping it
                        // again changes nothing.
                        if (!mSvgElement.isLocalSigned()) {
                            performElementAction(true);
                        }
                    }
                } else if (mSelectCallback.selectElementByXY(event.getX(), event.getY())
                        && mSvgElement != null && !mSvgElement.isReadOnly()) {
                    // The null and read-only checks run after selectElementByXY, so they apply to
                    // whatever element the selection left current.
                    performElementAction(true);
                } else {
                    // A release that neither hits nor selects an element ends the current drawing
                    // session.
                    mDrawCallback.onDrawFinished();
                }
                break;
        }
        return mTouchResult;
    }

    /**
     * Fills mSvgElement according to its element type. With commit false it only updates the
     * element, as addSignField and the edit-mode touch paths use it; with commit true a successful
     * fill also ends the draw and requests a redraw. The date and stamp fills happen later in
     * callbacks, so the action bar refresh at the end runs before those two fields change, and it
     * runs even when nothing was filled.
     */
    private void performElementAction(boolean commit) {
        switch (mSvgElement.getElementType()) {
            case 100: // check box
                if (isSigningEditMode()) {
                    ((SvgSignCheckboxElement) mSvgElement).setChecked(!((SvgSignCheckboxElement) mSvgElement).isChecked());
                }
                if (commit) {
                    ((SvgSignCheckboxElement) mSvgElement).setChecked(!((SvgSignCheckboxElement) mSvgElement).isChecked());
                    mDrawCallback.onDrawFinished();
                    drawRequired();
                }
                break;
            case 80: // date
                // Auto-fill dates are skipped; otherwise a date picker opens with the current
                // contents and the element's date format, and the element changes only when the
                // picker calls back.
                if (!mSvgElement.isAutoFill()) {
                    mPageControl.selectDate(new DateSelectCallback() {
                        @Override
                        public void onDateSelected(String dateMills) {
                            // When the picker returns, mSvgElement may be null or a different
                            // element, so it is checked again before the cast.
                            if (mSvgElement != null && mSvgElement instanceof SvgSignDateElement) {
                                ((SvgSignDateElement) mSvgElement).setContents(dateMills);
                                ((SvgSignDateElement) mSvgElement).adjustSize();
                                // In signing edit mode the sign element and path are rebuilt after
                                // adjustSize, and both the element and the draw layer are redrawn.
                                if (isSigningEditMode()) {
                                    mSvgElement.generateSvgSignElement();
                                    mSvgElement.generatePath();
                                    drawRequired();
                                    mDrawCallback.invalidateDrawLayer();
                                }
                            }
                            // commit is captured from the enclosing call, so a picker opened with
                            // commit false never finishes the draw.
                            if (commit) {
                                mDrawCallback.onDrawFinished();
                                drawRequired();
                            }
                        }
                    }, ((SvgSignDateElement) mSvgElement).getContents(), mSvgElement.getDateFormat());
                }
                break;
            case 90: // text
                // Text fields are not filled from profile values; the selected element goes to the
                // editor instead.
                mDrawCallback.editSelectedElement();
                break;
            case 110: // full name
                String fullName = mPageControl.getFullName();
                // An empty full name leaves the field untouched, and even with commit the draw is
                // not finished; the email, title, phone and id cases below follow the same rule.
                if (!TextUtils.isEmpty(fullName)) {
                    ((SvgSignFullNameElement) mSvgElement).setContents(fullName);
                    ((SvgSignFullNameElement) mSvgElement).adjustSize();
                    if (commit) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                }
                break;
            case 140: // email
                // Same pattern as full name: a non-empty email replaces the contents and
                // adjustSize resizes the element to fit.
                String email = mPageControl.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    ((SvgSignEmailElement) mSvgElement).setContents(email);
                    ((SvgSignEmailElement) mSvgElement).adjustSize();
                    if (commit) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                }
                break;
            case 160: // user title
                // Non-empty user title replaces the contents and resizes the element; an empty one
                // changes nothing.
                String userTitle = mPageControl.getUserTitle();
                if (!TextUtils.isEmpty(userTitle)) {
                    ((SvgSignUserTitleElement) mSvgElement).setContents(userTitle);
                    ((SvgSignUserTitleElement) mSvgElement).adjustSize();
                    if (commit) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                }
                break;
            case 150: // phone number
                // Non-empty phone number replaces the contents and resizes the element; an empty
                // one changes nothing.
                String phoneNumber = mPageControl.getPhoneNumber();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    ((SvgSignPhoneNumberElement) mSvgElement).setContents(phoneNumber);
                    ((SvgSignPhoneNumberElement) mSvgElement).adjustSize();
                    if (commit) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                }
                break;
            case 130: // user display id
                // Non-empty display id replaces the contents and resizes the element; an empty one
                // changes nothing.
                String userDisplayId = mPageControl.getUserDisplayId();
                if (!TextUtils.isEmpty(userDisplayId)) {
                    ((SvgSignUserIdElement) mSvgElement).setContents(userDisplayId);
                    ((SvgSignUserIdElement) mSvgElement).adjustSize();
                    if (commit) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                }
                break;
            case 60: // signature
                // With no saved signature the signature editor opens and the element stays
                // unchanged. Otherwise the element links to the local file, and its href is the
                // server name built from the file name alone; for example, a path ending in
                // sign.png passes sign.png to getNameForServer.
                String signaturePath = mPageControl.getSignaturePath();
                if (TextUtils.isEmpty(signaturePath)) {
                    mPageControl.editSignature();
                } else {
                    ((SvgSignSignatureElement) mSvgElement).setLocalLink(signaturePath);
                    ((SvgSignSignatureElement) mSvgElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(signaturePath)));
                    if (commit) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                }
                break;
            case 120: // stamp
                // The stamp path arrives through a callback, so the fill is asynchronous; the
                // instanceof check covers the selection having changed, and an empty path leaves
                // the element unchanged.
                mPageControl.getStampPath((path) -> {
                    if (!TextUtils.isEmpty(path) && mSvgElement instanceof SvgSignStampElement) {
                        ((SvgSignStampElement) mSvgElement).setLocalLink(path);
                        ((SvgSignStampElement) mSvgElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(path)));
                        if (commit) {
                            mSvgElement.setCacheLargeResourceForRedraw(true);
                            mDrawCallback.onDrawFinished();
                            drawRequired();
                        }
                    }
                });
                break;
            case 70: // initials
                // Initials follow the signature rules: with no saved initials the initials editor
                // opens, otherwise the local link and the server href are set.
                String initialsPath = mPageControl.getInitialsPath();
                if (TextUtils.isEmpty(initialsPath)) {
                    mPageControl.editInitials();
                } else {
                    ((SvgSignInitialsElement) mSvgElement).setLocalLink(initialsPath);
                    ((SvgSignInitialsElement) mSvgElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(initialsPath)));
                    if (commit) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        mDrawCallback.onDrawFinished();
                        drawRequired();
                    }
                }
                break;
            default:
                break;
        }
        mPageControl.showActionBarRightButton(mSelectCallback.isAllElementSigned());
    }

    /**
     * Handles sign stages 1 and 4. ACTION_DOWN chooses handle resizing, dragging on the element
     * path, or reselection on a miss; ACTION_MOVE translates or resizes; ACTION_UP detects taps,
     * refreshes sign fields in signing edit mode and asks for the context menu. mIsHandled starts
     * false, so an event this method does not claim falls through to the caller.
     */
    private TouchResult handleEditTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reset for each press, so the tap timing and the moved flag describe only this
                // gesture.
                downTime = System.currentTimeMillis();
                hasMoved = false;
                if (mSvgElement != null) {
                    // Handles are tested before the path, so a press on a handle that overlaps the
                    // element resizes it rather than moving it.
                    if (mSvgElement.testPointInHandles(new PointF(event.getX(), event.getY()))) {
                        isHandleDragging = true;
                        isDragging = false;
                        mTouchResult.mIsHandled = true;
                    } else if (mSvgElement.testPointInPath(event.getX(), event.getY())) {
                        mSvgElement.setCacheLargeResourceForRedraw(true);
                        isDragging = true;
                        isHandleDragging = false;
                        mTouchResult.mIsShowSelectContextMenu = true;
                        drawRequired();
                        // mapPoint fills lastTouchPoint from the event; ACTION_MOVE measures its
                        // 10-pixel threshold from this point.
                        mapPoint(lastTouchPoint, event);
                        mTouchResult.mIsHandled = true;
                    } else {
                        // select
                        mTouchResult.mIsHandled = true;
                        boolean selected;
                        // In signing edit mode a press outside a text field never switches
                        // selection. A press outside a check box may select another member of its
                        // group through selectGroupElementByXY when isGroupElement is true.
                        if (isSigningEditMode() && mSvgElement.getElementType() == 90) {
                            selected = false;
                        } else if (isSigningEditMode() && mSvgElement.getElementType() == 100) {
                            selected = isGroupElement()
                                    ? mSelectCallback.selectGroupElementByXY(event.getX(), event.getY())
                                    : mSelectCallback.selectElementByXY(event.getX(), event.getY());
                        } else {
                            // select the new element
                            selected = mSelectCallback.selectElementByXY(event.getX(), event.getY());
                        }
                        if (selected) {
                            mTouchResult.mIsHandled = true;
                            isDragging = true;
                            isHandleDragging = false;
                            mTouchResult.mIsShowSelectContextMenu = true;
                            mapPoint(lastTouchPoint, event);
                            drawRequired();
                        } else {
                            // find none for new element
                            isDragging = true;
                            if (mSvgElement.getElementType() == 90
                                    && mDrawCallback.isMovableLayerVisible()) {
                                isDragging = false;
                                mTouchResult.mIsShowSelectContextMenu = false;
                            }
                            mapPoint(lastTouchPoint, event);
                        }
                    }
                } else {
                    // With no current element the drag state is cleared and a selection is tried;
                    // the event is handled and a drag primed only if that selection leaves an
                    // element current.
                    isDragging = false;
                    isHandleDragging = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                    // select the new element
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                    if (mSvgElement != null) {
                        mTouchResult.mIsHandled = true;
                        isDragging = true;
                        isHandleDragging = false;
                        mTouchResult.mIsShowSelectContextMenu = true;
                        mapPoint(lastTouchPoint, event);
                        // In signing edit mode, a newly selected text field that did not come from
                        // the PDF goes straight to the editor through performElementAction without
                        // commit.
                        if (isSigningEditMode()
                                && mSvgElement.getElementType() == 90
                                && !mSvgElement.isFromPDF()) {
                            performElementAction(false);
                        }
                        drawRequired();
                    } else {
                        mTouchResult.mIsHandled = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ending a handle drag only resets and shows the context menu; no tap or fill
                // handling runs.
                if (isHandleDragging) {
                    isHandleDragging = false;
                    mTouchResult.misReset = true;
                    mTouchResult.mIsShowSelectContextMenu = true;
                } else {
                    float x = event.getX();
                    long upTime = System.currentTimeMillis();
                    // A quick tap outside the element's bounds with no movement ends the draw. For
                    // example, a press at 1000 ms and a release at 1150 ms gives 150 ms, which is
                    // at most 200 and finishes the draw; a release at 1250 ms does not.
                    if (mSvgElement != null && !mSvgElement.getBounds().contains(x, event.getY()) && !hasMoved) {
                        if (upTime - downTime <= 200) {
                            mDrawCallback.onDrawFinished();
                        }
                    } else {
                        // Any other release with a text field current in signing edit mode places
                        // the cursor at the touch and shows the soft keyboard.
                        if (isSigningEditMode()
                                && mSvgElement != null
                                && mSvgElement.getElementType() == 90) {
                            mMovableCallback.selectPosition(event);
                            mMovableCallback.showSoftInput();
                        }
                    }
                    // In signing edit mode the current sign field is refreshed from profile values
                    // on every release, without adjustSize or commit. Empty values leave the
                    // element as it was, and stamps are not touched here.
                    if (isSigningEditMode() && mSvgElement != null) { // sign fields on touch up
                        if (mSvgElement.getElementType() == 60) {
                            String signaturePath = mPageControl.getSignaturePath();
                            if (!TextUtils.isEmpty(signaturePath)) {
                                ((SvgSignSignatureElement) mSvgElement).setLocalLink(signaturePath);
                                ((SvgSignSignatureElement) mSvgElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(signaturePath)));
                            }
                        } else if (mSvgElement.getElementType() == 70) {
                            String initialsPath = mPageControl.getInitialsPath();
                            if (!TextUtils.isEmpty(initialsPath)) {
                                ((SvgSignInitialsElement) mSvgElement).setLocalLink(initialsPath);
                                ((SvgSignInitialsElement) mSvgElement).setHref(SignUtils.getNameForServer(FilenameUtils.getName(initialsPath)));
                            }
                        } else if (mSvgElement.getElementType() == 120) {
                            // do nothing
                        } else if (mSvgElement.getElementType() == 110) {
                            String fullName = mPageControl.getFullName();
                            if (!TextUtils.isEmpty(fullName)) {
                                ((SvgSignFullNameElement) mSvgElement).setContents(fullName);
                            }
                        } else if (mSvgElement.getElementType() == 140) {
                            String email = mPageControl.getEmail();
                            if (!TextUtils.isEmpty(email)) {
                                ((SvgSignEmailElement) mSvgElement).setContents(email);
                            }
                        } else if (mSvgElement.getElementType() == 150) {
                            String phoneNumber = mPageControl.getPhoneNumber();
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                ((SvgSignPhoneNumberElement) mSvgElement).setContents(phoneNumber);
                            }
                        } else if (mSvgElement.getElementType() == 130) {
                            String userDisplayId = mPageControl.getUserDisplayId();
                            if (!TextUtils.isEmpty(userDisplayId)) {
                                ((SvgSignUserIdElement) mSvgElement).setContents(userDisplayId);
                            }
                        } else if (mSvgElement.getElementType() == 160) {
                            String userTitle = mPageControl.getUserTitle();
                            if (!TextUtils.isEmpty(userTitle)) {
                                ((SvgSignUserTitleElement) mSvgElement).setContents(userTitle);
                            }
                        } else if (mSvgElement.getElementType() == 100 && mSvgElement.isFromPDF()) {
                            boolean isChecked = ((SvgSignCheckboxElement) mSvgElement).isChecked();
                            ((SvgSignCheckboxElement) mSvgElement).setChecked(!isChecked);
                            ((SvgSignCheckboxElement) mSvgElement).setSigned(true);
                        }
                    }
                    // When no drag is in progress, a release that passes isPointValid reselects
                    // the element under it and records the point in selectPoint.
                    if (isPointValid(event) && !isDragging) {
                        selectPoint.x = x;
                        selectPoint.y = event.getY();
                        mSelectCallback.selectElementByXY(x, event.getY());
                    }
                    // Any element still current after the release gets the context menu and a
                    // reset request in the result.
                    if (mSvgElement != null) {
                        mTouchResult.mIsShowSelectContextMenu = true;
                        mTouchResult.misReset = true;
                    }
                    // A quick tap inside a date field in signing edit mode opens the date picker
                    // without commit, using the same 200 ms limit as the outside-tap check.
                    if (mSvgElement != null && mSvgElement.getBounds().contains(x, event.getY())
                            && isSigningEditMode()
                            && mSvgElement.getElementType() == 80) {
                        if (upTime - downTime <= 200) {
                            performElementAction(false);
                        }
                    }
                }
                // Cleared after every release, including the end of a handle drag.
                hasMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    // A translation needs a single pointer, a primed origin, a move of more than
                    // 10 pixels on either axis, and either the finger on the element path or an
                    // earlier move in this gesture. For example, going from (100, 100) to (105,
                    // 112) moves 12 on y, so the element translates by (5, 12).
                    if (event.getPointerCount() == 1 && lastTouchPoint.x != -1 && mSvgElement != null &&
                            (Math.abs(event.getX() - lastTouchPoint.x) > 10 || Math.abs(event.getY() - lastTouchPoint.y) > 10) &&
                            (mSvgElement.testPointInPath(event.getX(), event.getY()) || hasMoved)) {
                        hasMoved = true;
                        // The delta is measured from the last processed point, and lastTouchPoint
                        // then advances, so the element moves in steps larger than 10 pixels
                        // rather than following every event.
                        mSvgElement.translateWithLimit(event.getX() - lastTouchPoint.x, event.getY() - lastTouchPoint.y);
                        mapPoint(lastTouchPoint, event);
                        mTouchResult.mIsShowSelectContextMenu = false;
                        if (isSigningEditMode() && mSvgElement.getElementType() == 90) {
                            mMovableCallback.refreshEditText();
                        }
                        drawRequired();
                    } else {
                        mTouchResult.mIsShowSelectContextMenu = false;
                    }
                }

                // Handle resizing runs apart from dragging and passes absolute coordinates to
                // moveHandle; in signing edit mode the edit text is refreshed after each step.
                if (mSvgElement != null && isHandleDragging && isPointValid(event)) {
                    mSvgElement.moveHandle(event.getX(), event.getY());
                    mTouchResult.mIsShowSelectContextMenu = false;
                    if (isSigningEditMode()) {
                        mMovableCallback.refreshEditText();
                    }
                    drawRequired();
                }
                break;
        }
        return mTouchResult;
    }

    /**
     * Signing edit mode is sign stage 4; the stage is read from the shared AnnotationDataMgr
     * instance on every call, so a stage change takes effect on the next event.
     */
    private boolean isSigningEditMode() {
        return AnnotationDataMgr.getInstance().getSignStage() == 4;
    }

    /**
     * True only when an element is current and bit 0x8000 is set in its field flags.
     */
    private boolean isGroupElement() {
        if (mSvgElement != null) {
            return (mSvgElement.getFieldFlags() & 0x8000) == 0x8000;
        }
        return false;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Stages 1 and 4 go to the edit handler and stage 2 to the view handler; any other stage
        // returns null instead of a TouchResult.
        if (AnnotationDataMgr.getInstance().getSignStage() == 1 || isSigningEditMode()) {
            return handleEditTouchEvent(event);
        } else if (AnnotationDataMgr.getInstance().getSignStage() == 2) {
            return handleViewTouchEvent(event);
        }
        return null;
    }

    /**
     * Points the current element at the image file at path, and the cast requires it to be a
     * signature element. The href is the bare file name: a path ending in sign.png gives sign.png.
     */
    public void setResourcePath(String path) {
        ((SvgSignSignatureElement) mSvgElement).setLocalLink(path);
        ((SvgSignSignatureElement) mSvgElement).setHref(FilenameUtils.getName(path));
        mSvgElement.setCacheLargeResourceForRedraw(true);
    }

    /**
     * Creates an element of mSignFieldType at a page point, sizes it, fills it in signing edit
     * mode, builds its path and shows the context menu. A point that fails isPointValid is logged
     * and ignored, and the current element stays as it was.
     */
    @Override
    public void addSignField(float pageX, float pageY, float pageWidth, float pageHeight, int fontSize, float aspectRatio) {
        if (!isPointValid(pageX, pageY)) {
            Log.i(TAG, "addSignField point is out of page");
            return;
        }
        switch (mSignFieldType) {
            case 60:
                mSvgElement = new SvgSignSignatureElement();
                break;
            case 110:
                mSvgElement = new SvgSignFullNameElement();
                break;
            case 80:
                mSvgElement = new SvgSignDateElement();
                break;
            case 140:
                mSvgElement = new SvgSignEmailElement();
                break;
            case 150:
                mSvgElement = new SvgSignPhoneNumberElement();
                break;
            case 160:
                mSvgElement = new SvgSignUserTitleElement();
                break;
            case 130:
                mSvgElement = new SvgSignUserIdElement();
                break;
            case 120:
                mSvgElement = new SvgSignStampElement();
                break;
            case 70:
                mSvgElement = new SvgSignInitialsElement();
                break;
            case 100:
                mSvgElement = new SvgSignCheckboxElement();
                break;
            case 90:
                mSvgElement = new SvgSignTextElement();
                ((SvgSignTextElement) mSvgElement).setSingleline("1");
                break;
            default:
                Log.e(TAG, "addSignField: unknown fieldType: {}", mSignFieldType);
        }
        // Image-type elements take the position and size directly. A check box uses the height for
        // both sides and keeps the requested width-to-height ratio as the aspect_ratio attribute;
        // for example, 30 by 20 gives width 20 and aspect_ratio 1.5.
        if (mSvgElement instanceof SvgImageElement) {
            ((SvgImageElement) mSvgElement).setX(pageX);
            ((SvgImageElement) mSvgElement).setY(pageY);
            if (mSignFieldType == 100) {
                ((SvgImageElement) mSvgElement).setWidth(pageHeight);
                HashMap<String, String> others = new HashMap<>();
                others.put("aspect_ratio", "" + (pageWidth / pageHeight));
                ((SvgImageElement) mSvgElement).setOtherAttributes(others);
            } else {
                ((SvgImageElement) mSvgElement).setWidth(pageWidth);
            }
            ((SvgImageElement) mSvgElement).setHeight(pageHeight);
            ((SvgImageElement) mSvgElement).adjustSizeToMakeItInScope();
        }
        // Text-area elements also take the font size as weight and aspectRatio as scale, with zero
        // stroke width; adjustSizeToMakeItInScope runs before setScale.
        if (mSvgElement instanceof SVGTextareaElement) {
            ((SVGTextareaElement) mSvgElement).setX(pageX);
            ((SVGTextareaElement) mSvgElement).setY(pageY);
            ((SVGTextareaElement) mSvgElement).setWidth(pageWidth);
            ((SVGTextareaElement) mSvgElement).setHeight(pageHeight);
            ((SVGTextareaElement) mSvgElement).setWeight((int) fontSize);
            ((SVGTextareaElement) mSvgElement).adjustSizeToMakeItInScope();
            ((SVGTextareaElement) mSvgElement).setScale(aspectRatio);
            ((SVGTextareaElement) mSvgElement).setStrokeWidth(0);
        }
        // A new check box always starts unchecked.
        if (mSvgElement.getElementType() == 100) {
            ((SvgSignCheckboxElement) mSvgElement).setChecked(false);
        }

        // In signing edit mode the new field is filled at once without commit; stamps are left
        // out, so adding one does not ask for a stamp path.
        if (isSigningEditMode() && mSvgElement.getElementType() != 120) {
            performElementAction(false);
        }

        // The sign element is generated first, its weight is then set to 30% of the page height (a
        // height of 20 gives 6), and the path is built after that.
        if (mSvgElement != null) {
            mSvgElement.generateSvgSignElement();
            if (mSvgElement.getSvgSignElement() != null)
                mSvgElement.getSvgSignElement().setWeight(pageHeight * 0.3f);
            mSvgElement.generatePath();
            drawRequired();
            mDrawCallback.invalidateDrawLayer();
        }
        // The context menu is shown for every new field except a text field in signing edit mode.
        if (!isSigningEditMode() || mSvgElement.getElementType() != 90) {
            mPageControl.showSelectContextMenu(mSvgElement.getBounds(), mSvgElement.getShapeDrawStyle(),
                    false, mSvgElement.getElementType(), false, mSvgElement.isFromPDF());
        }
        // Refreshes the action bar's right button with whether every element is now signed,
        // including the one just added.
        mPageControl.showActionBarRightButton(mSelectCallback.isAllElementSigned());
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            mSvgElement.drawSelected(canvas);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Gesture detection is supported only while no element is current.
     */
    @Override
    public boolean isSupportGestureDetect() {
        if (mSvgElement != null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isPointValidForElement(MotionEvent event) {
        // With an element current, an event is valid for it only during a handle drag or after the
        // element has already moved in this gesture.
        if (mSvgElement != null) {
            return isHandleDragging || hasMoved;
        }
        return false;
    }
}
