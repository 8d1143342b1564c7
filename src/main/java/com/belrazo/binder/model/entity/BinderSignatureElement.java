/*
 * Models one signature field on a binder page. Its signee comes from the element_signature_signee
 * property and its signed state from is_signed. Its optional and auto-filled flags are worked out
 * once from the first element of the field's parsed SVG tag and then cached. The local-signed flag
 * lives only in memory and is never read from properties.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.am.svg.SvgElement;
import com.am.svg.parser.SvgParser;

import java.util.List;
import java.util.Objects;

public class BinderSignatureElement extends BinderPageElement {
    private BinderSignee signee;
    private boolean optional = false;
    private boolean optionalChecked = false;
    private boolean autoFilled = false;
    private boolean autoFilledChecked = false;
    private boolean localSigned;


    @Deprecated
    public boolean isAssignedToMe() {
        return super.getPropertyBoolValue("is_assigned_to_me");
    }

    /**
     * Reuses the cached signee while the property id matches and builds a new one with this
     * element's object id when the id changes. An empty property clears it, so repeated calls
     * return the same instance for one id.
     */
    public BinderSignee getSignee() {
        String id = super.getProperty("element_signature_signee");
        if (!TextUtils.isEmpty(id)) {
            if (signee == null || !Objects.equals(signee.getId(), id)) {
                signee = new BinderSignee();
                signee.setId(id);
                signee.setObjectId(mObjectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    public boolean isSigned() {
        return super.getPropertyBoolValue("is_signed");
    }

    public boolean isLocalSigned() {
        return localSigned;
    }

    public void setLocalSigned(boolean flag) {
        localSigned = flag;
    }

    /**
     * The checked flag is set before parsing, so a parse failure or an SVG with no elements caches
     * false for good. Otherwise the field is optional when its first SVG element is not required.
     */
    public boolean isOptional() {
        if (optionalChecked) {
            return optional;
        }
        optionalChecked = true;
        try {
            String svgTag = getSvgTag();
            List<SvgElement> svgElements = SvgParser.parse(svgTag).getElements();
            if (svgElements != null && !svgElements.isEmpty()) {
                SvgElement svgElement = svgElements.get(0);
                optional = !svgElement.isRequired();
            }
        } catch (Exception e) {
            optional = false;
        }
        return optional;
    }

    /**
     * Cached the same way as isOptional. The listed type codes return true without parsing, other
     * types take the first SVG element's auto-fill flag, and a failed parse or empty element list
     * caches false.
     */
    public boolean isAutoFilled() {
        if (autoFilledChecked) {
            return autoFilled;
        }
        autoFilledChecked = true;
        // These field types are always filled in automatically
        if (getType() == 110 || getType() == 140 || getType() == 150 ||
                getType() == 160 || getType() == 130) {
            autoFilled = true;
            return autoFilled;
        }
        try {
            String svgTag = getSvgTag();
            List<SvgElement> svgElements = SvgParser.parse(svgTag).getElements();
            if (svgElements != null && !svgElements.isEmpty()) {
                SvgElement svgElement = svgElements.get(0);
                autoFilled = svgElement.isAutoFill();
            }
        } catch (Exception e) {
            autoFilled = false;
        }
        return autoFilled;
    }

}
