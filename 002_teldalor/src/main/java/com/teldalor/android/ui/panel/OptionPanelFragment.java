/*
 * Shows the option panel: the flows from the host JinyBottomFloaterActivity, plus close, header,
 * mute, repeat and change-language controls. A flow tap goes through OptionAdapter to
 * optionSelectListener and then to OptionPanelListener. The other controls either notify that
 * listener or act directly on Jiny's preferences and audio tracker. onAttach must set
 * floaterActivity before the view is created, since the flow list and item state are read from it.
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
import com.teldalor.android.R;
import com.teldalor.android.data.models.config.JinyConfig;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;

import java.util.List;

public class OptionPanelFragment extends Fragment implements View.OnClickListener {

  /**
   * Read once in the constructor, so Jiny's preferences must exist when the fragment is created.
   */
  private final GuideState manager;
  /**
   * Bridges adapter taps to the host listener; taps are dropped while no listener is attached.
   */
  OptionAdapter.OptionSelectListener optionSelectListener = new OptionAdapter.OptionSelectListener() {
    @Override
    public void onOptionSelected(Flow flow) {
      if (listener != null) {
        listener.onOptionSelected(flow);
      }
    }
  };
  private ListView optionList;
  private JinyBottomFloaterActivity floaterActivity;
  private OptionPanelListener listener;

  public OptionPanelFragment() {

    // Required empty public constructor
    manager = Jiny.getPreferences();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final Context context = Jiny.getContext();
    inflater = inflater.cloneInContext(context);
    return inflater.inflate(R.layout.jiny_fragment_option_panel, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // setting views
    bindViews(view);

    // get options
    List<Flow> flowList = floaterActivity.getFlowList();
    // More than three flows get a taller list, scaled from the pointer width against 640. A width
    // of 1080 gives 140 * 1080 / 640 = 236 by integer division.
    if (flowList.size() > 3) {
      // expand panel height
      int dpHeight = 140 * manager.getPointerX() / 640;
      optionList.getLayoutParams().height = dpHeight;
    }
    OptionAdapter optionAdapter = new OptionAdapter(getActivity(), optionSelectListener, flowList);

    // setting adapter
    optionList.setAdapter(optionAdapter);

    // The select-option sound plays only when there are options to choose from.
    if (floaterActivity.hasFlowItems()) {
      // play the panel sound
      Jiny.getTracker().playMusic("jiny_select_option");
    }
  }

  /**
   * Fills the labels from the locale texts. The change-language control is hidden when there is
   * exactly one language; otherwise it shows only when GuideState.disableLangIcon is off and the
   * selection is English. A null language list counts as more than one. Its text is replaced only
   * when the configured text is non-empty.
   */
  private void bindViews(View parent) {
    optionList = parent.findViewById(R.id.listview_option);
    LocaleTexts texts = manager.getLocaleTexts();

    parent.findViewById(R.id.ic_cross_option).setOnClickListener(this);
    parent.findViewById(R.id.ic_bar_header).setOnClickListener(this);

    TextView muteText = parent.findViewById(R.id.ic_vector_mute_text);
    muteText.setOnClickListener(this);
    muteText.setText(texts.getMuteText());

    TextView repeatText = parent.findViewById(R.id.ic_repeat_vector_text);
    repeatText.setOnClickListener(this);
    repeatText.setText(texts.getRepeatText());

    TextView changeLanguage = parent.findViewById(R.id.ic_vector_alpha_text);
    JinyConfig jinyConfig = manager.getTriggerConfig();
    List<LocaleTexts> languages = jinyConfig.getLanguages();
    boolean isSingleLang = (languages != null && languages.size() == 1);
    if (isSingleLang) {
      changeLanguage.setVisibility(View.GONE);
    } else {
      changeLanguage.setOnClickListener(this);
      // change language text starts
      String text = texts.getChangeLanguageText();
      if (text != null && !text.isEmpty()) {
        changeLanguage.setText(text);
      }
      if (!GuideState.disableLangIcon && manager.isEnglish()) {
        changeLanguage.setVisibility(View.VISIBLE);
      } else {
        changeLanguage.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onClick(View view) {

    if (view.getId() == R.id.ic_cross_option) {
      // inform listener
      if (listener != null) {
        listener.onCloseClicked();
      }
    } else if (view.getId() == R.id.ic_bar_header) {
      // inform listener
      if (listener != null) {
        listener.onHeaderClicked();
      }
    } else if (view.getId() == R.id.ic_repeat_vector_text) {
      onRepeatClicked();
    } else if (view.getId() == R.id.ic_vector_mute_text) {
      onMuteClicked();
    } else if (view.getId() == R.id.ic_vector_alpha_text) {
      onLanguageChangeClicked();
    }
  }

  private void onLanguageChangeClicked() {
    // click analytics
    AnalyticsSender.sendMenuClickEventByName("jiny_language_change_button_click");
    if (listener != null) {
      listener.onLanguageChangeRequested();
    }
    // The host is told about the request before audio stops.
    Jiny.getTracker().stopAll();
  }

  /**
   * Mute stops audio and closes the host activity. The region is cleared only when no
   * options remain; otherwise it is kept.
   */
  private void onMuteClicked() {
    Jiny.getPreferences().showTooltips();
    Jiny.getTracker().stopAll();

    boolean hasChip = floaterActivity.hasFlowItems();
    if (!hasChip) {
      // clear
      Jiny.getPreferences().setRegion(null);
    }

    getActivity().finish();
  }

  /**
   * The analytics event is sent even when no listener is attached.
   */
  private void onRepeatClicked() {
    // click analytics
    AnalyticsSender.sendMenuClickEventByName("jiny_repeat_button_click");
    if (listener != null) {
      listener.onRepeatRequested();
    }
  }

  /**
   * The host must be a JinyBottomFloaterActivity for floaterActivity to be set, which
   * onViewCreated and onMuteClicked rely on.
   */
  private void attachListeners(Context context) {
    if (context instanceof OptionPanelListener) {
      listener = (OptionPanelListener) context;
    }
    if (context instanceof JinyBottomFloaterActivity) {
      floaterActivity = (JinyBottomFloaterActivity) context;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    attachListeners(context);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Before API 23 only this overload is called, so the listeners are attached here only then;
    // from API 23 on, onAttach(Context) does it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      attachListeners(activity);
    }
  }

  // interface to communicate with calling Activity
  public interface OptionPanelListener {

    void onLanguageChangeRequested();

    void onOptionSelected(Flow flow);

    void onRepeatRequested();

    void onHeaderClicked();

    void onCloseClicked();
  }
}
