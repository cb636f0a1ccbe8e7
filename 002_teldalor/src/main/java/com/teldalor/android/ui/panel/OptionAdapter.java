/*
 * Binds each flow to a clickable row that shows the flow's option text for the selected locale,
 * and reports taps to OptionSelectListener.
 */
package com.teldalor.android.ui.panel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.data.models.onboarding.LocaleOption;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<Flow> {

  private List<Flow> options;
  private OptionSelectListener optionListener;

  public OptionAdapter(@NonNull Context context, OptionSelectListener optionSelectListener,
      @NonNull List<Flow> objects) {
    // Resource id -1 is passed because getView inflates and fills the rows itself.
    super(context, -1, objects);
    this.options = objects;
    this.optionListener = optionSelectListener;
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

    // Recycled rows arrive through convertView; a new row is inflated only when none is given.
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      convertView = inflater.inflate(R.layout.jiny_item_option, null);
    }

    Flow action = getItem(position);
    // options is the same list given to super, so flow and action are the same item.
    final Flow flow = options.get(position);

    // A new listener is set on every bind because a recycled row may have shown another flow
    // before.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        optionListener.onOptionSelected(flow);
      }
    });

    if (action != null) {

      TextView optionText = convertView.findViewById(R.id.option_tv);

      // The text is looked up by the current locale; a flow with no entry for that locale clears
      // the row text.
      LocaleOption option = flow.getFlowOptions().get(Jiny.getPreferences().getSelectedLocale());
      if (option != null) {
        optionText.setText(option.getDisplayedText());
      } else {
        optionText.setText("");
      }

    }

    return convertView;
  }

  /**
   * Counts the list held here, which is the same one the base class was given.
   */
  public int getCount() {
    return options.size();
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(position);
  }

  public interface OptionSelectListener {

    void onOptionSelected(Flow flow);
  }
}
