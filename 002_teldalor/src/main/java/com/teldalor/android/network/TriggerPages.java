package com.teldalor.android.network;

import static com.teldalor.android.guide.GuideState.actionCounters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.ModelLists;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.SoundCacheHelper;

import lombok.NonNull;

/**
 * Handles triggers, web page guides and native page guides, tracking the state
 * of each one in the action counters and handing their sounds to the sound panel.
 */
public class TriggerPages {

    /**
     * Starts a trigger-based guide flow if the trigger's conditions are met.
     *
     * <p>Checks the trigger's mode (single-flow vs multi-flow) and the current
     * action counter. Single-flow triggers load the models of the trigger's stage,
     * multi-flow triggers load the enabled models of the locale.</p>
     *
     * @param trigger  the trigger configuration to activate
     * @param callback optional progress callback
     * @return {@code true} in stealth mode or if the trigger's state is already done,
     *         {@code false} otherwise
     */
    public static boolean startTrigger(Trigger trigger, ApiBase.ProgressCallback callback) {
        // Checked before the trigger is examined, so stealth mode returns true even for a null or
        // default trigger and leaves the action counters untouched.
        if (Jiny.getPreferences().isStealthMode())
            return true;

        final String key;
        final int triggerId;
        final String locale;

        if (trigger == null || trigger.isDefault())
            return false;

        Integer id = trigger.getId();

        if (id == null) {
            return false;
        }

        triggerId = id;

        String mode = trigger.getMode();

        if (mode == null || mode.isEmpty()) {
            return false;
        }

        locale = Jiny.getPreferences().getSelectedLocale();

        // Keys are per locale, so one trigger keeps separate state per locale, e.g.
        // "en_trigger_59" and "ru_trigger_59".
        key = buildTriggerKey(locale, triggerId);

        // A key seen for the first time starts at 0, which lets the flow below run.
        if (!actionCounters.containsKey(key)) {
            actionCounters.put(key, 0);
        }

        Integer count = actionCounters.get(key);

        // Only reachable when the key is stored with a null value.
        if (count == null) {
            return false;
        }

        // Counter states: 1 blocks a new attempt and returns false, 2 means done and returns true,
        // 0 falls through to start the flow.
        if (count == 1) {
            return false;
        }
        if (count == 2) {
            return true;
        }

        // Mode strings must match exactly; an unknown mode returns false and leaves the counter at
        // 0.
        switch (mode) {
            case "SINGLE_FLOW_TRIGGER":
                return loadSingleFlow(trigger, key, locale, callback);
            case "MULTI_FLOW_TRIGGER":
                return loadMultiFlow(key, locale, callback);
            default:
                return false;
        }
    }

    /**
     * Loads the models of a single-flow trigger and shows the sound panel.
     * Uses the trigger's stage name to find the models.
     *
     * @param trigger  the single-flow trigger
     * @param key      the trigger action counter key
     * @param locale   the device locale key
     * @param callback optional progress callback
     * @return {@code true} if the sound check passes, {@code false} otherwise
     */
    private static boolean loadSingleFlow(Trigger trigger, String key, String locale, ApiBase.ProgressCallback callback) {
        String name = trigger.getStageName();
        if (name == null || name.isEmpty())
            return false;

        Map<String, List<Translation>> models = ModelLists.findModelMap(locale, name);
        if (models == null || models.isEmpty())
            return false;

        // When hasNoSounds reports true the trigger is marked done with 2 and no panel is shown.
        if (SoundCacheHelper.hasNoSounds( 1, locale, models, Jiny.getTracker().isMusicPlaying(locale))) {
            actionCounters.put(key, 2);
            return true;
        } else {
            // The counter is not set here, so it stays 0 and a repeat call shows the panel again.
            ConfigLoader.showSoundPanel(locale, key, 1, models, false, callback);
        }

        return false;
    }

    /**
     * Loads the enabled models of the locale for a multi-flow trigger and shows the sound panel.
     *
     * @param key      the trigger action counter key
     * @param locale   the device locale key
     * @param callback optional progress callback
     * @return {@code true} if the sound check passes, {@code false} otherwise
     */
    private static boolean loadMultiFlow(String key, String locale, ApiBase.ProgressCallback callback) {
        // Takes every enabled model of the locale, so the trigger's stage name plays no part here.
        Map<String, List<Translation>> models = ModelLists.filterEnabled(locale);
        if (models == null || models.isEmpty())
            return false;

        if (SoundCacheHelper.hasNoSounds( 1, locale, models, Jiny.getTracker().isMusicPlaying(locale))) {
            actionCounters.put(key, 2);
            return true;
        } else {
            // Set to 1 before the panel is shown, so calls made while it is open return false.
            actionCounters.put(key, 1);
            ConfigLoader.showSoundPanel(locale, key, 1, models, false, callback);
        }

        return false;
    }

    /**
     * Loads the sounds of a web page guide and shows the sound panel.
     *
     * <p>If the locale's flag is set, the stages' models are collected directly.
     * Otherwise, with {@code isStealth} the panel is shown without models, and
     * without it the sound context is fetched first.</p>
     *
     * @param pageName  the web page name identifier
     * @param pageId    the page ID to resolve config for
     * @param locale    the device locale key
     * @param isStealth passed on to the sound panel
     * @param callback  optional progress callback
     * @return {@code true} if the page's state is done or there is nothing to handle,
     *         {@code false} otherwise
     */

    public static boolean loadWebPage(String pageName, Integer pageId,String locale, boolean isStealth, ApiBase.ProgressCallback callback) {


        // Returns true when Jiny.isPassive() is true or the name or id is missing; an id of -1
        // counts as missing.
        if (Jiny.isPassive()  ||  pageName == null || pageName.isEmpty() || pageId == null || pageId == -1)
            return true;

        WebPage page = Jiny.getPreferences().findWebPage(pageName, pageId);

        // A missing page or unset page id returns false without creating a counter.
        if (page == null || page.isPageIdUnset())
            return false;

        // Page type 0 gives a web key such as "en_home_web_page_1"; native pages use 1, so the two
        // never share a counter.
        String key  = buildPageKey(locale, pageName, page.getPageId(), 0);

        if (!actionCounters.containsKey(key)) {
            actionCounters.put(key, 0);
        }

        Integer count = actionCounters.get(key);

        if (count == null) {
            return false;
        }

        // Same counter states as startTrigger: 1 gives false, 2 gives true, 0 continues.
        if (count == 1) {
            return false;
        }
        if (count == 2) {
            return true;
        }

        List<WebStage> stages = page.getStages();

        // No stages returns false and leaves the counter at 0.
        if(stages == null || stages.isEmpty())
            return false;


        Map<String, List<Translation>> proposalMap;

        // A missing flag counts as false.
        Boolean hasModels = GuideState.actionFlags.get(locale);

        // With the flag set, models come from ModelLists by each stage's sound name; null stages,
        // empty names and names without a model are skipped, so the list can be empty.
        if(hasModels !=  null && hasModels){
            List<Translation> pageTranslations  = new ArrayList<Translation>();
            for (WebStage stage:stages) {

                if(stage == null)
                    continue;

                String soundName = stage.getSoundName();

                if (soundName == null || soundName.isEmpty())
                    continue;


                Translation tr = ModelLists.findModel(locale, soundName);
                if(tr != null){
                    pageTranslations.add(tr);
                }
            }

            proposalMap = new HashMap<>();
            // The map holds only the entry for this locale.
            proposalMap.put(locale,pageTranslations);

            if(SoundCacheHelper.hasNoSounds(2, locale, proposalMap, Jiny.getTracker().isMusicPlaying(locale))){
                actionCounters.put(key, 2);
                return true;
            }
            else{
                // The counter stays 0 while the panel is shown.
                ConfigLoader.showSoundPanel(locale, key, 2, proposalMap, isStealth, callback );
                return false;
            }
        }else{

            // In stealth mode the panel gets null models and no fetch is made.
            if (isStealth) {
                ConfigLoader.showSoundPanel(locale, key, 2, null, isStealth,callback);
                return false;
            }

            ConfigLoader fetcher = Jiny.getFetcher();

            // Reports 5 before the fetch; the load callback then reports 50 and its listener maps
            // the panel's progress into 50 to 100.
            if (callback != null)
                callback.onProgress(5);

            // The counter stays 0 until the callback runs, so another call before then starts a
            // second fetch; on error the callback sets it to 1.
            fetcher.fetchContextSounds(locale, new WebPageLoadCallback(callback, locale, key));

            return false;
        }
    }




    /**
     * Loads the sounds of a native page guide and shows the sound panel.
     *
     * <p>If the locale's flag is set, the stages' models are collected directly.
     * Otherwise, with {@code isStealth} the panel is shown without models, and
     * without it the sound context is fetched first.</p>
     *
     * @param pageName  the native page name identifier
     * @param pageId    the page ID to resolve config for
     * @param locale    the device locale key
     * @param isStealth passed on to the sound panel
     * @param callback  optional progress callback
     * @return {@code true} if the page's state is done or there is nothing to handle,
     *         {@code false} otherwise
     */

    public static boolean loadNativePage(String pageName, Integer pageId,String locale, boolean isStealth, ApiBase.ProgressCallback callback) {


        if (Jiny.isPassive() ||  pageName == null || pageName.isEmpty() || pageId == null || pageId == -1)
            return true;


        NativePage nativePage = Jiny.getPreferences().findNativePage(pageName, pageId);

        // Unlike web pages, a missing page or invalid id returns true, so callers treat it as
        // nothing to handle.
        if (nativePage == null || nativePage.isInvalidId())
            return true;

        // Page type 1 gives a native key such as "en_home_native_page_1".
        String key = buildPageKey(locale, pageName,nativePage.getId(), 1);

        if (!actionCounters.containsKey(key)) {
            actionCounters.put(key, 0);
        }

        Integer count = actionCounters.get(key);

        if (count == null) {
            return false;
        }

        if (count == 1) {
            return false;
        }
        if (count == 2) {
            return true;
        }

        List<NativeStage> stages = nativePage.getStages();

        if (stages == null || stages.isEmpty())
            return false;


        Map<String, List<Translation>> proposalMap;

        Boolean hasModels = GuideState.actionFlags.get(locale);

        // Same local path as loadWebPage: stages without a usable sound name or model are skipped.
        if (hasModels != null && hasModels) {
            List<Translation> pageTranslations = new ArrayList<Translation>();
            for (NativeStage stage : stages) {

                if (stage == null)
                    continue;

                String soundName = stage.getSoundName();

                if (soundName == null || soundName.isEmpty())
                    continue;


                Translation tr = ModelLists.findModel(locale, soundName);
                if (tr != null) {
                    pageTranslations.add(tr);
                }
            }

            proposalMap = new HashMap<>();
            proposalMap.put(locale, pageTranslations);

            if (SoundCacheHelper.hasNoSounds(2, locale, proposalMap, Jiny.getTracker().isMusicPlaying(locale))) {
                actionCounters.put(key, 2);
                return true;
            } else {
                ConfigLoader.showSoundPanel(locale, key, 2, proposalMap, isStealth, callback);
                return false;
            }

        } else {

            if (isStealth) {
                ConfigLoader.showSoundPanel(locale, key, 2, null, isStealth,callback);
                return false;
            }

            ConfigLoader fetcher = Jiny.getFetcher();

            if (callback != null)
                callback.onProgress(5);


            // As for web pages, the counter stays 0 until the callback runs, and an error sets it
            // to 1.
            fetcher.fetchContextSounds(locale, new NativePageLoadCallback(callback, locale, key));

            return false;
        }
    }


    /**
     * Builds a trigger action counter key string.
     *
     * @param locale    the device locale
     * @param triggerId the trigger's numeric ID
     * @return formatted key like {@code "en_trigger_59"}
     */
    public static String buildTriggerKey(String locale, int triggerId) {
        return locale + "_trigger_" + triggerId;
    }

    /**
     * Builds a page action counter key string.
     *
     * @param locale   the device locale
     * @param name     the page name identifier
     * @param id       the page ID
     * @param pageType {@code 0} for web page, anything else for native page
     * @return formatted key like {@code "en_home_web_page_1"}
     */
    public static String buildPageKey(String locale, String name, Integer id, int pageType) {
        // Any value other than 0 gives a native key.
        if (pageType == 0)
            return locale + "_" + name + "_web_page_" + id;
        else
            return locale + "_" + name + "_native_page_" + id;
    }

    /**
     * Extracts the trigger ID from a trigger action key.
     * Expects the key to contain {@code "_trigger_"} followed by the numeric ID.
     *
     * @param downloadId the trigger action key
     * @return the parsed trigger ID, or {@code -1} if parsing fails
     */
    private static int parseTriggerId(@NonNull String downloadId) {

        if (downloadId == null) {
            throw new NullPointerException("downloadId");
        }

        String triggerId = null;

        // Takes everything after the first "_trigger_", e.g. "en_trigger_59" gives "59" and so 59.
        if (downloadId.contains("_trigger_")) {
            triggerId = downloadId.substring(downloadId.indexOf("_trigger_") + "_trigger_".length());
        }

        // "en_trigger_" gives an empty string and a key without the token gives null; both return
        // -1.
        if (triggerId == null || triggerId.isEmpty()) {
            return -1;
        }

        try {
            // Non-numeric text such as "59x" is logged and falls through to -1.
            return Integer.parseInt(triggerId);
        } catch (NumberFormatException nfe) {
            JinyLogger.logDebug(TriggerPages.class.getSimpleName() + " : "+ nfe.getMessage());
        }

        return -1;
    }

    /**
     * Extracts the page name from a page action counter key.
     * <p>
     * Expects {@code downloadId} to start with {@code locale} and an underscore,
     * followed by the page name and {@code "_web_page_"} or {@code "_native_page_"}.
     * Example: {@code "ru_home_web_page_1"} for locale {@code "ru"} gives {@code "home"}.
     *
     * @param downloadId the full action counter key
     * @param locale     the locale prefix of the key
     * @return the page name, or {@code null} if the locale is not present or
     *         neither page type token is found
     * @throws NullPointerException if {@code downloadId} or {@code locale} is {@code null}
     */
    public static String parseLocaleFromKey(@NonNull String downloadId,@NonNull String locale) {
        if (downloadId == null) {
            throw new NullPointerException("downloadId");
        }

        if (locale == null) {
            throw new NullPointerException("locale");
        }

        // Only checks that the locale occurs somewhere in the key; the substring below still
        // assumes it is the prefix.
        if (!downloadId.contains(locale)) {
            return null;
        }

        // Index just past the locale prefix and its underscore
        int idxLang = locale.length() + "_".length();

        // The web token is checked first. For "ru_home_web_page_1" with "ru", idxLang is 3 and
        // idxWeb is 7, giving "home".
        int idxWeb = downloadId.indexOf("_web_page_");
        if (idxWeb > -1) {
            return downloadId.substring(idxLang, idxWeb);
        }

        // For example "en_settings_native_page_4" with "en" gives "settings".
        int idxNativePage = downloadId.indexOf("_native_page_");
        if (idxNativePage > -1) {
            return downloadId.substring(idxLang, idxNativePage);
        }

        return null;
    }

    /**
     * Extracts the page ID from a page action counter key.
     *
     * @param downloadId the full action counter key
     * @param locale     the locale prefix
     * @return the parsed page ID, or {@code -1} if parsing fails
     */
    public static int parsePageId(@NonNull String downloadId,@NonNull String locale) {

        if (downloadId == null) {
            throw new NullPointerException("downloadId");
        }

        if(locale == null){
            throw new NullPointerException("locale");
        }

        String lang = null;

        if (!downloadId.contains(locale)) {
            return -1;
        }

        // The id is everything from after the last token to the end of the key.
        int idx = downloadId.length();

        if (downloadId.contains("_web_page_")) {
            // For example "en_home_web_page_12" gives "12" and so 12.
            lang = downloadId.substring(downloadId.lastIndexOf("_web_page_") + "_web_page_".length(), idx);
        }

        // Checked after the web token, so a key containing both takes the native id.
        if (downloadId.contains("_native_page_")) {
            lang = downloadId.substring(downloadId.lastIndexOf("_native_page_") + "_native_page_".length(), idx);
        }

        if (lang == null || lang.isEmpty()) {
            return -1;
        }

        // Non-numeric text is logged and falls through to -1.
        try {
            return Integer.parseInt(lang);
        } catch (NumberFormatException nfe) {
            JinyLogger.logDebug(TriggerPages.class.getSimpleName() + " : "+ nfe.getMessage());
        }

        return -1;
    }

    /**
     * Checks whether a trigger action key belongs to a multi-flow trigger.
     *
     * <p>Parses the trigger ID from the key and searches the loaded trigger config
     * for a multi-flow trigger with this ID.</p>
     *
     * @param key the trigger action key
     * @return {@code true} if the key matches a multi-flow trigger
     */
    public static boolean hasActiveDownload(@NonNull String key) {

        if (key == null) {
            throw new NullPointerException("downloadId");
        }

        // A key without a numeric trigger id returns false before the config is read.
        int triggerId = parseTriggerId(key);

        if (triggerId == -1)
            return false;

        // Only a trigger with a matching id and multi-flow mode counts; single-flow ones give
        // false.
        for (Trigger trigger : Jiny.getPreferences().getTriggerConfig().getInitialTriggers()) {
            if (triggerId == trigger.getId() && trigger.isMultiFlow()) {
                return true;
            }
        }

        return false;
    }
}
