// Stand-in for the Avocarrot Android SDK's CustomModel (the SDK is served by no registry).
package com.avocarrot.androidsdk;

/**
 * The texts of one native ad.
 */
public class CustomModel {
    private String title;
    private String description;
    private String ctaText;

    public CustomModel(String title, String description, String ctaText) {
        this.title = title;
        this.description = description;
        this.ctaText = ctaText;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCTAText() {
        return this.ctaText;
    }
}
