/*
 * Immutable region and unique id plus a mutable extras map, built by Builder and passed unchanged
 * into SdkCore.
 */
package com.teldalor.android;

import java.util.Map;

public class Params {
    public final String region;
    public final String uniqueId;
    /**
     * Not final, unlike the other two fields, and stored by reference from the builder.
     */
    public Map<String, String> extras;

    private Params(String region, String uniqueId, Map<String, String> extras) {
        this.region = region;
        this.uniqueId = uniqueId;
        this.extras = extras;
    }


    public static class Builder {

        private String region;
        private String uniqueId;
        private Map<String, String> extras;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Any field never set is passed as null; nothing is checked here.
         */
        public Params build() {
            return new Params(this.region, this.uniqueId, this.extras);
        }
    }
}
