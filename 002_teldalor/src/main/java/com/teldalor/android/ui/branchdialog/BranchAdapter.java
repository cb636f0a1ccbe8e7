/*
 * Supplies one row per Flow to a list, each showing the flow's text for the selected locale, a
 * radio button and a divider that is hidden on the last row. A tap on the row or on its radio
 * button checks that button and passes the row's Flow to the ItemClickListener given at
 * construction. Rows are reused through convertView, so the divider visibility and both click
 * handlers are set again on every bind instead of carrying over from another position.
 */
package com.teldalor.android.ui.branchdialog;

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
import com.teldalor.android.data.models.onboarding.LocaleOption;

import java.util.List;

public class BranchAdapter extends ArrayAdapter<Flow> {

    private List<Flow> branches;
    private ItemClickListener listener;

    BranchAdapter(@NonNull Context context, ItemClickListener listener, @NonNull List<Flow> objects) {
        // The layout resource -1 is passed because getView inflates its own row layout.
        super(context, -1, objects);
        // getCount and getView read rows from this reference, not from the superclass.
        this.branches = objects;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        return this.branches.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            // Inflating with a null parent means the root's layout attributes in the XML are not
            // applied, so the ListView's default row params are used.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.jiny_item_dialog_branch, null);
        }

        final RadioButton radioButton = convertView.findViewById(R.id.item_rb);
        final TextView text = convertView.findViewById(R.id.item_text_flow);

        final Flow flow = this.branches.get(position);
        if (flow != null) {
            // Flow options are looked up by the selected locale, and a flow with no entry for it
            // leaves the text unchanged.
            LocaleOption option = flow.getFlowOptions().get(Jiny.getPreferences().getSelectedLocale());
            if (option != null) {
                text.setText(option.getDisplayedText());
            }
        }

        View lastItemDivider = convertView.findViewById(R.id.item_divider);
        // Example: with 3 branches, position 2 gives 2 + 1 == 3 and hides its divider, while
        // positions 0 and 1 show theirs.
        if ((position + 1) == this.branches.size()) {
            lastItemDivider.setVisibility(View.GONE);
        } else {
            lastItemDivider.setVisibility(View.VISIBLE);
        }

        // The button and the whole row get the same handler, so a tap on either checks this row's
        // button and reports the captured flow.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioButton.setChecked(true);
                listener.onItemClick(flow);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioButton.setChecked(true);
                listener.onItemClick(flow);
            }
        });

        return convertView;
    }

    public interface ItemClickListener {
        void onItemClick(Flow flow);
    }

}
