/*
 * Runs a bottom-anchored panel activity. Static builders pack the launch parameters into intent
 * extras, and readIntentExtras unpacks them into fields when the activity starts. It then either
 * opens a FloaterDialog with a branch sound or places one of four panel fragments into R.id.frame,
 * tracking the visible panel in currentPage. The fragments call back through the listener methods
 * to open flows, pick a sound locale or dismiss the panel, and those paths navigate the fragment
 * back stack or close the activity. finish is overridden so that every close plays a fade and
 * slide-down animation before the activity really ends.
 */
package com.teldalor.android.ui.panel;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.teldalor.android.JinyEvents;
import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.analytics.AnalyticsEvents;
import com.teldalor.android.sound.SoundPlayer;
import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.SoundConfigs;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.nativemodels.Page;
import com.teldalor.android.data.models.sounds.LocalizedResource;
import com.teldalor.android.download.DownloadTriggers;
import com.teldalor.android.ui.FlowCoordinator;
import com.teldalor.android.ui.dialog.FloaterDialog;
import com.teldalor.android.ui.custom.DraggableLayout;
import com.teldalor.android.ui.discovery.AnimationEndListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bottom panel activity hosting the menu, language, sound and disable-assistant panels.
 */
public class JinyBottomFloaterActivity extends Activity implements FloaterDialog.FloaterDialogListener,
        DraggableLayout.PullActionListener, DisableAssistantFragment.DisableAssistantListener,
        LanguageFragment.LanguageListener, OptionFragment.OptionListener, MainPanelFragment.MainPanelListener {

    /**
     * Intent extra keys shared between the static intent builders and
     * readIntentExtras/createSoundFragment; a key renamed on one side silently stops that value
     * from arriving.
     */
    private static final String EXTRAS_INTENT_UI_MODE = "extras_intent_ui_mode";
    private static final String EXTRAS_DOWNLOAD_ID = "extras_download_id";
    private static final String EXTRAS_LOCALE = "extras_locale";
    private static final String EXTRA_SOUND_TYPE = "extras_sound_type";
    private static final String EXTRAS_DEFAULT_SOUND_LIST = "extras_default_sound_list";
    private static final String EXTRAS_BRANCH_SOUND_URL = "extras_branch_sound_url";
    private static final String EXTRAS_BRANCH_TITLE = "extras_branch_title";
    private static final String EXTRAS_FLOW_LIST = "extras_flow_list";
    private static final String EXTRAS_TRIGGER_ID = "extras_trigger_id";
    private static final String EXTRAS_TRIGGER_SOUND_NAME = "extras_trigger_sound_name";
    private static final String EXTRAS_FLOW_NAME = "extras_flow_name";
    private static final String EXTRAS_NATIVE_PAGE_ID = "extras_native_page_id";
    private static final String EXTRAS_WEB_PAGE_ID = "extras_web_page_id";


    /**
     * Panel modes passed as EXTRAS_INTENT_UI_MODE and used as currentPage values; buildSoundIntent
     * writes the literal 3, which equals SOUND_PANEL.
     */
    private static final int MENU_PANEL = 1;
    private static final int LANGUAGE_PANEL = 2;
    private static final int SOUND_PANEL = 3;
    private static final int DISABLE_ASSISTANT_PANEL = 4;

    /**
     * Stays -1 only when the intent has no extras; with extras but no mode key, Bundle.getInt
     * yields 0, which matches no panel.
     */
    private int currentUiMode = -1;
    private int triggerId = -1;
    private String triggerSoundName;
    private String flowName;
    /**
     * buildPageIntent writes -1 to mark which of the two pages is absent; onSoundClicked relies on
     * that marker. Without the extra these stay 0.
     */
    private int nativePageId;
    private int webPageId;
    /**
     * The panel mode currently shown; showPage compares against it to avoid replacing a panel with
     * a new copy of itself.
     */
    private int currentPage = -1;

    private String branchTitle;
    private String branchSoundUrl;

    private List<Flow> flowList = new ArrayList<>();
    private boolean hasBranchSound = false;
    private FloaterDialog floaterDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature must run before content is set, so it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).cloneInContext(SdkCore.getInstance().getContext()).inflate(R.layout.jiny_floater_window, null);
        setContentView(view);
        // Extras must be read before showInitialView, which decides between dialog and panel from
        // hasBranchSound.
        readIntentExtras();
        configureWindow();

        ((DraggableLayout) findViewById(R.id.draggableLayout)).setPullActionListener(this);
        showInitialView();
        // This runs after configureWindow sets finish-on-touch-outside to true, so the final
        // setting is false.
        this.setFinishOnTouchOutside(false);

    }

    private void showInitialView() {
        if (hasBranchSound) {
            // With a branch sound, the activity shows the dialog listing the resolved flows and
            // plays the sound instead of any panel fragment.
            floaterDialog = new FloaterDialog(this, branchTitle, flowList, this);
            floaterDialog.show();
            SdkCore.getInstance().getWebBridge().play(branchSoundUrl);
        } else {
            showPage(currentUiMode);
        }
    }

    public void showPage(int uiMode) {

        // Show corresponding fragment
        if (currentPage != uiMode) {
            // Only a change of mode creates and shows a fragment; analytics below are still sent
            // on every call.
            currentPage = uiMode;
            Fragment fragment = null;
            switch (uiMode) {
                case MENU_PANEL: // Show MainPanelFragment
                    fragment = new MainPanelFragment();
                    break;
                case SOUND_PANEL: // Show sound list fragment
                    fragment = createSoundFragment();
                    break;
                case LANGUAGE_PANEL: // Shows language panel
                    // LANGUAGE_PANEL opens OptionFragment, while the SOUND_PANEL path uses
                    // LanguageFragment via createSoundFragment.
                    fragment = new OptionFragment();
                    break;
                case DISABLE_ASSISTANT_PANEL: // Shows disable assistant panel
                    fragment = new DisableAssistantFragment();
                    break;
            }

            // An unrecognized mode leaves fragment null; showFragment then skips the transaction
            // but still runs the fade and slide animations.
            showFragment(uiMode, fragment); // Shows fragment
        }

        // Track analytics events
        trackPanelView(uiMode, hasBranchSound);
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;

        currentUiMode = bundle.getInt(EXTRAS_INTENT_UI_MODE);

        if (bundle.containsKey(EXTRAS_BRANCH_SOUND_URL))
            branchSoundUrl = bundle.getString(EXTRAS_BRANCH_SOUND_URL, null);

        // hasBranchSound depends on a non-null URL, not on the key. buildTriggerIntentWithFlows
        // always writes the key, so a null URL there still ends up false.
        if (branchSoundUrl != null) hasBranchSound = true;

        if (bundle.containsKey(EXTRAS_BRANCH_TITLE))
            branchTitle = bundle.getString(EXTRAS_BRANCH_TITLE);

        if (bundle.containsKey(EXTRAS_FLOW_LIST)) {
            ArrayList<Integer> flowIds = bundle.getIntegerArrayList(EXTRAS_FLOW_LIST);
            if (flowIds != null)
                flowList = FlowConfigManager.getInstance().getStepsByIds(flowIds);
        }

        if (bundle.containsKey(EXTRAS_TRIGGER_ID)) {
            triggerId = bundle.getInt(EXTRAS_TRIGGER_ID);
        }

        if (bundle.containsKey(EXTRAS_TRIGGER_SOUND_NAME)) {
            triggerSoundName = bundle.getString(EXTRAS_TRIGGER_SOUND_NAME);
        }

        if (bundle.containsKey(EXTRAS_FLOW_NAME)) {
            flowName = bundle.getString(EXTRAS_FLOW_NAME);
        }

        if (bundle.containsKey(EXTRAS_NATIVE_PAGE_ID)) {
            nativePageId = bundle.getInt(EXTRAS_NATIVE_PAGE_ID);
        }

        if (bundle.containsKey(EXTRAS_WEB_PAGE_ID)) {
            webPageId = bundle.getInt(EXTRAS_WEB_PAGE_ID);
        }
    }

    private void configureWindow() {
        // Matching the window to the parent with bottom gravity lets the panel sit at the bottom
        // over the full-size faded background.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setGravity(Gravity.BOTTOM);
        // Hardware volume keys adjust the music stream that the panel's sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setFinishOnTouchOutside(true);
    }

    private Fragment createSoundFragment() {
        Bundle bundle = getIntent().getExtras();
        // Without extras no fragment is built, and showPage falls back to animation only.
        if (bundle == null) return null;

        @Nullable String locale = null;
        @Nullable ArrayList<LocalizedResource> defaultSounds = null;
        @Nullable String downloadId = null;
        // Every sound extra is optional; missing ones reach LanguageFragment.newInstance as null,
        // or 0 for the sound type.
        int soundType = 0;

        if (bundle.containsKey(EXTRAS_LOCALE))
            locale = bundle.getString(EXTRAS_LOCALE);

        if (bundle.containsKey(EXTRAS_DEFAULT_SOUND_LIST))
            defaultSounds = bundle.getParcelableArrayList(EXTRAS_DEFAULT_SOUND_LIST);

        if (bundle.containsKey(EXTRAS_DOWNLOAD_ID))
            downloadId = bundle.getString(EXTRAS_DOWNLOAD_ID);

        if (bundle.containsKey(EXTRA_SOUND_TYPE))
            soundType = bundle.getInt(EXTRA_SOUND_TYPE);

        return LanguageFragment.newInstance(downloadId, soundType, locale, defaultSounds);
    }

    public void showFragment(int uiMode, Fragment fragment) {
        if (fragment != null) {
            // The tag encodes the mode, e.g. "uis3" for the sound panel. Each shown panel adds one
            // back-stack entry, and onBackPressed and handleSoundSelected count those entries.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, fragment, "uis" + uiMode)
                    .addToBackStack(null)
                    .commit();
        }
        final View fadeView = findViewById(R.id.fade_view);
        // The background fade runs only until it reaches 0.75 alpha; the panel slide-up below runs
        // on every call.
        if (fadeView.getAlpha() != 0.75F) {
            fadeView.animate().alpha(0.75F)
                    .setDuration(400)
                    .start();
        }
        final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.jiny_slide_up);
        findViewById(R.id.frame).startAnimation(slideUp);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onPause dismisses the dialog, so returning to the activity shows it again and replays
        // the branch sound from the start.
        if (floaterDialog != null && !floaterDialog.isShowing()) {
            floaterDialog.show();
            SdkCore.getInstance().getWebBridge().play(branchSoundUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (floaterDialog != null && floaterDialog.isShowing())
            floaterDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // With the first panel or none on the stack, back closes the whole activity with the
        // animated finish rather than leaving an empty frame.
        if (getFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
            // After a pop, the panel underneath is assumed to be the menu, so currentPage is reset
            // so that showPage(MENU_PANEL) will not rebuild it.
            if (currentPage != MENU_PANEL) {
                currentPage = MENU_PANEL;
            }
        }
    }


    @Override
    public void finish() {
        // animate background alpha
        findViewById(R.id.fade_view).animate().alpha(0).setDuration(200).start();

        // animate panel
        View frameLayout = findViewById(R.id.frame);
        // The panel slides down by its own height while fading. The real Activity.finish runs only
        // when the 200 ms animation ends, and overridePendingTransition(0, 0) stops a second
        // system animation.
        frameLayout.animate()
                .translationY(frameLayout.getHeight())
                .setDuration(200).alpha(0)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Calling super.finish directly avoids re-entering this override, which
                        // would restart the animation.
                        JinyBottomFloaterActivity.super.finish();
                        overridePendingTransition(0, 0);
                    }
                })
                .start();
    }

    public List<Flow> getFlowList() {
        // Returns an empty list instead of null so callers can iterate without a check.
        return flowList == null ? new ArrayList<>() : flowList;
    }

    @Override
    public void onLanguagePanelRequested() {
        showPage(LANGUAGE_PANEL);
    }

    @Override
    public void openFlow(Flow flow) {
        FlowCoordinator flowCoordinator = SdkCore.getInstance().getOverlayManager().getFlowCoordinator();
        // When a branch sound started this panel, the coordinator restarts with the chosen flow
        // instead of starting it fresh; either way the panel closes.
        if (!hasBranchSound) {
            flowCoordinator.startFlow(flow);
        } else {
            flowCoordinator.restartWith(flow);

        }
        finish();
    }

    @Override
    public void onNextClicked() {
        SoundPlayer webBridge = SdkCore.getInstance().getWebBridge();
        // Stops the branch sound first. The menu is requested through the web bridge only when
        // there are flows to list and the coordinator is ready; otherwise the panel just closes.
        webBridge.stop();
        FlowCoordinator flowCoordinator = SdkCore.getInstance().getOverlayManager().getFlowCoordinator();
        if (hasFlowList() && flowCoordinator.isReady()) {
            webBridge.showPanel(MENU_PANEL);
        } else {
            finish();
        }
    }

    @Override
    public void onCenterBarButtonClicked() {
        AnalyticsEvents.sendMenuClickEvent2("jiny_center_bar_button_click");
        SdkCore.getInstance().getWebBridge().stop();
        finish();
    }

    @Override
    public void onCrossButtonClicked() {
        AnalyticsEvents.sendMenuClickEvent2("jiny_cross_button_click");
        SdkCore.getInstance().getWebBridge().stop();
        finish();
    }

    @Override
    public void onSoundClicked(String locale) {
        FlowCoordinator flowCoordinator = SdkCore.getInstance().getOverlayManager().getFlowCoordinator();
        // A ready coordinator means the sound is tracked per trigger, keyed by locale and
        // triggerId. Otherwise it is tracked per page of flowName.
        if (flowCoordinator.isReady()) {
            String triggerKey = DownloadTriggers.buildTriggerId(locale, triggerId);
            if (isSoundDownloaded(triggerKey)) {
                handleSoundSelected(locale);
            } else {
                // A trigger whose sound is not yet downloaded has its count reset to 0 before the
                // sound list is chosen.
                FlowConfigManager.triggerCounts.put(triggerKey, 0);
                chooseSoundSource(locale, triggerKey);
            }
        } else {
            int elementId = webPageId;
            String pageId = "";
            int pageType = 0;

            // The page whose id is -1 is the absent one. Example: nativePageId -1 and webPageId 7
            // builds the id from page 7 with type 0, keeps elementId 7, and logs via
            // triggerWebPage.
            if (nativePageId == -1) {
                pageId = DownloadTriggers.buildPageId(locale, flowName, webPageId, 0);
            }
            // This check runs second, so when webPageId is -1 the native page id and type 1
            // replace any web values.
            if (webPageId == -1) {
                pageType = 1;
                elementId = nativePageId;
                pageId = DownloadTriggers.buildPageId(locale, flowName, nativePageId, 1);
            }
            if (isSoundDownloaded(pageId)) {
                handleSoundSelected(locale);
            } else {
                logSoundEvent(pageType, flowName, elementId, locale);
            }
        }
    }

    public boolean isSoundDownloaded(String triggerKey) {
        if (FlowConfigManager.triggerCounts.containsKey(triggerKey)) {
            Integer count = FlowConfigManager.triggerCounts.get(triggerKey);
            // Only a count of exactly 2 counts as downloaded; a missing key, null, 0 or 1 all give
            // false.
            return count != null && count == 2;
        }
        return false;
    }

    /**
     * soundId carries the locale from onSoundClicked. An active download for the key gives all
     * sounds filtered for that locale; otherwise only the single sound named by the trigger's
     * stage name is looked up.
     */
    private void chooseSoundSource(String soundId, String downloadId) {
        Map<String, List<LocalizedResource>> filtered = null;

        if (DownloadTriggers.isDownloadActive(downloadId)) {
            filtered = SoundConfigs.filterSounds(soundId);
        } else {
            filtered = SoundConfigs.getSingleSound(soundId, triggerSoundName);
        }

        showSoundList(soundId, downloadId, filtered);
    }

    private void showSoundList(String locale, String downloadId, Map<String, List<LocalizedResource>> soundMap) {
        // The panel opens only when the map has a non-empty list for this exact locale; any other
        // case returns without showing anything.
        if (soundMap == null || soundMap.isEmpty()) return;

        if (!soundMap.containsKey(locale)) return;

        List<LocalizedResource> localizedResources = soundMap.get(locale);
        if (localizedResources == null || localizedResources.isEmpty())
            return;

        // This goes straight to showFragment with sound type 1, so currentPage is not updated and
        // no panel analytics are sent. The list is copied into an ArrayList so it can be passed as
        // parcelables.
        showFragment(SOUND_PANEL, LanguageFragment.newInstance(downloadId, 1,
                locale, new ArrayList<>(localizedResources)));
    }

    private void logSoundEvent(int pageType, String flowName, int pageId, String sound) {
        // pageType 1 is logged as a native page and 0 as a web page; any other value logs nothing.
        if (pageType == 1) {
            DownloadTriggers.triggerNativePage(flowName, pageId, sound, true, null);
        }
        if (pageType == 0) {
            DownloadTriggers.triggerWebPage(flowName, pageId, sound, true, null);
        }
    }

    public boolean hasFlowList() {
        return !flowList.isEmpty();
    }

    public void handleSoundSelected(String locale) {
        String selectedLanguage = FlowConfigManager.getInstance().getSelectedLanguage();
        // The selected language is written only when it differs from the chosen locale.
        if (!selectedLanguage.equals(locale)) {
            // change the language
            FlowConfigManager.getInstance().setSelectedLanguage(locale);
        }

        final FlowCoordinator flowCoordinator = SdkCore.getInstance().getOverlayManager().getFlowCoordinator();
        // Without a ready coordinator there is no menu to go back to, so the panel closes.
        if (!flowCoordinator.isReady()) {
            finish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // Two entries means one panel sits over the first. The activity closes unless the page has
        // discovery and the config is not enabled; in that case back returns to the first panel.
        if (fragmentManager.getBackStackEntryCount() == 2) {
            currentPage = MENU_PANEL;
            // go back to the menu only when the page has discovery and the config is not enabled
            if (!flowCoordinator.hasDiscovery() || ConfigStore.getInstance().isEnabled()) {
                finish();
            }
            else {
                onBackPressed();
            }
        } else if (fragmentManager.getBackStackEntryCount() == 3) {
            // go two steps back.
            currentPage = MENU_PANEL;
            // With three entries, the immediate pop leaves two, and onBackPressed then pops once
            // more to the first panel, since the count is above 1.
            fragmentManager.popBackStackImmediate();
            onBackPressed();
        } else
            finish();
    }

    @Override
    public void onPullAction() {
        finish();
    }

    @Override
    public void onSoundSelected(String locale) {
        handleSoundSelected(locale);
    }

    /*
     * STATIC HELPER METHODS
     */
    public static void launchTriggerWithFlows(int uiMode, ArrayList<Integer> flowList, String soundUrl, String title, Trigger triggered) {
        // The static launchers start the activity from the application context, which is why every
        // intent builder adds FLAG_ACTIVITY_NEW_TASK.
        Context context = SdkCore.getInstance().getApplication();
        launchActivity(context, buildTriggerIntentWithFlows(context, uiMode, flowList, soundUrl, title, triggered));
    }

    public static void launchPageWithFlows(int uiMode, ArrayList<Integer> flows, String flowName, WebPage webPage, Page page) {
        Context context = SdkCore.getInstance().getApplication();
        launchActivity(context, buildPageIntent(context, uiMode, flows, flowName, page, webPage));
    }

    public static void launchPage(int uiMode, String flowName, WebPage webPage, Page page) {
        Context context = SdkCore.getInstance().getApplication();
        // Passing null flows leaves EXTRAS_FLOW_LIST unset, so flowList stays empty and
        // hasFlowList is false.
        launchActivity(context, buildPageIntent(context, uiMode, null, flowName, page, webPage));
    }

    public static void launchTrigger(int uiMode, Trigger trigger) {
        Context context = SdkCore.getInstance().getApplication();
        launchActivity(context, buildTriggerIntent(context, uiMode, trigger));
    }

    public static void startWithUiMode(int uiMode) {
        Context context = SdkCore.getInstance().getApplication();
        launchActivity(context, buildUiModeIntent(context, uiMode));
    }

    private static Intent buildUiModeIntent(Context context, int uiMode) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRAS_INTENT_UI_MODE, uiMode);
        return intent;
    }

    public static void launchActivity(Context context, Intent intent) {
        // The panel-open event is sent before the activity starts; onStop sends the matching
        // closed event.
        JinyEvents.newEvent()
                .setEventName(JinyEvents.activityEvent)
                .addProperty(JinyEvents.isPanelOpen, JinyEvents.trueValue)
                .send();
        context.startActivity(intent);
    }

    private static void trackPanelView(int uiMode, boolean hasBranchIntent) {
        switch (uiMode) {
            case MENU_PANEL:// Show MainPanelFragment
                AnalyticsEvents.sendBottomFloaterActivityEvent("jiny_option_panel");
                break;
            case SOUND_PANEL: // Show sound list fragment
                // The sound panel is shown without an analytics event.
                break;
            case LANGUAGE_PANEL: // Shows language panel
                AnalyticsEvents.sendBottomFloaterActivityEvent("jiny_language_panel");
                break;
            case DISABLE_ASSISTANT_PANEL: // Shows disable assistant panel
                AnalyticsEvents.sendBottomFloaterActivityEvent("jiny_disable_assistant_panel");
                break;
        }
    }

    public static Intent buildTriggerIntentWithFlows(Context context, int uiMode, ArrayList<Integer> flowList, String soundUrl,
                                                     String title, Trigger triggered) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRAS_INTENT_UI_MODE, uiMode);
        // The URL is always written, even when null. In that case readIntentExtras finds the key
        // but reads null, and no dialog is shown.
        intent.putExtra(EXTRAS_BRANCH_SOUND_URL, soundUrl);
        if (title != null)
            intent.putExtra(EXTRAS_BRANCH_TITLE, title);
        if (flowList != null)
            intent.putIntegerArrayListExtra(EXTRAS_FLOW_LIST, flowList);
        if (triggered != null)
            intent.putExtra(EXTRAS_TRIGGER_ID, triggered.getTriggerId().intValue());
        return intent;
    }

    public static Intent buildTriggerIntent(Context context, int uiMode, Trigger trigger) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRAS_INTENT_UI_MODE, uiMode);
        intent.putExtra(EXTRAS_TRIGGER_ID, trigger.getTriggerId().intValue());
        // The trigger's stage name becomes triggerSoundName, which chooseSoundSource uses to pick
        // a single sound when no download is active.
        intent.putExtra(EXTRAS_TRIGGER_SOUND_NAME, trigger.getStageName());
        return intent;
    }

    public static Intent buildSoundIntent(Context context, String downloadId, String locale, int soundType,
                                          Map<String, List<LocalizedResource>> soundMap) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRAS_INTENT_UI_MODE, 3);
        intent.putExtra(EXTRAS_DOWNLOAD_ID, downloadId);
        intent.putExtra(EXTRAS_LOCALE, locale);
        intent.putExtra(EXTRA_SOUND_TYPE, soundType);

        // The intent is still returned when the map has no usable list; the sound fragment then
        // gets null default sounds.
        if (soundMap == null || soundMap.isEmpty()) return intent;

        if (!soundMap.containsKey(locale)) return intent;

        List<LocalizedResource> localizedResources = soundMap.get(locale);

        if (localizedResources != null && (!localizedResources.isEmpty()))
            intent.putParcelableArrayListExtra(EXTRAS_DEFAULT_SOUND_LIST,
                    new ArrayList<>(localizedResources));
        return intent;
    }

    public static Intent buildPageIntent(Context context, int uiMode, ArrayList<Integer> flows, String flowName,
                                         Page nativePage, WebPage webPage) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRAS_INTENT_UI_MODE, uiMode);
        if (flows != null)
            intent.putIntegerArrayListExtra(EXTRAS_FLOW_LIST, flows);
        intent.putExtra(EXTRAS_FLOW_NAME, flowName);
        // -1 marks a missing page so onSoundClicked can tell which page id to use.
        if (nativePage == null) {
            intent.putExtra(EXTRAS_NATIVE_PAGE_ID, -1);
        } else {
            intent.putExtra(EXTRAS_NATIVE_PAGE_ID, nativePage.getPageId());
        }

        if (webPage == null) {
            intent.putExtra(EXTRAS_WEB_PAGE_ID, -1);
        } else {
            intent.putExtra(EXTRAS_WEB_PAGE_ID, webPage.getPageId());
        }

        return intent;
    }

    @Override
    public void onFlowSelected(Flow flow) {
        openFlow(flow);
    }

    @Override
    public void onMuteClicked() {
        AnalyticsEvents.sendMenuClickEvent2("jiny_mute_button_click");
        // The mute button calls show on FlowConfigManager, then closes the panel.
        FlowConfigManager.getInstance().show();
        finish();
    }


    @Override
    public void onChoice(boolean dismissIcon) {
        // The choice is recorded as the string "true" or "false". The debug flag is then set to
        // the same value before the panel closes.
        JinyEvents.trackEvent(JinyEvents.dismissIconEvent, JinyEvents.isIconDismissed, String.valueOf(dismissIcon));
        FlowConfigManager flowConfigManager = FlowConfigManager.getInstance();
        if (dismissIcon) {
            flowConfigManager.setDebugEnabled(true);
        } else {
            flowConfigManager.setDebugEnabled(false);
        }
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the panel-open event from launchActivity, so every stop, including one caused by
        // leaving the app, is reported as the panel being closed.
        JinyEvents.trackEvent(JinyEvents.activityEvent, JinyEvents.isPanelOpen, JinyEvents.falseValue);
    }
}
