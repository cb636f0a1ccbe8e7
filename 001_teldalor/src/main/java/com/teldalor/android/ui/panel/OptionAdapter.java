/*
 * Binds flows to list rows, showing each flow's option text in the currently selected language and
 * reporting a tapped row's flow to the listener.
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

import com.teldalor.android.R;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.FlowOption;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<Flow> {

    private List<Flow> options;

    private OptionListener listener;

    /**
     * Read on every bind, so rows follow the current selected language.
     */
    private final FlowConfigManager dataManager;


    public interface OptionListener {
        void onOptionSelected(Flow option);
    }

    public OptionAdapter(@NonNull Context context,
                         OptionListener listener,
                         @NonNull List<Flow> options) {
        // The -1 resource is never used because getView inflates its own row layout.
        super(context, -1, options);
        this.options = options;
        this.listener = listener;
        dataManager = FlowConfigManager.getConfigManager();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates a new one only when none is.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.jiny_item_option, null);
        }
        final Flow item = getItem(position);
        final Flow flow = options.get(position);

        // The click listener is set before the null check, so even a row with no item reports its
        // flow.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOptionSelected(flow);
            }
        });
        if (item == null)
            return view;
        TextView textView = (TextView) view.findViewById(R.id.option_tv);
        // A flow without an option for the selected language clears the text.
        FlowOption flowOption = (FlowOption) flow.getFlowOptions().get(dataManager.getSelectedLanguage());
        if (flowOption != null) {
            textView.setText(flowOption.getDisplayedText());
        } else {
            textView.setText("");
        }
        return view;
    }
}
