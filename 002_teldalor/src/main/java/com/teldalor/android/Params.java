/*
 * Holds an optional city and extras map that callers build and hand to JinySDK setup or setParams.
 */
package com.teldalor.android;

import java.util.Map;

public class Params {

    public final String city;

    public Map<String, String> extras;

    private Params(String city, Map<String, String> extras){
        this.city = city;
        this.extras = extras;
    }

    /**
     * True only when city is null or empty and extras is null or empty; for example, city "" with
     * an empty map counts as no data.
     */
    boolean hasNoData(){
        if(city != null && !city.isEmpty())
            return false;
        if(extras != null && !extras.isEmpty())
            return false;
        return true;
    }

    public static class Builder{
        private String city;
        private Map<String, String> extras;

        public Builder setCity(String city){
            this.city = city;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Params build(){
            return new Params(city, extras);
        }
    }
}
