/*
 * Carries an optional city and a map of string extras, assembled through the nested Builder;
 * fields left unset on the builder stay null. city is final, but extras stays public and can be
 * reassigned after building.
 */
package com.teldalor.androidx;

import java.util.Map;

public class Params {
    public final String city;
    public Map<String, String> extras;

    private Params(String city, Map<String, String> extras) {
        this.city = city;
        this.extras = extras;
    }

    public static class Builder {
        private String city;
        private Map<String, String> extras;

        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Params build() {
            return new Params(city, extras);
        }
    }

}
