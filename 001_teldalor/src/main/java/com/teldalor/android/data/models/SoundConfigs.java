/*
 * Looks up localized sound entries. parseSounds turns a sound config object into a map with a
 * single language key. findSound and findBankSound fetch such configs from ConfigStore under two
 * different config names and search them by name. filterSounds and getSingleSound instead read
 * texts from FlowConfigManager and wrap their result in a map keyed by language.
 */
package com.teldalor.android.data.models;

import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.sounds.LocalizedResource;
import com.teldalor.android.util.ConfigTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundConfigs {

    public static Map<String, List<LocalizedResource>> parseSounds(String selectedLanguage,
                                                                   JSONObject sounds) {
        // Returns an empty map for a null config, so callers then get null from
        // get(selectedLanguage). Otherwise the map has exactly one key, selectedLanguage, even
        // when no entry parsed.
        Map<String, List<LocalizedResource>> allSounds = new HashMap<>();
        List<LocalizedResource> localelSounds = new ArrayList<>();
        if (sounds == null) return allSounds;
        Iterator<String> iterator = sounds.keys();
        while (iterator.hasNext()) {
            String next = iterator.next();
            try {
                // Each value under the config's keys is parsed as one entry and tagged with the
                // requested language. Entries that throw JSONException are skipped after their
                // stack trace is printed.
                JSONObject jsonObject = sounds.getJSONObject(next);
                LocalizedResource localizedSound = LocalizedResource.fromJson(jsonObject);
                localizedSound.setLocale(selectedLanguage);
                localelSounds.add(localizedSound);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        allSounds.put(selectedLanguage, localelSounds);
        return allSounds;
    }

    public static LocalizedResource findSound(String selectedLanguage, String name) {
        String configName = "jiny_client_sound_config";
        // The config is fetched and reparsed on every call; nothing is cached here.
        JSONObject sounds = ConfigStore.getInstance().getConfig(configName, selectedLanguage);
        Map<String, List<LocalizedResource>> allSounds = parseSounds(selectedLanguage, sounds);
        List<LocalizedResource> localOptions = allSounds.get(selectedLanguage);
        if (localOptions == null || localOptions.isEmpty()) return null;
        // A linear scan returns the first entry, in key iteration order, whose name equals the
        // argument, or null when none match.
        for (LocalizedResource option: localOptions){
            if(option.getName().equals(name)){
                return option;
            }
        }
        return null;
    }

    public static LocalizedResource findBankSound(String selectedLanguage, String name) {
        String configName = "jiny_bank_sound_config";
        // Same lookup as findSound, but against the bank sound config name.
        JSONObject sounds = ConfigStore.getInstance().getConfig(configName, selectedLanguage);
        Map<String, List<LocalizedResource>> allSounds = parseSounds(selectedLanguage, sounds);
        List<LocalizedResource> localOptions = allSounds.get(selectedLanguage);
        if (localOptions == null || localOptions.isEmpty()) return null;
        for (LocalizedResource option: localOptions){
            if(option.getName().equals(name)){
                return option;
            }
        }
        return null;
    }

    // Keeps only entries with a non-empty name that pass the ConfigTracker check.
    public static Map<String, List<LocalizedResource>> filterSounds(String language) {
        Map<String, List<LocalizedResource>> allTexts = FlowConfigManager.getInstance().getTextsByKey();
        // Null means either that the language has no texts or that its list is empty; callers
        // cannot tell the two apart from the return value.
        if(!allTexts.containsKey(language)){
            return null;
        }
        List<LocalizedResource> localOptions = allTexts.get(language);
        if (localOptions == null || localOptions.isEmpty()) return null;
        // The loop walks one copy while removing from the other, so it never changes the list it
        // iterates, which would throw ConcurrentModificationException. FlowConfigManager's own
        // list is left unchanged.
        List<LocalizedResource> candidates = new ArrayList<>(localOptions);
        List<LocalizedResource> filtered = new ArrayList<>(localOptions);
        for (LocalizedResource option : candidates) {
            String vid = option.getName();
            if (vid != null && !vid.isEmpty()) {
                if (!ConfigTracker.isAvailable(vid)) {
                    filtered.remove(option);
                }
            } else {
                filtered.remove(option);
            }
        }

        // The result can hold an empty list when every entry is removed; for example, two entries
        // that both have empty names give the language mapped to [].
        Map<String, List<LocalizedResource>> map = new HashMap<>();
        map.put(language, filtered);
        return map;

    }

    public static Map<String, List<LocalizedResource>> getSingleSound(String language, String name){
        // The lookup uses FlowConfigManager's selected language, while the returned map is keyed
        // by the language argument, and the two may differ.
        LocalizedResource sound = FlowConfigManager.getInstance().findText(FlowConfigManager.getInstance().getSelectedLanguage(), name);
        if(sound == null) return null;
        List<LocalizedResource> languageSounds = new ArrayList<>();
        languageSounds.add(sound);
        Map<String, List<LocalizedResource>> map = new HashMap<>();
        map.put(language, languageSounds);
        return map;
    }
}
