/*
 * Models an audio annotation: it holds a link to the remote audio (href), a resolved local file
 * path, a MIME type and a playback level, and has no shape or view binding of its own. tagGenerate
 * turns it into an `<audio>` tag, writing type and xlink:href itself after otherSVGAttributeString
 * has removed those keys from the extra attributes. The local path is filled in by one of the two
 * loadResources overloads, and getResources then reports the href/local pair only once that file
 * exists on disk.
 */
package com.am.svg;

import android.view.View;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BinderPageElement;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SvgAudioElement extends SvgElement {
    /**
     * Written as-is into the audio-level attribute through float-to-string conversion, so the
     * default gives audio-level="1.0".
     */
    private float audioLevel = 1.0f;
    private String href = null;
    private String audioType = "audio/3gpp";
    /**
     * Local file path resolved from href; stays null until a loadResources call sets it.
     */
    private String localLink = null;

    public void setAudioLevel(float audioLevel) {
        this.audioLevel = audioLevel;
    }

    public float getAudioLevel() {
        return audioLevel;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public void setAudioType(String mimeType) {
        audioType = mimeType;
    }

    public String getAudioType() {
        return audioType;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    @Override
    public Type getType() {
        return Type.svgAudio;
    }

    @Override
    void bindView(String resourcePath, View view) {
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    @Override
    public void copyWithElement(SvgElement source) {
        // Audio-specific fields are copied only when the source is also an audio element; for any
        // other source only the base state is taken.
        super.copyWithElement(source);
        if (source instanceof SvgAudioElement) {
            SvgAudioElement svgAudioElement = (SvgAudioElement)source;
            this.audioType = svgAudioElement.audioType;
            this.href = svgAudioElement.href;
            this.audioLevel = svgAudioElement.audioLevel;
            this.localLink = svgAudioElement.localLink;
        }
    }

    @Override
    public String otherSVGAttributeString() {
        if (otherAttributes == null || otherAttributes.size() == 0) {
            return "";
        }

        // Removes these keys from the shared map itself, not from a copy, so they are gone for
        // every later reader; type and xlink:href are rewritten by tagGenerate from the fields.
        otherAttributes.remove("x");
        otherAttributes.remove("y");
        otherAttributes.remove("type");
        otherAttributes.remove("xlink:href");

        if (otherAttributes.size() == 0) {
            return "";
        }

        // Only the first pair gets a leading space, because tagGenerate appends this right after
        // "<audio " and later pairs follow the previous trailing space.
        Boolean first = true;
        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : otherAttributes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (first) {
                first = false;
                buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
            } else {
                buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<audio ");

        String otherAttr = otherSVGAttributeString();
        if (otherAttr.length() > 0) {
            buffer.append(otherAttr);
        }

        // An id already present among the extra attributes has been written by
        // otherSVGAttributeString, so it is not written a second time.
        if (getId() != null && getId().length() > 0 && ! getOtherAttributes().containsKey("id")) {
            buffer.append(" id=\"");
            buffer.append(getId());
            buffer.append("\" ");
        }

        // Without an id of its own, the audio is tied to its parent: a parent with id "g1" yields
        // begin="g1.click".
        if (getId() == null && getParent() != null && getParent().getId() != null) {
            buffer.append("begin=\"").append(getParent().getId()).append(".click\" ");
        }

        buffer.append("audio-level=\"").append(audioLevel).append("\" ");
        buffer.append(String.format(Locale.US, "type=\"%s\" ", getAudioType()));
        // A null href is written as an empty xlink:href rather than the text "null".
        buffer.append(String.format(Locale.US, "xlink:href=\"%s\" ", getHref() != null ? getHref() : ""));
        buffer.append(" />");

        return buffer.toString();
    }

    @Override
    public boolean getResources(ArrayList<String> remoteUrls, ArrayList<String> localUrls) {
        if (remoteUrls == null || localUrls == null) {
            return false;
        }

        // Both lists are cleared first, so they hold at most this element's one pair and any
        // earlier contents are lost.
        remoteUrls.clear();
        localUrls.clear();
        // The pair is reported only when the local copy exists on disk; otherwise the lists stay
        // empty and false is returned.
        if (localLink != null && href != null && (new File(localLink)).exists()) {
            remoteUrls.add(href);
            localUrls.add(localLink);
            return true;
        }
        return false;
    }

    @Override
    public boolean loadResources(BinderPageElement pageElement) {
        if (href == null) {
            return false;
        }
        // Synchronous lookup; a null or empty path counts as failure, and localLink keeps that
        // value.
        localLink = pageElement.getResourcePath(href);
        if (localLink == null || localLink.equalsIgnoreCase("")) {
            return false;
        }
        return true;
    }

    @Override
    public void loadResources(Interactor.Callback<Void> cb) {
        // With no model callback set nothing is requested and cb is never called, so a caller
        // waiting on cb must handle that case.
        if (mModelCallback != null) {
            mModelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    localLink = result;
                    cb.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Errors still complete cb with null and leave localLink unchanged, so callers
                    // cannot tell failure from success through cb.
                    cb.onCompleted(null);
                }
            });
        }
    }
}
