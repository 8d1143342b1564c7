package com.belrazo.binder.model.interactor;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Reads branding settings from the org tags of the current user. The tags are read once, on the
 * first lookup, and dropped by cleanup.
 */
public class BrandingInteractorImpl {

    private JSONObject tags;
    private boolean tagsRead;

    public BrandingInteractorImpl() {
    }

    /**
     * @return the tag's value, or defaultValue when the tag is missing or empty
     */
    public String getTagValue(String key, @Nullable String defaultValue) {
        if (!tagsRead) {
            tags = MyProfileInteractorImpl.getInstance().getOrgTags();
            tagsRead = true;
        }
        if (tags == null) {
            return defaultValue;
        }
        String value = tags.optString(key);
        return value.isEmpty() ? defaultValue : value;
    }

    public void cleanup() {
        tags = null;
        tagsRead = false;
    }
}
