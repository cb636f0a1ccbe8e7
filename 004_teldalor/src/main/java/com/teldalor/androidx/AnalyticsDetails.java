/*
 * Holds a user's profile and location details and converts them to and from org.json objects.
 * Callers assemble an instance through the nested Builder. build(AnalyticsDetails) writes only
 * non-empty strings and non-null coordinates and extras under the key constants. build(JSONObject)
 * reads the same keys back through the private no-arg constructor and the setters. Missing JSON
 * strings come back as empty strings, so a round trip keeps the keys that had content and drops
 * the rest.
 */
package com.teldalor.androidx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to give the user analytics detail to Jiny
 */

public class AnalyticsDetails {
    /**
     * Each string field may be null or empty; build(AnalyticsDetails) treats both cases alike and
     * leaves the key out.
     */
    private String userId;
    private String userName;
    private String userEmail;
    private String userAge;
    private String gender;
    private String city;
    private String state;
    private String country;
    /**
     * The coordinates are boxed so an absent one is null rather than 0.0; build(AnalyticsDetails)
     * writes a coordinate only when it is non-null.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Free-form string pairs, written as a nested JSON object under EXTRAS and read back from it.
     */
    private Map<String, String> extras;

    /**
     * Both build methods use these key names, so changing one alters the written JSON and what is
     * read back in the same way.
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


    /**
     * Called only by Builder.build. It stores the extras map as the same reference the builder
     * holds, so later changes to the caller's map show in this object.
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
     * This is used to build the JSON object from the analytics details provided by the user
     *
     * @param analyticsDetails The object containing analytics details provided by the user
     * @return JSONObject of key-value pairs containing the non-empty user analytics details
     * @throws JSONException
     */
    public static JSONObject build(AnalyticsDetails analyticsDetails) throws JSONException {
        // Keys are added one by one, so the result holds only the fields that pass their check; a
        // details object with nothing set yields an empty JSONObject.
        JSONObject jsonObject = new JSONObject();

        // The null check must come first, since isEmpty on a null string would throw
        // NullPointerException. For example, userId "" or null adds nothing, while userId "u1"
        // adds user_id: "u1".
        if (analyticsDetails.userId != null && !analyticsDetails.userId.isEmpty())
            jsonObject.put(USER_ID, analyticsDetails.userId);
        if (analyticsDetails.userName != null && !analyticsDetails.userName.isEmpty())
            jsonObject.put(USER_NAME, analyticsDetails.userName);
        if (analyticsDetails.userEmail != null && !analyticsDetails.userEmail.isEmpty())
            jsonObject.put(USER_EMAIL, analyticsDetails.userEmail);
        if (analyticsDetails.userAge != null && !analyticsDetails.userAge.isEmpty())
            jsonObject.put(USER_AGE, analyticsDetails.userAge);
        if (analyticsDetails.gender != null && !analyticsDetails.gender.isEmpty())
            jsonObject.put(GENDER, analyticsDetails.gender);
        if (analyticsDetails.city != null && !analyticsDetails.city.isEmpty())
            jsonObject.put(CITY, analyticsDetails.city);
        if (analyticsDetails.state != null && !analyticsDetails.state.isEmpty())
            jsonObject.put(STATE, analyticsDetails.state);
        if (analyticsDetails.country != null && !analyticsDetails.country.isEmpty())
            jsonObject.put(COUNTRY, analyticsDetails.country);
        // Coordinates get no emptiness check, so 0.0 is still written. A NaN or infinite value set
        // through setLatitude makes org.json's put throw JSONException.
        if (analyticsDetails.latitude != null)
            jsonObject.put(LATITUDE, analyticsDetails.latitude);
        if (analyticsDetails.longitude != null)
            jsonObject.put(LONGITUDE, analyticsDetails.longitude);
        // An empty extras map is also left out, so extras {} produces no extras key at all.
        if (analyticsDetails.extras != null && !analyticsDetails.extras.isEmpty()) {
            // The map's entries become the members of a nested object; for example, {plan=gold}
            // becomes extras: {"plan":"gold"}.
            JSONObject extras = new JSONObject(analyticsDetails.extras);
            jsonObject.put(EXTRAS, extras);
        }

        return jsonObject;
    }

    /**
     * This is used to build the analytics details object from a jsonObject
     *
     * @param jsonObject the analytics details as JSON
     * @return AnalyticsDetails object, or null if jsonObject is null
     */
    public static AnalyticsDetails build(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;

        // Starts from the private no-arg constructor, with every field null, and fills every field
        // through the setters below.
        AnalyticsDetails analyticsDetails = new AnalyticsDetails();
        // optString yields an empty string for an absent key, so string fields read from JSON are
        // "" rather than null; build(AnalyticsDetails) then skips them again.
        String userId = jsonObject.optString(USER_ID);
        String userName = jsonObject.optString(USER_NAME);
        String userEmail = jsonObject.optString(USER_EMAIL);
        String userAge = jsonObject.optString(USER_AGE);
        String gender = jsonObject.optString(GENDER);
        String city = jsonObject.optString(CITY);
        String state = jsonObject.optString(STATE);
        String country = jsonObject.optString(COUNTRY);
        // optDouble gives NaN when the key is missing or not numeric, so NaN is turned into null
        // here.
        Double latitude = jsonObject.optDouble(LATITUDE);
        if (latitude.isNaN())
            latitude = null;
        Double longitude = jsonObject.optDouble(LONGITUDE);
        if (longitude.isNaN())
            longitude = null;
        // optJSONObject gives null when the key is missing or holds a non-object value, so in
        // those cases extras stays null rather than becoming an empty map.
        JSONObject obj_extras = jsonObject.optJSONObject(EXTRAS);
        Map<String, String> extras = null;
        if (obj_extras != null)
            extras = jsonObjectToMap(obj_extras);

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


    /**
     * Copies every member of the object into a new HashMap, reading each value with getString; a
     * JSONException from any member propagates out of build(JSONObject).
     */
    private static Map<String, String> jsonObjectToMap(JSONObject jsonObject) throws JSONException {

        Map<String, String> map = new HashMap();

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
     * Called only from build(JSONObject), which then fills the fields through the setters.
     */
    private AnalyticsDetails() {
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

    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * These setters let build(JSONObject) fill an instance after construction. They store values
     * as given, without the emptiness checks that build(AnalyticsDetails) applies when writing
     * JSON.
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
     * Collects the same eleven fields through chained setters; any field never set stays null and
     * is then omitted by build(AnalyticsDetails).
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

        //building the AnalyticsDetails object and returning it
        public AnalyticsDetails build() {
            // Each call creates a new AnalyticsDetails from the current builder values, so one
            // builder can produce several objects. All of them share the same extras map
            // reference.
            return new AnalyticsDetails(userId, userName, userEmail, userAge, gender, city, state, country, latitude, longitude, extras);
        }
    }
}
