/*
 * Decides whether audio for a trigger, or for a clicked web or native page, is ready, and starts
 * loading it when it is not. Each item gets a string key from buildTriggerId or buildPageId, and
 * its state in PlaybackSession.triggerStates short-circuits the check. A ready state returns true,
 * a loading or failed state returns false, and only a key in state 0 reaches the flow or page
 * logic. That logic gathers the needed pages, asks Checker.canLoad whether they are present, and
 * otherwise hands them to PageLoader.load or first fetches them through the api client with a page
 * callback.
 */
package com.teldalor.android.trigger;

import com.teldalor.android.JinyCore;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.PageRepository;
import com.teldalor.android.data.models.nativemodels.NativeItem;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.page.Page;
import com.teldalor.android.data.models.trigger.TriggerEvent;
import com.teldalor.android.data.models.web.WebItem;
import com.teldalor.android.data.models.web.WebPage;
import com.teldalor.android.session.PlaybackSession;
import com.teldalor.android.util.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

public class TriggerUtil {

    /**
     * Checks whether the audio of a trigger is ready and starts its download otherwise
     * @param triggerEvent current trigger
     * @return true : trigger audio is available, false otherwise
     */
    public static boolean shouldTriggerFlow(TriggerEvent triggerEvent, DownloadListeners.ProgressListener progressListener) {

        // Offline sessions report ready before any other check, even for a null or disabled
        // trigger.
        if (PlaybackSession.getSession().isOffline()) return true;

        if (triggerEvent == null || triggerEvent.isDisabled()) return false;

        Integer triggerId = triggerEvent.getId();
        if (triggerId == null) return false;

        String type = triggerEvent.getType();
        if (type == null || type.isEmpty()) return false;

        String locale = PlaybackSession.getSession().getLocale();
        // For locale "en" and trigger id 42 the key is "en_trigger_42".
        String pageId = buildTriggerId(locale, triggerId);
        // download states: 0 = not started, 1 = loading or failed, 2 = downloaded
        if (!PlaybackSession.triggerStates.containsKey(pageId)) {
            PlaybackSession.triggerStates.put(pageId, 0);
        }
        Integer triggerState = PlaybackSession.triggerStates.get(pageId);
        // State 1 means a load is running or has failed, so no second load is started.
        if (triggerState == null || triggerState == 1) {
            return false;
        }
        else if (triggerState == 2) {
            return true;
        }

        // Only the two known types are handled; any other type reports not ready.
        switch (type) {
            case "SINGLE_FLOW_TRIGGER":
                return triggerSingleFlow(triggerEvent, pageId, locale, progressListener);
            case "MULTI_FLOW_TRIGGER":
                return triggerMultiFlow(pageId, locale, progressListener);
            default:
                return false;
        }
    }

    /**
     * Checks every stored page of the locale rather than the pages of one flow.
     */
    private static boolean triggerMultiFlow(String pageId, String locale, DownloadListeners.ProgressListener progressListener) {

        Map<String, Page> validPages = PageRepository.getPages(locale);
        if (validPages == null || validPages.isEmpty()) {
            return false;
        }

        String overlayId = JinyCore.getInstance().getOverlayManager().getTriggerKey(locale);
        // A ready result is stored as state 2, so later calls return true from the state lookup
        // alone.
        if (Checker.canLoad(1, locale, validPages, overlayId)) {
            PlaybackSession.triggerStates.put(pageId, 2);
            return true;
        }
        else {
            // State 1 is written before the load starts, so calls made while it runs return false
            // instead of starting another load.
            PlaybackSession.triggerStates.put(pageId, 1);
            PageLoader.load(locale, pageId, 1, validPages, false, progressListener);
            return false;
        }
    }

    /**
     * Limits the check to the pages of the trigger's named flow; a missing flow name or an empty
     * page set returns false and leaves the state at 0, so the next call checks again.
     */
    private static boolean triggerSingleFlow(TriggerEvent triggerEvent, String pageId, String locale, DownloadListeners.ProgressListener progressListener) {

        String flowName = triggerEvent.getFlowName();
        if (flowName == null || flowName.isEmpty()) {
            return false;
        }

        Map<String, Page> validPages = PageRepository.getFlowPages(locale, flowName);
        if (validPages == null || validPages.isEmpty()) {
            return false;
        }

        String overlayId = JinyCore.getInstance().getOverlayManager().getTriggerKey(locale);
        if (Checker.canLoad(1, locale, validPages, overlayId)) {
            PlaybackSession.triggerStates.put(pageId, 2);
            return true;
        }
        else {
            PlaybackSession.triggerStates.put(pageId, 1);
            PageLoader.load(locale, pageId, 1, validPages, false, progressListener);
            return false;
        }
    }

    /**
     * Web Page item is clicked trigger download of the sound
     * @param flowId id of the flow
     * @param itemRowId component position on the row
     * @return true : page audio is ready or nothing has to be loaded, false otherwise
     */
    public static boolean triggerWebPage(String flowId, Integer itemRowId, String locale,
                                         boolean retry, DownloadListeners.ProgressListener progressListener) {

        // An active JinyCore, a missing flow id or a row of -1 means nothing has to be loaded, so
        // the click goes ahead.
        if (JinyCore.isActive()) return true;
        if (flowId == null || flowId.isEmpty()) return true;
        if (itemRowId == null || itemRowId == -1) return true;

        WebPage curPage = PlaybackSession.getSession().getWebPage(flowId, itemRowId);
        // Unlike triggerNativePage, a missing or hidden web page reports false here.
        if (curPage == null) return false;

        if (curPage.isHidden()) {
            return false;
        }
        // Type 0 gives a web-page key such as "en_f1_web_page_7".
        String pageId = buildPageId(locale, flowId, curPage.getPageId(), 0);
        if (!PlaybackSession.triggerStates.containsKey(pageId)) {
            PlaybackSession.triggerStates.put(pageId, 0);
        }

        Integer pageState = PlaybackSession.triggerStates.get(pageId);
        if (pageState == null || pageState == 1)  {
            return false;
        }
        else if (pageState == 2) {
            return true;
        }

        List<WebItem> webItems = curPage.getItems();
        if (webItems == null || webItems.isEmpty()) {
            return false;
        }
        // A missing entry for the locale counts as batch loading off.
        Boolean batchLoadingEnabled = PlaybackSession.batchLoadingStates.get(locale);

        Map<String, List<Page>> validPages;
        if (batchLoadingEnabled != null && batchLoadingEnabled) {
            // Collects the stored page for each item's audio name, skipping null items, empty
            // names and names with no stored page. The list is put under the locale key, the map
            // shape passed to Checker.canLoad and PageLoader.load.
            List<Page> validPageList = new ArrayList<>();
            for (WebItem webItem : webItems) {
                if (webItem == null) continue;
                String audioName = webItem.getAudioName();
                if (audioName == null || audioName.isEmpty()) continue;
                Page dbPage = PageRepository.getPage(locale, audioName);
                if (dbPage == null) continue;
                validPageList.add(dbPage);
            }
            validPages = new HashMap<>();
            validPages.put(locale, validPageList);
        } else {
            // A retry reloads by key alone and passes no page map.
            if (retry) {
                PageLoader.load(locale, pageId, 2, null, retry, progressListener);
                return false;
            }
            PageLoader apiClient = JinyCore.getInstance().getApiClient();
            // The fetch is asynchronous: 5 percent is reported now, and WebPageCallback reports 50
            // when the pages arrive and then loads them. This call returns false, and the key
            // stays at state 0.
            if (progressListener != null) progressListener.onProgress(5);
            apiClient.fetch(locale, new WebPageCallback(progressListener, locale, pageId));
            return false;
        }

        String overlayId = JinyCore.getInstance().getOverlayManager().getTriggerKey(locale);
        if (Checker.canLoad(2, locale, validPages, overlayId)) {
            PlaybackSession.triggerStates.put(pageId, 2);
            return true;
        }
        else {
            // The key keeps state 0 while this load runs; here only a successful Checker.canLoad
            // moves it to 2.
            PageLoader.load(locale, pageId, 2, validPages, retry, progressListener);
            return false;
        }
    }

    /**
     * Native Page item clicked start sound download
     * @param flowId id of the flow
     * @param itemRowId component row id
     * @return true : page audio is ready or nothing has to be loaded, false otherwise
     */
    public static boolean triggerNativePage(String flowId, Integer itemRowId, String locale,
                                            boolean retry, DownloadListeners.ProgressListener progressListener) {

        if (JinyCore.isActive())  return true;
        if (flowId == null || flowId.isEmpty()) return true;
        if (itemRowId == null || itemRowId == -1) return true;

        NativePage curPage = PlaybackSession.getSession().getNativePage(flowId, itemRowId);
        // A missing or hidden native page is treated as nothing to load and reports true.
        if (curPage == null) return true;

        if (curPage.isHidden()) return true;
        // Type 1 gives a native-page key such as "en_f1_native_page_7".
        String pageId = buildPageId(locale, flowId, curPage.getPageId(), 1);

        if (!PlaybackSession.triggerStates.containsKey(pageId)) {
            PlaybackSession.triggerStates.put(pageId, 0);
        }
        Integer pageState = PlaybackSession.triggerStates.get(pageId);

        if (pageState == null || pageState == 1) {
            return false;
        }
        else if (pageState == 2) {
            return true;
        }

        List<NativeItem> nativeItems = curPage.getItems();
        if (nativeItems == null || nativeItems.isEmpty()) {
            return false;
        }
        Boolean batchLoadingEnabled = PlaybackSession.batchLoadingStates.get(locale);

        Map<String, List<Page>> validPages;
        if (batchLoadingEnabled != null && batchLoadingEnabled) {
            List<Page> validPageList = new ArrayList<>();
            for (NativeItem nativeItem : nativeItems) {
                if (nativeItem == null) continue;
                String audioName = nativeItem.getAudioName();
                if (audioName == null || audioName.isEmpty()) continue;
                Page dbPage = PageRepository.getPage(locale, audioName);
                if (dbPage == null) continue;
                validPageList.add(dbPage);
            }
            validPages = new HashMap<>();
            validPages.put(locale, validPageList);
        } else {
            if (retry) {
                PageLoader.load(locale, pageId, 2, null, retry, progressListener);
                return false;
            }
            PageLoader apiClient = JinyCore.getInstance().getApiClient();
            if (progressListener != null) progressListener.onProgress(5);
            // Same asynchronous path as the web case, with NativePageCallback receiving the
            // fetched pages.
            apiClient.fetch(locale, new NativePageCallback(progressListener, locale, pageId));
            return false;
        }

        String overlayId = JinyCore.getInstance().getOverlayManager().getTriggerKey(locale);
        if (Checker.canLoad(2, locale, validPages, overlayId)) {
            PlaybackSession.triggerStates.put(pageId, 2);
            return true;
        }
        else {
            PageLoader.load(locale, pageId, 2, validPages, retry, progressListener);
            return false;
        }
    }

    public static String buildTriggerId(String locale, int triggerId) {
        return locale + "_trigger_" + triggerId;
    }

    /**
     * Any pageType other than 0 yields the native form of the key.
     */
    public static String buildPageId(String locale, String flowId, Integer pageId, int pageType) {
        if (pageType == 0) {
            return locale + "_" + flowId + "_web_page_" + pageId;
        }
        return locale + "_" + flowId + "_native_page_" + pageId;
    }

    /**
     * For "en_trigger_42" the marker starts at index 2 and is 9 characters long, so the text from
     * index 11, "42", parses to 42. A missing marker, nothing after it, or a non-numeric tail all
     * give -1.
     */
    private static int parseTriggerId(@NonNull String downloadId) {
        int startIndex = downloadId.indexOf("_trigger_");
        int triggerLength = "_trigger_".length();
        String text = null;
        if (downloadId.contains("_trigger_")) {
            text = downloadId.substring(startIndex + triggerLength);
        }
        if (text == null || text.isEmpty())
            return -1;

        int triggerId = -1;
        try {
            triggerId = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            JinyLogger.logDebug(TriggerUtil.class.getSimpleName() + " : " + e.getMessage());
        }
        return triggerId;
    }

    /**
     * Returns the text between the leading locale plus its underscore and the page marker; for
     * keys from buildPageId that is the flow id. For "en_f1_web_page_7" with locale "en" it cuts
     * from index 3 to 5 and gives "f1". Only contains is checked, so the key is assumed to start
     * with the locale; a key with no page marker gives null.
     */
    public static String extractPageLocale(@NonNull String downloadId, @NonNull String locale) {
        int localeStart = locale.length() + 1;
        String extractedLocale;
        if (!downloadId.contains(locale)) {
            return null;
        }

        if (downloadId.contains("_web_page_")) {
            extractedLocale = downloadId.substring(localeStart, downloadId.indexOf("_web_page_"));
        }
        else if (downloadId.contains("_native_page_")) {
            extractedLocale = downloadId.substring(localeStart, downloadId.indexOf("_native_page_"));
        }
        else {
            extractedLocale = null;
        }
        return extractedLocale;
    }

    /**
     * Reads the number after the last page marker: in "en_f1_web_page_7" the marker starts at 5
     * and is 10 long, so the text from 15, "7", gives 7. The native check runs second and wins if
     * both markers appear; no marker, an empty tail or non-numeric text gives -1.
     */
    public static int parsePageId(@NonNull String downloadId, @NonNull String locale) {
        if (!downloadId.contains(locale))
            return -1;

        int pageLength = downloadId.length();
        int pageLabelLength = 0;
        String text = null;
        if (downloadId.contains("_web_page_")) {
            pageLabelLength = "_web_page_".length();
            text = downloadId.substring(downloadId.lastIndexOf("_web_page_") + pageLabelLength, pageLength);
        }
        if (downloadId.contains("_native_page_")) {
            pageLabelLength = "_native_page_".length();
            text = downloadId.substring(downloadId.lastIndexOf("_native_page_") + pageLabelLength, pageLength);
        }
        if (text == null || text.isEmpty())
            return -1;

        int pageId = -1;
        try {
            pageId = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            JinyLogger.logDebug(TriggerUtil.class.getSimpleName() + " : " + e.getMessage());
        }

        return pageId;
    }

    /**
     * True only when the key holds a trigger id and a stored trigger with that id is marked
     * downloaded. Comparing through Integer.valueOf(...).equals passes over triggers whose id is
     * null.
     */
    public static boolean hasCompletedDownload(@NonNull String downloadId) {
        int triggerId = parseTriggerId(downloadId);
        if (triggerId == -1) return false;

        for (TriggerEvent triggerEvent : PlaybackSession.getSession().getTriggerStore().getAll()) {
            if (Integer.valueOf(triggerId).equals(triggerEvent.getId()) && triggerEvent.isDownloaded()) {
                return true;
            }
        }

        return false;
    }
}
