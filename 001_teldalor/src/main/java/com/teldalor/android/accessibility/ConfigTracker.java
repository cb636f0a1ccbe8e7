/*
 * Checks which localized sound files are already on disk and records the result in the shared
 * FlowConfigManager.triggerCounts map, storing 0 when something is missing and 2 when everything
 * needed is present. trackConfig is the entry point: it marks the config's initial triggers first,
 * then the native and web pages of each named flow, once per language. Map keys are URIs built by
 * DownloadTriggers from the language code plus a trigger id, or plus a flow id and page index.
 * Other static helpers parse such URIs back to find the sounds a page's stages use, or to list a
 * language's sounds whose files are still absent.
 */
package com.teldalor.android.accessibility;

import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.SoundConfigs;
import com.teldalor.android.data.models.config.FlowConfig;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.Language;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.flow.WebStage;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.data.models.nativemodels.Stage;
import com.teldalor.android.data.models.sounds.LocalizedResource;
import com.teldalor.android.download.DownloadTriggers;
import com.teldalor.android.audio.SoundPlayer2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

public class ConfigTracker {

    /**
     * @param soundType Primary (1) or Secondary (2)
     * @param language  language code
     * @param allSounds all sounds
     * @return true if no sounds of the language are left to download
     */

    static public boolean hasMissingSounds(int soundType, String language, Map<String, List<LocalizedResource>> allSounds) {
        // Returns true when the filter yields null (no sound map, or no sounds for the language)
        // or an empty list (every file exists). For example, three sounds with all three files on
        // disk give an empty list, so the result is true.
        List<LocalizedResource> soundsToDownload = filterMissingSounds(soundType, language, allSounds);
        return (soundsToDownload == null || soundsToDownload.isEmpty());
    }

    /**
     * @param soundType Primary (1) or Secondary (2)
     * @param language  language code
     * @param allSounds all sounds
     * @return a filtered list of those sounds still to be downloaded.
     */
    static private List<LocalizedResource> filterMissingSounds(int soundType, String language, Map<String, List<LocalizedResource>> allSounds) {

        // Stays empty unless some sound file is absent; the caller reads empty as "nothing left to
        // fetch".
        List<LocalizedResource> filteredList = new ArrayList<LocalizedResource>();
        String dir = null;

        // First, determine where to look for the sound.
        switch (soundType) {
            case 1:
                dir = SoundPlayer2.getPrimaryAudioDir(language);
                break;
            case 2:
                dir = SoundPlayer2.getSecondaryAudioDir(language);
                break;
        }

        // Null here is distinct from an empty list: null means there was nothing to check, while
        // empty means everything was checked and found.
        if (allSounds == null || allSounds.isEmpty()) {
            return null;
        }

        List<LocalizedResource> languageSounds = allSounds.get(language);
        if (languageSounds == null || languageSounds.isEmpty()) {
            // This language doesn't use any sounds
            return null;
        }

        // Second, find those sounds which are missing.
        if (dir == null) {
            // Without a directory, nothing can be checked on disk, so the language's own list is
            // returned as is rather than a copy.
            filteredList = languageSounds;
        } else {
            for (LocalizedResource soundResource : languageSounds) {
                // The on-disk name carries the version, so a file saved for an older version of
                // the same sound does not count as present.
                String soundPath = getSoundFileName(soundResource);
                File soundFile = new File(dir, soundPath);
                if (soundFile.exists()) {
                    continue;
                } else {
                    filteredList.add(soundResource);
                }
            }
        }

        return filteredList;
    }


    static public String getSoundFileName(LocalizedResource soundResource) {
        // For example, a resource named "intro" with version 3 maps to "intro$$jiny_sound_v3.mp3".
        return soundResource.getName() + "$$jiny_sound_v" + soundResource.getVersion() + ".mp3";
    }

    /**
     * A predicate to determine whether the given sound is
     *    a Jiny UI Sound vs a flow sound
     * @param soundName Name of the sound to check
     * @return True if it is one of the Jiny UI sounds
     */
    static public boolean isUiSound(@NonNull String soundName) {
        // The match is exact and case-sensitive against five fixed names. Lombok's @NonNull adds a
        // check that throws on a null argument before any comparison runs.
        boolean isUiSound = soundName.equals("jiny_arrow_click")
                || soundName.equals("jiny_discovery_help_text")
                || soundName.equals("jiny_discovery_onboarding_line_1")
                || soundName.equals("jiny_discovery_onboarding_line_2")
                || soundName.equals("jiny_select_option");
        return isUiSound;

    }
    /**
     * @param sounds           Sounds to filter.
     * @param language         the current language.
     * @param secondarySoundUri Uri holding the flow id and page index.
     * @return The given sounds that are used by the stages of the web page.
     */
    static public List<LocalizedResource> getFlowSounds(List<LocalizedResource> sounds, String language,
                                                        String secondarySoundUri) {
        List<LocalizedResource> soundsToDownload = new ArrayList<>();
        // The URI must yield both a flow id and a page index; -1 from parsePageIndex marks an
        // index that could not be read, and either failure returns null instead of an empty list.
        String flowIdString = DownloadTriggers.extractFlowId(language, secondarySoundUri);
        int pageId = DownloadTriggers.parsePageIndex(language, secondarySoundUri);
        if (flowIdString == null || pageId == -1) {
            return null;
        }

        WebPage webFlow = FlowConfigManager.getInstance()
                .findElement(flowIdString, pageId);
        // Placeholder pages are treated like missing ones and return null, so callers can tell
        // "page not usable" (null) from "page found but no sound matched" (empty list).
        if (webFlow == null || webFlow.isPlaceholder()) {
            return null;
        }
        List<WebStage> webFlowStages = webFlow.getStages();
        if (webFlowStages == null || webFlowStages.isEmpty()) {
            return null;
        }

        // Collect the sounds used by the stages.
        for (LocalizedResource sound : sounds) {
            String sound_name = sound.getName();
            if (sound_name == null || sound_name.isEmpty()) {
                continue;
            }
            for (WebStage webStage : webFlowStages) {
                // Null and placeholder stages are skipped, as are stages whose sound name is null
                // or empty.
                if (webStage == null || webStage.isPlaceholder()) {
                    continue;
                }
                String webStageSound = webStage.getSound();
                if (webStageSound == null || webStageSound.isEmpty()) {
                    continue;
                }

                if (webStageSound.equals(sound_name)) {
                    soundsToDownload.add(sound);
                }
            }
        }

        return soundsToDownload;
    }


    static public List<LocalizedResource> getNativeSounds(List<LocalizedResource> sounds, String language,
                                                          String secondarySoundUri) {

        // Mirrors getFlowSounds but resolves a native Page through findNativeElement. Pages
        // flagged new and stages without an id are skipped, and a sound used by several stages is
        // likewise added once per stage.
        List<LocalizedResource> soundsToDownload = new ArrayList<>();
        String flowIdString = DownloadTriggers.extractFlowId(language, secondarySoundUri);
        int pageId = DownloadTriggers.parsePageIndex(language, secondarySoundUri);
        if (flowIdString == null || pageId == -1) {
            return null;
        }

        Page webFlow = FlowConfigManager.getInstance()
                .findNativeElement(flowIdString, pageId);
        // A page that isNew yields null, just as a page that cannot be found does.
        if (webFlow == null || webFlow.isNew()) {
            return null;
        }
        List<Stage> webFlowStages = webFlow.getStages();
        if (webFlowStages == null || webFlowStages.isEmpty()) {
            return null;
        }

        // Collect the sounds used by the stages.
        for (LocalizedResource sound : sounds) {
            String sound_name = sound.getName();
            if (sound_name == null || sound_name.isEmpty()) {
                continue;
            }
            for (Stage webStage : webFlowStages) {
                if (webStage == null || webStage.hasNoId()) {
                    continue;
                }
                String webStageSound = webStage.getSoundName();
                if (webStageSound == null || webStageSound.isEmpty()) {
                    continue;
                }

                if (webStageSound.equals(sound_name)) {
                    soundsToDownload.add(sound);
                }
            }
        }

        return soundsToDownload;
    }

    /**
     * Records in the trigger count map which triggers and pages of the given
     * config already have their sounds on disk.
     *
     * @param jinyConfig the Jiny config to be tracked
     */
    static public void trackConfig(@NonNull FlowConfig jinyConfig) {

        // The config needs languages, flows and initial triggers all non-empty; if any one of them
        // is missing, nothing is marked at all, not even the pages.
        List<Language> languages = jinyConfig.getLanguages();
        if (languages == null || languages.isEmpty()) {
            return;
        }

        List<Flow> webFlows = jinyConfig.getFlows();
        if (webFlows == null || webFlows.isEmpty()) {
            return;
        }

        List<Trigger> triggers = jinyConfig.getInitialTriggers();
        if (triggers == null || triggers.isEmpty()) {
            return;
        }

        // Triggers are marked before any page, and they use the primary audio directory, while
        // pages use the secondary one.
        markTriggerSounds(languages, triggers);

        // Loop through Web Flows from the Config Model
        for (Flow flow : webFlows) {
            String flowId = flow.getFlowName();
            // Flows without a name are skipped because the name is part of every page URI built
            // below.
            if (flowId == null || flowId.isEmpty()) {
                continue;
            }

            List<Page> nativePageList = flow.getNativePages();
            if (nativePageList != null && !nativePageList.isEmpty()) {
                // Native pages are marked before web pages. The two kinds use different final
                // arguments to buildPageId, so their entries do not overwrite each other.
                markNativePages(languages, flowId, nativePageList);
            }

            List<WebPage> webPageList = flow.getWebPages();
            if (webPageList != null && !webPageList.isEmpty()) {
                markWebPages(languages, flowId, webPageList);
            }
        }
    }

    static private void markTriggerSounds(List<Language> languages, List<Trigger> triggers) {
        for (Trigger trigger : triggers) {
            Integer triggerId = trigger.getTriggerId();
            if (triggerId == null) {
                continue;
            }
            // Trigger modes other than these two are ignored and leave no entry.
            switch (trigger.getTriggerMode()) {
                case "MULTI_FLOW_TRIGGER": {
                    markMultiFlowTrigger(languages, triggerId);
                    break;
                }
                case "SINGLE_FLOW_TRIGGER": {
                    markSingleFlowTrigger(languages, trigger, triggerId);
                    break;
                }
            }
        }
    }

    static private void markMultiFlowTrigger(List<Language> languages, Integer triggerId) {
        // For each language, every sound that SoundConfigs.filterSounds returns for it must exist
        // in the primary directory under its bare name, without the versioned suffix from
        // getSoundFileName. The first null entry or absent file writes 0 and stops the scan;
        // otherwise 2 is written.
        for (Language language : languages) {
            String languageCode = language.getLanguageCode();
            if (languageCode == null || languageCode.isEmpty()) {
                continue;
            }
            String primaryAudioDir = SoundPlayer2.getPrimaryAudioDir(languageCode);
            String triggerUri = DownloadTriggers.buildTriggerId(languageCode, triggerId.intValue());
            Map<String, List<LocalizedResource>> sounds = SoundConfigs.filterSounds(languageCode);
            // A language with no sounds is skipped entirely, so no entry is written for its
            // trigger URI.
            if (sounds == null || sounds.isEmpty()) {
                continue;
            }
            List<LocalizedResource> languageSounds = sounds.get(languageCode);
            if (languageSounds == null || languageSounds.isEmpty()) {
                continue;
            }
            boolean allSoundsDownloaded = true;
            for (LocalizedResource sound : languageSounds) {
                if (sound == null) {
                    allSoundsDownloaded = false;
                    FlowConfigManager.triggerCounts.put(triggerUri, 0);
                    break;
                }
                String soundName = sound.getName();
                File filePath = new File(primaryAudioDir, soundName);
                if (!filePath.exists()) {
                    allSoundsDownloaded = false;
                    FlowConfigManager.triggerCounts.put(triggerUri, 0);
                    break;
                }
            }
            if (allSoundsDownloaded) {
                FlowConfigManager.triggerCounts.put(triggerUri, 2);
            }
        }
    }

    static private void markSingleFlowTrigger(List<Language> languages, Trigger trigger, Integer triggerId) {
        // A trigger without a stage name is not marked for any language.
        String stageName = trigger.getStageName();
        if (stageName == null || stageName.isEmpty()) {
            return;
        }
        for (Language language : languages) {
            String languageCode = language.getLanguageCode();
            if (languageCode == null || languageCode.isEmpty()) {
                continue;
            }
            String primaryAudioDir = SoundPlayer2.getPrimaryAudioDir(languageCode);
            String triggerUri = DownloadTriggers.buildTriggerId(languageCode, triggerId.intValue());
            File soundDirectory = new File(primaryAudioDir);
            // Only the single file named by the stage name is checked. If it exists, 2 is written;
            // if it is absent, nothing is written, so an earlier value for that key stays in
            // place.
            File filePath = new File(soundDirectory, stageName);
            if (filePath.exists()) {
                FlowConfigManager.triggerCounts.put(triggerUri, 2);
            }
        }
    }


    /**
     * For each page and language, every stage that names a sound must be known to
     * SoundConfigs.findSound and present in the secondary directory under that bare name. The
     * first failure writes 0 and stops checking that language.
     */
    static private void markWebPages(List<Language> languages, String flowId, List<WebPage> webPageList) {
        for (WebPage webPage : webPageList) {
            Integer pageId = webPage.getPageId();
            if (pageId == null) {
                continue;
            }
            // List the stages within that web page whose sounds
            // should be present.
            List<WebStage> webStages = webPage.getStages();
            if (webStages == null || webStages.isEmpty()) {
                continue;
            }
            for (Language language : languages) {
                String languageCode = language.getLanguageCode();
                if (languageCode == null || languageCode.isEmpty()) {
                    continue;
                }
                // The final argument 0 separates web page keys from native page keys, which are
                // built with 1.
                String uri = DownloadTriggers.buildPageId(languageCode, flowId,
                        pageId, 0);
                String secondaryAudioDir = SoundPlayer2.getSecondaryAudioDir(languageCode);
                File soundDirectory = new File(secondaryAudioDir);

                // Stays true when no stage names a sound, so a page whose stages carry no sounds
                // is still marked 2.
                boolean allSoundsDownloaded = true;
                for (WebStage webStagePageStage : webStages) {
                    if (webStagePageStage == null) {
                        continue;
                    }
                    String sound = webStagePageStage.getSound();
                    if (sound == null || sound.isEmpty()) {
                        continue;
                    }

                    String fileName = sound;
                    LocalizedResource soundResourceForName = SoundConfigs.findSound(languageCode, sound);
                    if (soundResourceForName == null) {
                        allSoundsDownloaded = false;
                        FlowConfigManager.triggerCounts.put(uri, 0);
                        break;
                    }
                    File filePath = new File(soundDirectory, fileName);
                    if (!filePath.exists()) {
                        allSoundsDownloaded = false;
                        FlowConfigManager.triggerCounts.put(uri, 0);
                        break;
                    }
                }
                if (allSoundsDownloaded) {
                    FlowConfigManager.triggerCounts.put(uri, 2);
                }
            }
        }
    }


    /**
     * Same rules as markWebPages, applied to native stages and their sound names, with keys built
     * using 1 as the final argument.
     */
    static private void markNativePages(List<Language> languages, String flowId, List<Page> webPageList) {
        for (Page webPage : webPageList) {
            Integer pageId = webPage.getPageId();
            if (pageId == null) {
                continue;
            }
            // List the stages within that page whose sounds
            // should be present.
            List<Stage> webStages = webPage.getStages();
            if (webStages == null || webStages.isEmpty()) {
                continue;
            }
            for (Language language : languages) {
                String languageCode = language.getLanguageCode();
                if (languageCode == null || languageCode.isEmpty()) {
                    continue;
                }
                String uri = DownloadTriggers.buildPageId(languageCode, flowId,
                        pageId, 1);
                String secondaryAudioDir = SoundPlayer2.getSecondaryAudioDir(languageCode);
                File soundDirectory = new File(secondaryAudioDir);

                boolean allSoundsDownloaded = true;
                for (Stage webStagePageStage : webStages) {
                    if (webStagePageStage == null) {
                        continue;
                    }
                    String sound = webStagePageStage.getSoundName();
                    if (sound == null || sound.isEmpty()) {
                        continue;
                    }

                    String fileName = sound;
                    LocalizedResource soundResourceForName = SoundConfigs.findSound(languageCode, sound);
                    if (soundResourceForName == null) {
                        allSoundsDownloaded = false;
                        FlowConfigManager.triggerCounts.put(uri, 0);
                        break;
                    }
                    File filePath = new File(soundDirectory, fileName);
                    if (!filePath.exists()) {
                        allSoundsDownloaded = false;
                        FlowConfigManager.triggerCounts.put(uri, 0);
                        break;
                    }
                }
                if (allSoundsDownloaded) {
                    FlowConfigManager.triggerCounts.put(uri, 2);
                }
            }
        }
    }

}
