/*
 * Fetches the Google advertising id on a background thread, then publishes it on the main thread.
 * doInBackground returns the id, or null when any exception occurs. onPostExecute stores a
 * non-empty id in FlowConfigManager and ConfigStore and then notifies the listener. The listener
 * must be set before the task completes to receive the callback.
 */
package com.teldalor.android.accessibility;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.FlowConfigManager;

import java.io.IOException;

public class FetchTask extends AsyncTask<Void, Void, String> {
    /**
     * May be null; in that case the id is still stored but no one is notified.
     */
    private FetchListener listener;

    public void setListener(FetchListener listener) {
        this.listener = listener;
    }

    /**
     * Every exception is logged rather than thrown, so failures all arrive as a null id.
     */
    protected String getAdvertisingId(Void... params) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SdkCore.getInstance().getContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            JinyLogger.error(e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            JinyLogger.error(e.getMessage());
        } catch (IOException e) {
            JinyLogger.error(e.getMessage());
        } catch (Exception e) {
            JinyLogger.error(e.getMessage());
        }
        String adId = null;
        try {
            if (adInfo != null) {
                adId = adInfo.getId();
            }
        } catch (NullPointerException e) {
            JinyLogger.error(e.getMessage());
        }
        return adId;
    }

    protected void handleAdvertisingId(String adId) {
        // A null or empty id leaves all stored values untouched and does not call the listener.
        if (adId != null && !adId.isEmpty()) {
            JinyLogger.debug("Jiny Google AD Id : " + adId);
            FlowConfigManager.getInstance().setPageUrl(adId);
            ConfigStore.getInstance().setGoogleId(adId);
            if (listener != null) {
                listener.onAdIdReady();
            }
        }
    }

    @Override
    protected void onPostExecute(String adId) {
        handleAdvertisingId(adId);
    }

    /**
     * Runs off the main thread, as AdvertisingIdClient requires.
     */
    @Override
    protected String doInBackground(Void... params) {
        return getAdvertisingId(params);
    }

    public interface FetchListener {
        void onAdIdReady();
    }
}
