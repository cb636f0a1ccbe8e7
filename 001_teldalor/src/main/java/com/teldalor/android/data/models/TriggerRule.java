/*
 * Describes one trigger rule read from JSON and tests whether a given activity name, view id and
 * URL satisfy it. Only the activity name is required; the other criteria are optional and matches
 * checks them in a fixed order.
 */
package com.teldalor.android.data.models;

import com.teldalor.android.accessibility.DeviceIdProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerRule {
    public final String activityName;
    public final String className;
    public final String id;
    public final String url;
    public final String urlRegex;

    private TriggerRule(String activityName, String className, String id, String url,
                        String urlRegex) {
        this.activityName = activityName;
        this.className = className;
        this.id = id;
        this.url = url;
        this.urlRegex = urlRegex;
    }

    public static TriggerRule fromJson(JSONObject json) throws JSONException {
        String activityName = json.getString("activity_name");
        // optString with a null fallback keeps missing keys as null, and matches treats null the
        // same as empty.
        String className = json.optString("class_name", null);
        String id = json.optString("id", null);
        String url = json.optString("url", null);
        String urlRegex = json.optString("url_regex", null);
        return new TriggerRule(activityName, className, id, url, urlRegex);
    }

    // Each applicable criterion overrides the result of the previous one.
    public boolean matches(String activityName, String viewId, String url){
        // Example: with className "Home" and id "btn", the activity "MainHomeActivity" with view
        // id "x:id/other" gives false, because the id check runs after the class check. When no
        // criterion applies, the result is false.
        boolean match = false;
        if(className != null && !className.isEmpty() && activityName != null){
            match = activityName.contains(className);
        }
        if(id != null && !id.isEmpty() && viewId != null){
            match = viewId.endsWith(id);
        }
        if(this.url != null && !this.url.isEmpty() && url != null){
            // urlRegex may be null here, since its key is optional, and it is passed to
            // DeviceIdProvider.matchText as is.
            match = DeviceIdProvider.matchText(this.urlRegex, url, this.url);
        }
        return match;
    }
}
