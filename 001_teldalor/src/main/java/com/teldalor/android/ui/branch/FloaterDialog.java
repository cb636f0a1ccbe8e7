/*
 * Shows a centred dialog that the user cannot cancel, with a title and a list of Flow branches to
 * choose from. onCreate requests no title bar, then sends an analytics event and tints
 * radio-button drawables with the preference pointer colour. It then sets the content view and
 * window size, wires the close button and fills the list through a BranchAdapter with this dialog
 * as the adapter's listener. A row selection is forwarded unchanged to the FloaterDialogListener,
 * and the dialog stays open. The close button reports onClose and then dismisses.
 */
package com.teldalor.android.ui.branch;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.data.models.flow.Flow;

import java.util.List;

public class FloaterDialog extends Dialog implements BranchAdapter.BranchItemListener {

    private final Context context;
    private FloaterDialogListener listener;
    private String title;
    private final List<Flow> branches;

    public interface FloaterDialogListener {

        void onClose();

        void onItemSelected(Flow selectedFlow);
    }

    public FloaterDialog(Context mContext,
                         String title,
                         List<Flow> branches,
                         FloaterDialogListener activitiesDialogListener) {
        super(mContext, R.style.JinyTheme);
        this.title = title;
        this.listener = activitiesDialogListener;
        this.branches = branches;
        // The context passed in goes only to the Dialog superclass. Resource loading and the
        // adapter use the context from Jiny instead.
        this.context = Jiny.getContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set. That is why this line runs
        // before both super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // An analytics event for the option panel is sent once per onCreate, before any layout
        // work.
        AnalyticsSender.sendBottomFloaterActivityEvent("jiny_option_panel", true);

        setupRadioDrawables();

        // Back presses and outside touches do not close the dialog. The close button is the only
        // way this class dismisses it.
        setCancelable(false);
        setContentView(R.layout.jiny_dailog_branch);
        Window window = getWindow();
        if (window != null) {
            // The dialog fills the screen width and takes the height of its content.
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        findViewById(R.id.img_close)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener is told about the close before dismiss runs.
                                listener.onClose();
                                dismiss();
                            }
                        });

        setupTitle();

        ListView list = findViewById(R.id.list_flow_branch);
        // The adapter receives this dialog as its BranchItemListener, so row selections come back
        // through onItemSelected below.
        BranchAdapter adapter = new BranchAdapter(context, this, branches);
        list.setAdapter(adapter);
    }

    private void setupTitle() {
        TextView textTitle = findViewById(R.id.text_branch_title);
        textTitle.setText(title);

        GuideState flowSettings = Jiny.getPreferences();
        // The title's background is tinted with the same pointer colour used for the radio
        // drawables, which keeps the accent consistent.
        textTitle.setBackgroundTintList(ColorStateList.valueOf(flowSettings.getPointerColor()));
    }

    private void setupRadioDrawables() {

        // The checked drawable gets a ring stroked 2dp wide and a filled inner circle, both in the
        // pointer colour. The unchecked drawable below gets only the 2dp ring in that colour.
        LayerDrawable selectedLayerDrawable = (LayerDrawable)
                context.getResources().getDrawable(R.drawable.shape_jiny_dialog_branch_radio_checked);
        ((GradientDrawable)
                selectedLayerDrawable.findDrawableByLayerId(R.id.checked_ring))
                .setStroke(
                        AppUtils.dpToPx(context, 2),
                        Jiny.getPreferences().getPointerColor());
        ((GradientDrawable) selectedLayerDrawable.findDrawableByLayerId(R.id.checked_circle))
                .setColor(Jiny.getPreferences().getPointerColor());

        LayerDrawable unSelectedLayerDrawable = (LayerDrawable)
                context.getResources().getDrawable(R.drawable.shape_jiny_dialog_branch_radio_unchecked);
        ((GradientDrawable)
                unSelectedLayerDrawable.findDrawableByLayerId(R.id.unchecked_ring))
                .setStroke(
                        AppUtils.dpToPx(context, 2),
                        Jiny.getPreferences().getPointerColor());
    }

    /**
     * This is the adapter callback. It forwards the selection without dismissing the dialog, so
     * closing after a choice is up to the listener.
     */
    @Override
    public void onItemSelected(Flow selectedFlow) {
        listener.onItemSelected(selectedFlow);
    }
}
