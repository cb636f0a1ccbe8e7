/*
 * Binds a list of flows to radio-button rows for the branch dialog. Each row shows the flow's text
 * for the currently selected locale and hides its divider on the last row. A tap on the radio
 * button or on the row checks the radio and passes that row's flow to ItemClickListener.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.onboarding.Flow;

import java.util.List;
import java.util.Objects;

public class BranchDialogAdapter extends ArrayAdapter<Flow> {

    private List<Flow> flows;
    private ItemClickListener listener;

    BranchDialogAdapter(@NonNull Context context, ItemClickListener listener,
                               @NonNull List<Flow> flows) {
        // Passing -1 as the row resource is possible because getView inflates its own layout and
        // never falls back to ArrayAdapter's default view.
        super(context, -1, flows);
        this.flows = flows;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        return flows.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is, so the text, checked state and listeners left over from
        // its previous position get overwritten below.
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.jiny_item_dialog_branch, null);
        }
        final RadioButton radioButton = view.findViewById(R.id.item_rb);
        TextView textView = view.findViewById(R.id.item_text_flow);
        final Flow flow = flows.get(position);
        // If the flow has no option for the selected locale, requireNonNull throws a
        // NullPointerException. A null flow leaves whatever text a recycled row already had.
        if (flow != null)
            textView.setText(
                    Objects.requireNonNull(flow.getFlowOptions().get(Jiny.getPreferences().getSelectedLocale())).getDisplayedText());
        View divider = view.findViewById(R.id.item_divider);
        // Only the last row hides its divider. With 3 flows, position 2 gives 2 + 1 == 3, so its
        // divider is GONE, while positions 0 and 1 keep theirs visible.
        if (position + 1 == flows.size()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        // Both listeners are set again on every bind, so a recycled row always reports the flow at
        // its current position.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton.setChecked(true);
                listener.onItemClicked(flow);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton.setChecked(true);
                listener.onItemClicked(flow);
            }
        });

        return view;
    }

    public interface ItemClickListener {
        void onItemClicked(Flow flow);
    }
}
