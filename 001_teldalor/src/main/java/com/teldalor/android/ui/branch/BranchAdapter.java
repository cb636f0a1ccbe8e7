/*
 * Adapts a list of Flow items into list rows, each with a radio button, a text label and a
 * divider. Each row's label is the flow's option for the locale currently selected in the shared
 * GuideState preferences. Clicking the row or its radio button checks that button and passes the
 * row's Flow to the BranchItemListener given at construction. The list passed in is used directly
 * as the backing data, and getCount reads its size.
 */
package com.teldalor.android.ui.branch;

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
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.FlowOption;

import java.util.List;

public class BranchAdapter extends ArrayAdapter<Flow> {

    public interface BranchItemListener {
        void onItemSelected(Flow item);
    }

    private List<Flow> branches;
    private BranchItemListener listener;

    BranchAdapter(@NonNull Context context,
                  BranchItemListener onSelectedListener,
                  @NonNull List<Flow> branches) {
        // The -1 resource id is never used for inflation, because getView inflates its own row
        // layout instead of relying on ArrayAdapter's default views.
        super(context, -1, branches);
        this.branches = branches;
        this.listener = onSelectedListener;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        // The count is taken from the list this adapter holds, so it always matches the positions
        // that getView indexes into.
        return branches.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A row is inflated only when there is no recycled view. It is inflated with a null
            // parent, so the layout's root layout params are not applied against the list.
            view = inflater.inflate(R.layout.jiny_item_dialog_branch, null);
        }

        RadioButton radioButton = view.findViewById(R.id.item_rb);
        TextView branchText = view.findViewById(R.id.item_text_flow);

        Flow flow = branches.get(position);
        if (flow != null) {
            GuideState flowSettings = Jiny.getPreferences();
            // The flow's options are looked up by the selected locale. When there is no option for
            // that locale, setText is skipped and the label keeps whatever text the view already
            // had.
            FlowOption flowOption = flow.getFlowOptions().get(flowSettings.getSelectedLocale());
            if (flowOption != null) {
                branchText.setText(flowOption.getDisplayedText());
            }
        }

        View divider = view.findViewById(R.id.item_divider);
        // The divider is hidden only on the last row. For example, with 3 branches, position 2
        // gives 2 + 1 == 3, so that row has no divider.
        if ((position + 1) == branches.size()) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        // Both click handlers capture this row's flow. Tapping the radio button itself and tapping
        // anywhere else on the row therefore give the same result.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton.setChecked(true);
                listener.onItemSelected(flow);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioButton.setChecked(true);
                listener.onItemSelected(flow);
            }
        });
        return view;
    }
}
