/*
 * Carries user profile and location fields for analytics and converts them to and from a flat
 * JSONObject keyed by the constants below. Callers fill an instance through the nested Builder or
 * the setters. build(AnalyticsDetails) writes only the fields that hold a value, and
 * build(JSONObject) reads every key back. Extras travel as a nested JSON object of string pairs.
 */
package com.teldalor.android;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.teldalor.android.utils.AppUtils;

public class AnalyticsDetails {
    /**
     * Both build methods use these keys, so renaming one changes the JSON written and the JSON
     * read alike.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_AGE = "user_age";
    public static final String GENDER = "gender";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String COUNTRY = "country";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String EXTRAS = "extras";

    private String userId;
    private String userName;
    private String userEmail;
    private String userAge;
    private String gender;
    private String city;
    private String state;
    private String country;
    /**
     * Boxed so that null can mark an absent coordinate, which build(AnalyticsDetails) then leaves
     * out.
     */
    private Double latitude;
    private Double longitude;
    private Map<String, String> extras;

    /**
     * Used only by Builder.build(); the extras map is stored as given, as the same reference.
     */
    private AnalyticsDetails(String userId, String userName, String userEmail, String userAge,
                             String gender, String city, String state, String country,
                             Double latitude, Double longitude, Map<String, String> extras){
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userAge = userAge;
        this.gender = gender;
        this.city = city;
        this.state = state;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.extras = extras;
    }

    /**
     * Used by build(JSONObject), which fills each field afterwards through the setters.
     */
    private AnalyticsDetails(){}

    /**
     * Leaves out each string that is null or empty, each null coordinate, and extras that are null
     * or empty. For example, userId "u1", city "" and latitude 12.5 give
     * {"user_id":"u1","latitude":12.5}. Extras become a nested JSONObject built from the map. The
     * argument must not be null, because its fields are read directly.
     */
    public static JSONObject build(AnalyticsDetails analyticsDetails) throws JSONException {
        JSONObject object = new JSONObject();
        if(analyticsDetails.userId != null && !analyticsDetails.userId.isEmpty())
            object.put(USER_ID, analyticsDetails.userId);
        if(analyticsDetails.userName != null && !analyticsDetails.userName.isEmpty())
            object.put(USER_NAME, analyticsDetails.userName);
        if(analyticsDetails.userEmail != null && !analyticsDetails.userEmail.isEmpty())
            object.put(USER_EMAIL, analyticsDetails.userEmail);
        if(analyticsDetails.userAge != null && !analyticsDetails.userAge.isEmpty())
            object.put(USER_AGE, analyticsDetails.userAge);
        if(analyticsDetails.gender != null && !analyticsDetails.gender.isEmpty())
            object.put(GENDER, analyticsDetails.gender);
        if(analyticsDetails.city != null && !analyticsDetails.city.isEmpty())
            object.put(CITY, analyticsDetails.city);
        if(analyticsDetails.state != null && !analyticsDetails.state.isEmpty())
            object.put(STATE, analyticsDetails.state);
        if(analyticsDetails.country != null && !analyticsDetails.country.isEmpty())
            object.put(COUNTRY, analyticsDetails.country);
        if(analyticsDetails.latitude != null)
            object.put(LATITUDE, analyticsDetails.latitude);
        if(analyticsDetails.longitude != null)
            object.put(LONGITUDE, analyticsDetails.longitude);
        if(analyticsDetails.extras != null && !analyticsDetails.extras.isEmpty())
            object.put(EXTRAS, new JSONObject(analyticsDetails.extras));
        return object;
    }

    /**
     * A null object gives null. optString returns an empty string for a missing key, so absent
     * string fields come back as "" rather than null. Because build(AnalyticsDetails) skips empty
     * strings, a round trip still drops them.
     */
    public static AnalyticsDetails build(JSONObject object) throws JSONException {
        if(object == null)
            return null;
        AnalyticsDetails analyticsDetails = new AnalyticsDetails();
        String userId = object.optString(USER_ID);
        String userName = object.optString(USER_NAME);
        String userEmail = object.optString(USER_EMAIL);
        String userAge = object.optString(USER_AGE);
        String gender = object.optString(GENDER);
        String city = object.optString(CITY);
        String state = object.optString(STATE);
        String country = object.optString(COUNTRY);
        // A missing key stays null: optDouble would yield NaN, which build(AnalyticsDetails) cannot write.
        Double latitude = object.has(LATITUDE) ? object.optDouble(LATITUDE) : null;
        Double longitude = object.has(LONGITUDE) ? object.optDouble(LONGITUDE) : null;
        // optJSONObject yields null when the key is missing or does not hold an object, and in
        // that case extras stays null.
        JSONObject extrasObject = object.optJSONObject(EXTRAS);
        Map<String, String> extras = null;
        if(extrasObject != null)
            extras = AppUtils.jsonToMap(extrasObject);

        analyticsDetails.setUserId(userId);
        analyticsDetails.setUserName(userName);
        analyticsDetails.setUserEmail(userEmail);
        analyticsDetails.setUserAge(userAge);
        analyticsDetails.setGender(gender);
        analyticsDetails.setCity(city);
        analyticsDetails.setState(state);
        analyticsDetails.setCountry(country);
        analyticsDetails.setLatitude(latitude);
        analyticsDetails.setLongitude(longitude);
        analyticsDetails.setExtras(extras);

        return analyticsDetails;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserAge() {
        return userAge;
    }

    public String getGender() {
        return gender;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Returns the stored map itself, so changes made through it alter what a later
     * build(AnalyticsDetails) writes.
     */
    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Setters accept null and empty values, and build(AnalyticsDetails) treats both as absent.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserAge(String userAge) {
        this.userAge = userAge;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    /**
     * Collects values with chained setters. Any field never set stays null and is left out when
     * the result is serialized.
     */
    public static class Builder {

        private String userId;
        private String userName;
        private String userEmail;
        private String userAge;
        private String gender;
        private String city;
        private String state;
        private String country;
        private Double latitude;
        private Double longitude;
        private Map<String, String> extras;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setUserEmail(String userEmail) {
            this.userEmail = userEmail;
            return this;
        }

        public Builder setUserAge(String userAge) {
            this.userAge = userAge;
            return this;
        }

        public Builder setGender(String gender) {
            this.gender = gender;
            return this;
        }

        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so one Builder can produce
         * several objects, all sharing the same extras map reference.
         */
        public AnalyticsDetails build() {
            return new AnalyticsDetails(
                    userId, userName, userEmail, userAge, gender, city, state, country, latitude, longitude, extras
            );
        }
    }
}
