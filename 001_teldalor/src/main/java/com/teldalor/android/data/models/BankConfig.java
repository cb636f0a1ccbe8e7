/*
 * Builds bank settings from JSON: an enabled flag, plus a map of bank entries keyed by their JSON
 * keys and parsed one at a time with NamedItem.fromJson. The ids of the entries that parse are
 * also joined into one comma-separated string.
 */
package com.teldalor.android.data.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BankConfig {
    private Map<String, NamedItem> banksMap;
    private boolean enabled;
    private String bankNames;

    public BankConfig(boolean enabled, Map<String, NamedItem>  banksMap, String bankNames) {
        this.enabled = enabled;
        this.banksMap = banksMap;
        this.bankNames = bankNames;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, NamedItem> getBanksMap() {
        return banksMap;
    }

    public static BankConfig fromJson(JSONObject json) throws JSONException {
        JSONObject banksJson=null;
        // optBoolean gives false when "enabled" is missing or is not a boolean.
        boolean enabled = json.optBoolean("enabled");
        List<String> banks = new ArrayList<>();
        // Unlike the flag, the bank map is required: a missing or non-object value throws
        // JSONException out of fromJson.
        banksJson = json.getJSONObject("banks_map");
        Map<String, NamedItem> items = new HashMap<>();
        Iterator<String> keys = banksJson.keys();
        while (keys.hasNext()){
            String key = keys.next();
            try {
                NamedItem bank = NamedItem.fromJson(banksJson.getJSONObject(key));
                String bankName = bank.getId();
                if(bankName != null)
                    banks.add(bankName);
                items.put(key, bank);

            }catch (JSONException e){
                // A malformed entry is dropped here and the loop moves on, so one bad bank does
                // not fail the whole config.
                e.printStackTrace();
            }
        }

        String bankNames = null;
        if(!banks.isEmpty()) {
            // Ids follow key iteration order, so ids "a" and "b" give "a,b". With no parsed banks
            // the string stays null rather than empty.
            bankNames = TextUtils.join(",", banks);
        }
        return new BankConfig(enabled, items, bankNames);
    }
}
