/*
 * Holds a downloadable localized resource described by URL, locale, version, update time, name and
 * text, and can travel between Android components as a Parcelable. fromJson builds it from server
 * JSON, writeToParcel flattens it, and the protected Parcel constructor, reached through CREATOR,
 * rebuilds it. The write and read sides must keep the same field order (url, locale, version,
 * updatedAt, name, text), or values land in the wrong fields.
 */
package com.teldalor.android.data.models.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedResource implements Parcelable {

    String url;
    String locale;
    Integer version;
    String updatedAt;
    String name;
    String text;
    public static final Parcelable.Creator<LocalizedResource> CREATOR = new Parcelable.Creator<LocalizedResource>() {
        public LocalizedResource createFromParcel(Parcel source) {
            return new LocalizedResource(source);
        }

        public LocalizedResource[] newArray(int size) {
            return new LocalizedResource[size];
        }
    };

    public LocalizedResource(String url, String locale, Integer version, String updatedAt, String name, String text) {
        this.url = url;
        this.locale = locale;
        this.version = version;
        this.updatedAt = updatedAt;
        this.name = name;
        this.text = text;
    }

    public static LocalizedResource fromJson(JSONObject object) throws JSONException {
        // url and version are required and throw JSONException when absent; locale, updated_at and
        // name fall back to null.
        String url = object.getString("url");
        String locale = object.optString("locale", null);
        Integer version = object.getInt("version");
        String updatedAt = object.optString("updated_at", null);
        String name = object.optString("name", null);
        String text = null;
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves text null.
        if (!object.isNull("text")) {
            text = object.getString("text");
        }
        return new LocalizedResource(url, locale, version, updatedAt, name, text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.locale);
        // writeValue is used for the Integer so that a null version survives the round trip;
        // readValue in the Parcel constructor restores it.
        dest.writeValue(this.version);
        dest.writeString(this.updatedAt);
        dest.writeString(this.name);
        dest.writeString(this.text);
    }

    protected LocalizedResource(Parcel in) {
        this.url = in.readString();
        this.locale = in.readString();
        this.version = (Integer) in.readValue(Integer.class.getClassLoader());
        this.updatedAt = in.readString();
        this.name = in.readString();
        this.text = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public Integer getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setName(String name) {
        this.name = name;
    }
}
