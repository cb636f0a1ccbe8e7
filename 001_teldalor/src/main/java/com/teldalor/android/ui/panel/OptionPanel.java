/*
 * A menu panel that lists the host activity's flows through OptionAdapter, with mute, repeat and
 * change-language buttons labelled from the selected locale's texts. In onAttach the host is
 * captured as both the PanelListener and the floater activity, and onViewCreated reads the flow
 * list from that activity. Taps on options, repeat, close, header and language go to the listener.
 * Mute is handled here: it shows tooltips, stops playback, clears the region when the host has no
 * flow items, and finishes the activity.
 */
package com.teldalor.android.ui.panel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyEvents;
import com.teldalor.android.R;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleTexts;

import java.util.List;

public class OptionPanel extends Fragment implements View.OnClickListener {

    /**
     * Read once when the panel is built, and used later for sizing and labels.
     */
    private final GuideState dataManager;

    public OptionPanel() {
        dataManager = Jiny.getPreferences();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context wrapedContext = Jiny.getContext();
        LayoutInflater contextInflater = inflater.cloneInContext(wrapedContext);
        return contextInflater.inflate(R.layout.jiny_fragment_option_panel, container, false);
    }

    ListView listView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

        List<Flow> flowList = floaterActivity.getFlowList();

        // With more than three flows the list gets a fixed height of pointerX * 140 / 640, for
        // example 236 px for 1080; with three or fewer it keeps the layout's height.
        if (flowList.size() > 3) {
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            int multiplier = dataManager.getPointerX();
            int itemHeight = multiplier * 140 / 640;
            layoutParams.height = itemHeight;
        }
        OptionAdapter adapter = new OptionAdapter(getActivity(), optionListener, flowList);
        listView.setAdapter(adapter);

        // The prompt sound plays only when the host reports flow items.
        if (floaterActivity.hasFlowItems()) {
            Jiny.getTracker().playMusic("jiny_select_option");
        }
    }

    private void setupViews(View view) {
        listView = view.findViewById(R.id.listview_option);
        LocaleTexts selectedLanguage = dataManager.getLocaleTexts();

        view.findViewById(R.id.ic_cross_option).setOnClickListener(this);
        view.findViewById(R.id.ic_bar_header).setOnClickListener(this);

        TextView textVectorMute = view.findViewById(R.id.ic_vector_mute_text);
        textVectorMute.setOnClickListener(this);
        textVectorMute.setText(selectedLanguage.getMuteText());

        TextView textRepeatVector = view.findViewById(R.id.ic_repeat_vector_text);
        textRepeatVector.setOnClickListener(this);
        textRepeatVector.setText(selectedLanguage.getRepeatText());

        TextView textVectorAlpha = view.findViewById(R.id.ic_vector_alpha_text);
        List<LocaleTexts> languages = dataManager.getTriggerConfig().getLanguages();
        // The language button is hidden when exactly one language is configured; otherwise it is
        // visible only when isEnglish() is true, and its text changes only when the locale gives
        // non-empty text.
        if (languages == null || languages.size() != 1) {
            textVectorAlpha.setOnClickListener(this);
            String alphaText = selectedLanguage.getChangeLanguageText();
            if (alphaText != null && !alphaText.isEmpty()) {
                textVectorAlpha.setText(alphaText);
            }
            if (dataManager.isEnglish()) {
                textVectorAlpha.setVisibility(View.VISIBLE);
            } else {
                textVectorAlpha.setVisibility(View.GONE);
            }
        } else {
            textVectorAlpha.setVisibility(View.GONE);
        }
    }

    JinyBottomFloaterActivity floaterActivity;
    /**
     * Forwards a chosen flow to the host listener, or drops it when there is none.
     */
    OptionAdapter.OptionSelectListener optionListener = new OptionAdapter.OptionSelectListener() {
        @Override
        public void onOptionSelected(Flow flow) {

            if (listener != null) {
                listener.onOptionSelected(flow);
            }
        }
    };

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ic_cross_option) {
            if (listener != null) {
                listener.onCloseClick();
            }
        } else if (v.getId() == R.id.ic_bar_header) {
            if (listener != null) {
                listener.onHeaderClick();
            }
        } else if (v.getId() == R.id.ic_repeat_vector_text) {
            onRepeatClick();
        } else if (v.getId() == R.id.ic_vector_mute_text) {
            onMuteClick();
        } else if (v.getId() == R.id.ic_vector_alpha_text) {
            onLanguageClick();
        }
    }

    /**
     * Sends the analytics event, asks the host to change language, then stops all playback.
     */
    private void onLanguageClick() {
        AnalyticsSender.sendMenuClickEventByName("jiny_language_change_button_click");
        if (listener != null) {
            listener.onLanguageChangeRequested();
        }
        Jiny.getTracker().stopAll();

    }

    /**
     * Order: opt-in event, analytics, tooltips, stop playback, clear the region only when the host
     * has no flow items, then finish the activity.
     */
    private void onMuteClick() {

        JinyEvents.trackEvent(JinyEvents.optInEvent, JinyEvents.optIn, JinyEvents.falseValue);

        GuideState configManager;
        AnalyticsSender.sendMenuClickEventByName("jiny_mute_button_click");
        configManager = Jiny.getPreferences();
        configManager.showTooltips();
        Jiny.getTracker().stopAll();

        if (!floaterActivity.hasFlowItems()) {
            Jiny.getPreferences().setRegion(null);
        }
        getActivity().finish();
    }

    /**
     * Only logs the click and asks the host to repeat; playback is not touched here.
     */
    private void onRepeatClick() {
        AnalyticsSender.sendMenuClickEventByName("jiny_repeat_button_click");
        if (listener != null) {
            listener.onRepeatRequested();
        }
    }

    public interface PanelListener {
        void onRepeatRequested();

        void onLanguageChangeRequested();

        void onHeaderClick();

        void onCloseClick();

        void onOptionSelected(Flow option);
    }


    private PanelListener listener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * The two checks are independent, so a host can supply the listener, the floater activity, or
     * both.
     */
    private void attachListener(Context context) {
        if (context instanceof PanelListener) {
            listener = (PanelListener) context;
        }
        if (context instanceof JinyBottomFloaterActivity) {
            floaterActivity = (JinyBottomFloaterActivity) context;
        }
    }

    /**
     * Before API 23 only this overload attaches, which keeps the host from being captured twice on
     * newer versions.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListener(activity);
        }
    }
}
