/*
 * Holds eleven device and app attributes, all as strings, and maps them to and from a flat JSON
 * object with snake_case keys. toJson writes each field under its key and omits any field that is
 * null. fromJson reads every key with optString and stores each value through its setter. Only
 * some of the fields have getters.
 */
package com.teldalor.android.data.models.events;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Numeric values such as apiLevel, versionCode and the screen sizes are kept as strings, so as
     * text "9" sorts after "10"; parse them before comparing.
     */
    String model;
    String osVersion;
    String device;
    String apiLevel;
    String product;
    String versionCode;
    String versionName;
    String screenHeight;
    String screenWidth;
    String firstInstalled;
    String lastUpdated;

    /**
     * Returns null for null input, and drops a null field from the output rather than writing it
     * as JSON null.
     */
    public static JSONObject toJson(DeviceInfo deviceInfo) throws JSONException {
        if(deviceInfo==null){
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("model",deviceInfo.model);
        jsonObject.put("os_version",deviceInfo.osVersion);
        jsonObject.put("device",deviceInfo.device);
        jsonObject.put("api_level",deviceInfo.apiLevel);
        jsonObject.put("product",deviceInfo.product);
        // The keys are written in a different order than the fields are declared; only the key
        // strings must match those read in fromJson.
        jsonObject.put("screen_height",deviceInfo.screenHeight);
        jsonObject.put("screen_width",deviceInfo.screenWidth);
        jsonObject.put("first_installed",deviceInfo.firstInstalled);
        jsonObject.put("last_updated",deviceInfo.lastUpdated);
        jsonObject.put("version_code",deviceInfo.versionCode);
        jsonObject.put("version_name",deviceInfo.versionName);
        return jsonObject;
    }

    public static DeviceInfo fromJson(JSONObject jsonObject) {
        if(jsonObject==null){
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        // optString converts non-string values to text, so a JSON number 30 under api_level is
        // stored as "30", and a missing key gives an empty string.
        String model = jsonObject.optString("model");
        String osVersion = jsonObject.optString("os_version");
        String device = jsonObject.optString("device");
        String apiLevel = jsonObject.optString("api_level");
        String product = jsonObject.optString("product");
        String screenHeight = jsonObject.optString("screen_height");
        String screenWidth = jsonObject.optString("screen_width");
        String firstInstalled = jsonObject.optString("first_installed");
        String lastUpdated = jsonObject.optString("last_updated");
        String versionCode = jsonObject.optString("version_code");
        String versionName = jsonObject.optString("version_name");
        deviceInfo.setModel(model);
        deviceInfo.setOsVersion(osVersion);
        deviceInfo.setDevice(device);
        deviceInfo.setApiLevel(apiLevel);
        deviceInfo.setProduct(product);
        deviceInfo.setScreenHeight(screenHeight);
        deviceInfo.setScreenWidth(screenWidth);
        deviceInfo.setFirstInstalled(firstInstalled);
        deviceInfo.setLastUpdated(lastUpdated);
        deviceInfo.setVersionCode(versionCode);
        deviceInfo.setVersionName(versionName);
        return deviceInfo;
    }

    /**
     * Getters exist only for device, apiLevel, firstInstalled, lastUpdated, versionCode and
     * versionName; other fields are reachable only from code in this package.
     */
    public String getDevice() {
        return device;
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public String getFirstInstalled() {
        return firstInstalled;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setScreenHeight(String screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setFirstInstalled(String firstInstalled) {
        this.firstInstalled = firstInstalled;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
