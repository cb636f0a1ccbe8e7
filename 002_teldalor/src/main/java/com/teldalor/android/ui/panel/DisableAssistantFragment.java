/*
 * Shows a two-button prompt from the jiny_disable_assistant layout and reports the pressed button
 * to the host. The listener is taken in onAttach, and only when the attaching context implements
 * ChoiceListener. Without a listener, clicks do nothing. onViewCreated tints the icon with the
 * stored pointer colour and wires the yes and no buttons to onChoice(true) and onChoice(false).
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
import com.teldalor.android.Jiny;
import com.teldalor.android.ui.shape.JinyBgShapeView;

public class DisableAssistantFragment extends Fragment {



    public interface ChoiceListener {
        void onChoice(boolean isYes);
    }

    /**
     * Stays null until a context that implements ChoiceListener attaches, so both click handlers
     * check it first.
     */
    private ChoiceListener listener;
    private JinyBgShapeView iconView;


    private void attachListener(Context context) {
        if (context instanceof ChoiceListener) {
            listener = (ChoiceListener) context;
        }
    }

    private void applyBackground() {
        int color = Jiny.getPreferences().getPointerColor();
        // A stored colour of 0 leaves the icon with the colour it was inflated with.
        if (color == 0) return;

        iconView.setBgColor(color);
        // Forces a redraw so the new background colour shows at once.
        iconView.invalidate();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated through Jiny.getContext(), like the host activity's layout.
        return inflater.cloneInContext(Jiny.getContext())
                .inflate(R.layout.jiny_disable_assistant, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be looked up before applyBackground, which uses iconView directly.
        iconView = view.findViewById(R.id.icon_wrapper);
        applyBackground();

        View yesButton = view.findViewById(R.id.txt_yes_wrapper);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(true);
                }
            }
        });

        View noButton = view.findViewById(R.id.txt_no_wrapper);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(false);
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls onAttach(Context), which sets the listener and also
        // calls this overload through super. The version check keeps the listener from being set
        // twice and sets it here only on older versions, where the Context overload is never
        // called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListener(activity);
        }
    }
}
