/*
 * Hosts a bottom-anchored panel that shows one of four fragments: options, language, sound
 * download or the yes/no disable prompt. An int mode in the launching intent picks the fragment.
 * Static launch and build methods fill the intent extras, send a panel-open analytics event and
 * start the activity in a new task. onCreate reads the extras back and either shows a branch
 * dialog with its sound or the page for the mode. The fragments call back through the implemented
 * listener interfaces, and the language choice reads a shared counter map to decide whether to
 * load sounds or move on. Pages stack on the fragment back stack, whose depth decides between
 * returning to the option page and closing, and finish animates the panel out before really
 * finishing.
 */
package com.teldalor.android.ui.panel;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.teldalor.android.EventNames;
import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.audio.AudioController;
import com.teldalor.android.data.models.ModelLists;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.translations.Translation;
import com.teldalor.android.data.models.nativemodels.NativePage;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.network.TriggerPages;
import com.teldalor.android.pointer.PagePresenter;
import com.teldalor.android.ui.branchdialog.BranchDialog;
import com.teldalor.android.ui.custom.DraggableLayout;
import com.teldalor.android.ui.discovery.AnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JinyBottomFloaterActivity extends Activity implements
        OptionPanelFragment.OptionPanelListener,
        LanguagePanelFragment.LanguagePanelListener,
        DraggableLayout.PullActionListener,
        DownloadPanelFragment.OnDownloadCompleteListener,
        BranchDialog.Callback, DisableAssistantFragment.ChoiceListener {

    /**
     * Page modes carried in the extras_intent_ui_mode extra. UI_NONE means no page has been shown.
     * The values also form each fragment's tag suffix.
     */
    private static final int UI_NONE = -1, UI_OPTION = 1,
            UI_LANGUAGE = 2, UI_DOWNLOAD = 3, UI_DISABLE_ASSISTANT = 4;

    /**
     * Stays UI_NONE only when the intent has no extras at all. With extras but no mode key, getInt
     * gives 0, which matches no page.
     */
    private int uiMode = UI_NONE;
    /**
     * Stays -1 unless the trigger extra is present, and feeds buildTriggerKey in onLanguageChosen.
     */
    private int triggerId = -1;
    /**
     * Starts at UI_NONE so that the first showPage call always builds a fragment.
     */
    private int currentPage = UI_NONE;
    private String triggerSoundName, flowName;
    /**
     * The intent builders write -1 for a missing page, and onLanguageChosen uses -1 in one id to
     * pick the other page type. Both ids stay 0 when their extras are absent.
     */
    private int webPageId, nativePageId;
    private String branchTitle, branchSoundUrl;

    private List<Flow> flowList = new ArrayList<>();
    /**
     * Set only for a non-null branch sound URL. It decides between the branch dialog and a page at
     * start, and between showFlow and onStepChanged when an option is picked.
     */
    private boolean hasBranchSound = false;
    /**
     * Created only in the branch-sound case. onPause dismisses it and onResume shows it again.
     */
    private BranchDialog confirmDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);


        // Inflating through Jiny.getContext() makes the layout use that context's resources and
        // theme instead of the activity's.
        View view = LayoutInflater.from(this).cloneInContext(Jiny.getContext())
                .inflate(R.layout.jiny_floater_window, null);
        setContentView(view);

        // Extras are read first because showInitialView depends on uiMode, hasBranchSound and the
        // flow list.
        readIntentExtras();
        // configureWindow turns finish-on-touch-outside on, and the later call at the end of
        // onCreate turns it off again, so the later setting is the one that holds.
        configureWindow();

        final DraggableLayout draggableLayout = findViewById(R.id.draggableLayout);
        draggableLayout.setPullActionListener(this);
        showInitialView();
        // don't close the panel when the user touches outside the window
        setFinishOnTouchOutside(false);
    }

    private void showInitialView() {
        if (hasBranchSound) {
            confirmDialog = new BranchDialog(this, branchTitle, flowList, this);
            confirmDialog.show();
            // The branch sound starts together with the dialog, and onResume replays it whenever
            // the dialog is shown again.
            Jiny.getTracker().playSound(branchSoundUrl);
        } else {
            showPage(uiMode);
        }
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;

        uiMode = bundle.getInt("extras_intent_ui_mode");

        if (bundle.containsKey("extras_branch_sound_url")) {
            branchSoundUrl = bundle.getString("extras_branch_sound_url", null);
        }

        // buildFlowIntent always writes this key, possibly with a null value, so only a non-null
        // URL switches on the branch mode.
        if (branchSoundUrl != null) {
            hasBranchSound = true;
        }

        if (bundle.containsKey("extras_branch_title")) {
            branchTitle = bundle.getString("extras_branch_title");
        }

        if (bundle.containsKey("extras_flow_list")) {
            ArrayList<Integer> idList = bundle.getIntegerArrayList("extras_flow_list");
            if (idList != null) {
                // Ids are resolved to Flow objects through the preferences. Without the extra,
                // flowList stays the initial empty list.
                flowList = Jiny.getPreferences().getFlowsByIds(idList);
            }
        }
        if (bundle.containsKey("extras_trigger_id")) {
            triggerId = bundle.getInt("extras_trigger_id");
        }

        if (bundle.containsKey("extras_trigger_sound_name")) {
            triggerSoundName = bundle.getString("extras_trigger_sound_name");
        }

        if (bundle.containsKey("extras_flow_name")) {
            flowName = bundle.getString("extras_flow_name");
        }

        if (bundle.containsKey("extras_native_page_id")) {
            nativePageId = bundle.getInt("extras_native_page_id");
        }

        if (bundle.containsKey("extras_web_page_id")) {
            webPageId = bundle.getInt("extras_web_page_id");
        }
    }

    private void configureWindow() {
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setFinishOnTouchOutside(true);

    }

    private Fragment createSoundFragment() {
        Fragment soundFragment = null;
        // Returns null when the intent has no extras. showFragment then skips the transaction but
        // still runs the fade and slide animations.
        Bundle args = getIntent().getExtras();

        if (args != null) {
            String locale = null;
            String downloadId = null;
            // Defaults to 0 when the sound type extra is absent.
            int type = 0;
            ArrayList<Translation> translations = null;

            if (args.containsKey("extras_locale")) {
                locale = args.getString("extras_locale");
            }

            if (args.containsKey("extras_default_sound_list")) {
                translations = args.getParcelableArrayList("extras_default_sound_list");
            }

            if (args.containsKey("extras_download_id")) {
                downloadId = args.getString("extras_download_id");
            }

            if (args.containsKey("extras_sound_type")) {
                type = args.getInt("extras_sound_type");
            }

            soundFragment = DownloadPanelFragment.newInstance(downloadId, type, locale, translations);
        }

        return soundFragment;
    }

    /**
     * Looks up the sounds for the chosen locale and shows the download panel for them.
     *
     * @param selectedLocale locale that has been chosen by the user
     * @param downloadId     id passed on to the download panel
     */
    private void loadSounds(String selectedLocale, String downloadId) {
        Map<String, List<Translation>> modelMap;
        // While a download is active under this id, the enabled models for the locale are used.
        // Otherwise the map is looked up with the trigger's sound name.
        if (TriggerPages.hasActiveDownload(downloadId)) {
            modelMap = ModelLists.filterEnabled(selectedLocale);
        } else {
            modelMap = ModelLists.findModelMap(selectedLocale, triggerSoundName);
        }

        showSoundList(selectedLocale, downloadId, modelMap);
    }

    private void showSoundList(String locale, String downloadId, Map<String, List<Translation>> modelMap) {
        // The download page appears only for a non-empty list under the locale. Otherwise nothing
        // changes and the current page stays.
        if (modelMap != null && !modelMap.isEmpty() &&
                modelMap.containsKey(locale)) {
            List<Translation> sources = modelMap.get(locale);
            if (sources != null && (!sources.isEmpty())) {
                // This path always passes type 1 and copies the list into a new ArrayList for the
                // fragment arguments.
                showFragment(UI_DOWNLOAD,
                        DownloadPanelFragment.newInstance(downloadId,
                                1, locale, new ArrayList<>(sources)));
            }
        }
    }

    private void logSoundEvent(int type, String flowName, int id, String locale) {
        // Type 1 loads a native page and type 0 a web page for the chosen locale. Any other value
        // loads nothing.
        if (type == 1) {
            TriggerPages.loadNativePage(flowName, id, locale, true, null);
        }
        if (type == 0) {
            TriggerPages.loadWebPage(flowName, id, locale, true, null);
        }
    }

    public static void launchFlow(int uiMode,
                                  ArrayList<Integer> flowIdList, String branchSoundUrl,
                                  String branchTitle, Trigger trigger) {
        Context context = Jiny.getApplication();
        startPanel(context, buildFlowIntent(context, uiMode, flowIdList, branchSoundUrl, branchTitle, trigger));
    }

    public static void launchNativeFlow(int uiMode, ArrayList<Integer> flowIdList,
                                        String flowName, WebPage webPage, NativePage nativePage) {
        Context context = Jiny.getApplication();
        startPanel(context, buildNativeIntent(context, uiMode, flowIdList, flowName, nativePage, webPage));
    }

    public static void launchNativePage(int uiMode, String flowName, WebPage webPage, NativePage nativePage) {
        Context context = Jiny.getApplication();
        startPanel(context, buildNativeIntent(context, uiMode, null, flowName, nativePage, webPage));
    }

    public static void launchTrigger(int uiMode, Trigger trigger) {
        Context context = Jiny.getApplication();
        startPanel(context, buildTriggerIntent(context, uiMode, trigger));
    }

    public static void launchUiMode(int uiMode) {
        Context context = Jiny.getApplication();
        startPanel(context, buildUiModeIntent(context, uiMode));
    }

    private static Intent buildUiModeIntent(Context context, int uiMode) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        // NEW_TASK is needed because the launchers start the activity from the application context
        // rather than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extras_intent_ui_mode", uiMode);

        return intent;
    }

    /**
     * Every launcher goes through here, so each start sends the panel-open event before the
     * activity starts. onStop sends the matching event with the false value.
     */
    public static void startPanel(Context context, Intent intent) {
        Map<String, Map<String, String>> startMap = EventNames.dispatchEvent(EventNames.activityEvent,
                EventNames.panelOpen, EventNames.trueValue);

        AnalyticsSender.sendAnalyticsDetails(startMap);

        context.startActivity(intent);
    }

    /**
     * Sends the analytics event for the shown page. UI_DOWNLOAD and unknown modes send nothing.
     */
    private static void setPanelEnabled(int uiMode, boolean isBranchAvailable) {
        switch (uiMode) {
            case UI_OPTION: {
                AnalyticsSender.sendBottomFloaterActivityEvent("jiny_option_panel", isBranchAvailable);
                break;
            }
            case UI_LANGUAGE: {
                AnalyticsSender.sendBottomFloaterActivityEvent("jiny_language_panel", isBranchAvailable);
                break;
            }
            case UI_DISABLE_ASSISTANT: {
                AnalyticsSender.sendBottomFloaterActivityEvent("jiny_disable_assistant_panel", isBranchAvailable);
                break;
            }
        }
    }

    public static Intent buildFlowIntent(Context context, int uiMode,
                                         ArrayList<Integer> flowIdList, String branchSoundUrl,
                                         String branchTitle, Trigger trigger) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extras_intent_ui_mode", uiMode);
        intent.putExtra("extras_branch_sound_url", branchSoundUrl);
        if (branchTitle != null) {
            intent.putExtra("extras_branch_title", branchTitle);
        }
        if (flowIdList != null) {
            intent.putIntegerArrayListExtra("extras_flow_list", flowIdList);
        }
        if (trigger != null) {
            // The trigger id is unboxed to an int, and readIntentExtras reads it back with getInt.
            intent.putExtra("extras_trigger_id", trigger.getId().intValue());
        }
        return intent;
    }

    public static Intent buildTriggerIntent(Context context, int uiMode, Trigger trigger) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extras_intent_ui_mode", uiMode);
        // Unlike buildFlowIntent, this dereferences the trigger without a null check, so the
        // caller must pass one.
        intent.putExtra("extras_trigger_id", trigger.getId().intValue());
        intent.putExtra("extras_trigger_sound_name", trigger.getStageName());
        return intent;
    }

    /**
     * The mode is fixed to UI_DOWNLOAD. The sound list extra is added only for a non-empty list
     * under the locale. Otherwise createSoundFragment passes null translations.
     */
    public static Intent buildSoundIntent(Context context, String downloadId, String locale, int type,
                                          Map<String, List<Translation>> modelMap) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extras_intent_ui_mode", UI_DOWNLOAD);
        intent.putExtra("extras_download_id", downloadId);
        intent.putExtra("extras_locale", locale);
        intent.putExtra("extras_sound_type", type);

        if (modelMap != null && !modelMap.isEmpty()) {
            List<Translation> list = modelMap.containsKey(locale) ? modelMap.get(locale) : null;
            if (list != null && (!list.isEmpty())) {
                intent.putParcelableArrayListExtra("extras_default_sound_list", new ArrayList<>(list));
            }
        }
        return intent;
    }

    public static Intent buildNativeIntent(Context context, int uiMode,
                                           ArrayList<Integer> flowIdList, String flowName,
                                           NativePage nativePage, WebPage webPage) {
        Intent intent = new Intent(context, JinyBottomFloaterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extras_intent_ui_mode", uiMode);
        if (flowIdList != null) {
            intent.putIntegerArrayListExtra("extras_flow_list", flowIdList);
        }
        intent.putExtra("extras_flow_name", flowName);

        if (nativePage == null) {
            intent.putExtra("extras_native_page_id", -1);
        } else {
            intent.putExtra("extras_native_page_id", nativePage.getId());
        }

        if (webPage == null) {
            intent.putExtra("extras_web_page_id", -1);
        } else {
            intent.putExtra("extras_web_page_id", webPage.getPageId());
        }

        return intent;
    }

    /**
     * A request for the page already shown builds nothing, but the analytics event below is still
     * sent on every call.
     */
    public void showPage(int uiMode) {
        if (currentPage != uiMode) {
            currentPage = uiMode;

            Fragment fragment = null;

            switch (uiMode) {
                case UI_OPTION: {
                    fragment = new OptionPanelFragment();
                    break;
                }
                case UI_LANGUAGE: {
                    fragment = new LanguagePanelFragment();
                    break;
                }
                case UI_DOWNLOAD: {
                    fragment = createSoundFragment();
                    break;
                }

                case UI_DISABLE_ASSISTANT: {
                    fragment = new DisableAssistantFragment();
                    break;
                }
            }

            // Modes without a case leave the fragment null, so only the animations run.
            showFragment(uiMode, fragment);
        }

        setPanelEnabled(uiMode, hasBranchSound);
    }

    public void showFragment(int uiMode, Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The tag is "uis" plus the mode, for example "uis2" for the language page. Each page
            // is pushed on the back stack, so the option page followed by the language page gives
            // a depth of 2.
            ft.replace(R.id.frame, fragment, "uis" + uiMode)
                    .addToBackStack(null).commit();
        }
        // fade in background
        View fade = findViewById(R.id.fade_view);
        // The fade animates only when the alpha is not already 0.75, so later page changes leave
        // the dimmed background alone.
        if (fade.getAlpha() != 0.75f) {
            fade.animate().alpha(0.75f).setDuration(400).start();
        }

        //slide up
        Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.jiny_slide_up);
        findViewById(R.id.frame).startAnimation(slideUpAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is shown in onCreate, so on the first resume it is already showing and
        // nothing repeats. After a pause it was dismissed, so the dialog and its sound come back.
        if (confirmDialog != null && (!confirmDialog.isShowing())) {
            confirmDialog.show();
            Jiny.getTracker().playSound(branchSoundUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // With one page or none on the stack, back closes the panel through the animated finish
        // instead of popping to an empty frame.
        if (getFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
            return;
        }

        super.onBackPressed();
        // After any pop the page is recorded as UI_OPTION, so a later showPage(UI_OPTION) is
        // skipped while other modes are rebuilt.
        if (currentPage != UI_OPTION) {
            currentPage = UI_OPTION;
        }
    }

    @Override
    public void finish() {
        // The fade and the frame slide-out both take 200 ms. The real finish waits for the slide
        // to end, and the zero transition stops a system animation from playing on top.
        findViewById(R.id.fade_view).animate().alpha(0f).setDuration(200).start();
        final View v = findViewById(R.id.frame);

        v.animate().translationY(v.getHeight()).setDuration(200).alpha(0f)
                .setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Calling finish() here would re-enter this override and animate again, so the
                // Activity implementation is called directly.
                JinyBottomFloaterActivity.super.finish();
                overridePendingTransition(0,0);
            }
        }).start();
    }

    public List<Flow> getFlowList() {
        // Falls back to a new empty list if flowList is null, for example when getFlowsByIds
        // returned null.
        return flowList == null ? new ArrayList<>() : flowList;
    }

    @Override
    public void onLanguageChangeRequested() {
        showPage(UI_LANGUAGE);
    }

    @Override
    public void onOptionSelected(Flow flow) {
        PagePresenter pagePresenter = Jiny.getSessionManager().getTracker();

        // Without a branch sound the flow is passed as a step change, and with one it is shown as
        // a flow. The panel closes in both cases.
        if (!hasBranchSound) {
            pagePresenter.onStepChanged(flow);
        } else {
            pagePresenter.showFlow(flow);
        }
        finish();
    }

    @Override
    public void onRepeatRequested() {
        AudioController audioController = Jiny.getTracker();
        audioController.stopAll();

        PagePresenter sessionPresenter = Jiny.getSessionManager().getTracker();

        // Audio is stopped first. It resumes only when there are flows and the session is active,
        // and otherwise the panel closes.
        if (!hasFlowItems() || !sessionPresenter.isActive()) {
            finish();
        } else {
            audioController.resumeAudio(1);
        }
    }

    @Override
    public void onHeaderClicked() {
        AnalyticsSender.sendMenuClickEventByName("jiny_center_bar_button_click");
        Jiny.getTracker().stopAll();
        finish();
    }

    @Override
    public void onCloseClicked() {
        AnalyticsSender.sendMenuClickEventByName("jiny_cross_button_click");
        Jiny.getTracker().stopAll();
        finish();
    }

    @Override
    public void onLanguageChosen(String locale) {
        PagePresenter pagePresenter = Jiny.getSessionManager().getTracker();

        // An inactive session builds the sound key from the page ids. An active one builds it from
        // the trigger id.
        if (!pagePresenter.isActive()) {
            String key = "";
            int type = 0;
            // Trace: native -1 and web 7 gives the web key with type 0 and id 7. Web -1 and native
            // 4 gives the native key with type 1 and id 4. If both are -1, the second check wins.
            int id = webPageId;
            if (nativePageId == -1) {
                key = TriggerPages.buildPageKey(locale, flowName, webPageId, 0);
                id = webPageId;
                type = 0;
            }
            if (webPageId == -1) {
                key = TriggerPages.buildPageKey(locale, flowName, nativePageId, 1);
                id = nativePageId;
                type = 1;
            }

            // When the key's counter is already 2, the panel proceeds at once without loading
            // anything.
            if (isSoundReady(key)) {
                proceedAfterSound(locale);
                return;
            }
            logSoundEvent(type, flowName, id, locale);
        } else {
            String key = TriggerPages.buildTriggerKey(locale, triggerId);

            if (isSoundReady(key)) {
                proceedAfterSound(locale);
                return;
            }

            // reset the state of this key before loading its sounds
            GuideState.actionCounters.put(key, 0);
            // The trigger key doubles as the download id, so loadSounds checks for an active
            // download under the same key.
            loadSounds(locale, key);
        }

    }

    public boolean isSoundReady(String key) {
        if (GuideState.actionCounters.containsKey(key)) {
            Integer action = GuideState.actionCounters.get(key);
            // The comparison unboxes the Integer, so the null check must come first to avoid a
            // NullPointerException. A missing key also gives false.
            return action != null && action == 2;
        }

        return false;
    }

    public boolean hasFlowItems() {
        return !flowList.isEmpty();
    }

    public void proceedAfterSound(String locale) {
        // The locale is stored only when it differs from the current selection.
        if (!Jiny.getPreferences().getSelectedLocale().equals(locale)) {
            Jiny.getPreferences().setSelectedLocale(locale);
        }

        PagePresenter sessionPresenter = Jiny.getSessionManager().getTracker();

        if (!sessionPresenter.isActive()) {
            finish();
            return;
        }

        FragmentManager fm = getFragmentManager();
        int entryCount = fm.getBackStackEntryCount();
        // Two entries means option plus one more page. Either go back to the option page (when
        // discovery is running and the first-time flag is clear) or close. With three entries, the
        // top page is popped at once, leaving two, and onBackPressed then pops one more.
        if (entryCount == 2) {
            currentPage = UI_OPTION;

            if (sessionPresenter.isDiscoveryRunning() &&
                    !Jiny.getSettings().isFirstTime()) {
                onBackPressed();
            } else {
                finish();
            }
        } else if (entryCount == 3) {
            currentPage = UI_OPTION;
            fm.popBackStackImmediate();
            onBackPressed();
        } else {
            // A depth of 0, 1 or more than 3 closes the panel.
            finish();
        }
    }

    @Override
    public void onPullReleased() {
        finish();
    }

    @Override
    public void onDownloadComplete(String locale) {
        proceedAfterSound(locale);
    }

    @Override
    public void onBranchSelected(Flow flow) {
        onOptionSelected(flow);
    }

    @Override
    public void onClose() {
        // Clears the stored region before closing.
        Jiny.getPreferences().setRegion(null);
        finish();
    }

    @Override
    public void onChoice(boolean isYes) {
        // The answer goes out twice: as its string form in the event bindings and as the boolean
        // flag of the analytics event.
        Map<String,Map<String,String>> bindings = EventNames.dispatchEvent(
                EventNames.dismissIconEvent,EventNames.iconDismissed,
                String.valueOf(isYes)
        );

        AnalyticsSender.sendAnalyticsEvent("jiny_disable_assistant",
                isYes, bindings);

        GuideState preferences = Jiny.getPreferences();
        // Yes sets the icon hidden and no clears it, so the stored flag always matches the answer
        // before the panel closes.
        if (isYes) {
            preferences.setIconHidden(true);
        } else {
            preferences.setIconHidden(false);
        }
        finish();
    }

    @Override
    protected void onStop() {
        // onStop runs whenever the activity stops being visible, not only when it closes, so this
        // event is sent on each stop.
        Map<String, Map<String, String>> stopMap = EventNames.dispatchEvent(EventNames.activityEvent,
                EventNames.panelOpen, EventNames.falseValue);

        AnalyticsSender.sendAnalyticsDetails(stopMap);
        super.onStop();
    }
}
