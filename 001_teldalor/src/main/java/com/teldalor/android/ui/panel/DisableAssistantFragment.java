/*
 * Shows a yes/no panel whose choice is passed to a listener. The listener is whichever attaching
 * context implements DisableAssistantListener. The view is inflated through the SDK context, and
 * the icon background is tinted from the flow configuration once the view exists.
 */
package com.teldalor.android.ui.panel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.ui.shape.JinyBgShapeView;

public class DisableAssistantFragment extends Fragment {

    private DisableAssistantListener listener;
    private JinyBgShapeView bgShapeView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater into the SDK's context makes the layout and its resources resolve
        // against that context rather than the host activity's.
        return inflater.cloneInContext(SdkCore.getInstance().getContext())
                .inflate(R.layout.jiny_disable_assistant, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bgShapeView = (JinyBgShapeView) view.findViewById(R.id.icon_wrapper);
        // The shape view must be looked up first, because applyBackgroundColor writes to
        // bgShapeView.
        applyBackgroundColor();

        view.findViewById(R.id.txt_yes_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when no implementing context was attached, so the fragment
                // still works inside a host that doesn't listen.
                if (listener != null)
                    listener.onChoice(true);
            }
        });

        view.findViewById(R.id.txt_no_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChoice(false);
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * The context is kept only if it implements the listener interface; any other host leaves
     * listener null.
     */
    private void attachListener(Context context) {
        if (context instanceof DisableAssistantListener) {
            this.listener = ((DisableAssistantListener) context);
        }
    }

    private void applyBackgroundColor() {
        int faceColor = FlowConfigManager.getInstance().getIconFaceColor();
        // A configured color of 0 leaves the shape's layout-defined color as it is.
        if (faceColor == 0)
            return;

        bgShapeView.setBgColor(faceColor);
        // invalidate forces a redraw so the new background color shows on a view that may already
        // be laid out.
        bgShapeView.invalidate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach(Context) was added in API 23, so older platforms call only this overload.
        // Attaching here just below M keeps the listener from being set twice on newer ones.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListener(activity);
        }
    }

    public interface DisableAssistantListener {
        void onChoice(boolean dismissIcon);
    }
}
