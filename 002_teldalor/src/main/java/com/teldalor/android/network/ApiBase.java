/*
 * Holds the request setup shared by the SDK's API classes. It builds header maps from the saved
 * GuideState, device info, config and router settings, and picks the base host for each endpoint.
 * It also checks whether the cached config and audio files are complete enough to skip a download.
 * Subclasses call buildUrl for the address, and getHeaders or the config and locale variants for
 * headers. JinyRouter's static state changes both the host and the config headers, so router
 * values count only once JinyRouter has set them.
 */
package com.teldalor.android.network;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.Params;
import com.teldalor.android.audio.SoundPlayer;
import com.teldalor.android.data.models.ModelLists;
import com.teldalor.android.data.models.config.JinyConfig;
import com.teldalor.android.data.models.events.DeviceInfo;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.guide.JinyRouter;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.SoundCacheHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class ApiBase {
    protected  GuideState apiClient;

    protected ApiBase() {
        // Taken once per instance, so Jiny's preferences must exist before a subclass is
        // constructed.
        apiClient = Jiny.getPreferences();

    }
    /**
     * Adds each device field only when it is non-empty; with no device info the map is empty.
     */
    private Map<String, String> getDeviceHeaders() {
        Map<String, String> headers = new HashMap<>();

        DeviceInfo mDeviceInfo = Jiny.getPreferences().getDeviceInfo();
        if (mDeviceInfo == null) return headers;

        String s;


        s = mDeviceInfo.getDevice();
        if (s != null && !s.isEmpty()) {
            headers.put("x-device", s);
        }


        s = mDeviceInfo.getApiLevel();
        if (s != null && !s.isEmpty()) {
            headers.put("x-api-level", s);
        }


        s = mDeviceInfo.getLastUpdated();
        if (s != null && !s.isEmpty()) {
            headers.put("x-app-last-updated", s);
        }

        s = mDeviceInfo.getFirstInstalled();
        if (s != null && !s.isEmpty()) {
            headers.put("x-app-first-installed", s);
        }

        return headers;
    }

    private   Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-client-id", apiClient.getApiKey());

        DeviceInfo mDeviceInfo = apiClient.getDeviceInfo();
        if(mDeviceInfo != null) {
            String s = mDeviceInfo.getVersionCode();
            if (s != null && !s.isEmpty()) {
                headers.put("x-app-version-code", s);
            }

            s = mDeviceInfo.getVersionName();
            if (s != null && !s.isEmpty()) {
                headers.put("x-app-version-name", s);
            }
        }

        headers.put("x-jiny-sdk-version-name", "0.0.44");

        String s;
        s = GuideState.configVersion;
        if (s != null && !s.isEmpty()) {
            headers.put("x-pilot-config-version", s);
        }


        s = GuideState.experimentCode;
        // Unlike the other values, an empty experiment code is still sent; only null is left out.
        if (s != null ) {
            headers.put("x-experiment-code", s);
        }
        s = apiClient.getAdId();
        if (s != null && !s.isEmpty()) {
            headers.put("x-google-ad-id", s);
        }
        s = apiClient.getDeviceId();
        if (s != null && !s.isEmpty()) {
            // The session header carries the value GuideState returns as the device id.
            headers.put("x-session-id", s);
        }

        return headers;
    }

    /**
     * True only when the folder exists, the list is non-empty and every translation's file is
     * present. For example, three translations with two files on disk give false.
     */
    private boolean hasCachedFiles(String cacheFolder, List<Translation> locales) {
        if (!new File(cacheFolder).exists()) {
            return false;
        }
        if (locales == null || locales.isEmpty()) return false;
        for (Translation sound: locales) {
            String fileName = SoundCacheHelper.getSoundFileName(sound);
            File file = new File(cacheFolder, fileName);
            if (!file.exists()) return false;
        }
        return true;
    }


    /**
     * Builds headers in this order: defaults, the compressed flag, the first configured language,
     * device fields, router extras when the router is enabled, then the city and the caller's
     * extras from params.
     */
    Map<String, String> getConfigHeaders(Params params) {
        Map<String, String> headers = getDefaultHeaders();
        headers.put("x-config-compressed", String.valueOf(true));
        JinyConfig clientConfiguration = Jiny.getPreferences().getTriggerConfig();
        if(clientConfiguration!= null){

            List<LocaleTexts> localeTexts = clientConfiguration.getLanguages();
            if(localeTexts != null && !localeTexts.isEmpty()) {
                // Only the first language in the saved config is sent as the user's language.
                String mLatest = localeTexts.get(0).getLocaleId();
                if (mLatest != null && !mLatest.isEmpty()) {
                    headers.put("x-jiny-user-language", mLatest);
                }

            }
        }

        Map<String,String> deviceHeaders =getDeviceHeaders();
        if (deviceHeaders != null && !deviceHeaders.isEmpty()) {
            headers.putAll(deviceHeaders);
        }

        if(JinyRouter.routerEnabled) {
            Map<String, String> mRouterExtras = JinyRouter.routerExtras;
            if (mRouterExtras != null && !mRouterExtras.isEmpty()) {
                JinyLogger.logDebug("Config Headers: acme-router-extras: " + mRouterExtras);
                AppUtils.copyMap(headers, mRouterExtras);
            }
        }


        // With no params, city and extras are left out but the earlier headers are still returned.
        if (params == null) return headers;
        String city = params.city;
        if (city != null && !city.isEmpty()) {
            headers.put("x-city", city);
        }
        Map<String, String> extras = params.extras;
        if (extras != null && !extras.isEmpty()) {
            AppUtils.copyMap(headers, extras);
        }
        return headers;
    }

    Map<String, String> getLocaleHeaders(String locale) {
        Map<String, String> headers = getDefaultHeaders();
        // The locale goes under the plain key "locale", without the x- prefix used for the other
        // headers.
        headers.put("locale", locale);
        headers.put("x-config-compressed", "true");
        return headers;
    }

    protected Map<String, String> getHeaders() {
        return getDefaultHeaders();
    }

    /**
     * The cache counts as valid only when, for the selected locale, the screen flow files exist in
     * the default audio folder, a trigger config is saved, a sound list is stored in settings and
     * every sound file exists in the sound audio folder. Any missing piece returns false.
     */
    boolean hasValidConfigCache() {
        Map<String, List<Translation>> soundTranslations = apiClient.getScreenFlows();

        if (soundTranslations == null) return false;
        String locale = apiClient.getSelectedLocale();
        List<Translation> translations = soundTranslations.get(locale);

        String defaultCacheFolder = SoundPlayer.getDefaultAudioDir(locale);
        if (!hasCachedFiles(defaultCacheFolder, translations)) return false;
        JinyConfig config = apiClient.getTriggerConfig();

        if (config == null) return false;

        String soundCacheFolder = SoundPlayer.getAudioDir(locale);
        Map<String, List<Translation>> sounds = new HashMap<>();
        JSONArray jsonArray = Jiny.getSettings().getJsonArray("jiny_client_sound_config", locale);
        if (jsonArray != null)
            sounds.putAll(ModelLists.parseListMap(locale, jsonArray));

        if (sounds.isEmpty()) return false;

        // A locale with no parsed list gives null here, which hasCachedFiles treats as false.
        List<Translation> list = sounds.get(locale);
        return hasCachedFiles(soundCacheFolder, list);
    }

    /**
     * Reads the first value of the x-config-compressed response header. Boolean.parseBoolean
     * ignores case, so "TRUE" gives true, while "yes" or a missing header gives false.
     */
    boolean isCompressed(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) return false;
        if(!headers.containsKey("x-config-compressed")){
            return false;
        }

        List<String> values= headers.get("x-config-compressed");
        if (values != null && !values.isEmpty()) {
            String str = headers.get("x-config-compressed").get(0);
            if (str != null && !str.isEmpty()) {
                return Boolean.parseBoolean(str);
            }
        }
        return false;
    }
    /**
     * The mock address bypasses buildUrl, so router settings and the staging choice do not apply
     * to it.
     */
    String getConfigUrl() {
        // Test endpoint instead of the real config API
        if (AppUtils.isRooted()) {
            String mock = "https://mock.sdk.example/getTestConfig";
            JinyLogger.logDebug("MOCK API: " + mock);
            return mock;
        }
        return buildUrl("api/sdk/v1/getConfig");
    }

    // Router base URL when active, otherwise the staging or the production host
    public String buildUrl(String apiName) {

        // The router base URL is joined directly to apiName, which has no leading slash, so the
        // router's value needs a trailing slash.
        if (JinyRouter.routerEnabled) {
            JinyLogger.logDebug("Router Active: BaseUrl: " + JinyRouter.baseUrl + " :API: " + apiName);
            return JinyRouter.baseUrl + apiName;
        } else {


            // Emulators and builds not in test mode use the production host. Only test mode on a
            // physical device reaches staging.
            if (AppUtils.isEmulator() || Jiny.getPreferences().isNotTestMode()) {

                return "https://api.sdk.example/" + apiName;
            }


            String url = "https://stage.sdk.example/" + apiName;

                JinyLogger.logDebug("Staging Environment: BaseUrl: https://stage.sdk.example/ :API: " + apiName);

            return url;


        }

    }

    public interface ActionCallback {
        void onDone();
    }

    public interface ConfigCallback {
        void onSoundsLoaded(Map<String, List<Translation>> soundTranslations);

        void onError(int responseCode);
    }

    /**
     * onComplete reports how many items failed, as the int it is given.
     */
    public interface ProgressCallback {
        void onProgress(int count);

        void onComplete(int failedCount);
    }
}
