/*
 * Shows a progress panel while the sounds for one locale are fetched, filtered and downloaded, and
 * reports the outcome to the host activity. newInstance packs the inputs into arguments, which are
 * read when the view is created. Depending on GuideState.actionFlags and the sound type, the panel
 * either downloads the supplied default sounds at once, or fetches the locale's sound list through
 * SoundCallback, merges it into soundMap and filters it by page kind. Progress and completion
 * arrive through the ProgressCallback methods and are posted to the main thread. The state of the
 * download is kept in GuideState.actionCounters under downloadId: 1 once started, 2 on success and
 * 0 on failure.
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

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.R;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.network.ApiBase;
import com.teldalor.android.network.ConfigLoader;
import com.teldalor.android.ui.custom.ProgressView;
import com.teldalor.android.utils.SoundCacheHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadPanelFragment extends Fragment implements ApiBase.ProgressCallback {

  /**
   * Main-looper handler, so the view updates and activity calls made from the download callbacks
   * run on the UI thread.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Sounds fetched for this panel, keyed by locale. mergeSounds fills it and finishPanel downloads
   * it in full.
   */
  Map<String, List<Translation>> soundMap = new HashMap<>();
  /**
   * Held weakly; the UI-thread runnables read it through get() and skip the update when it has
   * been cleared.
   */
  WeakReference<ProgressView> progressViewRef;
  /**
   * Set only when the host implements OnDownloadCompleteListener, so it may stay null.
   */
  OnDownloadCompleteListener listener;
  String locale;
  String downloadId;
  private ArrayList<Translation> defaultSounds;
  private int soundType;

  /**
   * Null or empty strings and an empty default list are left out of the arguments, so
   * readArguments leaves the matching fields unset; the sound type is always stored.
   */
  public static DownloadPanelFragment newInstance(String downloadId, int soundType, String locale,
      ArrayList<Translation> defaultSounds) {
    DownloadPanelFragment fragment = new DownloadPanelFragment();

    // Setting arguments
    Bundle args = new Bundle();
    if (locale != null && !locale.isEmpty()) {
      args.putString("extras_locale", locale);
    }
    if (defaultSounds != null && !defaultSounds.isEmpty()) {
      args.putParcelableArrayList("extras_default_sound_list", defaultSounds);
    }
    if (downloadId != null && !downloadId.isEmpty()) {
      args.putString("extras_download_id", downloadId);
    }
    args.putInt("extras_sound_type", soundType);
    fragment.setArguments(args);

    return fragment;
  }

  private void notifyListener() {
    // Reports completion at once when this download is already marked successful (state 2). An
    // absent key or any other state does nothing.
    if (GuideState.actionCounters.containsKey(downloadId)) {
      // fetch download completion status for this page
      Integer downloadState = GuideState.actionCounters.get(downloadId);

      // if download state is success, notify listener
      if (downloadState != null && downloadState == 2 && listener != null) {
        listener.onDownloadComplete(locale);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context context = Jiny.getContext();
    // Inflates with the context from Jiny.getContext() instead of the host's, so the panel's
    // resources and theme come from that context.
    inflater = inflater.cloneInContext(context);
    return inflater.inflate(R.layout.jiny_fragment_download_panel, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ProgressView mProgressBar = view.findViewById(R.id.progressView);
    progressViewRef = new WeakReference<>(mProgressBar);

    // read argument values
    readArguments();
  }

  /**
   * Expects getArguments() to be non-null, which holds when the fragment is built through
   * newInstance.
   */
  private void readArguments() {
    Bundle args = getArguments();
    if (args.containsKey("extras_locale")) {
      locale = args.getString("extras_locale");
    }
    if (args.containsKey("extras_default_sound_list")) {
      defaultSounds = args.getParcelableArrayList("extras_default_sound_list");
    }
    if (args.containsKey("extras_download_id")) {
      downloadId = args.getString("extras_download_id");
    }
    if (args.containsKey("extras_sound_type")) {
      soundType = args.getInt("extras_sound_type");
    }

    // check if download is complete
    notifyListener();

    // Either a flag for this locale or sound type 1 takes the direct path with the supplied
    // defaults; otherwise the list is fetched first. On the direct path nothing is started unless
    // both the locale and the default list are non-empty.
    boolean readyToStart = (GuideState.actionFlags.containsKey(locale) || soundType == 1);
    if (readyToStart) {
      // download default sound list
      if (locale != null && !locale.isEmpty()) {
        if (defaultSounds != null && !defaultSounds.isEmpty()) {
          Map<String, List<Translation>> translations = new HashMap<>();
          translations.put(locale, defaultSounds);
          // download required sounds
          ConfigLoader.downloadSounds(soundType, translations, this, true);
          // Marks the download as started (state 1), but only if downloadId already has an entry
          // in actionCounters.
          updateDownloadState(1);
        }
      }
    } else {
      fetchSounds();
    }
  }

  /**
   * The progress view is read from the weak reference now and handed to SoundCallback, which keeps
   * it strongly for its own 50% and 100% updates.
   */
  private void fetchSounds() {
    // fetch sounds
    ProgressView mProgressView = progressViewRef.get();
    Jiny.getFetcher().fetchContextSounds(locale, new SoundCallback(this, mProgressView));
  }

  /**
   * Adds the fetched list for the current locale into soundMap; results without this locale are
   * ignored. With no stored entry for the locale, the whole fetched map is copied in, other
   * locales included. A null or empty stored list is replaced by a new copy of the fetched one;
   * otherwise the fetched items are appended, so repeated fetches can hold the same items twice.
   */
  private void mergeSounds(Map<String, List<Translation>> fetched) {
    if (fetched == null || fetched.isEmpty()) {
      return;
    }
    if (!fetched.containsKey(locale)) {
      return;
    }

    if (!soundMap.containsKey(locale)) {
      soundMap.putAll(fetched);
      return;
    }

    List<Translation> fetchedSounds = fetched.get(locale);
    if (fetchedSounds == null || fetchedSounds.isEmpty()) {
      return;
    }

    List<Translation> storedSounds = soundMap.get(locale);
    if (storedSounds == null || storedSounds.isEmpty()) {
      storedSounds = new ArrayList<>(fetchedSounds);
      soundMap.put(locale, storedSounds);
      return;
    }
    storedSounds.addAll(fetchedSounds);
    soundMap.put(locale, storedSounds);
  }

  /**
   * Narrows the current locale's list with SoundCacheHelper, choosing the filter by the page
   * marker found in downloadId. If the list is empty, downloadId matches neither marker, or the
   * filter returns nothing, the panel finishes without a tracked download.
   */
  private void filterSounds(Map<String, List<Translation>> soundMap) {
    List<Translation> filteredList = new ArrayList<>();
    List<Translation> jinyDefaultSoundList = soundMap.get(locale);

    if (jinyDefaultSoundList == null || jinyDefaultSoundList.isEmpty()) {
      JinyLogger.logDebug("filterSoundMap() : jinyDefaultSoundList : empty");
      finishPanel();
      return;
    }

    if (downloadId != null && downloadId.contains("_web_page_")) {
      // filter for a web page
      filteredList = SoundCacheHelper.filterFlowSounds(jinyDefaultSoundList, downloadId, locale);
    }

    // Checked after the web-page test, so an id holding both markers ends up with the native-page
    // result.
    if (downloadId != null && downloadId.contains("_native_page_")) {
      // filter for a native page
      filteredList = SoundCacheHelper.filterNativeFlowSounds(jinyDefaultSoundList, downloadId,
          locale);
    }

    if (filteredList != null && !filteredList.isEmpty()) {
      Map<String, List<Translation>> finalSoundMap = new HashMap<>();
      finalSoundMap.put(locale, filteredList);
      // Uses sound type 2 here whatever soundType is. Passing this as the callback routes progress
      // and completion back to onProgress and onComplete.
      ConfigLoader.downloadSounds(2, finalSoundMap, this, true);
    } else {
      JinyLogger.logDebug("filterSoundMap() : filteredList : empty");
      finishPanel();
    }
  }

  /**
   * Only overwrites an existing key. If downloadId was never registered in actionCounters, the
   * state is not recorded and notifyListener never sees it.
   */
  void updateDownloadState(int state) {
    if (GuideState.actionCounters.containsKey(downloadId)) {
      GuideState.actionCounters.put(downloadId, state);
    }
  }

  private void attachListener(Context context) {
    if (context instanceof DownloadPanelFragment.OnDownloadCompleteListener) {
      listener = (DownloadPanelFragment.OnDownloadCompleteListener) context;
    }
  }

  /**
   * The finish check is posted to the main thread, so it runs after the download call below has
   * been issued. That call downloads all of soundMap with a null callback, so its progress and
   * result are not reported here. The cast expects the host to be a JinyBottomFloaterActivity.
   */
  final void finishPanel() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        Activity activity = getActivity();
        if (activity != null) {
          JinyBottomFloaterActivity jinyActivity = (JinyBottomFloaterActivity) activity;
          // finish activity when no action item pending
          if (!jinyActivity.hasFlowItems()) {
            activity.finish();
          }
        }
      }
    });
    if (soundMap != null && !soundMap.isEmpty()) {
      ConfigLoader.downloadSounds(2, soundMap, null, true);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    attachListener(context);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Before API 23 the platform calls only this overload, so the listener is attached here only
    // then; from API 23 on, onAttach(Context) already does it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      attachListener(activity);
    }
  }

  /**
   * Maps the download percentage onto the upper half of the bar, since the fetch step fills the
   * first half. A value of 40 gives 40 / 2 + 50 = 70, and integer division makes 41 give 70 as
   * well.
   */
  @Override
  public void onProgress(final int value) {
    // setting progress percentage
    handler.post(new Runnable() {
      @Override
      public void run() {
        JinyLogger.logDebug("Downloaded : " + value);
        ProgressView mProgressView = progressViewRef.get();
        if (mProgressView != null) {
          mProgressView.setProgress((value / 2) + 50);
        }
      }
    });
  }

  /**
   * count is the number of failed items; the outcome is decided on the main thread by the
   * runnables below.
   */
  @Override
  public void onComplete(int count) {
    handler.post(new DownloadFailureRunnable(this, count));
  }

  // interface to communicate with calling Activity
  public interface OnDownloadCompleteListener {
    void onDownloadComplete(String locale);
  }

  /**
   * First stage of completion handling for both outcomes. It logs the failed count, captures the
   * current activity and schedules DownloadResultRunnable 500 ms later.
   */
  static class DownloadFailureRunnable implements Runnable {

    final DownloadPanelFragment fragment;
    final int failedCount;

    DownloadFailureRunnable(DownloadPanelFragment fragment, int failedCount) {
      this.fragment = fragment;
      this.failedCount = failedCount;
    }

    @Override
    public void run() {
      JinyLogger.logDebug("Downloaded failed count: " + failedCount);

      // The activity is read before the delay. The result step uses this captured value, which is
      // null if the fragment is already detached.
      Activity activity = fragment.getActivity();
      fragment.handler.postDelayed(new DownloadResultRunnable(this, activity), 500);
    }

    static class DownloadResultRunnable implements Runnable {

      final DownloadFailureRunnable failureRunnable;
      final Activity activity;

      DownloadResultRunnable(DownloadFailureRunnable failureRunnable, Activity activity) {
        this.failureRunnable = failureRunnable;
        this.activity = activity;
      }

      @Override
      public void run() {
        DownloadPanelFragment fragment = failureRunnable.fragment;
        // if download not failed
        if (failureRunnable.failedCount == 0) {
          JinyLogger.logDebug(
              DownloadPanelFragment.class.getSimpleName() + " " + fragment.downloadId + " success");

          // update download state
          fragment.updateDownloadState(2);

          // set progress to full
          ProgressView mProgressView = fragment.progressViewRef.get();
          if (mProgressView != null) {
            mProgressView.setProgress(100);
          }

          // notify listener
          if (fragment.listener != null) {
            fragment.listener.onDownloadComplete(fragment.locale);
          }
        } else {
          JinyLogger.logDebug(
              DownloadPanelFragment.class.getSimpleName() + " " + fragment.downloadId + " failed");
          // if download failed
          fragment.updateDownloadState(0);

          // if activity still available, show toast
          if (activity != null) {
            Toast.makeText(activity, "Download failed. Please check your internet",
                Toast.LENGTH_SHORT).show();
          }
        }
        // finish the panel
        fragment.finishPanel();
      }
    }
  }

  /**
   * Receives the fetched sound list. Merging and filtering run on the thread that delivers the
   * callback; only the bar updates are posted to the main thread.
   */
  static class SoundCallback implements ApiBase.ConfigCallback {

    final DownloadPanelFragment fragment;
    final ProgressView progressView;

    SoundCallback(DownloadPanelFragment fragment, ProgressView progressView) {
      this.fragment = fragment;
      this.progressView = progressView;
    }

    @Override
    public void onSoundsLoaded(Map<String, List<Translation>> soundMap) {
      // merge local sound map
      fragment.mergeSounds(soundMap);
      // A finished fetch counts as half the bar; onProgress fills it from 50 upward during the
      // download.
      fragment.handler.post(new ProgressHalfRunnable(this));

      // set sound map to filter and download logically
      fragment.filterSounds(fragment.soundMap);
    }

    @Override
    public void onError(int resultCode) {
      JinyLogger.logError("Sound Context Error : status : " + resultCode);
      // On a fetch error the bar is filled and the panel finishes, downloading only what soundMap
      // already holds.
      fragment.handler.post(new ProgressFullRunnable(this));
      fragment.finishPanel();
    }

    static class ProgressHalfRunnable implements Runnable {

      final SoundCallback soundCallback;

      ProgressHalfRunnable(SoundCallback soundCallback) {
        this.soundCallback = soundCallback;
      }

      @Override
      public void run() {
        soundCallback.progressView.setProgress(50);
      }
    }

    static class ProgressFullRunnable implements Runnable {

      final SoundCallback soundCallback;

      ProgressFullRunnable(SoundCallback soundCallback) {
        this.soundCallback = soundCallback;
      }

      @Override
      public void run() {
        soundCallback.progressView.setProgress(100);
      }
    }
  }
}
