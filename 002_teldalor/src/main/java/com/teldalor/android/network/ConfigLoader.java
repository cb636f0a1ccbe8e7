/*
 * Fetches the remote config and per-locale sound lists over HTTP, applies them to settings and
 * apiClient, and queues missing audio files for download. fetchConfig first tries
 * GuideState.localeBundles under the x-experiment-code extra and only then requests the config.
 * applyConfig then, when the server switch is on, queues default sounds and calls
 * fetchContextSounds for the selected locale. Sound lists pass through applySounds into persisted
 * settings and GuideState, then go either to a ConfigCallback or to downloadSounds. HTTP callbacks
 * run on RequestExecutor's worker thread, not the caller's.
 */
package com.teldalor.android.network;

import android.content.Context;
import android.content.Intent;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.Params;
import com.teldalor.android.audio.SoundPlayer;
import com.teldalor.android.data.models.LanguageConfig;
import com.teldalor.android.data.models.ModelLists;
import com.teldalor.android.data.models.config.JinyConfig;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.ui.panel.DownloadPanelFragment;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.SoundCacheHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the remote config and the per-locale sound lists, caches them in GuideState under the
 * experiment code, and starts audio downloads. The single instance is reached through
 * getInstance().
 */
public class ConfigLoader extends ApiBase {
    /**
     * Set on every fetchConfig call before anything else and read by finishLoad on the cache and
     * stored-config paths, so those paths report to the most recent fetchConfig caller.
     */
    private ActionCallback callback;;

    private ConfigLoader() {
    }

    public static ConfigLoader getInstance() {
        return Holder.instance;
    }

    /**
     * Returns true only after a cached bundle was applied and finishLoad ran; false sends
     * fetchConfig to the network. The enabled branch decompresses getConfigData, while the other
     * branch applies it as plain text, matching the LanguageConfig(false, ...) that
     * handleConfigResponse stores for an uncompressed body.
     */
    private boolean loadCachedConfig(final String experimentCode) {
        if (!GuideState.localeBundles.containsKey(experimentCode)) return false;

        LanguageConfig languageConfig = GuideState.localeBundles.get(experimentCode);
        String msg = "";
        // A key mapped to null counts as a miss.
        if (languageConfig != null) {
            try {
                msg = "Found config with experiment code " + experimentCode + ". Loading from cache";
                if (languageConfig.enabled) {
                    List<String> languages = languageConfig.getLanguages();
                    // A null or empty language list leaves GuideState.supportedLocales as it was.
                    if (languages != null && !languages.isEmpty()) {
                        GuideState.supportedLocales = languages;
                    }

                    String configString = AppUtils.decompress(languageConfig.getConfigData());
                    // An empty decompressed result counts as a miss, so the config is requested
                    // over HTTP instead.
                    if (configString == null || configString.isEmpty()) return false;

                    applyConfig(configString);
                    finishLoad(callback);
                    JinyLogger.logDebug(msg);
                    return true;
                } else {
                    applyConfig(languageConfig.getConfigData());
                    finishLoad(callback);
                    JinyLogger.logDebug(msg);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Marks the config as loaded first. onDone fires only if apiClient already reports
     * active; otherwise it is not called here.
     */
    private void finishLoad(ActionCallback callback) {
        apiClient.setSent(true);
        if (callback != null && apiClient.isActive()) {
            callback.onDone();
        }
    }

    /**
     * Used for status 601: wipes stored settings and resets the session, but unlike 607 does not
     * mark apiClient as ignored.
     */
    private void clearCaches() {
        Jiny.getSettings().clear();

        Jiny.getSessionManager().resetState();

    }

    /**
     * Handles a 200 body. An uncompressed body is the config JSON itself and is cached as a
     * disabled LanguageConfig holding plain text. A compressed body is a LanguageConfig wrapper
     * that needs decompress and is cached as received. Errors are only logged, so fetchConfig
     * still calls finishLoad after a bad body.
     */
    private void handleConfigResponse(HttpResponse response, final String experimentCode) {
        try {
            if (!isCompressed(response.headers)) {
                String configString = response.getText();
                applyConfig(configString);
                if (experimentCode != null) {
                    // Stored with false so loadCachedConfig later applies this text directly
                    // instead of decompressing it.
                    LanguageConfig codeLoad = new LanguageConfig(false, configString, null);
                    GuideState.localeBundles.put(experimentCode, codeLoad);
                }
            } else {
                LanguageConfig languageConfig = LanguageConfig.fromJson(response.toJson());
                List<String> languages = languageConfig.getLanguages();

                if (languages != null && !languages.isEmpty()) {
                    GuideState.supportedLocales = languages;
                }
                String configString = AppUtils.decompress(languageConfig.getConfigData());
                // Returning here skips caching, so the next fetchConfig with this code requests
                // the config again.
                if (configString == null || configString.isEmpty()) {
                    return;
                }
                applyConfig(configString);
                if (experimentCode != null) {
                    GuideState.localeBundles.put(experimentCode, languageConfig);
                }
            }
        } catch (JSONException e) {
            JinyLogger.logError("handleConfigOkResponse() : " + e.getMessage());
        } catch (Exception e) {
            JinyLogger.logException("handleConfigOkResponse() : Invalid config", e);
        }
    }

    /**
     * Stores the raw text in settings before parsing, so a malformed string throws JSONException
     * after the text is already kept. With the server switch off, only the rules are set and
     * nothing is downloaded.
     */
    private void applyConfig(String config) throws JSONException {
        Jiny.getSettings().setConfigRules(config);
        apiClient.setTriggerConfig(JinyConfig.fromJson(new JSONObject(config)));
        if (!apiClient.isServerSwitchOn()) {
            return;
        }

        // Default sounds use type 1, the default audio directories.
        downloadDefaultSounds();

        String currentLocale = apiClient.getSelectedLocale();
        // An unlisted selected locale is replaced by the default language and saved back, so the
        // context fetch below asks for a locale that downloadSounds will not skip.
        if (currentLocale != null
                && apiClient.isLanguageUnlisted(currentLocale)) {
            currentLocale = apiClient.getDefaultLanguage();
            apiClient.setSelectedLocale(currentLocale);
        }

        // No ConfigCallback is passed, so the fetched sounds end in downloadSounds with type 2.
        fetchContextSounds(currentLocale, null);
    }

    /**
     * Fallback when the config request fails with an I/O error: it reuses the trigger rules kept
     * in settings by an earlier applyConfig. With no stored rules nothing happens; finishLoad, and
     * so onDone, runs only when hasValidConfigCache agrees.
     */
    private void loadStoredConfig() {
        JinyConfig jinyConfig = Jiny.getSettings().getConfigRules();
        if (jinyConfig == null) {
            return;
        }

        apiClient.setTriggerConfig(jinyConfig);
        if (!hasValidConfigCache()) {
            return;
        }

        finishLoad(callback);
    }

    /**
     * Looks up GuideState.flowsByCode under context followed by experimentCode, e.g. context "en"
     * and code "A" give "enA". On a hit the list is persisted again under the sound-config key,
     * then handed to the callback, or queued as type 2 files when there is none. False sends
     * fetchContextSounds to the network.
     */
    private boolean loadSoundsFromCache(final String experimentCode, String context, ConfigCallback configCallback) {
        final String labelBundleId = context + experimentCode;
        if (!GuideState.flowsByCode.containsKey(labelBundleId)) return false;

        List<Translation> labelData = GuideState.flowsByCode.get(labelBundleId);
        if (labelData == null) return false;

        Jiny.getSettings().putSoundConfig(
                "jiny_client_sound_config",
                context,
                Translation.toJsonArray(labelData)
        );

        Map<String, List<Translation>> contextBundle = new HashMap<>();
        contextBundle.put(context, labelData);
        if (configCallback != null) {
            configCallback.onSoundsLoaded(contextBundle);
        } else {
            downloadSounds(2, contextBundle, null, false);
        }
        return true;
    }

    /**
     * Mirrors handleConfigResponse: a compressed body is a LanguageConfig whose data needs
     * decompress. Only JSONException is caught here.
     */
    private void handleContextSoundResponse(final String context, HttpResponse response,
                                            ConfigCallback configCallback) {
        try {
            boolean compressed = isCompressed(response.headers);

            JSONObject rawContext = response.toJson();
            if (!compressed) {
                applySounds(context, configCallback, rawContext);
            } else {
                LanguageConfig languageBundle = LanguageConfig.fromJson(rawContext);

                String contextString = AppUtils.decompress(languageBundle.getConfigData());
                // An empty decompressed payload ends here without calling configCallback, so
                // neither onSoundsLoaded nor onError fires.
                if (contextString == null || contextString.isEmpty()) return;

                applySounds(context, configCallback, new JSONObject(contextString));
            }
        } catch (JSONException e) {
            JinyLogger.logError("handleContextSoundOk() : " + e.getMessage());
        }
    }

    /**
     * Parses the sound list for one context and persists it as JSON under
     * jiny_client_sound_config, which is what loadSoundsFallback reads after a network failure.
     * The list is also added to GuideState's flow cache. A ConfigCallback takes over delivery;
     * without one, missing files are queued with type 2.
     */
    private void applySounds(final String context, ConfigCallback configCallback, JSONObject rawSounds) {
        List<Translation> sounds = ModelLists.parseObjectList(context, rawSounds);
        Jiny.getSettings().putSoundConfig(
                "jiny_client_sound_config",
                context,
                Translation.toJsonArray(sounds)
        );
        Map<String, List<Translation>> contextBundle = new HashMap<>();
        contextBundle.put(context, sounds);
        GuideState.cacheFlows(contextBundle);
        if (configCallback != null) {
            configCallback.onSoundsLoaded(contextBundle);
        } else {
            downloadSounds(2, contextBundle, null, false);
        }
    }

    /**
     * Used when the sound request fails with an I/O error: it rebuilds the list from the JSON
     * persisted by applySounds or loadSoundsFromCache. Unlike the other paths, it downloads
     * nothing when configCallback is null, and any parse error is only logged.
     */
    private void loadSoundsFallback(String context, ConfigCallback configCallback) {
        try {
            List<Translation> labelBundle = ModelLists.parseList(
                    context,
                    Jiny.getSettings().getJsonArray("jiny_client_sound_config", context)
            );
            Map<String, List<Translation>> contextBundle = new HashMap<>();
            contextBundle.put(context, labelBundle);
            if (configCallback != null) {
                configCallback.onSoundsLoaded(contextBundle);
            }
        } catch (Exception e) {
            JinyLogger.logError(e.getMessage());
        }
    }


    /**
     * Queues the screen flows held by apiClient as type 1 files; a null map means there is nothing
     * to download.
     */
    private void downloadDefaultSounds() {
        Map<String, List<Translation>> sounds = apiClient.getScreenFlows();
        if (sounds == null) {
            return;
        }

        downloadSounds(1, sounds, null, false);
    }

    /**
     * One Downloader serves the whole call, so its counters and its single completion report span
     * every context in the map. A context is skipped when its language is unlisted, when its audio
     * directory does not exist (it is not created here) or when its list is null or empty.
     */
    public static void downloadSounds(int fileType,
                                      final Map<String, List<Translation>> map,
                                      final ProgressCallback callback,
                                      boolean maximizePanel) {
        Downloader downloader = new Downloader(callback);
        boolean fileDownloadStarted = false;
        for (String context : map.keySet()) {
            if (Jiny.getPreferences().isLanguageUnlisted(context)) {
                continue;
            }

            String rootPath = null;

            // 1: default sounds, 2: context sounds
            if (fileType == 1) {
                rootPath = SoundPlayer.getDefaultAudioDir(context);
            } else if (fileType == 2) {
                rootPath = SoundPlayer.getAudioDir(context);
            }
            File rootDir = new File(rootPath);
            if (!rootDir.exists()) {
                continue;
            }
            List<Translation> sounds = map.get(context);
            if (sounds == null || sounds.isEmpty()) {
                continue;
            }
            // While TTS is enabled and music is playing for this context, only sounds whose text
            // is null or empty are downloaded; sounds with text are skipped.
            boolean restrictToSummary = Jiny.getPreferences().isTtsEnabled() && Jiny.getTracker().isMusicPlaying(context);
            for (Translation sound : sounds) {
                String fileName = SoundCacheHelper.getSoundFileName(sound);
                if (restrictToSummary
                        && sound.getText() != null
                        && !sound.getText().isEmpty()) {
                    continue;
                }

                // The same file name is used for this check and for the download target, so a file
                // saved by an earlier run is not fetched again.
                File soundFile = new File(rootDir, fileName);
                if (soundFile.exists()) {
                    continue;
                }
                fileDownloadStarted = true;
                downloader.download(
                        rootPath,
                        fileName,
                        sound.getUrl(),
                        maximizePanel
                );
            }
        }
        // When every sound was skipped, Downloader never reports, so completion with zero failures
        // is sent here. For example, a map whose files all exist yields onComplete(0) at once.
        if (!fileDownloadStarted && callback != null) {
            callback.onComplete(0);
        }
    }

    /**
     * With maximizePanel set, the panel UI is opened and nothing is downloaded here. Otherwise
     * files download in the background, and GuideState.actionCounters tracks their state under
     * callbackLabel.
     */
    static void showSoundPanel(final String sourceCode,
                               final String callbackLabel,
                               int fileType,
                               Map<String, List<Translation>> map,
                               boolean maximizePanel,
                               final ProgressCallback progressCallback) {
        if (maximizePanel) {
            DownloadPanelFragment downloadPanelFragment;
            // When the bottom floater is showing, the panel fragment is shown in the current
            // activity; otherwise the panel activity is started with an intent.
            if (Jiny.isBottomFloaterShowing()) {
                downloadPanelFragment = null;
                // A null or empty map gives a panel with no sound list; a map without sounds for
                // sourceCode leaves the fragment null, and that null is still passed to
                // showFragment.
                if (map == null || map.isEmpty()) {
                    downloadPanelFragment = DownloadPanelFragment.newInstance(callbackLabel, fileType, sourceCode, null);
                } else {
                    List<Translation> sounds = map.get(sourceCode);
                    if (sounds != null && !sounds.isEmpty()) {
                        // The panel gets a new ArrayList built from the list, separate from the
                        // map's own list.
                        downloadPanelFragment = DownloadPanelFragment.newInstance(callbackLabel, fileType, sourceCode, new ArrayList<>(sounds));
                    }
                }

                // The cast relies on the current activity being the floater activity while the
                // floater is showing.
                JinyBottomFloaterActivity floaterActivity = (JinyBottomFloaterActivity) Jiny.getCurrentActivity();
                if (floaterActivity != null)
                    floaterActivity.showFragment(3, downloadPanelFragment);
            } else {
                Context context = Jiny.getApplication();
                Intent downloadIntent = JinyBottomFloaterActivity.buildSoundIntent(context,
                        callbackLabel,
                        sourceCode,
                        fileType,
                        map);
                // When no intent can be built, the panel is not opened.
                if (downloadIntent == null) return;
                JinyBottomFloaterActivity.startPanel(context, downloadIntent);
            }
        } else {
            // 1: downloading, 2: done, 0: failed
            GuideState.actionCounters.put(callbackLabel, 1);
            // Progress 0 is reported before any file is queued, so the caller sees the start even
            // when completion follows at once.
            if (progressCallback != null) progressCallback.onProgress(0);
            // Passing true runs the downloads on the priority executor. The value forwarded as
            // remaining is Downloader's percent complete.
            downloadSounds(fileType, map, new ProgressCallback() {
                @Override
                public void onProgress(int remaining) {
                    if (progressCallback != null) progressCallback.onProgress(remaining);
                    JinyLogger.logDebug(TriggerPages.class.getSimpleName() + " " + callbackLabel + " : progress : " + remaining);
                }

                @Override
                public void onComplete(int status) {
                    if (progressCallback != null) progressCallback.onComplete(status);

                    // status is Downloader's failure count. A 0, which is also sent when nothing
                    // needed downloading, marks the label done (2); any failure marks it failed
                    // (0).
                    if (status == 0) {
                        GuideState.actionCounters.put(callbackLabel, 2);
                    } else {
                        GuideState.actionCounters.put(callbackLabel, 0);
                    }
                }
            }, true);
        }
    }

    /**
     * The x-experiment-code extra both selects the localeBundles entry and, on success, is the key
     * the response is cached under. Without it the config is always requested and never cached.
     */
    public void fetchConfig(ActionCallback callback, Params params) {
        this.callback = callback;

        String experimentCode = null;
        Map<String, String> extras = null;
        if (params != null) {
            extras = params.extras;
            if (extras != null && extras.containsKey("x-experiment-code")) {
                experimentCode = extras.get("x-experiment-code");
            }
        }

        if (experimentCode != null && loadCachedConfig(experimentCode)) {
            return;
        }
        // Copied into a final local so the anonymous listener can capture it.
        final String code = experimentCode;
        new HttpRequest("GET")
                .setUrl(getConfigUrl())
                .addHeaders(getHeaders())
                .addHeaders(getConfigHeaders(params))
                .execute(RequestExecutor.getDefault(), new ResponseListener() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response) {
                        // Any status not listed, such as 403, falls out of the switch with no
                        // action, so no callback is made.
                        switch (response.statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                handleConfigResponse(response, code);
                                // finishLoad runs even when handleConfigResponse only logged a bad
                                // body.
                                finishLoad(callback);
                                break;
                            // 607 marks apiClient as ignored and wipes settings, then falls
                            // through to the shared error handling below.
                            case 607:
                                apiClient.setIgnored(true);
                                Jiny.getSettings().clear();
                                // falls through
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                            case HttpURLConnection.HTTP_NOT_FOUND:
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case 603:
                            case 604:
                            case 608:
                            case 609:
                                JinyLogger.logDebug("Config Error: " + response.statusCode);
                                Jiny.getSessionManager().resetState();
                                apiClient.setPendingFlag(true);
                                break;
                            // 601 resets the session like the codes above, but also wipes stored
                            // settings through clearCaches.
                            case 601:
                                JinyLogger.logDebug("Config Error: " + response.statusCode);
                                clearCaches();
                                apiClient.setPendingFlag(true);
                                break;
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request, Exception error) {
                        // Only I/O errors reach here; HTTP error statuses arrive through
                        // onResponse.
                        loadStoredConfig();
                    }
                });
    }


    /**
     * Unlisted locales are skipped entirely, and no callback is made for them. The cache lookup is
     * keyed by GuideState.experimentCode; when that is null, the list is always requested.
     */
    public void fetchContextSounds(final String context, ConfigCallback configCallback) {
        boolean skip = Jiny.getPreferences().isLanguageUnlisted(context);
        if (skip) return;

        String currentExperimentCode = GuideState.experimentCode;
        if (currentExperimentCode != null &&
                loadSoundsFromCache(currentExperimentCode,
                        context,
                        configCallback)) {
            return;
        }

        new HttpRequest("GET")
                .setUrl(buildUrl("api/jiny/v1/getSounds"))
                .addHeaders(getHeaders())
                .addHeaders(getLocaleHeaders(context))
                .execute(RequestExecutor.getDefault(), new ResponseListener() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response) {
                        // Statuses outside the listed ones, including 607 and 608, do nothing, so
                        // configCallback hears neither success nor error.
                        switch (response.statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                handleContextSoundResponse(context, response,
                                        configCallback
                                );

                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                            case HttpURLConnection.HTTP_NOT_FOUND:
                            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            case 601:
                            case 603:
                            case 604:
                            case 605:
                            case 609:
                                JinyLogger.logDebug("Context Sound Error: " + response.statusCode);
                                if (configCallback != null) {
                                    configCallback.onError(response.statusCode);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onFailure(HttpRequest request, Exception error) {
                        // I/O errors fall back to the list persisted in settings.
                        loadSoundsFallback(context,
                                configCallback
                        );
                    }
                });
    }

    /**
     * The JVM initializes this nested class, and with it the single ConfigLoader, once and
     * thread-safely on the first getInstance call.
     */
    private static class Holder {
        private static final ConfigLoader instance = new ConfigLoader();
    }
}
