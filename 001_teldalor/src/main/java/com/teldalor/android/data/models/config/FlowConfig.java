/*
 * Parses the top-level configuration JSON into flows, a two-level map of default sounds, an
 * ordered language list, a params map and the initial triggers. Language order depends on shared
 * static state: the region from SdkCore's params and the per-region code lists in
 * FlowConfigManager.stateLanguages. Both must be available before fromJson runs. Params with four
 * known keys are turned into typed collections, while every other param is stored as its raw JSON
 * value. The resulting object only exposes what was parsed.
 */
package com.teldalor.android.data.models.config;

import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.FrequencyRule;
import com.teldalor.android.data.models.TriggerRule;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.Language;
import com.teldalor.android.data.models.sounds.LocalizedResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowConfig {
    List<Flow> flows;
    Map<String, Map<String, LocalizedResource>> defaultSounds;
    List<Language> languages;

    Map<String, Object> params;

    List<Trigger> initialTriggers;

    private FlowConfig(List<Flow> flows, Map<String, Map<String, LocalizedResource>> defaultSounds, List<Language> languages, Map<String, Object> params, List<Trigger> initialTriggers) {
        this.flows = flows;
        this.defaultSounds = defaultSounds;
        this.languages = languages;
        this.params = params;
        this.initialTriggers = initialTriggers;
    }

    public static FlowConfig fromJson(JSONObject json) throws JSONException {
        List<Flow> flows = new ArrayList<>();
        JSONArray jsonArray;
        // This is the only section read with optJSONArray, so a missing "jiny_flows" gives an
        // empty flow list instead of an exception.
        jsonArray = json.optJSONArray("jiny_flows");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                flows.add(Flow.fromJson(jsonArray.getJSONObject(i)));
            }
        }

        Map<String, Map<String, LocalizedResource>> defaultSounds = new HashMap<>();
        // Required. Each outer key maps to an inner object, and each inner key maps to one
        // LocalizedResource. A malformed entry at either level aborts the whole parse.
        JSONObject jsonObject = json.getJSONObject("jiny_default_sounds");
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Map<String, LocalizedResource> value = new HashMap<>();
            JSONObject jsonObject1 = jsonObject.getJSONObject(key);

            Iterator<String> keys1 = jsonObject1.keys();
            while (keys1.hasNext()) {
                String key2 = keys1.next();
                value.put(key2, LocalizedResource.fromJson(jsonObject1.getJSONObject(key2)));
            }
            defaultSounds.put(key, value);
        }

        ArrayList<Language> languages = new ArrayList<>();

        // getJSONArray throws JSONException when "jiny_languages" is absent, so the languages
        // section is required.
        jsonArray = json.getJSONArray("jiny_languages");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                languages.add(Language.fromJson(jsonArray.getJSONObject(i)));
            }
        }

        // Reorders the list in place before it is stored. The stored order therefore reflects the
        // region at parse time.
        orderLanguages(SdkCore.getInstance().getParams().region, languages);

        Map<String, Object> params = new HashMap<>();

        // Optional. When "jiny_params" is missing, params stays an empty map.
        jsonObject = json.optJSONObject("jiny_params");
        if (jsonObject != null) {

            Iterator<String> keys1 = jsonObject.keys();
            while (keys1.hasNext()) {
                String key = keys1.next();
                JSONObject jsonObject1;
                JSONArray jsonArray1;
                // Only these four keys get typed values. Any other key keeps whatever org.json
                // returned (String, Number, Boolean, JSONObject, JSONArray and so on), so readers
                // must cast per key.
                switch(key) {
                    case "ignore_classes":
                        jsonObject1 = jsonObject.getJSONObject(key);
                        if(jsonObject1 == null)
                            continue;

                        // The stored map always holds both a "native" and a "web" list. A list is
                        // empty when its array is absent.
                        Map<String, List<String>> list = new HashMap<>();
                        List<String> ignoreNativeClasses = new ArrayList<>();
                        jsonArray1 = jsonObject1.optJSONArray("native");
                        if(jsonArray1 != null) {
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                ignoreNativeClasses.add(jsonArray1.getString(i));
                            }
                        }
                        list.put("native", ignoreNativeClasses);
                        List<String> ignoreWebClasses = new ArrayList<>();
                        jsonArray1 = jsonObject1.optJSONArray("web");
                        if(jsonArray1 != null) {
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                ignoreWebClasses.add(jsonArray1.getString(i));
                            }
                        }
                        list.put("web", ignoreWebClasses);
                        params.put(key, list);
                        break;

                    case "frequency_map":
                        jsonObject1 = jsonObject.getJSONObject(key);
                        if(jsonObject1 == null)
                            continue;

                        // Both "trigger_list" and "flow_list" are always present in the stored
                        // map, each empty when its array is missing.
                        Map<String, List<FrequencyRule>> list2 = new HashMap<>();
                        jsonArray1 = jsonObject1.optJSONArray("trigger_list");

                        List<FrequencyRule> triList = new ArrayList<>();
                        if(jsonArray1 != null) {
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                triList.add(FrequencyRule.fromJson(jsonArray1.getJSONObject(i)));
                            }
                        }
                        list2.put("trigger_list", triList);
                        jsonArray1 = jsonObject1.optJSONArray("flow_list");

                        List<FrequencyRule> flowList = new ArrayList<>();
                        if(jsonArray1 != null) {
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                flowList.add(FrequencyRule.fromJson(jsonArray1.getJSONObject(i)));
                            }
                        }
                        list2.put("flow_list", flowList);

                        params.put(key, list2);
                        break;

                    case "ignore_element_info_list":
                        jsonArray1 = jsonObject.getJSONArray(key);
                        if(jsonArray1 == null)
                            continue;

                        // The TriggerRule entries keep the order of the JSON array.
                        List<TriggerRule> ignoreList = new ArrayList<>();
                        for (int i = 0; i < jsonArray1.length(); i++) {
                           ignoreList.add(TriggerRule.fromJson(jsonArray1.getJSONObject(i)));
                        }
                        params.put(key, ignoreList);
                        break;

                    case "experiment_info":
                        jsonObject1 = jsonObject.getJSONObject(key);
                        // Stored as a flat map from each key to its value read with getString.
                        Map<String, String> info = new HashMap<>();
                        Iterator<String> it = jsonObject1.keys();
                        while (it.hasNext()) {
                            String key2 = it.next();
                            info.put(key2, jsonObject1.getString(key2));
                        }
                        params.put(key, info);
                        break;

                    default:
                        params.put(key, jsonObject.get(key));
                }
            }
        }

        List<Trigger> initTriVal = new ArrayList<>();
        // Required. A missing "jiny_initial_trigger" throws, and the triggers keep the array
        // order.
        jsonArray = json.getJSONArray("jiny_initial_trigger");
        for (int i = 0; i < jsonArray.length(); i++) {
            initTriVal.add(Trigger.fromJson(jsonArray.getJSONObject(i)));
        }

        return new FlowConfig(flows, defaultSounds, languages, params, initTriVal);

    }

    // Moves the region's three languages to the front; without a region entry, "hin" (twice) and "ang" lead
    private static void orderLanguages(String region, ArrayList<Language> languages) {
        if(region != null && !region.isEmpty()) {
            // The region's list must hold at least three codes, because indexes 0 to 2 are read
            // unconditionally. If no list or an empty list is found, control falls through to the
            // hin/ang default.
            List<String> langugList = FlowConfigManager.stateLanguages.get(region);
            if(langugList != null && !langugList.isEmpty()) {
                String lang1 = langugList.get(0);
                String lang2 = langugList.get(1);
                String lang3 = langugList.get(2);
                Language l1 = null;
                Language l2 = null;
                Language l3 = null;
                // Each match is removed from the list. If two languages share a code, both are
                // removed but only the last one seen is kept for reinsertion. Because of the
                // else-if order, when lang1 equals lang2 every match is assigned to l1 and l2
                // stays null.
                Iterator<Language> li = languages.iterator();
                while (li.hasNext()) {
                    Language list = li.next();
                    if(list.getCode().equals(lang1)) {
                        l1 = list;
                        li.remove();
                    }
                    else if(list.getCode().equals(lang2)) {
                        l2 = list;
                        li.remove();
                    }
                    else if(list.getCode().equals(lang3)) {
                        l3 = list;
                        li.remove();
                    }
                }
                // This branch exists because l2 is never set when the first two codes are equal.
                // For example, with codes [a, a, b] and languages [b, c, a], the scan leaves [c]
                // with l1 = a and l3 = b, and the result is [a, a, b, c].
                if(lang1.equals(lang2)) {
                    // Partial match: the found languages go back to the front once each, l1 before
                    // l3. If only a was found, [a, c] results.
                    if(l1 == null || l3 == null) {
                        if(l3 != null) languages.add(0, l3);
                        if(l1 != null) languages.add(0, l1);
                        return;
                    }
                    // The same Language object occupies positions 0 and 1.
                    languages.add(0, l1);
                    languages.add(1, l1);
                    languages.add(2, l3);
                }
                else {
                    // Inserting at index 0 in reverse order leaves the found ones as l1, l2, l3.
                    // With l2 missing, the result is [l1, l3, …rest].
                    if(l1 == null || l2 == null || l3 == null) {
                        if(l3 != null) languages.add(0, l3);
                        if(l2 != null) languages.add(0, l2);
                        if(l1 != null) languages.add(0, l1);
                        return;
                    }
                    languages.add(0, l1);
                    languages.add(1, l2);
                    languages.add(2, l3);
                }
                // Returning here stops the hin/ang default from running after a region ordering
                // has been applied.
                return;
            }
        }

        Language hin = null;
        Language ang = null;
        Iterator<Language> li = languages.iterator();
        while (li.hasNext()) {
            Language language = li.next();
            if(language.getCode().equals("hin")) {
                hin = language;
                li.remove();
            }
            else if(language.getCode().equals("ang")) {
                ang = language;
                li.remove();
            }
        }
        // The leading layout is used only when both codes were found; otherwise a found one is put
        // back at the front. "hin" is placed twice, the same layout as a region whose first two
        // codes are equal.
        if(hin != null && ang != null) {
            languages.add(0, hin);
            languages.add(1, hin);
            languages.add(2, ang);
        }
        else {
            if(ang != null) languages.add(0, ang);
            if(hin != null) languages.add(0, hin);
        }
    }

    public List<Flow> getFlows() {
        return flows;
    }

    public Map<String, Map<String, LocalizedResource>> getDefaultSounds() {
        return defaultSounds;
    }

    /**
     * Returns the reordered list itself, which may contain one Language object twice.
     */
    public List<Language> getLanguages() {
        return languages;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public List<Trigger> getInitialTriggers() {
        return initialTriggers;
    }
}
