/*
 * Describes an SDK build (version name, version code, build type and AndroidX flag) and converts
 * it to and from JSON. createDefault supplies a fixed instance. The fields are private, and
 * fromJson and createDefault both fill them only through the setters.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInfo {

    private String sdkVersionName;
    private String sdkVersionCode;
    private String sdkBuildType;
    private Boolean isAndroidx;


    /**
     * Null fields are left out of the JSON, because put removes a key whose value is null. A null
     * isAndroidx is therefore absent rather than false.
     */
    public static JSONObject toJson(SdkInfo sdkInfo) throws JSONException{
        if(sdkInfo == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("sdk_version_name", sdkInfo.sdkVersionName);
        jsonObject.put("sdk_version_code", sdkInfo.sdkVersionCode);
        jsonObject.put("sdk_build_type", sdkInfo.sdkBuildType);
        jsonObject.put("is_androidx", sdkInfo.isAndroidx);
        return jsonObject;
    }

    public static SdkInfo fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        SdkInfo sdkInfo = new SdkInfo();

        String sdkVersionName = jsonObject.optString("sdk_version_name");
        String sdkVersionCode = jsonObject.optString("sdk_version_code");
        String sdkBuildType = jsonObject.optString("sdk_build_type");
        Boolean isAndroidx = jsonObject.optBoolean("is_androidx");

        sdkInfo.setSdkVersionName(sdkVersionName);
        sdkInfo.setSdkVersionCode(sdkVersionCode);
        sdkInfo.setSdkBuildType(sdkBuildType);
        sdkInfo.setAndroidx(isAndroidx);

        return sdkInfo;
    }

    /**
     * Builds an instance from literal values. The version code is kept as a string, so the integer
     * 1 becomes "1", which is the same form fromJson reads through optString.
     */
    public static SdkInfo createDefault(){
        SdkInfo sdkInfo = new SdkInfo();
        sdkInfo.setSdkVersionName("0.0.44");
        sdkInfo.setSdkVersionCode(String.valueOf(1));
        sdkInfo.setSdkBuildType("release");
        sdkInfo.setAndroidx(false);

        return sdkInfo;
    }
    public void setSdkVersionName(String sdkVersionName) {
        this.sdkVersionName = sdkVersionName;
    }

    public void setSdkVersionCode(String sdkVersionCode) {
        this.sdkVersionCode = sdkVersionCode;
    }

    public void setSdkBuildType(String sdkBuildType) {
        this.sdkBuildType = sdkBuildType;
    }

    public void setAndroidx(Boolean androidx) {
        this.isAndroidx = androidx;
    }
}
