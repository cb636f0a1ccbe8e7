/*
 * Represents one translation entry with a source URL, locale, version, update time, name and text,
 * and moves it between JSON and Android Parcels. fromJson and toJson use the same key names, so an
 * entry written by toJsonArray can be read back with fromJson as long as url and version are set.
 * The Parcel constructor and writeToParcel must keep the same field order, because a Parcel is
 * read back strictly in the sequence it was written.
 */
package com.teldalor.android.data.models.translations;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Translation implements Parcelable {
    String url, locale;
    Integer version;
    String updatedAt, name, text;

    public Translation(String url, String locale, Integer version, String updatedAt, String name, String text) {
        this.url = url;
        this.locale = locale;
        this.version = version;
        this.updatedAt = updatedAt;
        this.name = name;
        this.text = text;
    }

    private static JSONObject toJson(Translation translation) throws JSONException {
        JSONObject translationInfo = new JSONObject();
        translationInfo.put("url", translation.url);
        translationInfo.put("locale", translation.locale);
        translationInfo.put("version", translation.version);
        translationInfo.put("updated_at", translation.updatedAt);
        translationInfo.put("name", translation.name);
        translationInfo.put("text", translation.text);
        return translationInfo;
    }

    /**
     * A null list gives an empty array. If an element fails to convert, the exception is printed
     * and the returned array holds only the elements converted before it.
     */
    public static JSONArray toJsonArray(List<Translation> translations) {
        JSONArray array = new JSONArray();
        if (translations == null)
            return array;
        try {
            for (Translation t : translations)
                array.put(Translation.toJson(t));
            return array;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * url and version are required and throw JSONException when missing, while locale, updated_at
     * and name become null when absent.
     */
    public static Translation fromJson(JSONObject translationJson) throws JSONException {
        String url = translationJson.getString("url");
        String locale = translationJson.optString("locale", null);
        Integer version = translationJson.getInt("version");
        String updatedAt = translationJson.optString("updated_at", null);
        String name = translationJson.optString("name", null);
        String text = null;
        // isNull is true both for a missing key and for an explicit JSON null, so text stays null
        // in both cases.
        if(!translationJson.isNull("text")){
            text = translationJson.getString("text");
        }
        return new Translation(url, locale, version, updatedAt, name, text);
    }

    protected Translation(Parcel in) {
        url = in.readString();
        locale = in.readString();
        // version uses readValue and writeValue rather than an int read, so a null version
        // survives the round trip.
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        updatedAt = in.readString();
        name = in.readString();
        text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(locale);
        dest.writeValue(version);
        dest.writeString(updatedAt);
        dest.writeString(name);
        dest.writeString(text);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Translation> CREATOR = new Parcelable.Creator<Translation>() {
        @Override
        public Translation createFromParcel(Parcel in) {
            return new Translation(in);
        }

        @Override
        public Translation[] newArray(int size) {
            return new Translation[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public Integer getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setName(String name) {
        this.name = name;
    }
}
