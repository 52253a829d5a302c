/*
 * One language's title, subtitle and details for an object. Its fields are package-private, so
 * only code in this package fills them.
 */
package io.pellatro.mapwizesdk.api;

public class Translation {
    String id;
    String title;
    String subtitle;
    String details;
    String language;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetails() {
        return details;
    }

    public String getLanguage() {
        return language;
    }
}
