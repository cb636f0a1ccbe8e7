/*
 * Carries app lifecycle markers and version details for analytics. The four booleans are written
 * only when true, while the install, update and version fields always go through put, which drops
 * any that are null.
 */
package com.teldalor.android.data.models.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class LifecycleInfo {
    boolean init;
    boolean endSession;
    boolean start;
    boolean stop;
    String installed;
    String updated;
    String versionName;
    /**
     * Boxed, so an unset version code stays null and its key is omitted instead of sending 0.
     */
    Integer versionCode;


    public void setInit(boolean init) {
        this.init = init;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public void setInstalled(String installed) {
        this.installed = installed;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public static JSONObject toJson(LifecycleInfo lifecycleInfo) throws JSONException {
        if (lifecycleInfo == null) return null;
        JSONObject jsonBase = new JSONObject();
        if (lifecycleInfo.init) {
            jsonBase.put("init", true);
        }
        if (lifecycleInfo.endSession) {
            jsonBase.put("end_session", true);
        }

        if (lifecycleInfo.start) {
            jsonBase.put("start", true);
        }
        if (lifecycleInfo.stop) {
            jsonBase.put("stop", true);
        }
        jsonBase.put("installed", lifecycleInfo.installed);
        jsonBase.put("updated", lifecycleInfo.updated);
        jsonBase.put("version_name", lifecycleInfo.versionName);
        jsonBase.put("version_code", lifecycleInfo.versionCode);
        return jsonBase;
    }
}
