/*
 * Carries the page an event refers to (id, name, type and client activity name) as four strings.
 * toJson turns it into a JSONObject and fromJson rebuilds it; both return null for null input.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {

    String pageId;
    String pageName;
    String pageType;
    String clientActivityName;

    /**
     * Any null field is dropped from the output, because org.json's put removes the key when it is
     * given null.
     */
    public static JSONObject toJson(PageInfo pageInfo) throws JSONException {
        if(pageInfo == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("page_id", pageInfo.pageId);
        jsonObject.put("page_name", pageInfo.pageName);
        jsonObject.put("page_type", pageInfo.pageType);
        jsonObject.put("client_activity_name", pageInfo.clientActivityName);

        return jsonObject;
    }

    public static PageInfo fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        PageInfo pageInfo = new PageInfo();
        // optString returns an empty string for a missing key. After a round trip, a field that
        // was unset comes back as "" rather than null.
        String pageId = jsonObject.optString("page_id");
        String pageName = jsonObject.optString("page_name");
        String pageType = jsonObject.optString("page_type");
        String clientActivityName = jsonObject.optString("client_activity_name");

        pageInfo.setPageId(pageId);
        pageInfo.setPageName(pageName);
        pageInfo.setPageType(pageType);
        pageInfo.setClientActivityName(clientActivityName);

        return pageInfo;
    }


    public void setPageId(String page_id) {
        this.pageId = page_id;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setClientActivityName(String clientActivityName) {
        this.clientActivityName = clientActivityName;
    }
}
