/*
 * Shows a full-width dialog that cannot be cancelled and lists the given flows as radio rows under
 * a title, then reports the user's pick or close to a Callback. onCreate records an analytics
 * event, recolors the radio drawables with the pointer color, sets the layout, and attaches a
 * BranchAdapter whose clicks return through onItemClick. Selecting a row does not dismiss the
 * dialog; the close button notifies the callback and then dismisses.
 */
package com.teldalor.android.ui.branchdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.utils.AppUtils;

import java.util.List;

public class BranchDialog extends Dialog implements BranchAdapter.ItemClickListener {

    private final Context context;
    private final List<Flow> branches;
    private String title;
    private Callback listener;

    public BranchDialog(Context context, String title, List<Flow> branches, Callback listener) {
        super(context, R.style.JinyTheme);
        this.title = title;
        this.listener = listener;
        this.branches = branches;
        this.context = Jiny.getContext();
    }

    private void bindTitle() {
        TextView text = findViewById(R.id.text_branch_title);
        text.setText(this.title);
        // The title background is tinted with the same pointer color that setupRadioDrawables
        // applies to the radio rings.
        text.setBackgroundTintList(ColorStateList.valueOf(Jiny.getPreferences().getPointerColor()));
    }

    /**
     * Recolors the checked and unchecked radio layer drawables with a 2dp ring stroke on each and
     * a filled centre on the checked one. The casts need LayerDrawables whose layers are
     * GradientDrawables with these ids. Because mutate() is not called, the changes land in the
     * constant state shared with other drawables loaded from the same resources, such as ones
     * referenced from inflated layouts.
     */
    private void setupRadioDrawables() {

        LayerDrawable checked = (LayerDrawable) context.getResources().getDrawable(R.drawable.shape_jiny_dialog_branch_radio_checked);
        GradientDrawable ring = (GradientDrawable) checked.findDrawableByLayerId(R.id.checked_ring);

        ring.setStroke(AppUtils.dpToPx(context, 2), Jiny.getPreferences().getPointerColor());
        GradientDrawable checkedcircle = (GradientDrawable) checked.findDrawableByLayerId(R.id.checked_circle);
        checkedcircle.setColor(Jiny.getPreferences().getPointerColor());

        LayerDrawable unchecked = (LayerDrawable) context.getResources().getDrawable(R.drawable.shape_jiny_dialog_branch_radio_unchecked);
        GradientDrawable ring2 = (GradientDrawable) unchecked.findDrawableByLayerId(R.id.unchecked_ring);
        ring2.setStroke(AppUtils.dpToPx(context, 2), Jiny.getPreferences().getPointerColor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature has to be requested before content is added, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AnalyticsSender.sendBottomFloaterActivityEvent("jiny_option_panel", true);

        // This runs before setContentView so the recolored drawables are in place when the layout
        // and its rows inflate.
        setupRadioDrawables();

        // Back presses and outside taps do not close the dialog; the close button is the exit this
        // class offers.
        setCancelable(false);
        setContentView(R.layout.jiny_dailog_branch);

        Window window = getWindow();
        if (window != null) {
            // The window spans the screen width and its height follows the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is told before dismiss runs.
                listener.onClose();
                dismiss();
            }
        });

        bindTitle();
        ListView branchList = this.findViewById(R.id.list_flow_branch);
        // The dialog itself is the item listener, so row clicks reach the Callback through
        // onItemClick.
        BranchAdapter adapter = new BranchAdapter(context, this, this.branches);
        branchList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(Flow flow) {
        listener.onBranchSelected(flow);
    }

    public interface Callback {
        void onBranchSelected(Flow flow);

        void onClose();
    }

}
