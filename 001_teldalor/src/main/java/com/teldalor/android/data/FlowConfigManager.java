/*
 * Holds one process-wide object that takes a parsed flow configuration, prunes its triggers and
 * flows against persisted frequency counts, and then answers lookups for flows, pages, localized
 * texts, colors, language and feature toggles. applyConfig is the entry point. It indexes the
 * default sounds by language and passes the params map to parseConfigMap, which copies settings
 * into instance fields, static fields and the ConfigStore and fires listeners. It then builds the
 * visible step list. Later, the record methods increment counts in the ConfigStore and, once a
 * limit is reached, remove the matching trigger or flow from the held config. Static fields and
 * methods hold bank data, text maps and a seen-id set that callers use without an instance.
 */
package com.teldalor.android.data;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.webkit.WebView;

import com.teldalor.android.R;
import com.teldalor.android.ToggleListener;
import com.teldalor.android.ThemeListener;
import com.teldalor.android.data.models.BankConfig;
import com.teldalor.android.data.models.FlowGroups;
import com.teldalor.android.data.models.NamedItem;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.Language;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.FrequencyRule;
import com.teldalor.android.data.models.TriggerRule;
import com.teldalor.android.util.DeviceIdProvider;
import com.teldalor.android.DebugListener;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.TooltipListener;
import com.teldalor.android.ServerSwitchListener;
import com.teldalor.android.StealthListener;
import com.teldalor.android.JinyHook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FlowConfigManager is a singleton that manages the flow configuration. It also stores global
 * runtime data and contains getters and setters to access the information present in the flow
 * model or its child models.
 */
public class FlowConfigManager {
  /**
   * Static, so a value parsed from "icon_bottom_margin" in parseConfigMap replaces this default of
   * 40 for every caller; a non-numeric value leaves the previous number.
   */
  public static int iconBottomMargin = 40;
  /**
   * Created on the first getInstance call and kept from then on.
   */
  private static FlowConfigManager instance = null;
  /**
   * Persistent store taken from ConfigStore.getInstance(); loadPreferences reads it and the
   * setters and parseConfigMap write it, so values outlive this object.
   */
  private final ConfigStore preferences;
  /**
   * Null until applyConfig runs. getTextsByKey and getTriggerRules check for null, but
   * getFlowById, getSelectedLanguageOption, removeTriggerStep and recordFlow read it directly, so
   * those need applyConfig to have run first.
   */
  private com.teldalor.android.data.models.config.FlowConfig config = null;
  private String sessionName;
  /**
   * Combined with serverSwitch in isFeatureActive; setActive notifies toggleListener only when the
   * value actually changes.
   */
  private Boolean active = true;
  private com.teldalor.android.data.models.analytics.DeviceInfo actionModel;
  private String deviceId;
  /**
   * Boxed and unset at start; getAnchorX and getAnchorY return int, so reading them before the
   * matching setter unboxes null and throws NullPointerException.
   */
  private Integer anchorX;
  private Integer anchorY;
  private Integer marginStart;
  private Integer marginEnd;

  /**
   * Zero stands for unset. getIconFaceColor then loads the resource default, so a parsed color
   * whose int value is 0 also reads as unset.
   */
  @ColorInt
  private int iconFaceColor;

  private int iconMouthColor;
  private int pointerColor1;
  private int pointerColor2;
  private boolean leftAlign = true;
  /**
   * Restored from preferences in the constructor. parseConfigMap sets it from "server_switch" and
   * forces it back to true when that key is absent.
   */
  private boolean serverSwitch = true;

  private boolean suppressed = false;
  private String languageCode;
  /**
   * Language code mapped to that language's default sound resources; applyConfig rebuilds it, and
   * findText and getTextsByKey read it.
   */
  private Map<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> textsByKey =
      new HashMap<>();
  private String pageUrl;
  /**
   * Weak so this object does not keep the WebView alive; getWebView returns null once it has been
   * collected.
   */
  private WeakReference<WebView> webViewRef;
  private String tooltipId;
  /**
   * Public and replaced as a whole when parseConfigMap finds a "feature" object; isFeatureEnabled
   * reads it.
   */
  public Map<String, com.teldalor.android.data.models.ToggleConfig> featureOptions = new HashMap<>();
  private String selectedLanguage;
  /**
   * Flows from each applied config plus those passed to addSteps. Nothing here clears it, so
   * entries build up across applyConfig calls. The find methods and getStepsByIds search it.
   */
  private Set<Flow> allSteps = new HashSet<>();
  private boolean visible = false;
  private TooltipListener tooltipListener;
  private ThemeListener themeListener;
  private ServerSwitchListener serverSwitchListener;
  private ToggleListener toggleListener;
  private boolean useBankParams;
  private boolean skipPointer;
  private String screenId;
  /**
   * Milliseconds by its default of 1000; replaced by the parsed "pointer_delay" value.
   */
  private int pointerDelay = 1000;
  private int arrowBaseColor;
  /**
   * Static pause flag; isRunning returns its negation.
   */
  public static boolean paused;
  private String activityName;
  private JinyHook callback;
  /**
   * Trigger and flow frequency rules. They stay empty until "frequency_map" supplies lists, and
   * while they are empty every threshold check returns false.
   */
  private ArrayList<FrequencyRule> triggerFrequencies = new ArrayList<>();
  private ArrayList<FrequencyRule> flowFrequencies = new ArrayList<>();
  private Boolean stealthMode;
  private List<String> ignoredNativeClasses = new ArrayList<>();
  private List<String> ignoredWebClasses = new ArrayList<>();
  private String currentFlowId = null;
  /**
   * Zero means not configured; getAutoDismissDelay then returns 5000.
   */
  private long autoDismissDelay = 0;
  private WeakReference<Activity> activityRef;
  /**
   * Flows that survived pruning in applyConfig, minus those targeted by auto, single-flow or
   * independent initial triggers.
   */
  private List<Flow> visibleSteps = new ArrayList<>();
  private boolean reloadRequired;
  public static boolean clickTrackingEnabled = true;

  /**
   * Replaced only by a parsed "max_threshold_volume" greater than zero.
   */
  public static int maxThresholdVolume = 66;

  private List<TriggerRule> ignoreElementInfos;
  public static Map<String, Integer> triggerCounts = new HashMap<>();
  public static Map<String, Boolean> boolFlags = new HashMap<>();
  public static Map<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>>
      primaryTexts = new HashMap<>();

  /**
   * Set from "bank_param" in parseConfigMap together with bankLoaded and bankEntries; isBankReady
   * needs all three to be populated.
   */
  public static BankConfig bankParams;
  private static Map<String, NamedItem> bankEntries;
  private static boolean bankLoaded;
  public static FlowGroups flowCatalog;

  public static Map<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>>
      secondaryTexts = new HashMap<>();

  /**
   * Static set, so repeated ids collapse and getSeenIdCount counts distinct ids only.
   */
  private static Set<String> seenIds = new HashSet<>();

  private StealthListener stealthListener;
  /**
   * Kept in memory only, unlike the counts in ConfigStore, so dismissals are not persisted.
   */
  private Map<String, Boolean> dismissedFlags = new HashMap<>();

  public static boolean debugEnabled = false;
  private DebugListener debugListener;

  public static boolean checkEffectiveBounds = true;

  public static String experimentCode;

  /**
   * Static, and rebuilt each time the constructor runs.
   */
  public static Map<String, List<String>> stateLanguages;

  public static String invalidLangCode = "INVALID_LANG_CODE";

  public static void addSeenId(String id) {
    seenIds.add(id);
  }

  public static void clearSeenIds() {
    seenIds.clear();
  }

  public static int getSeenIdCount() {
    return seenIds.size();
  }

  /**
   * preferences must be assigned before loadPreferences, which reads every persisted flag from it.
   */
  private FlowConfigManager() {
    this.deviceId = DeviceIdProvider.getDeviceId();
    preferences = ConfigStore.getInstance();
    loadPreferences();
    initStateLanguages();
  }

  /**
   * Builds an anonymous HashMap subclass. Each two-letter key maps to a three-element list from
   * Arrays.asList, whose size is fixed, so add or remove on it throws. For example, "KA" yields
   * kan, hin, ang; the second and third codes are the same for every key.
   */
  private void initStateLanguages() {
    FlowConfigManager.stateLanguages =
        new HashMap<String, List<String>>() {
          {
            put("UE", Arrays.asList("hin", "hin", "ang"));
            put("MU", Arrays.asList("mar", "hin", "ang"));
            put("OR", Arrays.asList("ori", "hin", "ang"));
            put("MH", Arrays.asList("mar", "hin", "ang"));
            put("KL", Arrays.asList("mal", "hin", "ang"));
            put("DL", Arrays.asList("hin", "hin", "ang"));
            put("UW", Arrays.asList("hin", "hin", "ang"));
            put("KO", Arrays.asList("ben", "hin", "ang"));
            put("HR", Arrays.asList("hin", "hin", "ang"));
            put("KA", Arrays.asList("kan", "hin", "ang"));
            put("WB", Arrays.asList("ben", "hin", "ang"));
            put("GJ", Arrays.asList("guj", "hin", "ang"));
            put("BR", Arrays.asList("hin", "hin", "ang"));
            put("AP", Arrays.asList("tel", "hin", "ang"));
            put("TN", Arrays.asList("tam", "hin", "ang"));
            put("MP", Arrays.asList("hin", "hin", "ang"));
            put("NE", Arrays.asList("hin", "hin", "ang"));
            put("AS", Arrays.asList("asm", "hin", "ang"));
            put("PB", Arrays.asList("pan", "hin", "ang"));
            put("JK", Arrays.asList("hin", "hin", "ang"));
            put("HP", Arrays.asList("hin", "hin", "ang"));
            put("RJ", Arrays.asList("hin", "hin", "ang"));
          }
        };
  }

  /**
   * debugEnabled and experimentCode are static, so constructing the instance sets them for all
   * callers.
   */
  private void loadPreferences() {
    visible = preferences.isVisible();
    leftAlign = preferences.isLeftAlign();
    serverSwitch = preferences.isServerSwitchOn();
    debugEnabled = preferences.isDebugEnabled();
    experimentCode = preferences.getExperimentCode();
  }

  public static FlowConfigManager getInstance() {
    if (instance == null) {
      instance = new FlowConfigManager();
    }
    return instance;
  }

  public void setTooltipListener(TooltipListener tooltipListener) {
    this.tooltipListener = tooltipListener;
  }

  public void setThemeListener(ThemeListener listener) {
    this.themeListener = listener;
  }

  public void setServerSwitchListener(ServerSwitchListener listener) {
    this.serverSwitchListener = listener;
  }

  public void setToggleListener(ToggleListener listener) {
    this.toggleListener = listener;
  }

  /**
   * A null config is ignored and keeps the previous state. Otherwise the steps are: store the
   * config, rebuild the texts, apply the params, prune triggers and flows by frequency, derive the
   * visible steps, add flows to allSteps, then call ConfigTracker.track.
   */
  public void applyConfig(com.teldalor.android.data.models.config.FlowConfig config) {
    if (config == null) return;

    // Stored before parseConfigMap runs, because its default-language fallback reads getConfig().
    this.config = config;

    // Cleared so that each applied config rebuilds the language index from scratch instead of
    // appending to the last one.
    textsByKey.clear();

    // Process defaultSounds to populate textsByKey
    Map<
            String,
            Map<String, com.teldalor.android.data.models.sounds.LocalizedResource>>
        defaultSounds = config.getDefaultSounds();
    // Inverts sound name to language to resource into language to list of resources. Example:
    // {"a":{"en":r1},"b":{"en":r2,"hi":r3}} becomes en→[r1,r2] and hi→[r3], with list order
    // following the map's iteration.
    for (String soundName : defaultSounds.keySet()) {
      Map<String, com.teldalor.android.data.models.sounds.LocalizedResource> langTextMap =
          defaultSounds.get(soundName);
      // A null inner map returns from applyConfig at once, so params, pruning and visible steps
      // are not processed for this config.
      if (langTextMap == null) return;
      for (String languageCode : langTextMap.keySet()) {
        List<com.teldalor.android.data.models.sounds.LocalizedResource> list =
            textsByKey.get(languageCode);
        if (list == null) {
          list = new ArrayList<>();
        }
        com.teldalor.android.data.models.sounds.LocalizedResource res =
            langTextMap.get(languageCode);
        // A resource with no name takes the sound key as its name; findText and filterTexts match
        // on that name.
        if (res.getName() == null || res.getName().isEmpty()) {
          res.setName(soundName);
        }
        list.add(res);
        textsByKey.put(languageCode, list);
      }
    }

    // With null or empty params nothing in parseConfigMap runs, so every field it sets keeps its
    // earlier value, including stealth mode and the experiment code.
    Map<String, Object> paramsMap = config.getParams();
    if (paramsMap != null && !paramsMap.isEmpty()) {
      parseConfigMap(paramsMap);
    }

    List<Trigger> initialTriggers = config.getInitialTriggers();
    // Walks backwards so that removing an element does not shift the indexes still to be visited.
    // A trigger is dropped when its count or record limit is met, and an INDEPENDENT_TRIGGER also
    // when its independent count limit is met.
    if (!initialTriggers.isEmpty()) {
      for (int i = initialTriggers.size() - 1; i >= 0; i--) {
        Trigger trigger = initialTriggers.get(i);
        Integer triggerId = trigger.getTriggerId();
        if (isFrequencyThresholdMet(String.valueOf(triggerId))
            || ("INDEPENDENT_TRIGGER".equals(trigger.getTriggerMode())
                && isTriggerThresholdMet(String.valueOf(triggerId)))) {
          initialTriggers.remove(trigger);
        }
      }
    }
    List<Flow> flows = config.getFlows();
    if (!flows.isEmpty()) {

      // Same backward removal for flows whose persisted count has reached the rule's maximum.
      for (int i = flows.size() - 1; i >= 0; i--) {
        Flow flow = flows.get(i);
        if (isFlowThresholdMet(String.valueOf(flow.getFlowId()))) {
          flows.remove(flow);
        }
      }
    }
    // Copies the pruned flows. Each auto, single-flow or independent trigger then removes the flow
    // whose id equals its flow index; for example, a trigger with flow index 7 removes the first
    // visible flow with id 7.
    visibleSteps = new ArrayList<>(flows);
    for (Trigger trigger : initialTriggers) {
      if ("AUTO_TRIGGER".equals(trigger.getTriggerMode())
          || "SINGLE_FLOW_TRIGGER".equals(trigger.getTriggerMode())
          || "INDEPENDENT_TRIGGER".equals(trigger.getTriggerMode())) {
        removeVisibleStep(trigger.getFlowIndex());
      }
    }

    // Adds the flows getFlows returns at this point; allSteps is a set, so the same Flow object
    // added twice is kept once.
    allSteps.addAll(config.getFlows());
    com.teldalor.android.util.ConfigTracker.track(config);
  }

  /**
   * Removing inside the for-each is allowed only because break leaves the loop straight away,
   * before the iterator would throw ConcurrentModificationException.
   */
  private void removeVisibleStep(int stepId) {
    for (Flow step : visibleSteps) {
      if (step != null && step.getFlowId().equals(stepId)) {
        visibleSteps.remove(step);
        break;
      }
    }
  }

  /**
   * Returns the live list rather than a copy, so changes made by a caller show up here.
   */
  public List<Flow> getVisibleSteps() {
    return visibleSteps;
  }

  public boolean isSuppressed() {
    return suppressed;
  }

  /**
   * Each key is handled independently and absent keys are skipped or reset as noted below. The
   * casts assume each value has the expected type: String for most keys, Map or List for the
   * nested ones, and JSONObject for "feature" and "bank_param".
   */
  private void parseConfigMap(Map<String, Object> paramsMap) {

    // set feature options
    JSONObject featureOptions = (JSONObject) paramsMap.get("feature");

    // The map is fully built before it is assigned, so a JSONException partway through leaves the
    // previous featureOptions in place.
    if (featureOptions != null) {
      try {
        Map<String, com.teldalor.android.data.models.ToggleConfig> map = new HashMap<>();
        Iterator<String> iterator = featureOptions.keys();
        while (iterator.hasNext()) {
          String key = iterator.next();
          map.put(
              key,
              com.teldalor.android.data.models.ToggleConfig.fromJson((JSONObject) featureOptions.get(key)));
        }
        this.featureOptions = map;
      } catch (JSONException e) {
        JinyLogger.error("Not able to parse Feature Option Map : " + e.getMessage());
      }
    }

    // Set icon bottom margin
    String marginBottom = (String) paramsMap.get("icon_bottom_margin");
    if (marginBottom != null) {
      try {
        iconBottomMargin = Integer.parseInt(marginBottom);
      } catch (Exception ignored) {
      }
    }

    // Boolean.parseBoolean does not throw; any value other than "true" in any letter case gives
    // false.
    String checkEffectiveBounds = (String) paramsMap.get("check_effective_bounds");
    if (checkEffectiveBounds != null) {
      try {
        FlowConfigManager.checkEffectiveBounds = Boolean.parseBoolean(checkEffectiveBounds);
      } catch (Exception ignored) {
      }
    }

    // A missing version clears the stored version rather than keeping the old one.
    String version = (String) paramsMap.get("config_version");
    if (version != null) {
      preferences.setConfigVersion(version);
    } else {
      preferences.setConfigVersion(null);
    }

    // A missing key resets stealth mode to false, persists it and still notifies the listener, so
    // the listener can receive false on every apply.
    String isStealthMode = (String) paramsMap.get("stealth_mode");
    if (isStealthMode != null) {
      stealthMode = Boolean.parseBoolean(isStealthMode);
      saveStealthMode(stealthMode);
      if (stealthListener != null) {
        stealthListener.onStealthModeChanged(stealthMode);
      }
    } else {
      // Reset the stealth mode if it is not present in config
      stealthMode = false;
      saveStealthMode(false);
      if (stealthListener != null) {
        stealthListener.onStealthModeChanged(false);
      }
    }
    // Only a Map value counts; its "experiment_code" entry becomes the static experimentCode and
    // is persisted. Any other value or absence clears both.
    Object experimentInfo = paramsMap.get("experiment_info");
    if (experimentInfo instanceof Map) {
      Map<String, Object> experimentInfoMap = (Map<String, Object>) experimentInfo;
      experimentCode = (String) experimentInfoMap.get("experiment_code");
      preferences.setExperimentCode(experimentCode);
    } else {
      experimentCode = null; // Reset experimentCode if experiment_info is not present
      preferences.setExperimentCode(null); // Clear the stored experimentCode
    }

    // A non-numeric value leaves the previous delay.
    String autoDismiss = (String) paramsMap.get("auto_dismiss_tooltip_delay");
    if (autoDismiss != null) {
      try {
        autoDismissDelay = Long.parseLong(autoDismiss);
      } catch (NumberFormatException ignored) {
      }
    }

    // get Ignore Classes list from params
    Object ignorableClasses = paramsMap.get("ignore_classes");

    // Each list replaces the stored one only when it is non-empty, so an empty or absent list
    // keeps whatever was there before.
    if (ignorableClasses instanceof Map) {

      Map<String, Object> ignorableClassesMap = (Map<String, Object>) ignorableClasses;

      List<String> nativeIgnoredList = (List<String>) ignorableClassesMap.get("native");

      if (nativeIgnoredList != null && nativeIgnoredList.size() > 0) {
        this.ignoredNativeClasses = nativeIgnoredList;
      }

      List<String> webIgnoredList = (List<String>) ignorableClassesMap.get("web");

      if (webIgnoredList != null && webIgnoredList.size() > 0) {
        this.ignoredWebClasses = webIgnoredList;
      }
    }

    // Stored as given without checking its elements; getIgnoreElements returns this same list.
    Object ignorableElements = paramsMap.get("ignore_element_info_list");

    if (ignorableElements instanceof List) {
      ignoreElementInfos = (List<TriggerRule>) ignorableElements;
    }

    // Persisted, so loadPreferences restores it on the next construction.
    String leftAlignVal = (String) paramsMap.get("left_align");
    if (leftAlignVal != null) {
      this.leftAlign = Boolean.parseBoolean(leftAlignVal);
      preferences.setLeftAlign(this.leftAlign);
    }

    // The listener hears only a change to off when the key is present. When the key is absent the
    // switch is forced on, and the listener hears true only if it was off. Example: previous false
    // with no key gives a callback with true and serverSwitch becomes true.
    String serverSwitchVal = (String) paramsMap.get("server_switch");
    if (serverSwitchVal != null) {
      this.serverSwitch = Boolean.parseBoolean(serverSwitchVal);
      preferences.setServerSwitchOn(this.serverSwitch);
      if (this.serverSwitchListener != null && !this.serverSwitch) {
        serverSwitchListener.onServerSwitchChanged(false);
      }
    } else {
      preferences.setServerSwitchOn(true);
      if (!serverSwitch) {
        if (this.serverSwitchListener != null) {
          serverSwitchListener.onServerSwitchChanged(true);
        }
        serverSwitch = true;
      }
    }

    // Accepts any object by parsing its toString(). For example, "80" sets 80, while "-5" or "0"
    // is ignored and a non-numeric value is only logged.
    Object maxVolume = paramsMap.get("max_threshold_volume");

    if (maxVolume != null) {
      try {
        int convertedValue = Integer.parseInt(maxVolume.toString());
        if (convertedValue > 0) maxThresholdVolume = convertedValue;
      } catch (NumberFormatException e) {
        JinyLogger.error("MAXIMUM_THRESHOLD_VOLUME : Entered wrong value : " + e.getMessage());
      }
    }

    // Language priority is the stored choice first, then "default_language", then the first
    // language code of the config. For example, with nothing stored, no default and languages
    // [hin, ang], "hin" is selected and persisted.
    String langCode = preferences.getSelectedLanguage();
    if (langCode == null) {
      String defaultLang = (String) paramsMap.get("default_language");
      if (defaultLang != null && !defaultLang.isEmpty()) {
        setSelectedLanguage(defaultLang);
      } else {
        com.teldalor.android.data.models.config.FlowConfig config = getConfig();
        if (config != null && config.getLanguages() != null) {
          List<Language> langs = config.getLanguages();
          if (!langs.isEmpty()) {
            setSelectedLanguage(langs.get(0).getCode());
          }
        }
      }
    } else {
      this.selectedLanguage = langCode;
    }

    // Read trigger and flow frequency rules
    Object frequencyProperties = paramsMap.get("frequency_map");
    // Each rule list is replaced only when its key is present, so the threshold checks keep the
    // older rules otherwise.
    if (frequencyProperties instanceof Map) {
      Map<String, Object> frequencyPropertiesMap = (Map<String, Object>) frequencyProperties;
      ArrayList<FrequencyRule> list =
          (ArrayList<FrequencyRule>) frequencyPropertiesMap.get("trigger_list");
      if (list != null) {
        triggerFrequencies = list;
      }
      ArrayList<FrequencyRule> flist =
          (ArrayList<FrequencyRule>) frequencyPropertiesMap.get("flow_list");
      if (flist != null) {
        flowFrequencies = flist;
      }
    }

    String delay = (String) paramsMap.get("pointer_delay");
    if (delay != null) {
      pointerDelay = Integer.parseInt(delay);
    }

    // Extract colors from the map
    String iconFaceColor = (String) paramsMap.get("jiny_icon_face_color");
    String mouthColor = (String) paramsMap.get("jiny_icon_mouth_color");
    String pointerColor1 = (String) paramsMap.get("pointer_color_1");
    String pointerColor2 = (String) paramsMap.get("pointer_color_2");
    String arrowBaseColor = (String) paramsMap.get("arrow_base_color");

    // Validate all colors before assigning to variables
    boolean colorsValid = true;
    if (iconFaceColor == null || iconFaceColor.isEmpty()) colorsValid = false;
    if (mouthColor == null || mouthColor.isEmpty()) colorsValid = false;
    if (pointerColor1 == null || pointerColor1.isEmpty()) colorsValid = false;
    if (pointerColor2 == null || pointerColor2.isEmpty()) colorsValid = false;
    if (arrowBaseColor == null || arrowBaseColor.isEmpty()) colorsValid = false;

    if (colorsValid) {
      try {
        // Parse and assign color values
        int iconFaceColorInt = Color.parseColor(iconFaceColor);
        int iconMouthColorInt = Color.parseColor(mouthColor);
        int pointerColor1Int = Color.parseColor(pointerColor1);
        int pointerColor2Int = Color.parseColor(pointerColor2);
        int arrowBaseColorInt = Color.parseColor(arrowBaseColor);
        this.iconFaceColor = iconFaceColorInt;
        this.iconMouthColor = iconMouthColorInt;
        this.pointerColor1 = pointerColor1Int;
        this.pointerColor2 = pointerColor2Int;
        this.arrowBaseColor = arrowBaseColorInt;
        if (this.themeListener != null) {
          this.themeListener.onThemeChanged();
        }
      } catch (IllegalArgumentException e) {
        // Handle invalid color format
        e.printStackTrace();
      }
    }
    // bankLoaded comes from the parsed config's isEnabled, and bankEntries is its keyword map used
    // by the bank lookups.
    JSONObject bankParam = (JSONObject) paramsMap.get("bank_param");

    if (bankParam != null) {
      try {
        FlowConfigManager.bankParams = BankConfig.fromJson(bankParam);
        FlowConfigManager.bankLoaded = FlowConfigManager.bankParams.isEnabled();
        FlowConfigManager.bankEntries = FlowConfigManager.bankParams.getBanksMap();
      } catch (JSONException e) {
        JinyLogger.error("BANK_PARAM : Entered wrong value : " + e.getMessage());
      }
    }
  }

  private void saveStealthMode(Boolean isStealthMode) {
    preferences.setStealthMode(isStealthMode);
  }

  public com.teldalor.android.data.models.config.FlowConfig getConfig() {
    return config;
  }

  /**
   * Returns null before any config. If there are no initial triggers, or any trigger is
   * MULTI_FLOW_TRIGGER, it returns the live map. Otherwise it builds a new map whose lists pass
   * through filterTexts, leaving textsByKey untouched.
   */
  public Map<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> getTextsByKey() {
    if (config == null) return null;
    List<Trigger> triggers = config.getInitialTriggers();
    if (triggers == null || triggers.isEmpty()) {
      return textsByKey; // No triggers, return all texts
    }
    for (Trigger trigger : triggers) {
      if (trigger.getTriggerMode().equals("MULTI_FLOW_TRIGGER")) {
        return textsByKey; // One of the triggers is multi-flow trigger, return all texts
      }
    }
    Map<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> filteredTextsByKey =
        new HashMap<>();
    for (Map.Entry<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> entry :
        textsByKey.entrySet()) {
      filteredTextsByKey.put(entry.getKey(), filterTexts(entry.getValue()));
    }
    return filteredTextsByKey; // Return only filtered texts
  }

  /**
   * Keeps the texts whose name does not start with "jiny_", plus those whose name starts with
   * "jiny_arrow_click".
   */
  private List<com.teldalor.android.data.models.sounds.LocalizedResource> filterTexts(
      List<com.teldalor.android.data.models.sounds.LocalizedResource> texts) {
    List<com.teldalor.android.data.models.sounds.LocalizedResource> filteredText = new ArrayList<>();
    for (com.teldalor.android.data.models.sounds.LocalizedResource resource : texts) {
      String text = resource.getName();
      // Example: names "welcome", prefix plus "_arrow_click_2" and prefix plus "_intro" keep only
      // the first two.
      if (text.startsWith("jiny_arrow_click")) {
        filteredText.add(resource);
        // Add all texts which do not start with "jiny_"
      } else if (!text.startsWith("jiny_")) {
        filteredText.add(resource);
      }
    }
    return filteredText;
  }

  public com.teldalor.android.data.models.analytics.DeviceInfo getActionModel() {
    return actionModel;
  }

  public void setActionModel(com.teldalor.android.data.models.analytics.DeviceInfo actionModel) {
    this.actionModel = actionModel;
  }

  public void setSessionName(String name) {
    this.sessionName = name;
  }

  /**
   * The Boolean field is unboxed for the comparison, so repeated calls with the same value are
   * silent.
   */
  public void setActive(boolean active) {
    if (this.active == active) return;
    this.active = active;
    if (toggleListener != null) toggleListener.onActiveChanged(active);
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setPageUrl(String pageUrl) {
    this.pageUrl = pageUrl;
  }

  public String getPageUrl() {
    return pageUrl;
  }

  public void setWebView(WebView wv) {
    webViewRef = new WeakReference<>(wv);
  }

  public WebView getWebView() {
    if (webViewRef == null) return null;
    return webViewRef.get();
  }

  public int getAnchorX() {
    return anchorX;
  }

  public void setAnchorX(int anchorX) {
    this.anchorX = anchorX;
  }

  public int getAnchorY() {
    return anchorY;
  }

  public void setAnchorY(int anchorY) {
    this.anchorY = anchorY;
  }

  public Integer getMarginStart() {
    return marginStart;
  }

  public void setMarginStart(Integer marginStart) {
    this.marginStart = marginStart;
  }

  public Integer getMarginEnd() {
    return marginEnd;
  }

  public void setMarginEnd(Integer marginEnd) {
    this.marginEnd = marginEnd;
  }

  /**
   * Zero triggers a lazy load of the resource default through SdkCore's context, and the result is
   * cached in the field for later calls.
   */
  public int getIconFaceColor() {

    // If iconFaceColor is not set, return the default color
    if (iconFaceColor != 0) return iconFaceColor;
    iconFaceColor =
        SdkCore.getInstance().getContext().getResources().getColor(R.color.jio_ic_bg_color);
    return iconFaceColor;
  }

  public int getIconMouthColor() {
    return iconMouthColor;
  }

  public int getPointerColor1() {
    return pointerColor1;
  }

  public int getPointerColor2() {
    return pointerColor2;
  }

  public boolean isLeftAlign() {
    return leftAlign;
  }

  public void setTooltipId(String id) {
    tooltipId = id;
  }

  public String getTooltipId() {
    return tooltipId;
  }

  /**
   * Searches only the flows the config holds now, which excludes flows pruned by frequency;
   * allSteps is not consulted.
   */
  public Flow getFlowById(int flowId) {
    List<Flow> flows = getConfig().getFlows();
    for (Flow flow : flows) {
      if (flow.getFlowId() == flowId) {
        return flow;
      }
    }
    return null;
  }

  /**
   * Persists the choice, so parseConfigMap on a later apply keeps it instead of applying
   * "default_language".
   */
  public void setSelectedLanguage(String languageCode) {
    this.selectedLanguage = languageCode;
    preferences.setSelectedLanguage(languageCode);
  }

  /**
   * Falls back to the stored value on first use and caches it, even when it is null.
   */
  public String getSelectedLanguage() {
    if (selectedLanguage != null) return selectedLanguage;

    String lang = preferences.getSelectedLanguage();
    this.selectedLanguage = lang;
    return selectedLanguage;
  }

  /**
   * Uses the field directly rather than getSelectedLanguage, so a choice still only in the store
   * gives null here.
   */
  public Language getSelectedLanguageOption() {
    List<Language> languages = config.getLanguages();
    for (Language language : languages) {
      if (selectedLanguage != null && selectedLanguage.equals(language.getCode()))
        return language;
    }
    return null;
  }

  /**
   * Results follow the order of gotoIds. One id can add several flows if allSteps holds distinct
   * Flow objects with that id; for example, ids [3,5] give every flow with id 3, then every flow
   * with id 5.
   */
  public List<Flow> getStepsByIds(ArrayList<Integer> gotoIds) {
    ArrayList<Flow> arrayList = new ArrayList<>();
    for (Integer stepId : gotoIds) {
      for (Flow step : allSteps) {
        if (stepId.equals(step.getFlowId())) arrayList.add(step);
      }
    }
    return arrayList;
  }

  /**
   * Deduplicates by flow name against allSteps, so a later flow whose name is already present is
   * dropped even if its content differs.
   */
  public synchronized void addSteps(List<Flow> steps) {
    for (Flow step : steps) {
      boolean found = false;
      for (Flow step1 : allSteps) {
        if (step1.getFlowName().equals(step.getFlowName())) {
          found = true;
          break;
        }
      }
      if (!found) allSteps.add(step);
    }
  }

  /**
   * Exact name match within the given language's list; it returns null when the language has no
   * texts.
   */
  public com.teldalor.android.data.models.sounds.LocalizedResource findText(String language, String name) {
    List<com.teldalor.android.data.models.sounds.LocalizedResource> texts = textsByKey.get(language);
    if (texts == null || texts.isEmpty()) return null;

    for (com.teldalor.android.data.models.sounds.LocalizedResource text : texts) {
      if (text.getName().equals(name)) return text;
    }

    return null;
  }

  /**
   * Every flow with the given name is searched in turn, and the first native page with a matching
   * id wins.
   */
  public com.teldalor.android.data.models.nativemodels.Page findNativeElement(String flowName, Integer pageId) {
    for (Flow step : allSteps) {
      if (!step.getFlowName().equals(flowName)) continue;

      ArrayList<com.teldalor.android.data.models.nativemodels.Page> nativePages = step.getNativePages();
      if (nativePages == null) continue;

      for (com.teldalor.android.data.models.nativemodels.Page nativePage : nativePages) {
        if (nativePage.getPageId().equals(pageId)) return nativePage;
      }
    }
    return null;
  }

  /**
   * Flow pages come first. If none matches and bank data is ready, pages in each bank catalog
   * entry are checked, with the order of keys following the map's iteration.
   */
  public WebPage findElement(String flowName, Integer pageId) {
    for (Flow step : allSteps) {
      if (!step.getFlowName().equals(flowName)) continue;
      ArrayList<WebPage> webPages = step.getWebPages();
      if (webPages == null) continue;
      for (WebPage webPage : webPages) {
        if (webPage.getPageId().equals(pageId)) return webPage;
      }
    }
    if (flowCatalog == null || !isBankReady()) return null;
    Map<String, List<WebPage>> bankeFlows = flowCatalog.getFlows();

    if (bankeFlows == null || bankeFlows.isEmpty()) return null;

    for (String key : bankeFlows.keySet()) {
      List<WebPage> bankSteps = bankeFlows.get(key);
      if (bankSteps == null) continue;
      for (WebPage webPage : bankSteps) {
        if (webPage.getPageId().equals(pageId)) return webPage;
      }
    }
    return null;
  }


  public boolean isVisible() {
    return visible;
  }

  /**
   * The listener is told only on a real change, but the hidden state is persisted on every call.
   */
  public void hide() {
    if (visible && tooltipListener != null) tooltipListener.onVisibilityChanged(false);
    visible = false;
    preferences.setVisible(false);
  }

  public void show() {
    if (!visible && tooltipListener != null) tooltipListener.onVisibilityChanged(true);
    visible = true;
    preferences.setVisible(true);
  }

  public void setUseBankParams(boolean useBank) {
    this.useBankParams = useBank;
  }

  public boolean isUseBankParams() {
    return useBankParams;
  }

  public void setSkipPointer(boolean b) {
    skipPointer = b;
  }

  public boolean isSkipPointer() {
    return skipPointer;
  }

  public void setScreenId(String screenId) {
    this.screenId = screenId;
  }

  public String getScreenId() {
    return screenId;
  }

  /**
   * True only when both the local active flag and the server switch are on.
   */
  public boolean isFeatureActive() {
    return active && serverSwitch;
  }

  public int getArrowBaseColor() {
    return arrowBaseColor;
  }

  public int getPointerDelay() {
    return this.pointerDelay;
  }

  public void setPaused(boolean bool) {
    paused = bool;
  }

  public boolean isRunning() {
    return !paused;
  }

  /**
   * Stores the name eagerly and the Activity weakly, so getActivityName still works after
   * getActivity returns null.
   */
  public void setActivity(Activity act) {
    activityName = act.getLocalClassName();
    activityRef = new WeakReference<>(act);
  }

  public Activity getActivity() {
    if (activityRef == null) return null;
    return activityRef.get();
  }

  public String getActivityName() {
    return this.activityName;
  }

  public void setCallback(JinyHook callback) {
    this.callback = callback;
  }

  /**
   * Loaded lazily from the store and cached until parseConfigMap sets it.
   */
  public boolean isStealthMode() {
    if (this.stealthMode != null) return this.stealthMode;
    this.stealthMode = preferences.isStealthMode();
    return this.stealthMode;
  }

  /**
   * The first rule whose trigger id matches decides the result. A count of zero is never treated
   * as met, even with a maximum of 0; for example, a maximum of 3 with a count of 3 gives true,
   * and a count of 2 gives false.
   */
  public boolean isTriggerThresholdMet(String id) {
    for (FrequencyRule freq : triggerFrequencies) {
      if (freq.getTriggerId().equals(id)) {
        int count = preferences.getIndependentTriggerCount(id);
        return count != 0 && count >= freq.getMaxIndependentCount();
      }
    }
    return false;
  }

  /**
   * Met when either the trigger count or the record count is non-zero and at its limit. For
   * example, maxCount 5 with count 5 gives true even if the record count is 0.
   */
  public boolean isFrequencyThresholdMet(String id) {
    for (FrequencyRule freq : triggerFrequencies) {
      if (freq.getTriggerId().equals(id)) {
        int countd = preferences.getTriggerCount(id);
        int countf = preferences.getTriggerRecordCount(id);
        return (countd != 0 && countd >= freq.getMaxCount())
            || (countf != 0 && countf >= freq.getMaxRecordCount());
      }
    }
    return false;
  }

  /**
   * No zero guard here, so a rule with maxCount 0 is met before the flow is ever recorded; for
   * example, maxCount 2 with a stored count of 2 gives true.
   */
  private boolean isFlowThresholdMet(String id) {
    for (FrequencyRule freq : flowFrequencies) {
      if (freq.getFlowId().equals(id)) {
        return preferences.getFlowCount(id) >= freq.getMaxCount();
      }
    }
    return false;
  }

  /**
   * Increments the record count only when a rule exists for the id and is not yet met. If this
   * increment reaches the limit, the trigger is removed from the config's initial triggers.
   */
  public void recordTrigger(String id) {
    if (isTriggerBlocked(id)) return;
    int count = preferences.getTriggerRecordCount(id);
    preferences.setTriggerRecordCount(id, ++count);

    if (!isFrequencyThresholdMet(id)) return;

    // If threshold met remove trigger associated with id
    removeTriggerStep(id);
  }

  /**
   * Returns false only when a rule for the id exists and its threshold is not met. An empty id, no
   * rules at all, no rule for the id, or a limit already met all return true, and the recording
   * methods then skip the update.
   */
  private boolean isTriggerBlocked(String id) {
    if (id == null || id.isEmpty() || triggerFrequencies == null || triggerFrequencies.isEmpty())
      return true;

    boolean ok = true;

    for (FrequencyRule rule : triggerFrequencies) {
      if (rule != null && id.equals(rule.getTriggerId()) && !isFrequencyThresholdMet(id)) {
        ok = false;
        break;
      }
    }
    return ok;
  }

  /**
   * Same rule as isTriggerBlocked, applied to flow rules and isFlowThresholdMet.
   */
  private boolean isFlowBlocked(String id) {
    if (id == null || id.isEmpty() || flowFrequencies == null || flowFrequencies.isEmpty())
      return true;

    boolean ok = true;

    for (FrequencyRule rule : flowFrequencies) {
      if (rule != null && id.equals(rule.getFlowId()) && !isFlowThresholdMet(id)) {
        ok = false;
        break;
      }
    }
    return ok;
  }

  // Remove trigger corresponding to the trigger id from init trigger list
  public void removeTriggerStep(String triggerId) {
    // The id is parsed with Integer.parseInt, so a non-numeric string throws
    // NumberFormatException. Breaking right after the removal keeps the for-each from advancing
    // over a changed list.
    List<Trigger> triggers = this.config.getInitialTriggers();
    for (Trigger trigger : triggers) {
      if (trigger.getTriggerId().equals(Integer.parseInt(triggerId))) {
        triggers.remove(trigger);
        break;
      }
    }
  }

  /**
   * Same gate and removal as recordTrigger, but it increments the count used by the maxCount
   * limit.
   */
  public void recordTriggerCount(String id) {
    if (isTriggerBlocked(id)) return;
    int count = preferences.getTriggerCount(id);
    preferences.setTriggerCount(id, ++count);

    if (!isFrequencyThresholdMet(id)) return;

    // If threshold met remove trigger associated with id
    removeTriggerStep(id);
  }

  /**
   * Increments the persisted flow count when the flow's rule still allows it. On reaching the
   * limit, it removes the first config flow whose id equals Integer.valueOf(id).
   */
  public void recordFlow(String id) {
    if (isFlowBlocked(id)) return;
    int count = preferences.getFlowCount(id);
    preferences.setFlowCount(id, ++count);

    if (!isFlowThresholdMet(id)) return;

    // If threshold met remove flow with id
    List<Flow> flows = this.config.getFlows();
    for (Flow flow : flows) {
      if (flow.getFlowId().equals(Integer.valueOf(id))) {
        flows.remove(flow);
        break;
      }
    }
  }

  /**
   * Returns the field as it is, null included.
   */
  public String getLanguageCode() {
    return languageCode != null ? languageCode : null;
  }

  public void setLanguageCode(String url) {
    this.languageCode = url;
  }

  /**
   * Treats an unset code or "ang" as true.
   */
  public boolean isEnglish() {
    return this.languageCode == null || "ang".equals(languageCode);
  }

  public List<String> getIgnoredNativeClasses() {
    return ignoredNativeClasses;
  }

  public void setCurrentFlowId(String currentFlowId) {
    this.currentFlowId = currentFlowId;
  }

  public String getCurrentFlowId() {
    return this.currentFlowId;
  }

  public long getAutoDismissDelay() {
    return autoDismissDelay != 0 ? autoDismissDelay : 5000;
  }

  public List<Trigger> getTriggerRules() {
    if (config == null) {
      return null;
    }
    return config.getInitialTriggers();
  }

  /**
   * Side effect: the stored ad id is also written as the page URL before it is compared against
   * the placeholder value.
   */
  public boolean hasValidAdId() {
    String url = preferences.getAdId();
    setPageUrl(url);
    return !"jiny_default_google_ad_id".equals(url);
  }

  public boolean isReloadRequired() {
    return reloadRequired;
  }

  public void setReloadRequired(boolean flag) {
    reloadRequired = flag;
  }

  /**
   * Increments the independent count that isTriggerThresholdMet compares, without checking any
   * rule.
   */
  public void bumpCount(String id) {
    int count = preferences.getIndependentTriggerCount(id);
    count++;
    preferences.setIndependentTriggerCount(id, count);
  }

  public Integer getFallbackColor() {
    return SdkCore.getInstance().getContext().getResources().getColor(android.R.color.white);
  }

  public List<TriggerRule> getIgnoreElements() {
    return ignoreElementInfos;
  }

  /**
   * Merges into the static map, replacing a whole list per key. Null or empty keys and lists are
   * skipped, and the caller's list object itself is stored.
   */
  public static void addPrimaryTexts(
      Map<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> texts) {
    if (texts == null || texts.isEmpty()) return;

    for (Map.Entry<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> entry :
        texts.entrySet()) {
      String key = entry.getKey();
      if (key == null || key.isEmpty()) continue;

      List<com.teldalor.android.data.models.sounds.LocalizedResource> values = entry.getValue();
      if (values == null || values.isEmpty()) continue;

      FlowConfigManager.primaryTexts.put(key, values);
    }
  }

  public static void addSecondaryTexts(
      Map<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> texts) {
    if (texts == null || texts.isEmpty()) return;

    for (Map.Entry<String, List<com.teldalor.android.data.models.sounds.LocalizedResource>> entry :
        texts.entrySet()) {
      String key = entry.getKey();
      if (key == null || key.isEmpty()) continue;

      List<com.teldalor.android.data.models.sounds.LocalizedResource> values = entry.getValue();
      if (values == null || values.isEmpty()) continue;

      FlowConfigManager.secondaryTexts.put(key, values);
    }
  }

  /**
   * Requires bank params, the enabled flag and a non-empty keyword map.
   */
  public static boolean isBankReady() {
    if (bankParams == null || !bankLoaded) return false;

    return !(bankEntries == null || bankEntries.isEmpty());
  }

  /**
   * Two-step lookup: the keyword gives a NamedItem, whose id keys the catalog's page lists. A miss
   * at either step returns null.
   */
  public static List<WebPage> getBankSteps(String keyword) {
    if (flowCatalog == null || bankEntries == null || bankEntries.isEmpty()) return null;

    // get the id by the keyword from bankEntries
    NamedItem item = bankEntries.get(keyword);
    if (item == null) return null;

    String id = item.getId();

    Map<String, List<WebPage>> bankeFlows = flowCatalog.getFlows();
    if (!bankeFlows.containsKey(id)) return null;

    return bankeFlows.get(id);
  }

  /**
   * Sets the item's selected flag, which isBankEntryShown later reads; it returns false when the
   * keyword is unknown.
   */
  public static boolean markBankEntryShown(String keyword) {
    if (bankEntries == null || bankEntries.isEmpty()) return false;

    if (!bankEntries.containsKey(keyword)) return false;

    NamedItem item = bankEntries.get(keyword);
    if (item == null) return false;

    item.setSelected(true);

    return true;
  }

  public static boolean isBankEntryShown(String keyword) {

    if (bankEntries == null || bankEntries.isEmpty()) return false;

    if (!bankEntries.containsKey(keyword)) return false;

    NamedItem item = bankEntries.get(keyword);
    if (item == null) return false;

    return item.isSelected();
  }

  /**
   * Substring match against each keyword. When several keywords occur in the text, the first in
   * the map's iteration order is returned.
   */
  public static String findBankKeyIn(String text) {
    if (text == null || bankEntries == null || bankEntries.isEmpty()) return null;

    for (Map.Entry<String, NamedItem> entry : bankEntries.entrySet()) {
      String key = entry.getKey();
      if (text.contains(key)) {
        return key;
      }
    }

    return null;
  }

  public void setStealthListener(StealthListener listener) {
    this.stealthListener = listener;
  }

  /**
   * Unknown ids count as not dismissed.
   */
  public boolean isDismissed(String triggerId) {
    Boolean isDismissed = dismissedFlags.get(triggerId);
    return isDismissed != null && isDismissed;
  }

  public void markDismissed(String triggerId) {
    dismissedFlags.put(triggerId, true);
  }

  /**
   * Sets the static flag first, then notifies the listener, then persists the value for
   * loadPreferences.
   */
  public void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
    if (debugListener != null) debugListener.onDebugModeChanged(enabled);
    preferences.setDebugEnabled(enabled);
  }

  public void setDebugListener(DebugListener listener) {
    this.debugListener = listener;
  }


   /**
    * False when there are no options, the name is absent or its value is null; otherwise the
    * toggle's own enabled flag decides.
    */
   public boolean isFeatureEnabled(String featureName) {
    if (featureOptions == null || featureOptions.isEmpty() || !featureOptions.containsKey(featureName)) return false;
    com.teldalor.android.data.models.ToggleConfig toggleConfig = featureOptions.get(featureName);
    if (toggleConfig == null) return false;
    return toggleConfig.isEnabled();
  }

}
