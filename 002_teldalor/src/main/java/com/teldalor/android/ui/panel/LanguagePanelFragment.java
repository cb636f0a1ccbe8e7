/*
 * Shows the configured languages as tappable cells and reports the chosen language code to the
 * host. When the view is created, display names are loaded from the trigger config and the row
 * height is scaled from the pointer width. The names are then laid out in rows of three, followed
 * by one single or double row for any remainder. A tap on a language cell resolves the cell's text
 * back to a locale id through the same config and passes it to LanguagePanelListener, then sends
 * an analytics event. The close and header buttons are forwarded to the same listener.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.config.JinyConfig;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.ui.shape.JinyBgShapeView;

import java.util.ArrayList;
import java.util.List;

public class LanguagePanelFragment extends Fragment implements View.OnClickListener {

  /**
   * Display names in config order, rebuilt each time the view is created; the row builders read it
   * by position.
   */
  List<String> languages = new ArrayList<>();
  LinearLayout languageContainer;
  View doubleItemView;
  View singleItemView;
  /**
   * Shared by every row; bindViews sets its height.
   */
  ViewGroup.LayoutParams itemParams;
  private LanguagePanelListener listener;
  private String selectedCode;
  private JinyBgShapeView backgroundShape;
  /**
   * Start index of the next triple row; addTripleItemRows resets it to 0.
   */
  private int nextIndex = 0;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final Context context = Jiny.getContext();
    inflater = inflater.cloneInContext(context);
    return inflater.inflate(R.layout.jiny_fragment_language_panel, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // refresh languages
    languages.clear();
    languages.addAll(loadLanguages());

    // view initialization
    bindViews(view);

    applyBackgroundColor();

    // Rows of three take the first names and the remainder goes into one last row. Seven names
    // give two triple rows for indices 0 to 5 and a single row for index 6; five names give one
    // triple row and a double row for indices 3 and 4.
    int fullLayoutCount = languages.size() / 3;
    int remainingViews = languages.size() % 3;

    // possible number of full layouts are added
    addTripleItemRows(view, (fullLayoutCount));

    // if one remaining layout left, add it
    if (remainingViews == 1) {
      addSingleItemRow(view);
    }
    // if two remaining layout left, add it
    else if (remainingViews == 2) {
      addDoubleItemRow(view);
    }
  }

  /**
   * Any of the six cell ids leads to onLanguageSelected. The close and header buttons only notify
   * the listener when one is attached.
   */
  public void onClick(View view) {
    if (view.getId() == R.id.language_panel_single_list_linear_layout
        || view.getId() == R.id.language_panel_double_list_linear_layout1
        || view.getId() == R.id.language_panel_double_list_linear_layout2
        || view.getId() == R.id.language_panel_triple_linear_layout_lang_1
        || view.getId() == R.id.language_panel_triple_linear_layout_lang_2
        || view.getId() == R.id.language_panel_triple_linear_layout_lang_3) {
      onLanguageSelected(view);
    } else if (view.getId() == R.id.ic_cross_option) {
      if (listener != null) {
        listener.onCloseClicked();
      }
    } else if (view.getId() == R.id.ic_bar_header) {
      if (listener != null) {
        listener.onHeaderClicked();
      }
    }
  }

  /**
   * A pointer color of 0 is treated as unset, so the shape keeps its layout color; invalidate
   * redraws it with the new color.
   */
  private void applyBackgroundColor() {
    GuideState manager = Jiny.getPreferences();
    int bgColor = manager.getPointerColor();
    if (bgColor == 0) {
      return;
    }

    backgroundShape.setBgColor(bgColor);
    backgroundShape.invalidate();
  }

  /**
   * Collects each locale's script name. Only the first two entries are compared: if they are equal
   * the first is dropped, so ["A", "A", "B"] becomes ["A", "B"], while later duplicates stay. With
   * no config or no locales the list is empty and no rows are built.
   */
  private List<String> loadLanguages() {
    List<String> langList = new ArrayList<>();

    JinyConfig config = Jiny.getPreferences().getTriggerConfig();
    if (config != null) {
      List<LocaleTexts> locales = config.getLanguages();
      if (locales != null && locales.size() > 0) {
        for (LocaleTexts locale : locales) {
          langList.add(locale.getLocaleScript());
        }

        String lang1 = langList.get(0);
        String lang2 = langList.size() > 1 ? langList.get(1) : null;
        if (lang1.equals(lang2)) {
          langList.remove(0);
        }
      }
    }

    return langList;
  }

  /**
   * Scales the row height from the pointer width against a 640 reference. A width of 1080 gives 38
   * * 1080 / 640 = 64, and the spacer becomes 30 * 64 / 38 = 50, both by integer division. This
   * must run before the row builders, which use itemParams.
   */
  private void bindViews(View parentView) {
    // getting the window pointer size
    GuideState pref = Jiny.getPreferences();
    int pointerWidth = pref.getPointerX();
    int width = (38 * pointerWidth) / 640;
    itemParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
    View space = parentView.findViewById(R.id.spacing_layout);
    space.getLayoutParams().height = (30 * itemParams.height) / 38;

    languageContainer = parentView.findViewById(R.id.test_layout);
    backgroundShape = parentView.findViewById(R.id.icon_wrapper);

    parentView.findViewById(R.id.ic_cross_option).setOnClickListener(this);
    parentView.findViewById(R.id.ic_bar_header).setOnClickListener(this);
  }

  /**
   * Shows the last two names. It is called only when two names are left after the triple rows, so
   * these are exactly the remainder.
   */
  private void addDoubleItemRow(View parentView) {
    // getting references to views
    doubleItemView = LayoutInflater.from(parentView.getContext()).inflate(
        R.layout.jiny_layout_language_two_items, null);

    // remove view from parent if required
    if (doubleItemView.getParent() != null) {
      ((ViewGroup) doubleItemView.getParent()).removeView(doubleItemView);
    }

    // The row is inflated without a parent, so its own layout params are dropped; itemParams gives
    // it full width and the computed height.
    languageContainer.addView(doubleItemView, itemParams);

    LinearLayout view_container1, view_container2;

    TextView t1 = doubleItemView.findViewById(R.id.text_language_one);
    t1.setText(languages.get(languages.size() - 2));

    TextView t2 = doubleItemView.findViewById(R.id.text_language_two);
    t2.setText(languages.get(languages.size() - 1));

    // setting on click
    view_container1 = doubleItemView.findViewById(
        R.id.language_panel_double_list_linear_layout1);
    view_container1.setOnClickListener(this);

    view_container2 = doubleItemView.findViewById(
        R.id.language_panel_double_list_linear_layout2);
    view_container2.setOnClickListener(this);
  }

  /**
   * Shows the last name; it is called only when one name is left after the triple rows.
   */
  private void addSingleItemRow(View parentView) {
    // getting references to views
    singleItemView = LayoutInflater.from(parentView.getContext()).inflate(
        R.layout.jiny_layout_language_one_item, null);

    // remove view from parent if required
    if (singleItemView.getParent() != null) {
      ((ViewGroup) singleItemView.getParent()).removeView(singleItemView);
    }
    languageContainer.addView(singleItemView, itemParams);

    TextView language_centre = singleItemView.findViewById(R.id.text_language_centre);
    language_centre.setText(languages.get(languages.size() - 1));

    View view_container = singleItemView.findViewById(
        R.id.language_panel_single_list_linear_layout);
    view_container.setOnClickListener(this);
  }

  /**
   * Adds maxRows rows of three consecutive names from index 0. The caller passes size / 3, which
   * keeps nextIndex + 2 inside the list.
   */
  private void addTripleItemRows(View parentView, int maxRows) {

    // check if not to be added
    if (maxRows <= 0) {
      return;
    }

    View view_container;
    TextView text;

    nextIndex = 0;

    for (int count = 0; count < maxRows; count++) {
      View rowView = LayoutInflater.from(parentView.getContext()).inflate(
          R.layout.jiny_layout_language_three_items, null);

      if (rowView.getParent() != null) {
        ((ViewGroup) rowView.getParent()).removeView(rowView);
      }
      languageContainer.addView(rowView, itemParams);

      text = rowView.findViewById(R.id.text_language1);
      text.setText(languages.get(nextIndex));

      text = rowView.findViewById(R.id.text_language2);
      text.setText(languages.get(nextIndex + 1));

      text = rowView.findViewById(R.id.text_language3);
      text.setText(languages.get(nextIndex + 2));

      view_container = rowView.findViewById(
          R.id.language_panel_triple_linear_layout_lang_1);
      view_container.setOnClickListener(this);

      view_container = rowView.findViewById(
          R.id.language_panel_triple_linear_layout_lang_2);
      view_container.setOnClickListener(this);

      view_container = rowView.findViewById(
          R.id.language_panel_triple_linear_layout_lang_3);
      view_container.setOnClickListener(this);

      // increase the next add language position index
      nextIndex += 3;
    }
  }

  /**
   * The cells registered here are LinearLayouts, so the name is read from the child TextView that
   * matches the cell id. If no name is found, selectedCode keeps its earlier value, which is null
   * on the first tap. The listener is told before the analytics event is sent.
   */
  private void onLanguageSelected(View view) {

    if (view instanceof TextView) {
      selectedCode = findLanguageCode(((TextView) view).getText().toString());
    } else if (view instanceof LinearLayout) {
      String text = getLanguageText(view);
      if (text != null && !text.isEmpty()) {
        selectedCode = findLanguageCode(text);
      }
    }

    listener.onLanguageChosen(selectedCode);
    AnalyticsSender.sendLanguageSelectionEvent();
  }

  /**
   * Maps each cell id to its own text view id; any other view yields null.
   */
  private String getLanguageText(View v) {
    int viewId = v.getId();
    String text = null;
    if (viewId == R.id.language_panel_single_list_linear_layout) {
      text = ((TextView) v.findViewById(R.id.text_language_centre)).getText().toString();
    } else if (viewId == R.id.language_panel_double_list_linear_layout1) {
      text = ((TextView) v.findViewById(R.id.text_language_one)).getText().toString();
    } else if (viewId == R.id.language_panel_double_list_linear_layout2) {
      text = ((TextView) v.findViewById(R.id.text_language_two)).getText().toString();
    } else if (viewId == R.id.language_panel_triple_linear_layout_lang_1) {
      text = ((TextView) v.findViewById(R.id.text_language1)).getText().toString();
    } else if (viewId == R.id.language_panel_triple_linear_layout_lang_2) {
      text = ((TextView) v.findViewById(R.id.text_language2)).getText().toString();
    } else if (viewId == R.id.language_panel_triple_linear_layout_lang_3) {
      text = ((TextView) v.findViewById(R.id.text_language3)).getText().toString();
    }
    return text;
  }

  /**
   * Reverse lookup from display name to locale id, by exact match on the script name against the
   * same config as loadLanguages. "hin" is returned when there are no locales or no name matches.
   */
  private String findLanguageCode(String language) {

    JinyConfig config = Jiny.getPreferences().getTriggerConfig();
    List<LocaleTexts> locales = config.getLanguages();

    if (locales == null || locales.isEmpty()) {
      return "hin";
    }

    for (LocaleTexts locale : locales) {
      String langName = locale.getLocaleScript();
      if (language.equals(langName)) {
        return locale.getLocaleId();
      }
    }

    // default language
    return "hin";
  }

  private void attachListener(Context context) {
    if (context instanceof LanguagePanelListener) {
      listener = (LanguagePanelListener) context;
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
    // Before API 23 only this overload is called, so the listener is attached here only then.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      attachListener(activity);
    }
  }

  // interface to communicate with calling Activity
  public interface LanguagePanelListener {

    void onLanguageChosen(String langCode);

    void onCloseClicked();

    void onHeaderClicked();
  }
}
