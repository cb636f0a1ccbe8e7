/*
 * Holds a user's profile, location and extra key-value data for analytics, and converts it to and
 * from a JSONObject. An instance comes from Builder, which passes every field to the private
 * constructor, or from build(JSONObject), which fills an empty instance through the public
 * setters. The two build methods are not symmetric. Writing leaves out null or empty strings, null
 * coordinates and a null or empty extras map. Reading turns each missing string key into "", and
 * writing that instance back leaves those keys out again.
 */
package com.teldalor.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDetails {

    /**
     * These key constants are shared by both build directions, so changing a value changes the
     * JSON written and the JSON read back.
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
     * Boxed so that null can mean "no coordinate", which build(AnalyticsDetails) then leaves out.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Written as a nested JSON object whose values are strings, and read back the same way by
     * jsonObjectToMap.
     */
    private Map<String, String> extras;

    /**
     * Only build(JSONObject) uses this constructor, and it then sets every field through the
     * setters.
     */
    private AnalyticsDetails() {
    }

    /**
     * Only Builder.build calls this constructor; the extras map is kept by reference, not copied.
     */
    private AnalyticsDetails(String userId, String userName, String userEmail, String userAge, String gender, String city, String state, String country, Double latitude, Double longitude, Map<String, String> extras) {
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
     * Each string field is written only when it is non-null and non-empty, so userId "" and city
     * "Pune" give {"city":"Pune"}; a null argument fails with a NullPointerException on the first
     * field read.
     */
    public static JSONObject build(AnalyticsDetails analyticsDetails) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (analyticsDetails.userId != null && !analyticsDetails.userId.isEmpty()) {
            jsonObject.put(USER_ID, analyticsDetails.userId);
        }
        if (analyticsDetails.userName != null && !analyticsDetails.userName.isEmpty()) {
            jsonObject.put(USER_NAME, analyticsDetails.userName);
        }
        if (analyticsDetails.userEmail != null && !analyticsDetails.userEmail.isEmpty()) {
            jsonObject.put(USER_EMAIL, analyticsDetails.userEmail);
        }
        if (analyticsDetails.userAge != null && !analyticsDetails.userAge.isEmpty()) {
            jsonObject.put(USER_AGE, analyticsDetails.userAge);
        }
        if (analyticsDetails.gender != null && !analyticsDetails.gender.isEmpty()) {
            jsonObject.put(GENDER, analyticsDetails.gender);
        }
        if (analyticsDetails.city != null && !analyticsDetails.city.isEmpty()) {
            jsonObject.put(CITY, analyticsDetails.city);
        }
        if (analyticsDetails.state != null && !analyticsDetails.state.isEmpty()) {
            jsonObject.put(STATE, analyticsDetails.state);
        }
        if (analyticsDetails.country != null && !analyticsDetails.country.isEmpty()) {
            jsonObject.put(COUNTRY, analyticsDetails.country);
        }
        if (analyticsDetails.latitude != null) {
            jsonObject.put(LATITUDE, analyticsDetails.latitude);
        }
        if (analyticsDetails.longitude != null) {
            jsonObject.put(LONGITUDE, analyticsDetails.longitude);
        }
        // The size check keeps an empty map from producing an "extras":{} entry, and new
        // JSONObject(map) stores each entry as a string value.
        if (analyticsDetails.extras != null && !analyticsDetails.extras.isEmpty()) {
            jsonObject.put(EXTRAS, new JSONObject(analyticsDetails.extras));
        }
        return jsonObject;
    }

    /**
     * Missing string keys do not come back as null: optString gives "". Missing coordinates come
     * back as null. A null argument returns null.
     */
    public static AnalyticsDetails build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;
        AnalyticsDetails analyticsDetails = new AnalyticsDetails();
        String userId = jsonObject.optString(USER_ID);
        String userName = jsonObject.optString(USER_NAME);
        String userEmail = jsonObject.optString(USER_EMAIL);
        String userAge = jsonObject.optString(USER_AGE);
        String gender = jsonObject.optString(GENDER);
        String city = jsonObject.optString(CITY);
        String state = jsonObject.optString(STATE);
        String country = jsonObject.optString(COUNTRY);
        // A missing or null key leaves latitude and longitude null; optDouble returns NaN for a
        // non-numeric value.
        Double latitude = jsonObject.isNull(LATITUDE) ? null : jsonObject.optDouble(LATITUDE);
        Double longitude = jsonObject.isNull(LONGITUDE) ? null : jsonObject.optDouble(LONGITUDE);
        // This stays null when "extras" is missing or is not a JSON object, because optJSONObject
        // then returns null.
        Map<String, String> extrasMap = null;
        JSONObject extrasJson = jsonObject.optJSONObject(EXTRAS);
        if (extrasJson != null) {
            extrasMap = jsonObjectToMap(extrasJson);
        }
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
        analyticsDetails.setExtras(extrasMap);
        return analyticsDetails;
    }

    /**
     * Copies each key of the object with getString, so any JSONException from a value is thrown on
     * through build(JSONObject); the null check never fires from build, which only calls this with
     * a non-null object.
     */
    private static Map<String, String> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * Every field starts as null, so build() works with any subset of setters called, and a field
     * never set is simply left out when written as JSON.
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
         * Each call makes a new instance, but repeated calls hand the same extras map reference to
         * every instance built.
         */
        public AnalyticsDetails build() {
            return new AnalyticsDetails(this.userId, this.userName, this.userEmail, this.userAge, this.gender, this.city, this.state, this.country, this.latitude, this.longitude, this.extras);
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public String getUserAge() {
        return this.userAge;
    }

    public String getGender() {
        return this.gender;
    }

    public String getCity() {
        return this.city;
    }

    public String getState() {
        return this.state;
    }

    public String getCountry() {
        return this.country;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public Map<String, String> getExtras() {
        return this.extras;
    }

    /**
     * These setters let build(JSONObject) fill the instance made by the no-arg constructor; each
     * replaces its field with no check.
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

}
