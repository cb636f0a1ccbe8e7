/*
 * Sends analytics events and event parameters to two POST endpoints and uses AnalyticsCache to
 * hold what did not get through. Each payload is tagged NORMAL when sent for the first time, or
 * STORED when resent from the cache. A failed NORMAL send is cached, a STORED send that gets a
 * response is removed from the cache, and every other outcome leaves the cache unchanged. The JSON
 * text serves as the cache entry, so removal depends on the resent object producing the same
 * string that was stored.
 */
package com.teldalor.android.network;

import com.teldalor.android.events.AnalyticsCache;

import org.json.JSONObject;

public class AnalyticsApi extends ApiBase {
    //Singleton stuff
    private static volatile AnalyticsApi instance;

    private AnalyticsApi() {
        // Refuses a second construction, for example through reflection, once the singleton
        // exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static AnalyticsApi getInstance() {
        if (instance == null) {
            synchronized (AnalyticsApi.class) {
                if (instance == null) {
                    instance = new AnalyticsApi();
                }
            }
        }
        return instance;
    }

    /**
     * The parameter variant of postAnalytics, with the same NORMAL and STORED handling against its
     * own endpoint and cache calls.
     */
    private void postAnalyticsParams(JSONObject json, String type) {
        new HttpRequest("POST")
                .setUrl(buildUrl("api/sdk/v1/sendAnalyticsParams"))
                .setLogging(apiClient.shouldLog())
                .setJsonBody(json)
                .addHeaders(getHeaders())
                .execute(RequestExecutor.getDefault(), new ResponseListener() {

                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response) {
                        // A response to a resend means the cached copy can be dropped; a response
                        // to a first send needs no caching.
                        if ("STORED".equals(type)) {
                            cacheStoredParams(json.toString());
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request, Exception e) {
                        // Only first sends are cached on failure. A resend that fails stays in the
                        // cache because nothing removes it.
                        if ("NORMAL".equals(type)) {
                            cacheNormalParams(json.toString());
                        }
                    }
                });

    }

    private synchronized void postAnalytics(JSONObject json, String type) {
        new HttpRequest("POST")
                .setUrl(buildUrl("api/sdk/v1/sendAnalytics"))
                .setLogging(apiClient.shouldLog())
                .setJsonBody(json)
                .addHeaders(getHeaders())
                .execute(RequestExecutor.getDefault(), new ResponseListener() {

                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response) {
                        // Same rule as for parameters: a response to a resent event removes its
                        // cached text.
                        if ("STORED".equals(type)) {
                            cacheStoredAnalytics(json.toString());
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request, Exception e) {
                        if ("NORMAL".equals(type)) {
                            cacheNormalAnalytics(json.toString());
                        }
                    }
                });
    }


    private void cacheNormalParams(String json) {
        AnalyticsCache.storeEventParams(json);
    }

    private void cacheStoredParams(String json) {
        AnalyticsCache.removeEventParams(json);
    }

    private synchronized void cacheStoredAnalytics(String json) {
        AnalyticsCache.removeEvent(json);
    }

    private synchronized void cacheNormalAnalytics(String json) {
        AnalyticsCache.storeEvent(json);
    }

    /**
     * Entry point for new events; a failed send is stored in AnalyticsCache.
     */
    public synchronized void sendNormalAnalytics(JSONObject json) {
        postAnalytics(json, "NORMAL");
    }


    /**
     * For events read back from AnalyticsCache; a response removes them from it.
     */
    public synchronized void sendStoredAnalytics(JSONObject json) {
        postAnalytics(json, "STORED");
    }

    public synchronized void sendNormalParams(JSONObject json) {
        postAnalyticsParams(json, "NORMAL");
    }

    public synchronized void sendStoredParams(JSONObject json) {
        postAnalyticsParams(json, "STORED");
    }

}
