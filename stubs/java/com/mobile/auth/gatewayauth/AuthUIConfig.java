/*
 * Plain stand-in for the carrier one-key login SDK (a sign-in service not rebuilt): the login
 * page's look. The plain page uses only the login button's text; the other settings are accepted
 * and not used.
 */
package com.mobile.auth.gatewayauth;

/**
 * Only the login button text reaches the built config here: each of the other Builder setters
 * drops its argument and returns the builder, whereas the carrier login SDK's own builder keeps
 * such settings for its login page.
 */
public class AuthUIConfig {
    final String logBtnText;

    private AuthUIConfig(String logBtnText) {
        this.logBtnText = logBtnText;
    }

    public static class Builder {
        private String logBtnText;

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(logBtnText);
        }

        public Builder setPageBackgroundPath(String path) { return this; }
        public Builder setDialogWidth(int dp) { return this; }
        public Builder setDialogHeight(int dp) { return this; }
        public Builder setDialogBottom(boolean bottom) { return this; }
        public Builder setAuthPageActIn(String in, String out) { return this; }
        public Builder setAuthPageActOut(String in, String out) { return this; }
        public Builder setNavHidden(boolean hidden) { return this; }
        public Builder setLogoHidden(boolean hidden) { return this; }
        public Builder setSloganHidden(boolean hidden) { return this; }
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setNumberLayoutGravity(int gravity) { return this; }
        public Builder setNumFieldOffsetY(int dp) { return this; }
        public Builder setNumberSizeDp(int dp) { return this; }
        public Builder setLogBtnBackgroundPath(String path) { return this; }
        public Builder setLogBtnLayoutGravity(int gravity) { return this; }
        public Builder setLogBtnOffsetY(int dp) { return this; }
        public Builder setLogBtnWidth(int dp) { return this; }
        public Builder setLogBtnHeight(int dp) { return this; }
        public Builder setLogBtnTextSizeDp(int dp) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setCheckboxHidden(boolean hidden) { return this; }
        public Builder setProtocolGravity(int gravity) { return this; }
        public Builder setPrivacyOffsetY_B(int dp) { return this; }
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyColor(int base, int color) { return this; }
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }
    }
}
