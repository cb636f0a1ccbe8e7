/*
 * Shows a modal panel that lists onboarding flows as radio rows and reports the user's choice
 * through Listener. onCreate sends an analytics event, recolors the radio drawables and title with
 * the preference pointer color, then builds the list with BranchDialogAdapter. The adapter calls
 * onItemClicked, which passes the flow on to Listener.onFlowClicked without dismissing. The close
 * icon is the only dismissal path wired here: it calls Listener.onCloseClicked and then dismisses.
 */
package com.teldalor.android.ui.custom;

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
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.data.models.onboarding.Flow;
import com.teldalor.android.utils.AppUtils;

import java.util.List;

public class BranchDialog extends Dialog implements BranchDialogAdapter.ItemClickListener {

    /**
     * Taken from Jiny.getContext() rather than the constructor argument. The constructor's context
     * only themes the Dialog, while this one loads the radio drawables and builds the adapter.
     */
    private final Context context;
    private final List<Flow> flows;
    private Listener listener;

    private String title;


    public BranchDialog(Context context, String title,
                        List<Flow> flows, Listener listener) {
        super(context, R.style.JinyTheme);
        this.title = title;
        this.listener = listener;
        this.flows = flows;
        this.context = Jiny.getContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsSender.sendBottomFloaterActivityEvent("jiny_option_panel", true);
        // Set custom radio checked background
        styleRadioButtons();
        // Not cancelable, so a back press or an outside tap cannot dismiss the panel.
        setCancelable(false);
        // Android requires requestWindowFeature before setContentView and throws an
        // AndroidRuntimeException otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jiny_dailog_branch);
        // Set dialog width to match_parent
        Window window = getWindow();
        // getWindow() can return null. With a window, the panel spans the full screen width, wraps
        // the list's height and sits centered.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before dismiss(), so its handler runs while the dialog
                // is still showing.
                listener.onCloseClicked();
                dismiss();
            }
        });
        updateTitle();
        ListView listView = findViewById(R.id.list_flow_branch);
        BranchDialogAdapter adapter = new BranchDialogAdapter(context, this, flows);
        listView.setAdapter(adapter);
    }

    private void updateTitle() {
        TextView titleText = findViewById(R.id.text_branch_title);
        titleText.setText(title);
        titleText.setBackgroundTintList(ColorStateList.valueOf(Jiny.getPreferences().getPointerColor()));
    }

    /**
     * Runs before setContentView and before the adapter inflates any row. The drawables are
     * changed without mutate(), and Android shares constant state between loads of the same
     * resource. That shared state is how the 2dp ring stroke and the inner fill color can reach
     * views that load these drawables later.
     */
    private void styleRadioButtons() {
        LayerDrawable checkedImage = (LayerDrawable)
                context.getResources().getDrawable(R.drawable.shape_jiny_dialog_branch_radio_checked);
        ((GradientDrawable) checkedImage.findDrawableByLayerId(R.id.checked_ring))
                .setStroke(AppUtils.dpToPx(context, 2),
                        Jiny.getPreferences().getPointerColor());
        ((GradientDrawable) checkedImage.findDrawableByLayerId(R.id.checked_circle))
                .setColor(Jiny.getPreferences().getPointerColor());
        LayerDrawable uncheckedImage = (LayerDrawable)
                context.getResources().getDrawable(R.drawable.shape_jiny_dialog_branch_radio_unchecked);
        ((GradientDrawable) uncheckedImage.findDrawableByLayerId(R.id.unchecked_ring))
                .setStroke(AppUtils.dpToPx(context, 2),
                        Jiny.getPreferences().getPointerColor());
    }

    @Override
    public void onItemClicked(Flow flow) {
        listener.onFlowClicked(flow);
    }

    public interface Listener {
        void onFlowClicked(Flow flow);

        void onCloseClicked();
    }
}
