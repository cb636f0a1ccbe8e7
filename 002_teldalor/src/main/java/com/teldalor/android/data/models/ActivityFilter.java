/*
 * Immutable screen filter parsed from JSON that decides whether an activity name, view id and URL
 * match its criteria. fromJson requires "activity_name" and leaves each optional key null when it
 * is absent.
 */
package com.teldalor.android.data.models;

import com.teldalor.android.utils.TextMatcher;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFilter {

    public final String activityName;

    public final String className;

    public final String id;

    public final String url;

    public final String urlRegex;


    private ActivityFilter(String activityName, String className, String id, String url, String urlRegex) {
        this.activityName = activityName;
        this.className = className;
        this.id = id;
        this.url = url;
        this.urlRegex = urlRegex;
    }

    public static ActivityFilter fromJson(JSONObject json) throws JSONException {
        String activityName = json.getString("activity_name");
        String className = json.optString("class_name", null);
        String id = json.optString("id", null);
        String url = json.optString("url", null);
        String urlRegex = json.optString("url_regex", null);
        return new ActivityFilter(activityName, className, id, url, urlRegex);
    }

    /**
     * Class name matches as a substring of activityName, id as a suffix of the given id, and URL
     * through TextMatcher with urlRegex. Example: a matching class name followed by a failing URL
     * gives false. The activityName field is not used here.
     */
    public boolean matches(String activityName, String id, String currentUrl) {
        // Each applicable criterion replaces the result of the previous one
        boolean matches = false;
        if (this.className != null && !this.className.isEmpty() && activityName != null) {
            matches = activityName.contains(this.className);
        }
        if (this.id != null && !this.id.isEmpty() && id != null) {
            matches = id.endsWith(this.id);
        }
        if (this.url != null && !this.url.isEmpty() && currentUrl != null) {
            matches = TextMatcher.matchesText(urlRegex, currentUrl, url);
        }
        return matches;
    }
}
