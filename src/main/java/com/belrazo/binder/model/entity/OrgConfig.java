/*
 * Holds an org's login settings. The domain and group id are fixed at construction, while the two
 * sign-in flags and the brand name can change and are filled in afterwards by setters.
 */
package com.belrazo.binder.model.entity;

/**
 * Login-related settings of an org, built by GroupObject.toOrgConfig().
 */
public class OrgConfig {
    private final String domain;
    private final String groupId;
    /**
     * Both flags start false and brandName starts null, so a config whose setters were never
     * called reports no Google or Apple sign-in and no brand.
     */
    private boolean googleSignInEnabled;
    private boolean appleSignInEnabled;
    private String brandName;

    public OrgConfig(String domain, String groupId) {
        this.domain = domain;
        this.groupId = groupId;
    }

    public String getDomain() {
        return domain;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isGoogleSignInEnabled() {
        return googleSignInEnabled;
    }

    public void setGoogleSignInEnabled(boolean googleSignInEnabled) {
        this.googleSignInEnabled = googleSignInEnabled;
    }

    public boolean isAppleSignInEnabled() {
        return appleSignInEnabled;
    }

    public void setAppleSignInEnabled(boolean appleSignInEnabled) {
        this.appleSignInEnabled = appleSignInEnabled;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }
}
