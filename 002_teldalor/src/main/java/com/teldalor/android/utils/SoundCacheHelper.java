/*
 * Decides, per locale, whether the sounds a guide needs are usable, either as an audio file in a
 * locale directory or through text-to-speech when the sound has text. The kind-based check and the
 * two flow filters return answers or lists to callers. refreshSoundCache walks the config's
 * initial triggers first, then each flow's native and web pages, and writes the outcome into the
 * shared GuideState.actionCounters map, 2 for ready and 0 for not ready. Keys come from
 * TriggerPages: trigger keys from buildTriggerKey, and page keys from buildPageKey with 0 for web
 * pages and 1 for native pages as the last argument.
 */
package com.teldalor.android.utils;

import com.teldalor.android.Jiny;
import com.teldalor.android.audio.SoundPlayer;
import com.teldalor.android.data.models.ModelLists;
import com.teldalor.android.data.models.config.JinyConfig;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.nativemodels.NativeStage;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.network.TriggerPages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

/**
 * Helper class for checking sound cache and refreshing it when needed.
 */
public class SoundCacheHelper {
    /**
     * Returns true when no sound of the locale is missing for the given kind,
     * or when the locale has no sounds at all.
     */
    public static boolean hasNoSounds(int kind, String locale, java.util.Map<String, java.util.List<Translation>> groupedSounds, boolean isTtsReady) {
        // A null result (no map, or no sounds for the locale) and an empty list both mean nothing
        // is missing. With an unknown kind the whole locale list comes back, so the answer is
        // false whenever the locale has any sounds.
        List<Translation> sounds = findMatchingSounds(kind, locale, groupedSounds, isTtsReady);
        return sounds == null || sounds.isEmpty();
    }

    /**
     * Finds the sounds of the locale whose files are missing from the audio dir of the given kind
     * and that text-to-speech cannot cover.
     *
     * @return the missing sounds, all sounds of the locale when the kind is unknown,
     * or null when the locale has no sounds
     */
    private static List<Translation> findMatchingSounds(int kind, String locale, java.util.Map<String, java.util.List<Translation>> groupedSounds, boolean isTtsReady) {
        List<Translation> matchingSounds = new ArrayList<>();

        // Determine criteria based on the kind value
        String fileNameSuffix = null;
        // Kind 1 uses the default audio dir and kind 2 the locale audio dir; the value is used as
        // the parent directory of each sound file. Any other kind leaves it null.
        switch (kind) {
            case 1:
                fileNameSuffix = SoundPlayer.getDefaultAudioDir(locale);
                break;
            case 2:
                fileNameSuffix = SoundPlayer.getAudioDir(locale);
                break;
        }

        // These null returns come before the kind is looked at, so an empty map or locale gives
        // null even for an unknown kind.
        if (groupedSounds == null || groupedSounds.isEmpty()) {
            return null;
        }

        List<Translation> soundsForLocale = groupedSounds.get(locale);
        if (soundsForLocale == null || soundsForLocale.isEmpty()) {
            return null;
        }

        if (fileNameSuffix == null) {
            // If we cannot determine criteria based on kind, look for all sounds
            return soundsForLocale;
        }

        // For each sound, check its match
        for (Translation sound : soundsForLocale) {
            // Example: a sound named "intro" at version 3 is looked for as
            // intro$$jiny_sound_v3.mp3 inside the chosen directory.
            String soundFileName = getSoundFileName(sound);

            // A sound that text-to-speech can speak, or whose file exists, is not missing
            if ((isTtsReady && sound.getText() != null && !sound.getText().isEmpty())
                    || new File(fileNameSuffix, soundFileName).exists()) {
                continue;
            }
            // Only sounds that have no file and no text usable by a ready text-to-speech engine
            // get here, so the returned list may be empty.
            matchingSounds.add(sound);
        }

        return matchingSounds;
    }

    /**
     * Generate sound file name for a given translation
     */
    public static String getSoundFileName(Translation sound) {
        // The parts are joined as they are, so a null name shows up as the text "null" in the file
        // name.
        return sound.getName() + "$$jiny_sound_v" + sound.getVersion() + ".mp3";
    }

    /**
     * Besides the annotation, the explicit check makes a null argument throw NullPointerException
     * with the message "soundName". Matching is exact and case-sensitive against five fixed names,
     * and anything else, including an empty string, gives false.
     */
    public static boolean isKnownSound(@NonNull String soundName) {
        if (soundName == null) {
            throw new NullPointerException("soundName");
        }

        return (
                soundName.equals("jiny_arrow_click") ||
                        soundName.equals("jiny_discovery_help_text") ||
                        soundName.equals("jiny_discovery_onboarding_line_1") ||
                        soundName.equals("jiny_discovery_onboarding_line_2") ||
                        soundName.equals("jiny_select_option")
        );
    }

    /**
     * Filter translation sounds to only include flow-related sounds for a specific trigger
     */
    public static List<Translation> filterFlowSounds(List<Translation> allSounds, String triggerId, String localeId) {
        List<Translation> flowSounds = new ArrayList<>();

        // Locale and page id are both parsed from the trigger id together with the locale id; a
        // page id of -1 counts as no page.
        String locale = TriggerPages.parseLocaleFromKey(triggerId, localeId);
        int pageId = TriggerPages.parsePageId(triggerId, localeId);

        if (locale == null || pageId == -1) {
            return null;
        }

        // The page comes from preferences. Null from this method means no usable page or stages,
        // while an empty list means the page exists but none of the sounds matched.
        WebPage page = Jiny.getPreferences().findWebPage(locale, pageId);
        if (page == null || page.isPageIdUnset()) {
            return null;
        }

        List<WebStage> stages = page.getStages();
        if (stages == null || stages.isEmpty()) {
            return null;
        }

        // Every sound is compared with every stage, so a sound is added once per stage that names
        // it and may appear more than once; output keeps the order of allSounds. A null allSounds
        // throws NullPointerException here.
        for (Translation sound : allSounds) {
            String soundName = sound.getName();
            if (soundName == null || soundName.isEmpty()) continue;

            for (WebStage stage : stages) {
                if (stage == null || stage.isUnassigned()) continue;

                String stageSound = stage.getSoundName();
                if (stageSound == null || stageSound.isEmpty()) continue;

                if (stageSound.equals(soundName)) {
                    flowSounds.add(sound);
                }
            }
        }

        return flowSounds;
    }

    /**
     * Same matching as filterFlowSounds, but over the native page from findNativePage, with
     * isInvalidId used for both the page and stage checks.
     */
    public static List<Translation> filterNativeFlowSounds(List<Translation> allSounds, String triggerId, String localeId) {
        List<Translation> flowSounds = new ArrayList<>();

        String locale = TriggerPages.parseLocaleFromKey(triggerId, localeId);
        int pageId = TriggerPages.parsePageId(triggerId, localeId);

        if (locale == null || pageId == -1) {
            return null;
        }

        NativePage page = Jiny.getPreferences().findNativePage(locale, pageId);
        if (page == null || page.isInvalidId()) {
            return null;
        }

        List<NativeStage> stages = page.getStages();
        if (stages == null || stages.isEmpty()) {
            return null;
        }

        for (Translation sound : allSounds) {
            String soundName = sound.getName();
            if (soundName == null || soundName.isEmpty()) continue;

            for (NativeStage stage : stages) {
                if (stage == null || stage.isInvalidId()) continue;

                String stageSound = stage.getSoundName();
                if (stageSound == null || stageSound.isEmpty()) continue;

                if (stageSound.equals(soundName)) {
                    flowSounds.add(sound);
                }
            }
        }

        return flowSounds;
    }

    /**
     * Marks, per locale, each trigger and each flow page in the guide state counters:
     * 2 when all of its sounds are available, 0 when one is missing.
     */
    public static void refreshSoundCache(@NonNull JinyConfig jinyConfig) {
        // Besides the annotation, the explicit check throws NullPointerException with the message
        // "jinyConfig".
        if (jinyConfig == null) {
            throw new NullPointerException("jinyConfig");
        }

        List<LocaleTexts> localeTranslations = jinyConfig.getLanguages();
        // An empty or missing languages, flows or trigger list ends the method before anything is
        // written, so a config without initial triggers also skips every flow page check.
        if (localeTranslations == null || localeTranslations.isEmpty()) return;

        List<Flow> flows = jinyConfig.getFlows();
        if (flows == null || flows.isEmpty()) {
            return;
        }

        List<Trigger> triggers = jinyConfig.getInitialTriggers();
        if (triggers == null || triggers.isEmpty()) return;

        // 1) Simple triggers
        applyTriggers(localeTranslations, triggers);

        // 2) Per flow checks of native and web pages
        for (Flow flow : flows) {
            // The flow id is turned into text with String.valueOf; a null id, or one whose text is
            // empty, skips the flow entirely.
            String flowId = flow.getFlowId() == null ? null : String.valueOf(flow.getFlowId());
            if (flowId == null || flowId.isEmpty()) continue;

            List<NativePage> nativePages = flow.getNativePages();
            if (nativePages != null && !nativePages.isEmpty()) {
                // Native pages of a flow are marked before its web pages, and a flow without web
                // pages still gets its native pages marked because the continue comes after this
                // step.
                markNativeFlowSounds(localeTranslations, flowId, nativePages);
            }

            List<WebPage> webPages = flow.getWebPages();
            if (webPages == null || webPages.isEmpty()) continue;

            markFlowSounds(localeTranslations, flowId, webPages);
        }
    }


    private static void applyTriggers(List<LocaleTexts> localeTranslations, List<Trigger> triggers) {
        // Triggers are handled in list order; one with a null id writes nothing.
        for (Trigger trigger : triggers) {
            Integer triggerId = trigger.getId();
            if (triggerId == null) continue;

            // getMode() must not be null, because switching on a null String throws
            // NullPointerException. Types other than the two below leave the counters untouched.
            switch (trigger.getMode()) {
                case "MULTI_FLOW_TRIGGER":
                    markSimpleSounds(localeTranslations, triggerId);
                    break;
                case "SINGLE_FLOW_TRIGGER":
                    markSingleFlowSounds(localeTranslations, trigger, triggerId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For each locale with an id, every enabled sound of that locale must pass; the first failure
     * stops the scan and sets the key to 0, otherwise it gets 2. Locales without enabled sounds
     * are skipped and keep any earlier counter.
     */
    private static void markSimpleSounds(List<LocaleTexts> localeTranslations, Integer triggerId) {
        for (LocaleTexts lt : localeTranslations) {
            String locale = lt.getLocaleId();
            if (locale == null || locale.isEmpty()) continue;

            String defaultAudioDir = SoundPlayer.getDefaultAudioDir(locale);
            String triggerKey = TriggerPages.buildTriggerKey(locale, triggerId);

            // Readiness here comes only from the tracker's isMusicPlaying for the locale. When it
            // is true, a sound with empty text fails at once, before its file is looked at.
            boolean ttsReady = Jiny.getTracker().isMusicPlaying(locale);

            java.util.Map<String, List<Translation>> groupedSounds = ModelLists.filterEnabled(locale);
            if (groupedSounds == null || groupedSounds.isEmpty()) continue;

            List<Translation> requested = groupedSounds.get(locale);
            if (requested == null || requested.isEmpty()) continue;

            boolean allPresent = true;
            for (Translation sound : requested) {
                if (sound == null) {
                    allPresent = false;
                    break;
                }
                if (ttsReady && (sound.getText() == null || sound.getText().isEmpty())) {
                    // TTS ready but no TTS available for this sound => cannot use cached file
                    allPresent = false;
                    break;
                }
                // The file is looked up by the plain sound name, not by the versioned name from
                // getSoundFileName, inside the default audio dir.
                String fileName = sound.getName();
                if (!new File(defaultAudioDir, fileName).exists()) {
                    allPresent = false;
                    break;
                }
            }

            // Example: with sounds a and b where only a's file exists, the loop breaks at b and
            // the trigger key gets 0.
            if (allPresent) {
                GuideState.actionCounters.put(triggerKey, 2);
            } else {
                GuideState.actionCounters.put(triggerKey, 0);
            }
        }
    }

    private static void markSingleFlowSounds(List<LocaleTexts> localeTranslations, Trigger trigger, Integer triggerId) {
        // A trigger without a stage name writes nothing for any locale.
        String soundName = trigger.getStageName();
        if (soundName == null || soundName.isEmpty()) return;

        for (LocaleTexts lt : localeTranslations) {
            String locale = lt.getLocaleId();
            if (locale == null || locale.isEmpty()) continue;

            String defaultAudioDir = SoundPlayer.getDefaultAudioDir(locale);
            String triggerKey = TriggerPages.buildTriggerKey(locale, triggerId);

            boolean ttsReady = Jiny.getTracker().isMusicPlaying(locale);

            // The translation is found by locale and by the trigger's stage name.
            Translation requested = Jiny.getPreferences().getTranslation(locale, soundName);
            // requested is dereferenced only when ttsReady is true and it is not null, which the
            // && short-circuit guarantees.
            if (ttsReady && requested != null && requested.getText() != null && !requested.getText().isEmpty()) {
                GuideState.actionCounters.put(triggerKey, 2);
            } else {
                // When text-to-speech cannot cover it, a file named exactly as the stage name is
                // looked for in the default audio dir. No branch writes 0, so a key that fails
                // both checks keeps its earlier value or stays absent.
                if (new File(new File(defaultAudioDir), soundName).exists()) {
                    GuideState.actionCounters.put(triggerKey, 2);
                }
            }
        }
    }

    /**
     * For each web page with an id and stages, and for each locale, all stage sounds are checked
     * and 2 or 0 is written under the page key built from locale, flow id, page id and 0.
     */
    private static void markFlowSounds(List<LocaleTexts> localeTranslations, String flowId,
                                       List<WebPage> webPages) {
        for (WebPage page : webPages) {
            Integer pageId = page.getPageId();
            if (pageId == null) continue;

            List<WebStage> pages = page.getStages();
            if (pages == null || pages.isEmpty()) continue;

            for (LocaleTexts lt : localeTranslations) {
                String locale = lt.getLocaleId();
                if (locale == null || locale.isEmpty()) continue;
                String triggerKey = TriggerPages.buildPageKey(locale, flowId, pageId, 0);

                // Unlike the trigger checks, text-to-speech counts as ready only when preferences
                // enable it and the tracker also reports isMusicPlaying for the locale.
                boolean ttsReady = Jiny.getPreferences().isTtsEnabled()
                        && Jiny.getTracker().isMusicPlaying(locale);

                String localeDir = SoundPlayer.getAudioDir(locale);
                File dir = new File(localeDir);

                boolean allPresent = true;
                for (WebStage ws : pages) {
                    // Null stages and stages without a sound name are skipped, not failed, so a
                    // page whose stages all lack sound names is marked 2. Example: stages null, ""
                    // and "step1" lead to a check of step1 only.
                    if (ws == null) continue;
                    String soundName = ws.getSoundName();
                    if (soundName == null || soundName.isEmpty()) continue;

                    // A sound unknown to ModelLists for the locale fails the page even when a file
                    // of that name exists.
                    Translation translation = ModelLists.findModel(locale, soundName);
                    if (translation == null) {
                        allPresent = false;
                        break;
                    }
                    if (ttsReady && (translation.getText() == null || translation.getText().isEmpty())) {
                        // TTS ready but no TTS available for this sound => cannot use cached file
                        allPresent = false;
                        break;
                    }
                    // The file is the stage's sound name inside the locale audio dir, not the
                    // default dir used by the trigger checks.
                    File file = new File(dir, soundName);
                    if (!file.exists()) {
                        allPresent = false;
                        break;
                    }
                }

                if (allPresent) {
                    GuideState.actionCounters.put(triggerKey, 2);
                } else {
                    GuideState.actionCounters.put(triggerKey, 0);
                }
            }
        }
    }

    /**
     * Same checks as markFlowSounds for native pages, with the page id taken from getId and the
     * key built with 1 as its last argument, which is the only difference from a web page key with
     * the same ids.
     */
    private static void markNativeFlowSounds(List<LocaleTexts> localeTranslations, String flowId,
                                             List<NativePage> nativePages) {
        for (NativePage page : nativePages) {
            Integer pageId = page.getId();
            if (pageId == null) continue;

            List<NativeStage> stages = page.getStages();
            if (stages == null || stages.isEmpty()) continue;

            for (LocaleTexts lt : localeTranslations) {
                String locale = lt.getLocaleId();
                if (locale == null || locale.isEmpty()) continue;
                String triggerKey = TriggerPages.buildPageKey(locale, flowId, pageId, 1);

                // As for web pages, both the preference and the tracker must agree before
                // text-to-speech counts as ready.
                boolean ttsReady = Jiny.getPreferences().isTtsEnabled() && Jiny.getTracker().isMusicPlaying(locale);

                String localeDir = SoundPlayer.getAudioDir(locale);
                File dir = new File(localeDir);

                boolean allPresent = true;
                for (NativeStage ws : stages) {
                    if (ws == null) continue;
                    String soundName = ws.getSoundName();
                    if (soundName == null || soundName.isEmpty()) continue;

                    Translation translation = ModelLists.findModel(locale, soundName);
                    if (translation == null) {
                        allPresent = false;
                        break;
                    }
                    if (ttsReady && (translation.getText() == null || translation.getText().isEmpty())) {
                        // TTS ready but no TTS available for this sound => cannot use cached file
                        allPresent = false;
                        break;
                    }
                    File file = new File(dir, soundName);
                    if (!file.exists()) {
                        allPresent = false;
                        break;
                    }
                }

                if (allPresent) {
                    GuideState.actionCounters.put(triggerKey, 2);
                } else {
                    GuideState.actionCounters.put(triggerKey, 0);
                }
            }
        }
    }

}
