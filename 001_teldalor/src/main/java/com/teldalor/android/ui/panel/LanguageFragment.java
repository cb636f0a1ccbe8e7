/*
 * Downloads the sound files for one locale while a progress bar fills, then tells the host
 * activity that the locale is ready and closes the panel. The factory packs the download id, sound
 * type, locale and default sound list into arguments, and onViewCreated reads them back. Depending
 * on the sound type and the locale flag, the fragment either downloads the given default list
 * straight away or first loads a sound config, plus a bank config when the bank is ready, merging
 * both into filteredSoundMap before a filtered download. The bar covers 0–50 while configs load
 * and 50–100 during the file download, and the download state lives in
 * FlowConfigManager.triggerCounts under the download id. View and activity work is posted to a
 * main-looper handler, so it runs on the main thread whichever thread a callback arrives on.
 */
package com.teldalor.android.ui.panel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.ConfigTracker;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.sounds.LocalizedResource;
import com.teldalor.android.download.Callbacks;
import com.teldalor.android.download.DownloadScheduler;
import com.teldalor.android.ui.custom.ProgressView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passing this to DownloadScheduler.downloadSounds is what routes onProgress and onComplete back
 * here.
 */
public class LanguageFragment extends Fragment implements Callbacks.ProgressCallback {

    private String locale;
    private ArrayList<LocalizedResource> defaultSoundList;
    private String downloadId;
    /**
     * A value of 1 skips config loading and downloads the default list directly; the filtered
     * download always uses type 2.
     */
    private int soundType;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Collects the sound config and bank config results for the locale, and is later queued for a
     * background download when the panel closes.
     */
    private Map<String, List<LocalizedResource>> filteredSoundMap = new HashMap<>();

    /**
     * Empty or null strings and lists are left out of the bundle, so the matching fields stay null
     * after readArguments; the sound type is always stored.
     */
    public static LanguageFragment newInstance(String downloadId, int soundType, String locale, ArrayList<LocalizedResource> defaultSoundList) {
        LanguageFragment workerFragment = new LanguageFragment();
        Bundle bundle = new Bundle();
        if (locale != null && !locale.isEmpty()) {
            bundle.putString("extras_locale", locale);
        }
        if (defaultSoundList != null && !defaultSoundList.isEmpty()) {
            bundle.putParcelableArrayList("extras_default_sound_list", defaultSoundList);
        }
        if (downloadId != null && !downloadId.isEmpty()) {
            bundle.putString("extras_download_id", downloadId);
        }
        bundle.putInt("extras_sound_type", soundType);

        workerFragment.setArguments(bundle);
        return workerFragment;
    }

    /**
     * Held weakly so a pending callback does not keep a destroyed view alive, which is why callers
     * check get() for null.
     */
    private WeakReference<ProgressView> progressView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context wrapedContext = SdkCore.getInstance().getContext();
        // Cloning the inflater with the SDK context makes the layout resolve its resources and
        // theme from that context instead of the host's.
        LayoutInflater contextInflater = inflater.cloneInContext(wrapedContext);
        return contextInflater.inflate(R.layout.jiny_fragment_download_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ProgressView progress = (ProgressView) view.findViewById(R.id.progressView);
        progressView = new WeakReference<>(progress);

        // Must run after progressView is set, because fetchSounds reads progressView.get()
        // immediately.
        readArguments();

    }

    /**
     * Only ids already registered in triggerCounts are checked; a status of 2 notifies the
     * listener at once, but readArguments still goes on to start a download.
     */
    private void notifyDownloadComplete() {
        if (!FlowConfigManager.triggerCounts.containsKey(downloadId))
            return;
        Integer integer = FlowConfigManager.triggerCounts.get(downloadId);
        // status 2 marks a finished download
        if (integer != null && integer == 2) {
            if (listener != null) {
                listener.onDownloaded(locale);
            }
        }
    }

    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments.containsKey("extras_locale")) {
            locale = arguments.getString("extras_locale");
        }
        if (arguments.containsKey("extras_default_sound_list")) {
            defaultSoundList = arguments.getParcelableArrayList("extras_default_sound_list");
        }
        if (arguments.containsKey("extras_download_id")) {
            downloadId = arguments.getString("extras_download_id");
        }
        if (arguments.containsKey("extras_sound_type")) {
            soundType = arguments.getInt("extras_sound_type");
        }

        notifyDownloadComplete();

        // The config is fetched when the locale has no entry in boolFlags and the type is not 1;
        // otherwise the default list is downloaded, and when the locale or list is empty neither
        // path starts and the panel stays open.
        if (!FlowConfigManager.boolFlags.containsKey(locale) && soundType != 1) {
            fetchSounds();
        } else {
            if (locale != null && !locale.isEmpty() && defaultSoundList != null && !defaultSoundList.isEmpty()) {
                Map<String, List<LocalizedResource>> soundMap = new HashMap<>();
                soundMap.put(locale, defaultSoundList);
                DownloadScheduler.downloadSounds(soundType, soundMap, this, true);
                // status 1 marks a download in progress
                saveDownloadStatus(1);
            }
        }
    }

    /**
     * Config loaded: merge it, and when the bank is not ready show 50% and filter. Bank ready:
     * show 25%, load the bank config, merge it, show 50% and filter; a failed bank load still
     * filters with the config alone. A failed config load logs the status, shows 100% and closes.
     */
    private void fetchSounds() {
        final ProgressView progress = progressView.get();
        final DownloadScheduler scheduler = SdkCore.getInstance().getInitializer();
        scheduler.downloadSoundConfig(locale, new Callbacks.ContentCallback() {
            @Override
            public void onSoundsLoaded(Map<String, List<LocalizedResource>> soundMap) {

                mergeSoundMap(soundMap);
                if (!FlowConfigManager.isBankReady()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(50);
                        }
                    });
                    filterSoundMap2(filteredSoundMap);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress(25);
                    }
                });
                scheduler.downloadBankSoundConfig(locale, new Callbacks.ContentCallback() {
                    @Override
                    public void onSoundsLoaded(Map<String, List<LocalizedResource>> soundMap) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(50);
                            }
                        });
                        mergeSoundMap(soundMap);
                        filterSoundMap2(filteredSoundMap);
                    }

                    @Override
                    public void onSoundsFailed(int status) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.setProgress(50);
                            }
                        });
                        filterSoundMap2(filteredSoundMap);
                    }
                });
            }

            @Override
            public void onSoundsFailed(int status) {
                JinyLogger.error("Sound Context Error : status : " + status);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress(100);
                    }
                });
                closeDownloadPanel();
            }
        });
    }


    /**
     * Only maps that contain the locale are used. The first such map is copied in whole with
     * putAll, including any other keys; later maps only append their locale list. Example: config
     * {locale:[a,b]} then bank {locale:[c]} leaves [a,b,c].
     */
    private void mergeSoundMap(Map<String, List<LocalizedResource>> soundMap) {
        if (soundMap == null || soundMap.isEmpty())
            return;
        if (!soundMap.containsKey(locale))
            return;
        if (!filteredSoundMap.containsKey(locale)) {
            filteredSoundMap.putAll(soundMap);
            return;
        }
        List<LocalizedResource> soundList = soundMap.get(locale);
        if (soundList == null || soundList.isEmpty())
            return;
        List<LocalizedResource> savedSoundList = filteredSoundMap.get(locale);
        if (savedSoundList == null || savedSoundList.isEmpty()) {
            ArrayList<LocalizedResource> mergedList = new ArrayList<>(soundList);
            filteredSoundMap.put(locale, mergedList);
        } else {
            savedSoundList.addAll(soundList);
            filteredSoundMap.put(locale, savedSoundList);
        }

    }

    /**
     * Picks the sounds for this download id: "_web_page_" ids go through getFlowSounds and
     * "_native_page_" ids through getNativeSounds, and when both markers appear the native result
     * wins because it is assigned second. With neither marker the list stays empty and the panel
     * closes without a filtered download.
     */
    private void filterSoundMap2(Map<String, List<LocalizedResource>> soundMap) {
        List<LocalizedResource> filteredList = new ArrayList<>();
        List<LocalizedResource> jinyDefaultSoundList = soundMap.get(locale);
        if (jinyDefaultSoundList == null || jinyDefaultSoundList.isEmpty()) {
            JinyLogger.debug("filterSoundMap() : jinyDefaultSoundList : empty");
            closeDownloadPanel();
            return;
        }

        if (downloadId != null && downloadId.contains("_web_page_")) {
            filteredList = ConfigTracker.getFlowSounds(jinyDefaultSoundList, downloadId, locale);
        }
        if (downloadId != null && downloadId.contains("_native_page_")) {
            filteredList = ConfigTracker.getNativeSounds(jinyDefaultSoundList, downloadId, locale);

        }

        if (filteredList != null && !filteredList.isEmpty()) {
            Map<String, List<LocalizedResource>> soundMap1 = new HashMap<>();
            soundMap1.put(locale, filteredList);
            // Passing this makes the download's progress and completion drive the bar and the
            // final close.
            DownloadScheduler.downloadSounds(2, soundMap1, this, true);
        } else {
            JinyLogger.debug("filterSoundMap() : filteredList : empty");
            closeDownloadPanel();
        }

    }

    /**
     * Only updates ids already present in triggerCounts; an unregistered id never gets a status.
     */
    private void saveDownloadStatus(int status) {
        if (FlowConfigManager.triggerCounts.containsKey(downloadId)) {
            FlowConfigManager.triggerCounts.put(downloadId, status);
        }
    }

    /**
     * From API 23 the Context overload handles attaching, and the Activity overload below only
     * attaches before API 23, so the listener is assigned once per attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        if (context instanceof DownloadListener)
            listener = (DownloadListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListener(activity);
        }
    }

    /**
     * Maps download progress 0–100 onto the second half of the bar with integer division; for
     * example 41 gives 50 + 20 = 70.
     */
    @Override
    public void onProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JinyLogger.debug("Downloaded : " + progress);
                ProgressView view = progressView.get();
                if (view != null) {
                    view.setProgress(50 + progress / 2);
                }
            }
        });

    }

    /**
     * Stays null unless the host implements DownloadListener, in which case every notification is
     * skipped.
     */
    DownloadListener listener;

    /**
     * The result is applied 500 ms after posting. No failures: status 2, a full bar and a listener
     * call. Any failures: status 0 and a toast, shown only when the activity captured before the
     * delay is not null. Both outcomes close the panel.
     */
    @Override
    public void onComplete(final int failedCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JinyLogger.debug("Downloaded failed count: " + failedCount);
                final Activity activity = getActivity();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (failedCount == 0) {
                            JinyLogger.debug(LanguageFragment.class.getSimpleName() + " " + downloadId + " success");
                            saveDownloadStatus(2);
                            ProgressView view = progressView.get();
                            if (view != null) {
                                view.setProgress(100);
                            }
                            if (listener != null) {
                                listener.onDownloaded(locale);
                            }
                        } else {
                            JinyLogger.debug(LanguageFragment.class.getSimpleName() + " " + downloadId + " failed");
                            saveDownloadStatus(0);
                            if (activity != null) {
                                Toast.makeText(activity, "Download failed. Please check your internet", Toast.LENGTH_SHORT).show();
                            }
                        }
                        closeDownloadPanel();
                    }
                }, 500);
            }
        });

    }

    /**
     * The host is finished only when it has no flow list. Separately from that, whatever is in
     * filteredSoundMap is queued as a type 2 download with no progress callback.
     */
    private void closeDownloadPanel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null && !((JinyBottomFloaterActivity) activity).hasFlowList()) {
                    activity.finish();
                }
            }
        });
        if (filteredSoundMap != null && !filteredSoundMap.isEmpty()) {
            DownloadScheduler.downloadSounds(2, filteredSoundMap, null, true);
        }
    }

    /**
     * Called with the locale that finished downloading.
     */
    public interface DownloadListener {
        void onDownloaded(String languageCode);
    }
}
