/*
 * Looks up the device's advertising ID on a background thread through Google Play services. Every
 * lookup failure is caught and logged, so the background step then yields null. On the main
 * thread, only a non-empty ID is written to both the preferences and the settings held by Jiny,
 * and the optional callback fires afterwards. Call setCallback before execute so the callback is
 * already set when the result arrives.
 */
package com.teldalor.android.utils;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;

import java.io.IOException;

public class AdIdTask extends AsyncTask<Void, Void, String> {

    /**
     * Optional listener; when it is null, the ID is still stored but no one is notified.
     */
    private AdIdCallback callback;

    public void setCallback(AdIdCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Any exception leaves adInfo null, so the method returns null and onPostExecute
            // stores nothing.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Jiny.getContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            JinyLogger.logError(e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            JinyLogger.logError(e.getMessage());
        } catch (IOException e) {
            JinyLogger.logError(e.getMessage());
        } catch (Exception exception) {
            JinyLogger.logError(exception.getMessage());
        }
        String s = null;
        if (adInfo != null) {
            try {
                s = adInfo.getId();
            } catch (NullPointerException e) {
                JinyLogger.logError(e.getMessage());
            }
        }
        return s;
    }

    @Override
    protected void onPostExecute(String s) {
        if (s != null && !s.isEmpty()) {
            JinyLogger.logDebug("Jiny Google AD Id : " + s);
            Jiny.getPreferences().setAdId(s);
            Jiny.getSettings().setGoogleId(s);
            // Both stores are written before the callback runs, so the callback can read the new
            // ID from either one.
            if (callback != null) callback.onAdIdFetched();
        }
    }

    public interface AdIdCallback {
        void onAdIdFetched();
    }
}
