/*
 * Holds the about screen's privacy policy URL and body text as plain fields, each with a getter
 * and a setter.
 */
package org.dormedex.tateapp.models;

public class About {
    private String privacyPolicyUrl, bodyText;

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }
}
