/*
 * Wraps a single type string and converts it to and from JSON under the type key.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeInfo {

    String type;

    public TypeInfo(String type) {
        this.type = type;
    }

    /**
     * Has no null check and uses getString, so a null object throws NullPointerException and a
     * missing type key throws JSONException.
     */
    public static TypeInfo fromJson(JSONObject jsonObject) throws JSONException {
        String type = jsonObject.getString("type");
        return new TypeInfo(type);
    }

    public static JSONObject toJson(TypeInfo typeInfo) throws JSONException {
        if(typeInfo == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", typeInfo.type);
        return jsonObject;
    }
}
