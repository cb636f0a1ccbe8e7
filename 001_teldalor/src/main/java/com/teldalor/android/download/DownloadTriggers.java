/*
 * Decides whether the sounds for a trigger, a web page or a native page are ready, and starts
 * their download when they are not. Past its early returns, each entry point builds a string key
 * from the language and the trigger or page id, records it in FlowConfigManager.triggerCounts and
 * reads its state: 1 gives false as in progress, 2 gives true as downloaded, and 0 goes on to a
 * ConfigTracker cache check. If sounds are missing, the entry point hands them to
 * DownloadScheduler with the caller's progress callback. The parse helpers read ids back out of
 * keys in the formats the build helpers produce.
 */
package com.teldalor.android.download;

import com.teldalor.android.SdkLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.SoundConfigs;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.data.models.nativemodels.Stage;
import com.teldalor.android.data.models.sounds.LocalizedResource;
import com.teldalor.android.util.ConfigTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

/**
 * Helper class to cache and track of voice sounds.
 */
public class DownloadTriggers {

    /**
     * Returns true when nothing needs to be waited for, that is stealth mode or sounds already
     * downloaded. It returns false when the trigger is unusable, when a download is still running
     * or when one was just scheduled.
     */
    public static boolean triggerFlow(Trigger trigger, Callbacks.ProgressCallback callback) {

        // Stealth mode returns before the trigger is inspected, so no state is recorded and
        // nothing is downloaded.
        if (FlowConfigManager.getInstance().isStealthMode()) {
            return true;
        } else if (trigger == null || trigger.isEmpty()) {
            return false;
        } else {
            Integer id = trigger.getTriggerId();
            // A trigger needs both an id and a non-empty mode; without them it returns false and
            // records no key.
            if (id == null) {
                return false;
            }
            String triggerMode = trigger.getTriggerMode();
            if (triggerMode == null || triggerMode.isEmpty()) {
                return false;
            } else {
                String languageId = FlowConfigManager.getInstance().getSelectedLanguage();
                // The key is per language: language "en" with trigger 7 gives "en_trigger_7", so
                // the same trigger is tracked separately for each language.
                String triggerId = buildTriggerId(languageId, id);
                // A first sighting is recorded as state 0, meaning known but not downloaded; 0, or
                // any number other than 1 or 2, falls through to the mode switch.
                if (!FlowConfigManager.triggerCounts.containsKey(triggerId))
                    FlowConfigManager.triggerCounts.put(triggerId, 0);

                Integer triggerState = FlowConfigManager.triggerCounts.get(triggerId);

                if (triggerState == null || triggerState == 1) { // in progress
                    return false;
                } else if (triggerState == 2) { // already downloaded
                    return true;
                }

                // Modes other than these two strings are rejected with false, and the state stays
                // at 0.
                switch (triggerMode) {
                    case "SINGLE_FLOW_TRIGGER":
                        return triggerSingleFlow(trigger, triggerId, languageId, callback);
                    case "MULTI_FLOW_TRIGGER":
                        return triggerMultiFlow(triggerId, languageId, callback);
                    default:
                        return false;
                }
            }
        }
    }

    /**
     * Covers every sound filtered for the language. It marks the key done when all of them are
     * cached; otherwise it marks the key in progress and schedules the missing ones.
     */
    private static boolean triggerMultiFlow(String triggerId, String languageId, Callbacks.ProgressCallback callback) {
        Map<String, List<LocalizedResource>> languageSoundMap = SoundConfigs.filterSounds(languageId);

        // A null or empty sound map returns false without changing the state.
        if (languageSoundMap != null && !languageSoundMap.isEmpty()) {
            // check if there is no pending downloads
            if (ConfigTracker.isCached(1, languageId, languageSoundMap)) {
                    FlowConfigManager.triggerCounts.put(triggerId, 2);
                return true;
            } else {
                // Written before scheduling, so a repeat call made during the download stops at
                // the state check instead of scheduling again.
                FlowConfigManager.triggerCounts.put(triggerId, 1);
                // Passes the trigger key and type 1, the same type used in the isCached check.
                DownloadScheduler.schedule(languageId, triggerId, 1, languageSoundMap, false, callback);

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Covers only the sounds configured for the trigger's stage. Unlike the multi-flow path, it
     * writes no state 1 before scheduling, so the key stays at 0 and a repeat call reaches this
     * method again.
     */
    private static boolean triggerSingleFlow(Trigger trigger, String triggerId, String languageId, Callbacks.ProgressCallback callback) {

        String stageName = trigger.getStageName();
        if (stageName != null && !stageName.isEmpty()) {
            // Looks up the sounds for this language and this stage only.
            Map<String, List<LocalizedResource>> configuredSounds = SoundConfigs.getSingleSound(languageId, stageName);

            if (configuredSounds != null && !configuredSounds.isEmpty()) {
                if (ConfigTracker.isCached(1, languageId, configuredSounds)) {
                    FlowConfigManager.triggerCounts.put(triggerId, 2);

                    return true;
                } else {
                    DownloadScheduler.schedule(languageId, triggerId, 1, configuredSounds, false, callback);

                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    //***********************************************************************

    public static boolean triggerWebPage(String screenId, Integer pageId, String languageId, boolean autoQuery, Callbacks.ProgressCallback callback) {

        // True here means the page needs no download: either SdkCore.isActive() is true, or the
        // screen or page id is missing or -1.
        if (SdkCore.isActive() || screenId == null || screenId.isEmpty() || pageId == null || pageId == -1) {
            return true;
        } else {
            WebPage page = FlowConfigManager.getInstance().findElement(screenId, pageId);

            // A missing or placeholder page yields false, whereas triggerNativePage returns true
            // for a missing or new page.
            if (page == null || page.isPlaceholder()) {
                return false;
            } else {
                // Type 0 selects the web key format: "en", "flowA" and 3 give
                // "en_flowA_web_page_3". The id used is the found page's own id.
                String downloadId = buildPageId(languageId, screenId, page.getPageId(), 0);
                if (!FlowConfigManager.triggerCounts.containsKey(downloadId))
                    FlowConfigManager.triggerCounts.put(downloadId, 0);

                Integer triggerState = FlowConfigManager.triggerCounts.get(downloadId);

                if (triggerState == null || triggerState == 1) { // in progress
                    return false;
                } else if (triggerState == 2) { // already downloaded
                    return true;
                }

                // A page with no stages returns false and keeps state 0.
                List<WebStage> configuredStages = page.getStages();
                if (configuredStages != null && !configuredStages.isEmpty()) {
                    // Only an explicit true in boolFlags for this language takes the local lookup
                    // branch; a missing entry or false goes to the autoQuery or fetch branch.
                    Boolean isSoundsSeperatedToLanguage = FlowConfigManager.boolFlags.get(languageId);
                    if (isSoundsSeperatedToLanguage != null && isSoundsSeperatedToLanguage) {
                        List<LocalizedResource> sounds = new ArrayList<>();
                        LocalizedResource sound;
                        // Stages without a sound name, and names SoundConfigs cannot find, are
                        // skipped, so the list may be empty while the map still holds one entry
                        // under languageId.
                        for (WebStage stage : configuredStages) {
                            if (stage != null) {
                                String soundName = stage.getSound();
                                if (soundName != null && !soundName.isEmpty()) {
                                    sound = SoundConfigs.findSound(languageId, soundName);
                                    if (sound != null) {
                                        sounds.add(sound);
                                    }
                                }
                            }
                        }
                        Map<String, List<LocalizedResource>> soundMap = new HashMap<>();
                        soundMap.put(languageId, sounds);

                        // Page downloads use type 2 in both isCached and schedule, where triggers
                        // use 1.
                        if (ConfigTracker.isCached(2, languageId, soundMap)) {
                            FlowConfigManager.triggerCounts.put(downloadId, 2);
                            return true;
                        } else {
                            // autoQuery is passed on as given, and no state 1 is written on this
                            // path.
                            DownloadScheduler.schedule(languageId, downloadId, 2, soundMap, autoQuery, callback);
                            return false;
                        }
                    } else {
                        if (autoQuery) {
                            // With autoQuery set, the scheduler gets no sound map and the
                            // autoQuery flag.
                            DownloadScheduler.schedule(languageId, downloadId, 2, null, true, callback);
                            return false;
                        } else {
                            // fetch sounds, then bank sounds when needed, before scheduling the download
                            DownloadScheduler scheduler = SdkCore.getInstance().getInitializer();
                            // Progress on this path is staged: 5 before the fetch, 25 when the
                            // bank is ready, and 50 once sounds arrive. After that, the
                            // scheduler's 0 to 100 is squeezed into 50 to 100.
                            if (callback != null) callback.onProgress(5);
                            scheduler.fetchSounds(languageId, new Callbacks.ContentCallback() {
                                @Override
                                public void onContent(Map<String, List<LocalizedResource>> resources) {
                                    // Bank readiness decides the source. Without a bank, the
                                    // fetched resources are scheduled directly; with one, bank
                                    // sounds are fetched and scheduled instead, and the resources
                                    // from the first fetch are not used.
                                    if (!FlowConfigManager.isBankReady()) {
                                        if (callback != null) callback.onProgress(50);
                                        // use resources received through downloader
                                        DownloadScheduler.schedule(languageId, downloadId, 2, resources, false, new Callbacks.ProgressCallback() {
                                            @Override
                                            public void onProgress(int progress) {
                                                // Integer division halves the scheduler's value: 40
                                                // becomes 50 + 20 = 70, and 100 becomes 100.
                                                if (callback != null)
                                                    callback.onProgress(50 + progress / 2);
                                            }

                                            @Override
                                            public void onFinished(int pending) {
                                                if (callback != null) {
                                                    // The caller sees 100 just before onFinished, even
                                                    // when pending is nonzero.
                                                    callback.onProgress(100);
                                                    callback.onFinished(pending);
                                                }
                                            }
                                        });
                                    } else {
                                        // 25 marks that the first fetch has returned and the bank
                                        // fetch is starting.
                                        if (callback != null) callback.onProgress(25);
                                        // download bank sounds if needed, then use bank sounds
                                        scheduler.fetchBankSounds(languageId, new Callbacks.ContentCallback() {
                                            @Override
                                            public void onContent(Map<String, List<LocalizedResource>> responseSounds) {
                                                if (callback != null) callback.onProgress(50);
                                                // Bank sounds take the place of the fetched
                                                // resources here, under the same page key and type
                                                // 2.
                                                DownloadScheduler.schedule(languageId, downloadId, 2, responseSounds, false, new Callbacks.ProgressCallback() {
                                                    @Override
                                                    public void onProgress(int progress) {
                                                        if (callback != null)
                                                            callback.onProgress(50 + progress / 2);
                                                    }

                                                    @Override
                                                    public void onFinished(int pending) {
                                                        if (callback != null) {
                                                            callback.onProgress(100);
                                                            callback.onFinished(pending);
                                                        }
                                                    }
                                                });
                                            }

                                            // As on the outer failure path, 100 is reported
                                            // without onFinished.
                                            @Override
                                            public void onFailed(int status) {
                                                // failure is logged and reported as full progress
                                                SdkLogger.error("Sound Context Error : status : " + status);
                                                if (callback != null) callback.onProgress(100);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailed(int status) {
                                    // Nothing is scheduled and the key keeps state 0, so a later
                                    // call for the same page tries the fetch again.
                                    SdkLogger.error("Sound Context Error : status : " + status);
                                    if (callback != null) callback.onProgress(100);
                                }
                            });
                            // Returns before either fetch completes; the outcome reaches the
                            // caller only through callback.
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Follows the same flow as triggerWebPage, but for native pages. It differs in the element
     * lookup, the native key format and how a missing page is handled.
     */
    public static boolean triggerNativePage(String screenId, Integer pageId, String languageId, boolean autoQuery, Callbacks.ProgressCallback callback) {

        if (SdkCore.isActive() || screenId == null || screenId.isEmpty() || pageId == null || pageId == -1) {
            return true;
        } else {
            Page page = FlowConfigManager.getInstance().findNativeElement(screenId, pageId);

            // A missing or new page counts as ready: it returns true without recording any state.
            if (page == null || page.isNew()) {
                return true;
            } else {
                // Type 1 gives the native key format, for example "en_flowA_native_page_3".
                String downloadId = buildPageId(languageId, screenId, page.getPageId(), 1);
                if (!FlowConfigManager.triggerCounts.containsKey(downloadId))
                    FlowConfigManager.triggerCounts.put(downloadId, 0);

                Integer triggerState = FlowConfigManager.triggerCounts.get(downloadId);

                if (triggerState == null || triggerState == 1) { // in progress
                    return false;
                } else if (triggerState == 2) { // already downloaded
                    return true;
                }

                List<Stage> configuredStages = page.getStages();
                if (configuredStages != null && !configuredStages.isEmpty()) {
                    Boolean isSoundsSeperatedToLanguage = FlowConfigManager.boolFlags.get(languageId);
                    if (isSoundsSeperatedToLanguage != null && isSoundsSeperatedToLanguage) {
                        List<LocalizedResource> sounds = new ArrayList<>();
                        LocalizedResource sound;
                        for (Stage stage : configuredStages) {
                            if (stage != null) {
                                String soundName = stage.getSoundName();
                                if (soundName != null && !soundName.isEmpty()) {
                                    sound = SoundConfigs.findSound(languageId, soundName);
                                    if (sound != null) {
                                        sounds.add(sound);
                                    }
                                }
                            }
                        }
                        Map<String, List<LocalizedResource>> soundMap = new HashMap<>();
                        soundMap.put(languageId, sounds);

                        if (ConfigTracker.isCached(2, languageId, soundMap)) {
                            FlowConfigManager.triggerCounts.put(downloadId, 2);
                            return true;
                        } else {
                            DownloadScheduler.schedule(languageId, downloadId, 2, soundMap, autoQuery, callback);
                            return false;
                        }
                    } else {
                        if (autoQuery) {
                            DownloadScheduler.schedule(languageId, downloadId, 2, null, true, callback);
                            return false;
                        } else {
                            // fetch sounds, then bank sounds when needed, before scheduling the download
                            DownloadScheduler scheduler = SdkCore.getInstance().getInitializer();
                            if (callback != null) callback.onProgress(5);
                            scheduler.fetchSounds(languageId, new Callbacks.ContentCallback() {
                                @Override
                                public void onContent(Map<String, List<LocalizedResource>> resources) {
                                    // As in triggerWebPage, an unready bank schedules the fetched
                                    // resources and a ready bank fetches bank sounds first. Each
                                    // schedule call maps the scheduler's progress into 50 to 100.
                                    if (!FlowConfigManager.isBankReady()) {
                                        if (callback != null) callback.onProgress(50);
                                        // use resources received through downloader
                                        DownloadScheduler.schedule(languageId, downloadId, 2, resources, false, new Callbacks.ProgressCallback() {
                                            @Override
                                            public void onProgress(int progress) {
                                                if (callback != null)
                                                    callback.onProgress(50 + progress / 2);
                                            }

                                            @Override
                                            public void onFinished(int pending) {
                                                if (callback != null) {
                                                    callback.onProgress(100);
                                                    callback.onFinished(pending);
                                                }
                                            }
                                        });
                                    } else {
                                        if (callback != null) callback.onProgress(25);
                                        // download bank sounds if needed, then use bank sounds
                                        scheduler.fetchBankSounds(languageId, new Callbacks.ContentCallback() {
                                            @Override
                                            public void onContent(Map<String, List<LocalizedResource>> responseSounds) {
                                                if (callback != null) callback.onProgress(50);
                                                DownloadScheduler.schedule(languageId, downloadId, 2, responseSounds, false, new Callbacks.ProgressCallback() {
                                                    @Override
                                                    public void onProgress(int progress) {
                                                        if (callback != null)
                                                            callback.onProgress(50 + progress / 2);
                                                    }

                                                    @Override
                                                    public void onFinished(int pending) {
                                                        if (callback != null) {
                                                            callback.onProgress(100);
                                                            callback.onFinished(pending);
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailed(int status) {
                                                // failure is logged and reported as full progress
                                                SdkLogger.error("Sound Context Error : status : " + status);
                                                if (callback != null) callback.onProgress(100);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailed(int status) {
                                    SdkLogger.error("Sound Context Error : status : " + status);
                                    // Nothing is scheduled and the state stays at 0, so a later
                                    // call fetches again.
                                    if (callback != null) callback.onProgress(100);
                                }
                            });
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
        }
    }

    // trigger identifiers
    public static String buildTriggerId(String languageId, int triggerId) {
        // "en" and 7 give "en_trigger_7", the form parseTriggerIndex reads back.
        return languageId + "_trigger_" + triggerId;
    }
    // download page identifiers
    public static String buildPageId(String languageId, String flowId, Integer pageId, int type) {
        // Any type other than 0 produces the native form. Both forms put the flow id between the
        // language prefix and the marker, which extractFlowId relies on.
        if (type == 0) {
            return languageId + "_" + flowId + "_web_page_" + pageId;
        } else {
            return languageId + "_" + flowId + "_native_page_" + pageId;
        }
    }
    //****************************************************************************************

    private static int parseTriggerIndex(@NonNull String downloadId) {
        // Returns -1 when the id has no "_trigger_" marker or the text after it is not an integer:
        // "en_trigger_7" gives 7, while "en_trigger_x" gives -1 and a debug log.
        int triggerId = -1;
        String indexString = null;

        String searchString = "_trigger_";
        int index = searchString.length();
        if (downloadId.contains(searchString)) {
            indexString = downloadId.substring(downloadId.indexOf(searchString) + index);
        }
        if (indexString != null && !indexString.isEmpty()) {
            try {
                triggerId = Integer.parseInt(indexString);
            } catch (NumberFormatException exp) {
                SdkLogger.debug(DownloadTriggers.class.getSimpleName() + " : " + exp.getMessage());
            }
        }

        return triggerId;
    }

    /**
     * Expects the id to start with the locale, as buildPageId makes it. With locale "en",
     * "en_flowA_web_page_3" skips the 3 characters of "en_" and returns "flowA"; an id with
     * neither page marker gives null.
     */
    public static String extractFlowId(@NonNull String downloadId, @NonNull String locale) {
        if (!downloadId.contains(locale)) {
            return null;
        }
        int index = (locale + "_").length();

        if (downloadId.contains("_web_page_")) {
            return downloadId.substring(index, downloadId.indexOf("_web_page_"));
        }
        if (downloadId.contains("_native_page_")) {
            return downloadId.substring(index, downloadId.indexOf("_native_page_"));
        }
        return null;
    }

    /**
     * Reads the text after the last page marker: "en_flowA_native_page_12" gives 12. A missing
     * locale, a missing marker or a non-numeric tail gives -1.
     */
    public static int parsePageIndex(@NonNull String downloadId, @NonNull String locale) {
        if (!downloadId.contains(locale)) {
            return -1;
        }
        String indexString = null;
        int length = downloadId.length();

        if (downloadId.contains("_web_page_")) {
            int index = "_web_page_".length();
            indexString = downloadId.substring(downloadId.lastIndexOf("_web_page_") + index, length);
        }
        // Checked after the web marker, so an id holding both markers is parsed by the native one.
        if (downloadId.contains("_native_page_")) {
            int index = "_native_page_".length();
            indexString = downloadId.substring(downloadId.lastIndexOf("_native_page_") + index, length);
        }

        int pageIndex = -1;
        if (indexString != null && !indexString.isEmpty()) {
            try {
                pageIndex = Integer.parseInt(indexString);
            } catch (NumberFormatException exp) {
                SdkLogger.debug(DownloadTriggers.class.getSimpleName() + " : " + exp.getMessage());
            }
        }
        return pageIndex;
    }

    /**
     * True only for an id whose trigger index matches a multi-flow trigger in the current config.
     * Page ids and unparseable ids return false without reading the config.
     */
    public static boolean isDownloadActive(@NonNull String downloadId) {

        int triggerIndex = parseTriggerIndex(downloadId);

        if (triggerIndex == -1) {
            return false;
        } else {
            // Scans the configured triggers in order and stops at the first match.
            List<Trigger> triggers = FlowConfigManager.getInstance().getConfig().getTriggers();
            for (Trigger trigger : triggers) {
                if (triggerIndex == trigger.getTriggerId() && trigger.isMultiFlow()) {
                    return true;
                }
            }
            return false;
        }
    }
    //*******************************************************************************
}
