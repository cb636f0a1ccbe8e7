/*
 * Holds device details set one at a time and writes them to a JSON object under snake_case keys,
 * returning null for a null input.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    String model;
    String osVersion;
    String sdkVersion;
    String device;
    String product;
    String deviceId;

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public static JSONObject toJson(DeviceInfo deviceInfo) throws JSONException {
        if(deviceInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        // All six fields are written unconditionally, but Android's JSONObject.put removes the key
        // when the value is null, so unset fields are absent from the output rather than written
        // as null.
        jsonBase.put("model", deviceInfo.model);
        jsonBase.put("os_version", deviceInfo.osVersion);
        jsonBase.put("sdk_version", deviceInfo.sdkVersion);
        jsonBase.put("device", deviceInfo.device);
        jsonBase.put("product", deviceInfo.product);
        jsonBase.put("device_id", deviceInfo.deviceId);
        return jsonBase;
    }
}
