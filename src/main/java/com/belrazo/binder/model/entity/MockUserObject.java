/*
 * A fixed-value UserObject for cases that need a user without stored properties. All data comes
 * from constructor arguments or constants, and none of it is read through the property getters.
 * The overloaded constructors chain down to the five-argument form, filling omitted values with
 * "".
 */
package com.belrazo.binder.model.entity;

import java.util.UUID;

/**
 * Mock UserObject implementation
 */
public class MockUserObject extends UserObject {
    private final String orgId;
    private final String uniqueId;
    private final String email;
    private final String picture;
    private final String jobTitle;

    /**
     * The email, picture and job title default to "".
     */
    public MockUserObject(String orgId, String uniqueId) {
        this(orgId, uniqueId, "");
    }

    public MockUserObject(String orgId, String uniqueId, String email) {
        this(orgId, uniqueId, email, "", "");
    }

    /**
     * No explicit super call is made, so UserObject's no-argument constructor runs first.
     */
    public MockUserObject(String orgId, String uniqueId, String email, String picture, String jobTitle) {
        this.orgId = orgId;
        this.uniqueId = uniqueId;
        this.email = email;
        this.picture = picture;
        this.jobTitle = jobTitle;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getFirstName() {
        // The unique id doubles as the first name, and the last name is empty.
        return uniqueId;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPicture() {
        return picture;
    }

    @Override
    public String getJobTitle() {
        return jobTitle;
    }

    @Override
    public boolean isMyself() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public void downloadPicture(OnDownloadListener onDownloadListener) {
        if (onDownloadListener != null) {
            // Completes immediately on the caller's thread with a new random id and a null second
            // argument. Nothing is downloaded, and a null listener is ignored.
            onDownloadListener.onComplete(UUID.randomUUID().toString(), null);
        }
    }
}
