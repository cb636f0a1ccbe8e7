/*
 * Shows the configured languages as rows of three, with one last row of one or two for the
 * remainder, and reports the chosen language's id to the host. Names are the locale scripts from
 * the trigger config, de-duplicated in config order, and their positions fix which row shows each
 * name. A click on a label or on its row container is mapped back to a locale id by matching the
 * displayed text against each language's script. Close and header taps are passed straight to the
 * LanguageListener host.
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
import com.teldalor.android.ui.shape.JinyBgShapeView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OptionFragment extends Fragment implements View.OnClickListener {

    /**
     * Row builders index into this list, so its order decides where each name appears.
     */
    List<String> languageNames = new ArrayList<>();

    LinearLayout languageContainer;

    View singleItemView;
    View doubleItemView;
    private int currentIndex = 0;
    ViewGroup.LayoutParams itemLayoutParams;
    private String selectedLanguageCode;
    private LanguageListener listener;
    private JinyBgShapeView iconWrapper;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context wrapedContext = Jiny.getContext();
        LayoutInflater contextInflater = inflater.cloneInContext(wrapedContext);
        return contextInflater.inflate(R.layout.jiny_fragment_language_panel, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared first so that calling onViewCreated again on the same instance does not append
        // the names twice.
        languageNames.clear();
        languageNames.addAll(collectLanguageNames());
        setupViews(view);
        applyBackgroundColor();

        // Example: 7 names give two rows of three (indices 0–5) and a remainder of 1, so a single
        // row shows index 6; 8 names end with a double row showing indices 6 and 7.
        int numberOfListItems = languageNames.size() / 3;
        int rest = languageNames.size() % 3;

        addTripleItemRows(view, numberOfListItems);

        if (rest == 1) {
            addSingleItemRow(view);
        } else if (rest == 2) {
            addDoubleItemRow(view);
        }

    }

    /**
     * A colour of 0 counts as unset and keeps the layout's default background.
     */
    private void applyBackgroundColor() {
        int color = Jiny.getPreferences().getPointerColor();
        if (color == 0)
            return;
        iconWrapper.setBgColor(color);
        iconWrapper.invalidate();
    }

    /**
     * LinkedHashSet drops repeated scripts but keeps config order; a missing config or empty
     * language list gives an empty set and no rows.
     */
    private Set<String> collectLanguageNames() {
        Set<String> languageNames = new LinkedHashSet<>();
        JinyConfig config = Jiny.getPreferences().getTriggerConfig();
        if (config == null)
            return languageNames;
        List<LocaleTexts> languages = config.getLanguages();
        if (languages == null || languages.size() <= 0)
            return languageNames;
        for (LocaleTexts language : languages) {
            languageNames.add(language.getLocaleScript());
        }
        return languageNames;
    }

    private void setupViews(View view) {
        // Row height scales with getPointerX(): for 1080, 38 * 1080 / 640 = 64 px, and the spacing
        // below becomes 30 * 64 / 38 = 50 px.
        itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                38 * Jiny.getPreferences().getPointerX() / 640);

        View spacingLayout = view.findViewById(R.id.spacing_layout);
        spacingLayout.getLayoutParams().height = 30 * itemLayoutParams.height / 38;

        languageContainer = view.findViewById(R.id.test_layout);

        iconWrapper = view.findViewById(R.id.icon_wrapper);

        view.findViewById(R.id.ic_cross_option).setOnClickListener(this);
        view.findViewById(R.id.ic_bar_header).setOnClickListener(this);
    }

    private void addDoubleItemRow(View view) {

        doubleItemView = LayoutInflater.from(view.getContext()).inflate(R.layout.jiny_layout_language_two_items, null);
        if (doubleItemView.getParent() != null) {
            ((ViewGroup) doubleItemView.getParent()).removeView(doubleItemView);
        }

        languageContainer.addView(doubleItemView, itemLayoutParams);

        ((TextView) doubleItemView.findViewById(R.id.text_language_one)).setText(languageNames.get(languageNames.size() - 2));
        doubleItemView.findViewById(R.id.text_language_one).setOnClickListener(this);
        ((TextView) doubleItemView.findViewById(R.id.text_language_two)).setText(languageNames.get(languageNames.size() - 1));
        doubleItemView.findViewById(R.id.text_language_two).setOnClickListener(this);
        ((LinearLayout) doubleItemView.findViewById(R.id.language_panel_double_list_linear_layout1)).setOnClickListener(this);
        ((LinearLayout) doubleItemView.findViewById(R.id.language_panel_double_list_linear_layout2)).setOnClickListener(this);

    }

    private void addSingleItemRow(View view) {

        singleItemView = LayoutInflater.from(view.getContext()).inflate(R.layout.jiny_layout_language_one_item, null);
        if (singleItemView.getParent() != null) {
            ((ViewGroup) singleItemView.getParent()).removeView(singleItemView);
        }
        languageContainer.addView(singleItemView, itemLayoutParams);
        ((TextView) singleItemView.findViewById(R.id.text_language_centre)).setText(languageNames.get(languageNames.size() - 1));
        singleItemView.findViewById(R.id.text_language_centre).setOnClickListener(this);
        singleItemView.findViewById(R.id.language_panel_single_list_linear_layout).setOnClickListener(this);

    }

    /**
     * currentIndex restarts at 0, so row i shows names 3i, 3i+1 and 3i+2; it relies on the caller
     * passing size / 3 so every index exists.
     */
    private void addTripleItemRows(View view, int numberOfListItems) {
        currentIndex = 0;
        if (numberOfListItems > 0) {
            for (int i = 0; i < numberOfListItems; i++) {
                View displayView = LayoutInflater.from(view.getContext()).inflate(R.layout.jiny_layout_language_three_items, null);
                if (displayView.getParent() != null) {
                    ((ViewGroup) displayView.getParent()).removeView(displayView);
                }
                languageContainer.addView(displayView, itemLayoutParams);
                ((TextView) displayView.findViewById(R.id.text_language1)).setText(languageNames.get(currentIndex));
                displayView.findViewById(R.id.text_language1).setOnClickListener(this);
                ((TextView) displayView.findViewById(R.id.text_language2)).setText(languageNames.get(currentIndex + 1));
                displayView.findViewById(R.id.text_language2).setOnClickListener(this);
                ((TextView) displayView.findViewById(R.id.text_language3)).setText(languageNames.get(currentIndex + 2));
                displayView.findViewById(R.id.text_language3).setOnClickListener(this);
                displayView.findViewById(R.id.language_panel_triple_linear_layout_lang_1).setOnClickListener(this);
                displayView.findViewById(R.id.language_panel_triple_linear_layout_lang_2).setOnClickListener(this);
                displayView.findViewById(R.id.language_panel_triple_linear_layout_lang_3).setOnClickListener(this);
                currentIndex += 3;
            }
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Labels and their row containers both count as a language tap; each container is handled
        // by finding its label.
        if (id == R.id.text_language1 || id == R.id.text_language2 || id == R.id.text_language3 ||
                id == R.id.text_language_one || id == R.id.text_language_two || id == R.id.text_language_centre ||
                id == R.id.language_panel_single_list_linear_layout ||
                id == R.id.language_panel_double_list_linear_layout1 ||
                id == R.id.language_panel_double_list_linear_layout2 ||
                id == R.id.language_panel_triple_linear_layout_lang_1 ||
                id == R.id.language_panel_triple_linear_layout_lang_2 ||
                id == R.id.language_panel_triple_linear_layout_lang_3) {
            handleItemClick(v);
        } else if (id == R.id.ic_cross_option) {
            if (listener != null) {
                listener.onCloseClick();
            }
        } else if (id == R.id.ic_bar_header) {
            if (listener != null) {
                listener.onHeaderClick();
            }
        }

    }

    /**
     * A label gives its own text and a container gives its child label's text. When neither yields
     * text, the previous code (null at first) is sent again.
     */
    private void handleItemClick(View view) {
        if (view instanceof TextView) {
            selectedLanguageCode = findLanguageCode(((TextView) view).getText().toString());
        } else if (view instanceof LinearLayout) {
            String clicked = getClickedText(view);
            if (clicked != null && !clicked.isEmpty()) {
                selectedLanguageCode = findLanguageCode(clicked);
            }
        }
        listener.onLanguageSelected(selectedLanguageCode);
    }

    /**
     * Searches inside the clicked container for the label that belongs to that container id, and
     * returns null for any other id.
     */
    private String getClickedText(View view) {
        int id = view.getId();
        if (id == R.id.language_panel_single_list_linear_layout) {
            return ((TextView) view.findViewById(R.id.text_language_centre)).getText().toString();
        }
        if (id == R.id.language_panel_double_list_linear_layout1) {
            return ((TextView) view.findViewById(R.id.text_language_one)).getText().toString();
        }
        if (id == R.id.language_panel_double_list_linear_layout2) {
            return ((TextView) view.findViewById(R.id.text_language_two)).getText().toString();
        }
        if (id == R.id.language_panel_triple_linear_layout_lang_1) {
            return ((TextView) view.findViewById(R.id.text_language1)).getText().toString();
        }
        if (id == R.id.language_panel_triple_linear_layout_lang_2) {
            return ((TextView) view.findViewById(R.id.text_language2)).getText().toString();
        }
        if (id == R.id.language_panel_triple_linear_layout_lang_3) {
            return ((TextView) view.findViewById(R.id.text_language3)).getText().toString();
        }
        return null;
    }

    /**
     * The config is read again at click time. The first language whose script equals the text
     * exactly wins, and no match or no languages gives "hin".
     */
    private String findLanguageCode(String clicked) {
        List<LocaleTexts> languages = Jiny.getPreferences().getTriggerConfig().getLanguages();
        if (languages != null && !languages.isEmpty()) {
            for (LocaleTexts language : languages) {
                if (clicked.equals(language.getLocaleScript())) {
                    return language.getLocaleId();
                }
            }
        }
        return "hin";
    }

    /**
     * From API 23 this overload attaches the listener, and the Activity overload below only does
     * so before API 23, so it is set once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        // The listener stays null unless the host implements LanguageListener, in which case close
        // and header taps are ignored.
        if (context instanceof LanguageListener) {
            listener = (LanguageListener) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListener(activity);
        }
    }

    public interface LanguageListener {
        void onCloseClick();

        void onHeaderClick();

        void onLanguageSelected(String language);
    }
}
