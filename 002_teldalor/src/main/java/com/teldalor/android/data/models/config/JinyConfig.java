/*
 * JinyConfig parses the top-level configuration JSON into flows, per-locale default sounds, an
 * ordered language list, a params map whose value types depend on the key, and the initial
 * triggers. fromJson reads these sections in that order and fails with JSONException if a required
 * section is missing. It then reorders the languages with sortLanguages, which reads the static
 * GuideState.supportedLocales at parse time. supportedLocales therefore has to be set before
 * parsing for the ordering to take effect. The getters return the internal collections directly.
 */
package com.teldalor.android.data.models.config;

import com.teldalor.android.guide.GuideState;
import com.teldalor.android.data.models.ActivityFilter;
import com.teldalor.android.data.models.TriggerCount;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.data.models.translations.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JinyConfig {
    List<Flow> flows;
    Map<String, Map<String, Translation>> defaultSounds;
    List<LocaleTexts> languages;
    /**
     * Value types differ by key: typed maps or lists for the four keys handled in fromJson, and
     * the raw org.json value for every other key. Consumers must cast according to the key.
     */
    Map<String, Object> params;
    List<Trigger> initialTriggers;

    public JinyConfig(List<Flow> flows, Map<String, Map<String, Translation>> defaultSounds, List<LocaleTexts> languages, Map<String, Object> params, List<Trigger> initialTriggers) {
        this.flows = flows;
        this.defaultSounds = defaultSounds;
        this.languages = languages;
        this.params = params;
        this.initialTriggers = initialTriggers;
    }

    public static JinyConfig fromJson(JSONObject jinyJson) throws JSONException {

        ArrayList<Flow> flows = new ArrayList<>();
        // jiny_flows is optional; when it is absent the flow list stays empty.
        JSONArray flowsJson = jinyJson.optJSONArray("jiny_flows");
        if (flowsJson != null) {
            for (int i = 0; i < flowsJson.length(); i++) {
                flows.add(Flow.fromJson(flowsJson.getJSONObject(i)));
            }
        }

        Map<String, Map<String, Translation>> defaultSounds = new HashMap<>();
        // jiny_default_sounds is required and has two levels: locale, then sound key, then a
        // Translation object. Each inner value must be a JSON object.
        JSONObject defaultSoundsJson = jinyJson.getJSONObject("jiny_default_sounds");
        Iterator<String> it = defaultSoundsJson.keys();
        while (it.hasNext()) {
            String locale = it.next();
            Map<String, Translation> localeSoundsMap = new HashMap<>();
            JSONObject localeSoundsJson = defaultSoundsJson.getJSONObject(locale);
            Iterator<String> localeIt = localeSoundsJson.keys();
            while (localeIt.hasNext()) {
                String sound = localeIt.next();
                Translation translationObj = Translation.fromJson(localeSoundsJson.getJSONObject(sound));
                localeSoundsMap.put(sound, translationObj);
            }
            defaultSounds.put(locale, localeSoundsMap);
        }

        ArrayList<LocaleTexts> languages = new ArrayList<>();
        // jiny_languages is required; getJSONArray throws JSONException when the key is absent or
        // is not an array.
        JSONArray languagesJson = jinyJson.getJSONArray("jiny_languages");
        if (languagesJson != null) {
            for (int i = 0; i < languagesJson.length(); i++) {
                languages.add(LocaleTexts.fromJson(languagesJson.getJSONObject(i)));
            }
        }

        // Ordering happens after all languages are parsed, because sortLanguages removes and
        // re-inserts entries in the list.
        sortLanguages(languages);

        HashMap<String, Object> params = new HashMap<>();

        // jiny_params is optional; without it the params map is empty.
        JSONObject paramsJson = jinyJson.optJSONObject("jiny_params");
        if (paramsJson != null) {
            Iterator<String> it2 = paramsJson.keys();
            while (it2.hasNext()) {
                String param = it2.next();

                // Four keys are converted into typed Java structures. Any other key is stored as
                // whatever JSON value it holds: object, array, string, number or boolean.
                switch (param) {
                    case "experiment_info":
                        // experiment_info becomes a flat Map<String, String> of its key/value
                        // pairs.
                        JSONObject experimentInfo = paramsJson.getJSONObject(param);
                        Map<String, String> experimentInfoMap = new HashMap<>();
                        Iterator<String> it3 = experimentInfo.keys();
                        while (it3.hasNext()) {
                            String key = it3.next();
                            String value = experimentInfo.getString(key);
                            experimentInfoMap.put(key, value);
                        }
                        params.put(param, experimentInfoMap);
                        break;
                    case "ignore_element_info_list":
                        // ignore_element_info_list becomes a List<ActivityFilter>, built in array
                        // order.
                        JSONArray ignoreElementInfoList = paramsJson.getJSONArray(param);
                        if (ignoreElementInfoList == null) {
                            break;
                        }

                        List<ActivityFilter> ignoreList = new ArrayList<>();
                        for (int i = 0; i < ignoreElementInfoList.length(); i++) {
                            ignoreList.add(ActivityFilter.fromJson(ignoreElementInfoList.getJSONObject(i)));
                        }
                        params.put(param, ignoreList);
                        break;

                    case  "frequency_map" :
                        JSONObject freqMapJson = paramsJson.getJSONObject(param);
                        if (freqMapJson == null) {
                            break;
                        }

                        // The resulting map always holds both "trigger_list" and "flow_list", each
                        // empty when that array is missing. Consumers can look up either key
                        // without a null check on the map entry.
                        Map<String,List<TriggerCount>> freqMap = new HashMap<>();

                        JSONArray triggerList = freqMapJson.optJSONArray("trigger_list");
                        List<TriggerCount> finalFreqList = new ArrayList<>();
                        if (triggerList != null) {
                            for (int i = 0; i < triggerList.length(); i++) {
                                finalFreqList.add(TriggerCount.fromJson(triggerList.getJSONObject(i)));
                            }
                        }

                        freqMap.put("trigger_list" , finalFreqList) ;

                        JSONArray flowList = freqMapJson.optJSONArray("flow_list");
                        List<TriggerCount> finalFlowList = new ArrayList<>();
                        if (flowList != null) {
                            for (int i = 0; i < flowList.length(); i++) {
                                finalFlowList.add(TriggerCount.fromJson(flowList.getJSONObject(i)));
                            }
                        }

                        freqMap.put("flow_list" , finalFlowList) ;

                        params.put(param , freqMap) ;
                        break;

                    case "ignore_classes":
                        JSONObject ignoreClassesJson = paramsJson.getJSONObject(param);
                        if (ignoreClassesJson == null) {
                            break;
                        }

                        // Like frequency_map, this always gets both a "native" and a "web" list of
                        // class-name strings, and an absent array gives an empty list.
                        Map<String, List<String>> classesMap = new HashMap<>();
                        List<String> native2 = new ArrayList<>();
                        JSONArray nativeJson = ignoreClassesJson.optJSONArray("native");
                        if (nativeJson != null) {
                            for (int i = 0; i < nativeJson.length(); i++) {
                                native2.add(nativeJson.getString(i));
                            }
                        }
                        classesMap.put("native", native2);

                        ArrayList<String> web = new ArrayList<>();
                        JSONArray webJson = ignoreClassesJson.optJSONArray("web");
                        if (webJson != null) {
                            for (int i = 0; i < webJson.length(); i++) {
                                web.add(webJson.getString(i));
                            }
                        }
                        classesMap.put("web", web);

                        params.put("ignore_classes", classesMap);
                        break;

                    default:
                        // Stored unconverted, so nested values stay JSONObject or JSONArray
                        // instances.
                        params.put(param, paramsJson.get(param));
                        break;
                }
            }
        }

        ArrayList<Trigger> initialTriggers = new ArrayList<>();
        // jiny_initial_trigger is required, and each element is parsed by Trigger.fromJson in
        // array order.
        JSONArray triggers = jinyJson.getJSONArray("jiny_initial_trigger");
        for (int i = 0; i < triggers.length(); i++) {
            initialTriggers.add(Trigger.fromJson(triggers.getJSONObject(i)));
        }

        return new JinyConfig(flows, defaultSounds, languages, params, initialTriggers);
    }

    // Reorders the languages so that they follow the order of the supported locales.
    private static void sortLanguages(ArrayList<LocaleTexts> languages) {

        // With zero or one language there is nothing to reorder.
        if (languages == null || languages.size() <= 1) {
            return;
        }
        List<String> supportedLocales = GuideState.supportedLocales;
        // With fewer than two supported locales the parsed order is kept.
        if (supportedLocales == null || supportedLocales.isEmpty() || supportedLocales.size() == 1) {
            return;
        } else if (supportedLocales.size() == 2) {
            // With exactly two supported locales, only positions 0 and 1 are swapped, and only
            // when the entry at 0 is not the first locale. Example: supported [en, hi], languages
            // [hi, en, ta] gives [en, hi, ta].
            final String firstLang = supportedLocales.get(0);

            if (!languages.get(0).getLocaleId().equals(firstLang)) {
                Collections.swap(languages, 0, 1);
            }
        } else {
            // With three or more supported locales, only the first three are used for ordering.
            // Matching entries are pulled out of the list and put back at the front. Languages
            // that match none of the three keep their relative order after them.
            final String firstLang = supportedLocales.get(0);
            final String secondLang = supportedLocales.get(1);
            final String thirdLang = supportedLocales.get(2);

            LocaleTexts first = null;
            LocaleTexts second = null;
            LocaleTexts third = null;

            Iterator<LocaleTexts> iter = languages.iterator();
            LocaleTexts localeTexts;
            // Removal goes through the iterator so the list can shrink during the loop without a
            // ConcurrentModificationException.
            while (iter.hasNext()) {
                localeTexts = iter.next();

                if (localeTexts.getLocaleId().equals(firstLang)) {
                    first = localeTexts;
                    iter.remove();
                } else if (localeTexts.getLocaleId().equals(secondLang)) {
                    second = localeTexts;
                    iter.remove();
                } else if (localeTexts.getLocaleId().equals(thirdLang)) {
                    third = localeTexts;
                    iter.remove();
                }
            }


            // When the first two supported locales are equal, the second-locale test can never
            // match because the first test is checked first. In that case only first and third can
            // have been found.
            if (firstLang.equals(secondLang)) {

                if (first != null && third != null) {
                    languages.add(0, first);
                    languages.add(1, first);
                    languages.add(2, third);
                } else {
                    // Each found entry is inserted at index 0, third before first, so first ends
                    // up ahead of third. Example: [ta, fr, en] with supported [en, en, ta] becomes
                    // [fr], then [ta, fr], then [en, ta, fr].
                    if (third != null) {
                        languages.add(0, third);
                    }
                    if (first != null) {
                        languages.add(0, first);
                    }
                }
            } else {
                if (first != null && second != null && third != null) {
                    languages.add(0, first);
                    languages.add(1, second);
                    languages.add(2, third);
                } else {
                    // Inserting the found entries at index 0 in reverse order (third, second,
                    // first) keeps them in supported order even when some are missing. Example:
                    // supported [en, hi, ta] and languages [ta, fr, en] give [fr], then [ta, fr],
                    // then [en, ta, fr].
                    if (third != null) {
                        languages.add(0, third);
                    }
                    if (second != null) {
                        languages.add(0, second);
                    }
                    if (first != null) {
                        languages.add(0, first);
                    }
                }
            }
        }
    }

    public List<Flow> getFlows() {
        return flows;
    }

    public Map<String, Map<String, Translation>> getDefaultSounds() {
        return defaultSounds;
    }

    public List<LocaleTexts> getLanguages() {
        return languages;
    }

    /**
     * The map returned is the same one built in fromJson, including the typed values for the four
     * converted keys.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public List<Trigger> getInitialTriggers() {
        return initialTriggers;
    }
}
