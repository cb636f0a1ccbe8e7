/*
 * Holds the process-wide guide state as one lazily created instance, mixing static fields that
 * other code reads directly with instance fields reached through getInstance. Construction
 * restores the saved switches from the settings store, and setTriggerConfig then takes in a whole
 * configuration: it regroups translations per screen, applies the params map, and drops triggers
 * and flows whose stored counters are used up. The mark and increment methods write those counters
 * back to the store and prune the live config lists. setTriggerConfig must run before the methods
 * that read triggerConfig without a null check, such as getLocaleTexts, getFlowById and
 * removeTriggerById. reset clears most of it again.
 */
package com.teldalor.android.guide;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.webkit.WebView;

import com.teldalor.android.BooleanListener;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.R;
import com.teldalor.android.Refreshable;
import com.teldalor.android.RefreshListener;
import com.teldalor.android.StateListener;
import com.teldalor.android.VisibilityListener;
import com.teldalor.android.data.models.ActivityFilter;
import com.teldalor.android.data.models.FeatureConfig;
import com.teldalor.android.data.models.LanguageConfig;
import com.teldalor.android.data.models.LanguageSettings;
import com.teldalor.android.data.models.TriggerCount;
import com.teldalor.android.data.models.events.DeviceInfo;
import com.teldalor.android.data.models.config.JinyConfig;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.SoundCacheHelper;
import com.teldalor.android.utils.TextMatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideState {

    /**
     * Default bottom margin for the tooltip icon, which the icon_bottom_margin param replaces
     * whenever it parses as an int.
     */
    public static int tooltipIconBottomMargin = 40;
    public static String configVersion;
    /**
     * Set only while parsing feature options, from the enabled flag of the audio_ducking entry.
     */
    public static boolean audioDucking = true;
    public static boolean testMode = false;
    public static boolean defaultActive = true;
    /**
     * Replaced only by a positive max_threshold_volume param, so zero, negative or non-numeric
     * values keep the previous limit.
     */
    public static int maxThresholdVolume = 66;
    public static Map<String, Integer> actionCounters = new HashMap<>();
    public static Map<String, Boolean> actionFlags = new HashMap<>();
    /**
     * Keys are a screen name followed by the experiment code current at caching time, as written
     * by cacheFlows and read by getFlows.
     */
    public static Map<String, List<Translation>> flowsByCode = new HashMap<>();
    /**
     * Ids recorded through addShownId, cleared by clearShownIds and by reset.
     */
    private static Set<String> shownIds = new HashSet<>();

    public static boolean iconHidden = false;

    public static boolean checkEffectiveBounds = true;
    public static String experimentCode;

    public static List<String> supportedLocales;
    /**
     * True when the params map contains the stealth_mode key at all, even if its value is null.
     */
    public static boolean stealthModeSet = false;

    /**
     * These three texts are filled by setTriggerConfig from the first three configured languages
     * and set back to empty strings by reset.
     */
    public static String primaryText = "";
    public static String secondaryText = "";
    public static String singleText = "";
    public static boolean disableLangIcon = false;

    public static float scale;

    public static Map<String, LanguageConfig> localeBundles = new HashMap<>();

    private String apiKey;
    private String packageName;
    private DeviceInfo deviceInfo;
    /**
     * Replaced with a new random id each time the instance is built, so it is not read from the
     * settings store.
     */
    private String deviceId;
    private Integer pointerX;
    private Integer pointerY;
    private Integer ballXOffset;
    private Integer ballYOffset;
    /**
     * Starts non-zero, so getPointerColor only uses its resource fallback after a params color
     * parses to 0.
     */
    @ColorInt private int iconFaceColor = Color.parseColor("#FF0000");
    private int pointerColor1 = Color.parseColor("#FF0000");
    private int pointerColor2 = Color.parseColor("#FFFFFF");
    private int arrowColor = Color.parseColor("#FF0000");
    private boolean leftAligned = true;
    private boolean serverSwitchOn = true;
    private Boolean enabled = true;
    private boolean paused = false;
    private Map<String, List<Translation>> screenFlows = new HashMap<>();
    private BooleanListener listener;
    private boolean tooltipsShowing = false;
    /**
     * Null until setTriggerConfig receives a non-null config, and set back to null by reset.
     */
    private JinyConfig triggerConfig = null;
    private WeakReference<WebView> webViewRef;
    private VisibilityListener visibilityListener;
    /**
     * Grows across setTriggerConfig and addFlows calls; only reset clears it, and the page and id
     * lookups search it.
     */
    private Set<Flow> triggerSet = new HashSet<>();
    private String adId;
    private String region;
    private boolean stealthEnabled;
    private boolean dismissed;
    private String className;
    /**
     * Milliseconds, replaced by the pointer_delay param when present.
     */
    private int pointerDelay = 1000;
    private RefreshListener refreshListener;
    private WeakReference<Activity> activityRef;
    private String activityName;
    private Boolean statusFlag;
    /**
     * Per-trigger limits taken from frequency_map in the params; the trigger counting methods
     * consult only ids listed here.
     */
    private ArrayList<TriggerCount> triggerList = new ArrayList<TriggerCount>();
    /**
     * Per-flow limits taken from the same frequency_map; flows not listed here are never counted.
     */
    private ArrayList<TriggerCount> flowList = new ArrayList<TriggerCount>();
    private String ttsVoice;
    private Map<String, String> ttsOptions;
    private String selectedLocale;
    private boolean ttsEnabled;
    private List<String> nativeIgnored = new ArrayList<>();
    private List<String> webIgnored = new ArrayList<>();
    private List<ActivityFilter> ignoredElements;
    private final PrefsStore prefs;
    private boolean pendingFlag;
    /**
     * Zero means no auto-dismiss delay has been configured, and getTooltipDelay then returns its
     * default.
     */
    private long tooltipDelay = 0L;
    /**
     * Copy of the config flows that are still runnable, minus flows that auto, single-flow or
     * independent triggers point at.
     */
    private List<Flow> pendingElements = new ArrayList<>();
    private Refreshable callback;
    private boolean sentFlag;
    private Map<String, Boolean> boolMap = new HashMap<>();
    private StateListener stateListener;
    private String defaultLanguage;
    private List<String> supportedAppLocales = new ArrayList<>();

    public Map<String, FeatureConfig> featureOptions = new HashMap<>();

    /**
     * The settings store must be readable before any field that loadSettings restores is used,
     * which is why it is fetched ahead of that call.
     */
    private GuideState() {
        deviceId = TextMatcher.randomId();
        prefs = Jiny.getSettings();
        loadSettings();
    }

    public static void addShownId(String id) {
        shownIds.add(id);
    }

    public static void clearShownIds() {
        shownIds.clear();
    }

    public static int shownIdCount() {
        return shownIds.size();
    }

    /**
     * Java string concatenation turns a null experiment code into the text null, so lookups made
     * with no experiment match only entries cached under the same condition.
     */
    public static List<Translation> getFlows(String screenName) {
        return flowsByCode.get(screenName + experimentCode);
    }

    /**
     * tooltipsShowing is restored from the muted preference, and iconHidden from the
     * icon-dismissed preference. showTooltips, hideTooltips and setIconHidden write the same
     * preferences, keeping each pair in step.
     */
    private void loadSettings() {
        tooltipsShowing = prefs.isMuted();
        leftAligned = prefs.isLeftAligned();
        serverSwitchOn = prefs.isServerSwitchedOn();
        iconHidden = prefs.isJinyIconDismissed();
        experimentCode = prefs.getExperimentCode();
        selectedLocale = prefs.getLocale();
        adId = prefs.getGoogleId();
    }

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM makes that
     * creation thread-safe. Jiny.getSettings must already return the store by then, because
     * prefs is final and used unchecked.
     */
    private static class InstanceHolder {
        private static final GuideState INSTANCE = new GuideState();
    }

    public static GuideState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Drops the first pending flow with this id and stops, because removing during the for-each
     * loop and then continuing would break the iterator.
     */
    private void removePendingElement(int flowId) {
        for (Flow element : pendingElements) {
            if (element != null && element.getFlowId().equals(flowId)) {
                pendingElements.remove(element);
                break;
            }
        }
    }

    /**
     * Applies the params map from a trigger config; each key present overwrites its setting, and
     * several absent keys reset their setting instead of keeping it.
     */
    private void applyRemoteConfig(Map<String, Object> data) {
        // An empty or null map only triggers a refresh and leaves every setting as it was.
        if (data == null || data.isEmpty()) {
            if (this.callback != null) {
                this.callback.refresh();
            }
            return;
        }
        parseFeatureOptions(data);

        JSONArray value = (JSONArray) data.get("supported_app_locales");

        if (value != null) {
            try {
                this.supportedAppLocales = AppUtils.jsonToList(value);
                // An empty locale list is replaced with the single ang entry, the same literal
                // that isEnglish treats as the default region, so isLocaleAllowed does not fall
                // back to allowing every locale.
                if (supportedAppLocales.isEmpty())
                    supportedAppLocales.add("ang");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        String iconBottomMargin = (String) data.get("icon_bottom_margin");
        if (iconBottomMargin != null) {
            try {
                tooltipIconBottomMargin = Integer.parseInt(iconBottomMargin);
            } catch (Exception ignored) {
            }
        }

        String checkEffectiveBoundsData = (String) data.get("check_effective_bounds");
        if (checkEffectiveBoundsData != null) {
            try {
                checkEffectiveBounds = Boolean.parseBoolean(checkEffectiveBoundsData);
            } catch (Exception ignored) {
            }
        }

        // A missing config_version clears the version both in memory and in the store.
        String configVersionData = (String) data.get("config_version");
        if (configVersionData != null) {
            prefs.setConfigVersion(configVersionData);
            configVersion = configVersionData;
        } else {
            prefs.setConfigVersion(null);
            configVersion = null;
        }

        // The experiment code is cleared whenever experiment_info is missing or is not a map, so
        // later cacheFlows and getFlows keys change with it.
        Object experimentInfo = data.get("experiment_info");
        if (experimentInfo instanceof Map) {
            Map<?, ?> experimentData = (Map<?, ?>) experimentInfo;
            experimentCode = (String) experimentData.get("experiment_code");
            prefs.setExperimentCode(experimentCode);
        } else {
            experimentCode = null;
            prefs.setExperimentCode(null);
        }

        // Key presence is recorded even when the value is null. An absent or null value sets
        // stealth mode to false, in memory and in prefs.
        stealthModeSet = data.containsKey("stealth_mode");
        String stealthModeData = (String) data.get("stealth_mode");
        if (stealthModeData != null) {
            this.statusFlag = Boolean.parseBoolean(stealthModeData);
            applyStealthMode(this.statusFlag);
        } else {
            this.statusFlag = false;
            applyStealthMode(false);
        }

        String disableLangIconData = (String) data.get("disable_lang_icon");
        if (disableLangIconData != null) {
            disableLangIcon = Boolean.parseBoolean(disableLangIconData);
        }

        String delayValue = (String) data.get("auto_dismiss_tooltip_delay");
        if (delayValue != null) {
            try {
                tooltipDelay = Long.parseLong(delayValue);
            } catch (NumberFormatException ignored) {
            }
        }

        Object ignoreClasses = data.get("ignore_classes");
        if (ignoreClasses instanceof Map) {
            Map<?, ?> classesData = (Map<?, ?>) ignoreClasses;
            List<String> nativeList = (List<String>) classesData.get("native");
            if (nativeList != null && nativeList.size() > 0) {
                this.nativeIgnored = nativeList;
            }

            List<String> webList = (List<String>) classesData.get("web");
            if (webList != null && webList.size() > 0) {
                this.webIgnored = webList;
            }
        }

        Object ignoredElementInfo = data.get("ignore_element_info_list");
        if (ignoredElementInfo instanceof List) {
            this.ignoredElements = (List<ActivityFilter>) ignoredElementInfo;
        }

        // Alignment is written to the store only when the param is present; otherwise both copies
        // keep their prior value.
        String leftAlignData = (String) data.get("left_align");
        if (leftAlignData != null) {
            this.leftAligned = Boolean.parseBoolean(leftAlignData);
            prefs.setLeftAligned(leftAligned);
        }

        // Without server_switch the guide is switched back on, in memory and in the store, so a
        // previous false does not outlive a config that omits it.
        String serverSwitchData = (String) data.get("server_switch");

        if (serverSwitchData != null) {
            this.serverSwitchOn = Boolean.parseBoolean(serverSwitchData);
            prefs.setServerSwitchedOn(serverSwitchOn);
        } else {
            prefs.setServerSwitchedOn(true);
            if (!this.serverSwitchOn)
                this.serverSwitchOn = true;

        }

        // A parse failure logs the error and leaves the previous TTS settings in place.
        JSONObject ttsOptionData = (JSONObject) data.get("tts_options");
        if (ttsOptionData != null) {
            try {
                LanguageSettings languageSettings = LanguageSettings.fromJson(ttsOptionData);
                this.ttsEnabled = languageSettings.isEnabled();
                this.ttsOptions = languageSettings.getLanguages();
                this.ttsVoice = languageSettings.getRegion();
            } catch (JSONException e) {
                JinyLogger.logError("Not able to parse TTS Option Map : " + e.getMessage());
            }
        }

        Object thresholdValueData = data.get("max_threshold_volume");
        if (thresholdValueData != null) {
            try {
                int thresholdValue = Integer.parseInt(thresholdValueData.toString());
                if (thresholdValue > 0) {
                    maxThresholdVolume = thresholdValue;
                }
            } catch (NumberFormatException e) {
                JinyLogger.logError("MAXIMUM_THRESHOLD_VOLUME : Entered wrong value : " + e.getMessage());
            }
        }

        // Falls back to the locale id of the first configured language. Because setTriggerConfig
        // assigns triggerConfig before calling this method, the fallback reads the new config.
        defaultLanguage = (String) data.get("default_language");
        if (defaultLanguage == null || defaultLanguage.isEmpty()) {
            JinyConfig config = getTriggerConfig();
            if (config != null && config.getLanguages() != null && !config.getLanguages().isEmpty()) {
                defaultLanguage = config.getLanguages().get(0).getLocaleId();
            }
        }

        // Only a first-time choice is made here; a locale already chosen or restored from the
        // store is never overridden by the default.
        if (selectedLocale == null)
            setSelectedLocale(defaultLanguage);

        // The frequency lists come from the parsed params, and setTriggerConfig filters triggers
        // and flows with them right after this method returns.
        Object frequencyData = data.get("frequency_map");
        if (frequencyData instanceof Map) {
            Map<?, ?> frequencyMap = (Map<?, ?>) frequencyData;
            ArrayList<TriggerCount> triggerListData = (ArrayList<TriggerCount>) frequencyMap.get("trigger_list");
            if (triggerListData != null) {
                this.triggerList = triggerListData;
            }

            ArrayList<TriggerCount> flowListData = (ArrayList<TriggerCount>) frequencyMap.get("flow_list");
            if (flowListData != null) {
                this.flowList = flowListData;
            }
        }

        // All five values are handled in one try block. NumberFormatException extends
        // IllegalArgumentException, so a bad pointer_delay, like a bad color, skips every later
        // assignment and the callback refresh. For example, an invalid pointer_color_1 leaves
        // pointerColor2 and arrowColor unchanged.
        String cachedDelayValue = (String) data.get("pointer_delay");
        String faceColorValue = (String) data.get("jiny_icon_face_color");
        String pointerColor1Value = (String) data.get("pointer_color_1");
        String pointerColor2Value = (String) data.get("pointer_color_2");
        String arrowColorVal = (String) data.get("arrow_base_color");
        try {
            if (cachedDelayValue != null) this.pointerDelay = Integer.parseInt(cachedDelayValue);
            if (faceColorValue != null && !faceColorValue.isEmpty()) {
                this.iconFaceColor = Color.parseColor(faceColorValue);
            }

            if (pointerColor1Value != null && !pointerColor1Value.isEmpty()) {
                this.pointerColor1 = Color.parseColor(pointerColor1Value);
            }

            if (pointerColor2Value != null && !pointerColor2Value.isEmpty()) {
                this.pointerColor2 = Color.parseColor(pointerColor2Value);
            }

            if (arrowColorVal != null && !arrowColorVal.isEmpty()) {
                this.arrowColor = Color.parseColor(arrowColorVal);
            }
            if (callback != null)
                callback.refresh();
        } catch (IllegalArgumentException e) {
            JinyLogger.logDebug("IllegalArgumentException : Parsing Color from jiny_param : " + e.getMessage());
        }
    }

    /**
     * Builds a fresh map and assigns featureOptions only after every entry parses, so a failure
     * keeps the old map. audioDucking may still have changed before the failure.
     */
    private void parseFeatureOptions(Map<String, Object> data) {
        if (data == null) return;
        JSONObject featureData = (JSONObject) data.get("feature");
        if (featureData == null) return;
        Map<String, FeatureConfig> map = new HashMap<>();
        try {
            Iterator<String> keys = featureData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                FeatureConfig item = FeatureConfig.fromJson((JSONObject) featureData.get(key));
                map.put(key, item);
                if ("audio_ducking".equals(key))
                    audioDucking = item.isEnabled();
            }
            this.featureOptions = map;
        } catch (JSONException e) {
            JinyLogger.logError("Not able to parse Feature Option Map : " + e.getMessage());
        }
    }

    private void applyStealthMode(Boolean stealthMode) {
        prefs.setStealthMode(stealthMode);
    }

    /**
     * Keeps entries whose names start with jiny_arrow_click and entries without the jiny_ prefix.
     * For example, jiny_arrow_click_1 and welcome are kept, while jiny_intro is dropped.
     */
    private List<Translation> filterNonJinyActions(List<Translation> params) {
        List<Translation> translations = new ArrayList<>();
        for (Translation translation : params) {
            String translationName = translation.getName();
            if (translationName.startsWith("jiny_arrow_click")) {
                translations.add(translation);
            } else if (!translationName.startsWith("jiny_")) {
                translations.add(translation);
            }
        }
        return translations;
    }

    /**
     * True when the stored frequency for a listed flow has reached its count. For example,
     * count 2 and frequency 2 gives true. An unlisted flow gives false.
     */
    private boolean hasTriggeredFlow(String flowId) {
        boolean shouldRun = false;
        for (TriggerCount trigger : flowList) {
            if (trigger.getFlowId().equals(flowId)) {
                int flowFrequency = prefs.getFlowFrequency(flowId);
                shouldRun = flowFrequency >= trigger.getCount();
                break;
            }
        }
        return shouldRun;
    }

    /**
     * Returns false only when the trigger is listed in triggerList and its limit is not reached
     * yet. An unlisted, used-up or missing id returns true, and the mark methods treat true as
     * nothing to count.
     */
    public boolean canShowTrigger(String triggerId) {
        if (triggerId == null || triggerId.isEmpty() || triggerList == null || triggerList.isEmpty()) {
            return true;
        }
        boolean canRun = true;
        for (TriggerCount trigger : triggerList) {
            if (trigger != null && triggerId.equals(trigger.getTriggerId()) && !isTriggeredLimitReached(triggerId)) {
                canRun = false;
                break;
            }
        }
        return canRun;
    }

    /**
     * Returns false only when the flow is listed in flowList and its count is not yet
     * reached. A missing id or an empty list returns true, so nothing is counted for it.
     */
    private boolean canRunFlow(String flowId) {
        if (flowId == null || flowId.isEmpty() || flowList == null || flowList.isEmpty()) {
            return true;
        }
        boolean canRun = true;
        for (TriggerCount trigger : flowList) {
            if (trigger != null && flowId.equals(trigger.getFlowId()) && !hasTriggeredFlow(flowId)) {
                canRun = false;
                break;
            }
        }
        return canRun;
    }

    /**
     * Skips entries with an empty or null code or list, and stores the rest under code plus the
     * current experiment code. For example, code home with experiment B is stored as homeB.
     */
    public static void cacheFlows(Map<String, List<Translation>> flows) {
        if (flows == null || flows.isEmpty()) return;
        for (Map.Entry<String, List<Translation>> entry : flows.entrySet()) {
            String code = entry.getKey();
            List<Translation> value = entry.getValue();
            if (code == null || code.isEmpty() || value == null || value.isEmpty()) continue;
            flowsByCode.put(code + experimentCode, value);
        }
    }

    /**
     * Returns the entry only when it exists and is enabled, so a disabled feature counts the same
     * as an absent one.
     */
    private FeatureConfig findEnabledFeature(Map<String, FeatureConfig> features, String key) {
        if (features == null || features.isEmpty()) return null;
        if (!features.containsKey(key)) return null;
        FeatureConfig item = features.get(key);
        if (item == null) return null;
        return item.isEnabled() ? item : null;
    }

    /**
     * Reads the google_ad_ids array from the enabled enable_logging feature's data and returns
     * null whenever anything along that path is missing or fails to parse.
     */
    private List<String> getGoogleAdIds() {
        Map<String, Object> data = getFeatureData("enable_logging");
        if (data == null || data.isEmpty() || !data.containsKey("google_ad_ids")) {
            return null;
        }

        Object values = data.get("google_ad_ids");
        if (values == null) return null;

        JSONArray jsonArray = (JSONArray) values;
        try {
            return AppUtils.jsonToList(jsonArray);
        } catch (JSONException e) {
            // ignore exception
        }
        return null;
    }

    public void setBooleanListener(BooleanListener listener) {
        this.listener = listener;
    }

    public void setCallback(Refreshable callback) {
        this.callback = callback;
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    /**
     * A null config is ignored and the previous one stays active. The language list must hold at
     * least one entry, because index 0 is read before any size check.
     */
    public void setTriggerConfig(JinyConfig triggerConfig) {
        if (triggerConfig == null) return;
        this.triggerConfig = triggerConfig;
        List<LocaleTexts> languages = triggerConfig.getLanguages();
        LocaleTexts primary = languages.get(0);
        // One language fills singleText. Two fill primaryText and secondaryText. With three or
        // more, if the first two share a locale id, the second and third fill primary and
        // secondary and singleText stays as it was; otherwise the first also fills singleText.
        if (languages.size() == 1) {
            singleText = primary.getLocaleScript();
        } else if (languages.size() == 2) {
            LocaleTexts secondary = languages.get(1);
            primaryText = primary.getLocaleScript();
            secondaryText = secondary.getLocaleScript();
        } else {
            LocaleTexts secondary = languages.get(1);
            LocaleTexts tertiary = languages.get(2);
            String primaryLocaleId = primary.getLocaleId();
            String secondaryLocaleId = secondary.getLocaleId();
            if (primaryLocaleId.equals(secondaryLocaleId)) {
                primaryText = secondary.getLocaleScript();
                secondaryText = tertiary.getLocaleScript();
            } else {
                singleText = primary.getLocaleScript();
                primaryText = secondary.getLocaleScript();
                secondaryText = tertiary.getLocaleScript();
            }
        }
        // Regroups the default sounds by inner name. For example, outer key t1 holding home to X
        // adds X to screenFlows under home, and X takes the name t1 when its own name is blank.
        this.screenFlows.clear();
        Map<String, Map<String, Translation>> triggers = triggerConfig.getDefaultSounds();
        for (String triggerMapName : triggers.keySet()) {
            Map<String, Translation> translationMap = triggers.get(triggerMapName);
            if (translationMap == null) return;
            for (String name : translationMap.keySet()) {
                List<Translation> triggersList = this.screenFlows.get(name);
                if (triggersList == null) triggersList = new ArrayList<>();
                Translation translation = translationMap.get(name);
                if (translation.getName() == null || translation.getName().isEmpty())
                    translation.setName(triggerMapName);
                triggersList.add(translation);
                this.screenFlows.put(name, triggersList);
            }
        }
        // Params run after triggerConfig and screenFlows are set and before the filtering below,
        // because the filtering reads triggerList and flowList, which this call loads.
        applyRemoteConfig(triggerConfig.getParams());
        List<Trigger> initialTriggers = triggerConfig.getInitialTriggers();
        if (!initialTriggers.isEmpty()) {
            // Iterates backwards so that removing an item does not shift the items still to be
            // visited. The removal changes the config's own list, which getTriggers later returns.
            for (int i = initialTriggers.size() - 1; i >= 0; i--) {
                Trigger trigger = initialTriggers.get(i);
                Integer id = trigger.getId();
                // An independent trigger is also dropped once its stored show count reaches
                // showCount, not only when its trigger or success limit is reached.
                if (isTriggeredLimitReached(String.valueOf(id)) ||
                        ("INDEPENDENT_TRIGGER".equals(trigger.getMode())
                                && isTriggerCountReached(String.valueOf(id)))) {
                    initialTriggers.remove(trigger);
                }
            }
        }
        List<Flow> pendingFlows = triggerConfig.getFlows();
        if (!pendingFlows.isEmpty()) {
            // Flows whose stored frequency has reached their count are removed from the config's
            // list, again iterating from the end.
            for (int i = pendingFlows.size() - 1; i >= 0; i--) {
                Flow flow = pendingFlows.get(i);
                Integer id = flow.getFlowId();
                if (hasTriggeredFlow(String.valueOf(id))) {
                    pendingFlows.remove(flow);
                }
            }
        }
        pendingElements = new ArrayList<>(pendingFlows);
        // Flows that auto, single-flow or independent triggers start are taken out of the pending
        // copy, matched by the trigger's flow index.
        for (Trigger flow : initialTriggers) {
            if ("AUTO_TRIGGER".equals(flow.getMode())
                    || "SINGLE_FLOW_TRIGGER".equals(flow.getMode())
                    || "INDEPENDENT_TRIGGER".equals(flow.getMode())) {
                removePendingElement(flow.getFlowIndex());
            }
        }
        // Flows already removed above are not added here, and flows from earlier configs stay in
        // the set.
        triggerSet.addAll(triggerConfig.getFlows());
        SoundCacheHelper.refreshSoundCache(triggerConfig);
    }

    public List<Flow> getPendingElements() {
        return pendingElements;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Only a switch to paused notifies the refresh listener; resuming is silent.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (this.refreshListener != null && paused) {
            refreshListener.onRefresh();
        }
    }

    public JinyConfig getTriggerConfig() {
        return triggerConfig;
    }

    /**
     * Returns null without a config and the raw map when there are no initial triggers or any
     * trigger is MULTI_FLOW_TRIGGER. Otherwise it returns a new map with the filtered internal
     * actions, built again on every call.
     */
    public Map<String, List<Translation>> getScreenFlows() {
        if (this.triggerConfig == null) return null;
        List<Trigger> initialTriggers = triggerConfig.getInitialTriggers();
        if (initialTriggers == null || initialTriggers.isEmpty()) return screenFlows;
        for (Trigger trigger : initialTriggers) {
            if (trigger.getMode().equals("MULTI_FLOW_TRIGGER")) {
                return screenFlows;
            }
        }
        Map<String, List<Translation>> screenFlow = new HashMap<>();
        for (Map.Entry<String, List<Translation>> entry : screenFlows.entrySet()) {
            screenFlow.put(entry.getKey(), filterNonJinyActions(entry.getValue()));
        }
        return screenFlow;
    }

    public String getApiKey() {
        return apiKey;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * The listener hears every call, even one that does not change the value.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (this.visibilityListener != null) {
            visibilityListener.onVisibilityChanged(enabled);
        }
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return this.adId;
    }

    /**
     * Held weakly, so getWebView can return null once the view has been collected.
     */
    public void setWebView(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
    }

    public WebView getWebView() {
        return webViewRef == null ? null : webViewRef.get();
    }

    public int getPointerX() {
        return pointerX;
    }

    public void setPointerX(int x) {
        pointerX = x;
    }

    public int getPointerY() {
        return pointerY;
    }

    public void setPointerY(int y) {
        this.pointerY = y;
    }

    public Integer getBallXOffset() {
        return ballXOffset;
    }

    public void setBallXOffset(Integer ballXOffset) {
        this.ballXOffset = ballXOffset;
    }

    public Integer getBallYOffset() {
        return ballYOffset;
    }

    public void setBallYOffset(Integer ballYOffset) {
        this.ballYOffset = ballYOffset;
    }

    /**
     * Falls back to the jiny_blue resource only when the stored face color is 0, then caches the
     * fallback so later calls skip the resource lookup.
     */
    public int getPointerColor() {
        if (iconFaceColor != 0) return iconFaceColor;
        return iconFaceColor = Jiny.getContext().getResources().getColor(R.color.jiny_blue);
    }

    public int getPointerColor1() {
        return pointerColor1;
    }

    public int getPointerColor2() {
        return pointerColor2;
    }

    public boolean isLeftAligned() {
        return leftAligned;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Searches only the current config's flow list, which markFlowShown and setTriggerConfig may
     * have shortened, and not triggerSet.
     */
    public Flow getFlowById(int flowId) {
        List<Flow> flows = getTriggerConfig().getFlows();
        for (Flow flow : flows) {
            if (flow.getFlowId() == flowId) {
                return flow;
            }
        }
        return null;
    }

    public Flow getFlowByName(String flowName) {
        if (flowName == null || flowName.isEmpty()) return null;
        List<Flow> flows = getTriggerConfig().getFlows();
        for (Flow flow : flows) {
            if (flowName.equals(flow.getFlowName())) {
                return flow;
            }
        }
        return null;
    }

    /**
     * Writes through to the store so the choice survives a restart.
     */
    public void setSelectedLocale(String locale) {
        this.selectedLocale = locale;
        prefs.setLocale(locale);
    }

    /**
     * Reloads from the store when no locale is held in memory.
     */
    public String getSelectedLocale() {
        if (selectedLocale != null) {
            return selectedLocale;
        }
        this.selectedLocale = prefs.getLocale();
        return this.selectedLocale;
    }

    /**
     * Matches the selected locale against the config languages; a null selection or an unmatched
     * locale returns null.
     */
    public LocaleTexts getLocaleTexts() {
        List<LocaleTexts> localeTexts = triggerConfig.getLanguages();
        for (LocaleTexts localeTextItem : localeTexts) {
            if (selectedLocale != null && selectedLocale.equals(localeTextItem.getLocaleId())) {
                return localeTextItem;
            }
        }
        return null;
    }

    /**
     * The output follows the order of the requested ids; a repeated id adds its flow again, and
     * unknown ids are skipped.
     */
    public List<Flow> getFlowsByIds(ArrayList<Integer> flowIds) {
        ArrayList<Flow> flows = new ArrayList<>();
        for (Integer id : flowIds) {
            for (Flow flow : triggerSet) {
                if (id.equals(flow.getFlowId())) {
                    flows.add(flow);
                }
            }
        }
        return flows;
    }

    /**
     * Deduplicates by flow name only, so a new flow whose name is already in the set is dropped
     * even if its content differs.
     */
    public synchronized void addFlows(List<Flow> newFlows) {
        for (Flow newFlow : newFlows) {
            boolean isAdded = false;
            for (Flow flow : triggerSet) {
                if (flow.getFlowName().equals(newFlow.getFlowName())) {
                    isAdded = true;
                    break;
                }
            }
            if (!isAdded) triggerSet.add(newFlow);
        }
    }

    /**
     * Looks up the unfiltered screenFlows list for the trigger name and returns the first
     * translation whose name equals the key.
     */
    public Translation getTranslation(String triggerName, String translatedKey) {
        List<Translation> flows = screenFlows.get(triggerName);
        if (flows == null || flows.isEmpty()) return null;
        for (Translation flow : flows) {
            if (flow.getName().equals(translatedKey)) {
                return flow;
            }
        }
        return null;
    }

    /**
     * A matching flow without native pages is skipped, and the search continues through other
     * flows with the same name.
     */
    public NativePage findNativePage(String flowName, Integer pageId) {
        for (Flow flow : triggerSet) {
            if (flow.getFlowName().equals(flowName)) {
                ArrayList<NativePage> nativePages = flow.getNativePages();
                if (nativePages == null) continue;
                for (NativePage page : nativePages) {
                    if (page.getId().equals(pageId)) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    public WebPage findWebPage(String flowName, Integer pageId) {
        for (Flow flow : triggerSet) {
            if (flow.getFlowName().equals(flowName)) {
                ArrayList<WebPage> webPages = flow.getWebPages();
                if (webPages == null) continue;
                for (WebPage page : webPages) {
                    if (page.getPageId().equals(pageId)) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    public boolean isTooltipShowing() {
        return tooltipsShowing;
    }

    /**
     * The listener fires only on a change from showing to hidden. The muted preference is written
     * on every call, matching what loadSettings reads back into tooltipsShowing.
     */
    public void hideTooltips() {
        if (tooltipsShowing && this.listener != null) {
            listener.onResult(false);
        }
        tooltipsShowing = false;
        prefs.setMuted(false);
    }

    /**
     * The listener fires only on a change from hidden to showing.
     */
    public void showTooltips() {
        if (!tooltipsShowing && this.listener != null) {
            listener.onResult(true);
        }
        tooltipsShowing = true;
        prefs.setMuted(true);
    }

    public void setStealthEnabled(boolean stealthEnabled) {
        this.stealthEnabled = stealthEnabled;
    }

    public boolean isStealthEnabled() {
        return stealthEnabled;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public boolean isDismissed() {
        return this.dismissed;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return this.className;
    }

    public boolean isServerSwitchOn() {
        return serverSwitchOn;
    }

    /**
     * Both the local enabled flag and the server switch must be on.
     */
    public boolean isActive() {
        return this.enabled && this.serverSwitchOn;
    }

    public int getArrowColor() {
        return this.arrowColor;
    }

    public int getPointerDelay() {
        return this.pointerDelay;
    }

    public void setTestMode(boolean isTest) {
        testMode = isTest;
    }

    public boolean isNotTestMode() {
        return !testMode;
    }

    /**
     * The activity is held weakly, while its class name is kept as a string and survives
     * collection of the activity.
     */
    public void setActivity(Activity activity) {
        this.activityName = activity.getLocalClassName();
        this.activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return this.activityRef == null ? null : activityRef.get();
    }

    public String getActivityName() {
        return this.activityName;
    }

    public void setRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * The stealth flag is read from prefs once and then cached. The cached value is replaced
     * whenever config params are applied.
     */
    public boolean isStealthMode() {
        if (statusFlag != null) return statusFlag;
        statusFlag = prefs.isStealthMode();
        return statusFlag;
    }

    /**
     * A stored count of 0 never counts as reached. For example, with showCount 3, a stored 3 returns
     * true and a stored 2 returns false. An id not in triggerList returns false.
     */
    public boolean isTriggerCountReached(String triggerId) {
        for (TriggerCount trigger : triggerList) {
            if (trigger.getTriggerId().equals(triggerId)) {
                int buttonShowedFrequency = prefs.getTriggerShowedFrequency(triggerId);
                return buttonShowedFrequency != 0
                        && buttonShowedFrequency >= trigger.getShowCount();
            }
        }
        return false;
    }

    /**
     * Either limit is enough: times triggered reaching getCount, or successes reaching
     * getSuccessCountWithoutJiny. A stored zero never matches, so an unused trigger is never
     * reported as exhausted.
     */
    public boolean isTriggeredLimitReached(String triggerId) {
        for (TriggerCount trigger : triggerList) {
            if (trigger.getTriggerId().equals(triggerId)) {
                int triggeredFrequency = prefs.getTriggeredFrequency(triggerId);
                int successFrequency = prefs.getTriggeredSuccessFrequency(triggerId);
                return (triggeredFrequency != 0 && triggeredFrequency >= trigger.getCount()) ||
                        (successFrequency != 0 && successFrequency >= trigger.getSuccessCountWithoutJiny());
            }
        }
        return false;
    }

    /**
     * Counts a success only while canShowTrigger is false, meaning the trigger is listed and not
     * yet used up. For example, with getSuccessCountWithoutJiny 2 and a stored 1, the count
     * becomes 2, the limit is reached and the trigger is removed from the config.
     */
    public void markTriggerSuccess(String triggerId) {
        if (canShowTrigger(triggerId)) return;
        int successFrequency = prefs.getTriggeredSuccessFrequency(triggerId);
        prefs.setTriggeredSuccessFrequency(triggerId, successFrequency + 1);
        if (isTriggeredLimitReached(triggerId)) {
            removeTriggerById(triggerId);
        }
    }

    /**
     * Expects a numeric id because it is parsed with Integer.parseInt, and removes only the first
     * initial trigger with that id.
     */
    public void removeTriggerById(String triggerId) {
        List<Trigger> triggers = triggerConfig.getInitialTriggers();
        for (Trigger t : triggers) {
            if (t.getId().equals(Integer.parseInt(triggerId))) {
                triggers.remove(t);
                break;
            }
        }
    }

    /**
     * Same gate as markTriggerSuccess, but it adds to the trigger count that
     * isTriggeredLimitReached compares with getCount.
     */
    public void markTriggerShown(String triggerId) {
        if (canShowTrigger(triggerId)) return;
        int triggeredFrq = prefs.getTriggeredFrequency(triggerId);
        prefs.setTriggeredFrequency(triggerId, triggeredFrq + 1);
        if (isTriggeredLimitReached(triggerId)) {
            removeTriggerById(triggerId);
        }
    }

    /**
     * Counts only while canRunFlow is false. Once the count is reached, the flow leaves the
     * config's flow list, but pendingElements and triggerSet still hold it.
     */
    public void markFlowShown(String flowId) {
        if (canRunFlow(flowId)) return;
        int flowFrequency = prefs.getFlowFrequency(flowId);
        prefs.setFlowFrequency(flowId, flowFrequency + 1);
        if (hasTriggeredFlow(flowId)) {
            List<Flow> pendingFlows = triggerConfig.getFlows();
            for (Flow flow : pendingFlows) {
                if (flow.getFlowId().equals(Integer.valueOf(flowId))) {
                    pendingFlows.remove(flow);
                    break;
                }
            }
        }
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * A null region counts as the default.
     */
    public boolean isEnglish() {
        return region == null || "ang".equals(region);
    }

    public List<String> getNativeIgnored() {
        return this.nativeIgnored;
    }

    /**
     * Skips when the guide is inactive or the pending flag is set.
     */
    public boolean shouldSkip() {
        return !isActive() || pendingFlag;
    }

    public void setPendingFlag(boolean pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public void setIgnored(boolean ignored) {
        // Intentionally empty.
    }

    /**
     * An unset delay, zero, gives a 5000 ms default.
     */
    public long getTooltipDelay() {
        return tooltipDelay != 0L ? tooltipDelay : 5000L;
    }

    public List<Trigger> getTriggers() {
        if (this.triggerConfig == null) return null;
        return this.triggerConfig.getInitialTriggers();
    }

    /**
     * Compares against the default ad-id text, so any other value, including null, counts as
     * an ad id.
     */
    public boolean hasAdId() {
        return !"jiny_default_google_ad_id".equals(adId);
    }

    public boolean isSent() {
        return this.sentFlag;
    }

    public void setSent(boolean sentFlag) {
        this.sentFlag = sentFlag;
    }

    /**
     * Increments with no gate, supplying the show count that isTriggerCountReached reads for
     * independent triggers.
     */
    public void incrementTriggerShowed(String triggerId) {
        int buttonShowFrequency = prefs.getTriggerShowedFrequency(triggerId);
        prefs.setTriggerShowedFrequency(triggerId, buttonShowFrequency + 1);
    }

    /**
     * Returns null until TTS options and a voice region have been parsed, even if the language is
     * in the map.
     */
    public String getTtsOption(String language) {
        if (language == null || ttsOptions == null || this.ttsVoice == null) return null;
        if (ttsOptions.containsKey(language)) {
            return ttsOptions.get(language);
        }
        return null;
    }

    public String getTtsVoice() {
        return ttsVoice;
    }

    public Integer getDefaultColor() {
        return Jiny.getContext().getResources().getColor(android.R.color.white);
    }

    public List<ActivityFilter> getIgnoredElements() {
        return ignoredElements;
    }

    public Trigger getTriggerByName(String triggerName) {
        if (triggerName == null || triggerName.isEmpty()) return null;
        List<Trigger> triggers = getTriggers();
        for (Trigger trigger : triggers) {
            if (triggerName.equals(trigger.getName())) {
                return trigger;
            }
        }
        return null;
    }

    public boolean isFlagSet(String flagName) {
        Boolean value = boolMap.get(flagName);
        return value != null && value;
    }

    public void setFlagSet(String flagName) {
        boolMap.put(flagName, true);
    }

    /**
     * The listener receives the opposite of the hidden flag, that is, whether the icon is visible.
     */
    public void setIconHidden(boolean iconHidden) {
        GuideState.iconHidden = iconHidden;
        if (stateListener != null) {
            stateListener.onStateChanged(!iconHidden);
        }
        prefs.setJinyIconDismissed(iconHidden);
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public boolean hasFeature(String name) {
        return findEnabledFeature(featureOptions, name) != null;
    }

    /**
     * Both the outer feature and its nested feature key must exist and be enabled.
     */
    public boolean hasFeatureOption(String name, String featureKey) {
        FeatureConfig config = findEnabledFeature(featureOptions, name);
        if (config == null) return false;
        return findEnabledFeature(config.getFeatures(), featureKey) != null;
    }

    public Map<String, Object> getFeatureData(String featureName) {
        FeatureConfig config = findEnabledFeature(featureOptions, featureName);
        return config != null && config.isEnabled() ? config.getData() : null;
    }

    /**
     * adId holds the value loaded from getGoogleId. Tracking requires it to be listed in the
     * enable_logging feature's google_ad_ids.
     */
    public boolean isTrackingAllowed() {
        List<String> googleAdIds = getGoogleAdIds();
        return this.adId != null
                && !adId.isEmpty()
                && googleAdIds != null
                && !googleAdIds.isEmpty()
                && googleAdIds.contains(adId);
    }

    /**
     * Returns the locale that the enabled locale_map feature maps the code to, or null when no
     * mapping applies.
     */
    public String getMappedLocale(String code) {
        // fetching the feature option (locale_map)
        Map<String, Object> data = getFeatureData("locale_map");
        if (data == null || data.isEmpty() || !data.containsKey("mapping")) {
            return null;
        }

        Object values = data.get("mapping");
        if (values == null) return null;

        JSONObject jsonObject = (JSONObject) values;
        try {
            // converting the json mapping
            Map<String, String> map = AppUtils.jsonToMap(jsonObject);
            if (map == null) return null;

            if (map.isEmpty()) return null;
            if (!map.containsKey(code)) return null;

            // check if received code is mapped with another locale
            return map.get(code);
        } catch (JSONException e) {
            // ignore exception
        }
        return null;
    }

    /**
     * With no locale list configured, every code is allowed.
     */
    public boolean isLocaleAllowed(String code) {
        if (supportedAppLocales == null || supportedAppLocales.isEmpty()) return true;
        return supportedAppLocales.contains(code);
    }

    /**
     * Counts as unlisted when there is no config or language list, or when no configured language
     * has this locale id.
     */
    public boolean isLanguageUnlisted(String localeId) {
        JinyConfig config = getTriggerConfig();
        if (config == null) return true;
        List<LocaleTexts> languageTexts = config.getLanguages();
        if (languageTexts == null || languageTexts.isEmpty()) return true;
        for (LocaleTexts texts : languageTexts) {
            if(texts.getLocaleId().equals(localeId)) return false;
        }
        return true;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Logging is always on in test mode; outside it, the ad id must be on the tracking list.
     */
    public boolean shouldLog() {
        return !isNotTestMode() || isTrackingAllowed();
    }

    public void setScale(float scale) {
        GuideState.scale = scale;
    }

    /**
     * Empties the config-derived state. Lists are cleared in place, so lists that came from the
     * params map are emptied as well. Of the stored values, only the config version and experiment
     * code are cleared. The enabled, paused and server switch flags, colors, selected locale and
     * pendingElements stay as they are.
     */
    public void reset() {
        triggerConfig = null;
        triggerList.clear();
        flowList.clear();
        supportedAppLocales.clear();
        screenFlows.clear();
        featureOptions.clear();
        nativeIgnored.clear();
        webIgnored.clear();
        actionCounters.clear();
        actionFlags.clear();
        stealthEnabled = false;
        dismissed = false;
        activityName = null;
        ttsEnabled = false;
        if (ttsOptions != null)
            ttsOptions.clear();
        ttsVoice = null;

        if (ignoredElements != null)
            ignoredElements.clear();

        triggerSet.clear();

        primaryText = "";
        secondaryText = "";
        singleText = "";

        prefs.setConfigVersion(null);
        prefs.setExperimentCode(null);
        experimentCode = null;

        shownIds.clear();
        boolMap.clear();

        if (supportedLocales != null)
            supportedLocales.clear();
    }

}
