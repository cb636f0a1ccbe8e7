/*
 * Static helpers that turn JSON into Translation lists tagged with a region, and that look up
 * translations for a screen from the guide state held by Jiny.
 */
package com.teldalor.android.data.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.teldalor.android.Jiny;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.SoundCacheHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelLists {

    /**
     * Parses every object of the array into a {@link Translation} tagged with the given region.
     * Entries that fail to parse are skipped.
     */
    public static List<Translation> parseList(String region, JSONArray jsonArray) {
        List<Translation> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject model = jsonArray.getJSONObject(i);
                Translation translation = Translation.fromJson(model);
                translation.setLocale(region);
                list.add(translation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Works like parseList but walks the object's keys; the keys themselves are discarded, and
     * only their values become translations.
     */
    public static List<Translation> parseObjectList(String region, JSONObject jsonArray) {
        List<Translation> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        Iterator<String> keys = jsonArray.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject model = jsonArray.getJSONObject(key);
                Translation translation = Translation.fromJson(model);
                translation.setLocale(region);
                list.add(translation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * Returns a one-entry map keyed by region; a null array still yields that key with an empty
     * list.
     */
    public static Map<String, List<Translation>> parseListMap(String region, JSONArray jsonArray) {
        Map<String, List<Translation>> map = new HashMap<>();
        map.put(region, parseList(region, jsonArray));
        return map;
    }

    /**
     * Returns the first translation whose name equals triggerId, or null when the screen has no
     * flows or none match.
     */
    public static Translation findModel(String screen, String triggerId) {
        List<Translation> translations = GuideState.getFlows(screen);
        if (translations == null || translations.isEmpty()) {
            return null;
        } else {
            for (Translation translation : translations) {
                if (translation.getName().equals(triggerId))
                    return translation;
            }
            return null;
        }
    }

    /**
     * Returns null when the screen is absent or its list is null or empty. Otherwise returns a new
     * map with only the translations whose names are non-empty and known to SoundCacheHelper.
     * Example: names ["a", "", "b"] with only "b" known give {screen: [b]}. If every entry is
     * removed, the map holds an empty list.
     */
    public static Map<String, List<Translation>> filterEnabled(String screen) {
        Map<String, List<Translation>> map = Jiny.getPreferences().getScreenFlows();
        if (!map.containsKey(screen)) {
            return null;
        }
        List<Translation> translationList = map.get(screen);
        if (translationList == null || translationList.isEmpty()) {
            return null;
        }
        // Iterates over one copy while removing from the other, so the loop never modifies the
        // list it walks and the stored list is never changed.
        List<Translation> list = new ArrayList<>(translationList);
        List<Translation> result = new ArrayList<>(translationList);

        for (Translation translation : list) {
            String triggerId = translation.getName();
            if (triggerId == null || triggerId.isEmpty()) {
                result.remove(translation);
            } else if (!SoundCacheHelper.isKnownSound(triggerId)) {
                result.remove(translation);
            }
        }

        Map<String, List<Translation>> newMap = new HashMap<>();
        newMap.put(screen, result);
        return newMap;
    }

    /**
     * Looks the translation up by the selected locale and visibilityNo; screen is used only as the
     * key of the returned one-entry map.
     */
    public static Map<String, List<Translation>> findModelMap(String screen, String visibilityNo) {
        String region = Jiny.getPreferences().getSelectedLocale();
        Translation translation = Jiny.getPreferences().getTranslation(region, visibilityNo);
        if (translation == null)
            return null;
        List<Translation> list = new ArrayList<>();
        list.add(translation);
        Map<String, List<Translation>> map = new HashMap<>();
        map.put(screen, list);
        return map;
    }
}
