/*
 * Holds an id and a name read from JSON, plus a selection flag that starts false and changes only
 * through setSelected.
 */
package com.teldalor.android.data.models;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedItem {
    private String id, name;
    private boolean selected;

    public NamedItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static NamedItem fromJson(JSONObject json) throws JSONException {
        // Both keys are required; getString throws JSONException when either one is missing.
        String id = json.getString("id");
        String name = json.getString("name");
        return new NamedItem(id, name);
    }
}
