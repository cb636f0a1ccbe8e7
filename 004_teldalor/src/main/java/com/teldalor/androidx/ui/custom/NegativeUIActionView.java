/*
 * Extends the hole-punching overlay with an inflated action button placed next to the target:
 * aligned to the target's right edge, 50 px below it when there is room, otherwise 50 px above.
 * updateBounds redraws the hole at once, positions and shows the button, and after the core's
 * pointer delay reveals the finger image and starts the ripple. A click runs the registered
 * listener at most once, clears it, and hides the button, ripple and finger. One shared instance
 * exists, built from AppState's app context, and its layouts and resources come from AppState's
 * resource context when that differs.
 */
package com.teldalor.androidx.ui.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.teldalor.androidx.AppState;
import com.teldalor.androidx.R;
import com.teldalor.androidx.core.JinyCore;
import com.teldalor.androidx.util.ScreenBounds;
import com.teldalor.androidx.ui.tint.ImageTintBuilder;
import com.teldalor.androidx.ui.tint.TintHelper;

/*Class to show a overlay on the active element on the screen*/
public class NegativeUIActionView extends NegativeUIView implements View.OnClickListener {

    private View actionButton;
    private ImageView manualSequenceImage;
    /**
     * Target from the previous updateBounds call; it is still null when the first call compares
     * against it.
     */
    private Rect oldBounds;
    private CustomAnimationView rippleView;
    private View fingerView;

    /**
     * One-shot: onClick clears it right after running it, so each registration fires at most once.
     */
    private ActionPerformedListener listener;

    public static synchronized NegativeUIActionView getInstance() {
        if (instance2 == null) {
            synchronized (NegativeUIActionView.class) {
                instance2 = new NegativeUIActionView(AppState.getInstance().getAppContext());
            }
        }
        return instance2;
    }


    /**
     * Starts from the default props (rectangle shape, empty bounds, highlight not clickable).
     * enableNegativeTouch sets isNegativeTouchEnabled to false, so a touch inside the highlight
     * never hides this overlay.
     */
    private NegativeUIActionView(@NonNull Context context) {
        super(context, getDefaultProps());
        mContext = context;
        init(context);
        enableNegativeTouch();
    }

    private void init(Context context) {
        // Cloning the inflater onto the resource context makes the layout resolve there. Because
        // the button is inflated without a parent, addView gives it default FrameLayout
        // parameters, which layoutButton later casts and edits.
        actionButton = LayoutInflater.from(context).cloneInContext(AppState.getInstance().getResourceContext()).inflate(R.layout.jiny_negative_action_button, null);
        actionButton.setVisibility(INVISIBLE);
        actionButton.setOnClickListener(this);
        addView(actionButton);

        manualSequenceImage = actionButton.findViewById(R.id.img_manual_sequence);
        fingerView = actionButton.findViewById(R.id.img_finger);
        setImageViewManualSequenceColor();

        // The search starts from this view, so it reaches inside the button layout just added; the
        // cast requires the view with that id to be a CustomAnimationView.
        this.rippleView = (CustomAnimationView) findViewById(R.id.ripple_view);
        this.rippleView.setViewAndProperties();
        this.rippleView.toggleViewVisibility(true); // to start with
    }

    /*
     * Method to updateBounds the view partition
     * @param newBounds
     * */
    @Override
    public void updateBounds(Rect newBounds) {
        // A new target hides the button, ripple and finger before the move; an unchanged target
        // leaves them shown.
        if (!ScreenBounds.isSameRect(oldBounds, newBounds)) {
            hideActionButton();
        }
        super.updateBounds(new AnimatableRect(newBounds), false);
        layoutButton(newBounds);
        showActionButton();
        // Each call posts a fresh runnable on the current thread's looper. After the delay the
        // finger shows, and the ripple starts only if the button is still visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fingerView.setVisibility(View.VISIBLE);
                showPointerView();
            }
        }, JinyCore.getInstance().getPointerDelay());
        oldBounds = newBounds;
    }

    /**
     * Example: a target right edge of 600 and a button width of 200 give leftMargin 400, lining up
     * the right edges. With room below and a bottom of 900, topMargin is 950; otherwise, with a
     * top of 300 and a button height of 120, it is 300 - 50 - 120 = 130.
     */
    private void layoutButton(Rect rect) {
        actionButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) actionButton.getLayoutParams();
        layoutParams.leftMargin = rect.right - actionButton.getMeasuredWidth();
        if (ScreenBounds.hasRoomBelow(rect)) {
            layoutParams.topMargin = rect.bottom + 50;
        } else {
            layoutParams.topMargin = rect.top - 50 - actionButton.getMeasuredHeight();
        }
        layoutParams.width = actionButton.getMeasuredWidth();
        layoutParams.height = actionButton.getMeasuredHeight();
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        actionButton.setLayoutParams(layoutParams);
    }

    /*
     * Method to make ActionButton visible
     * */
    public void showActionButton() {
        actionButton.setVisibility(VISIBLE);
    }

    public void showPointerView() {
        if (actionButton.getVisibility() == VISIBLE) {
            rippleView.startAnimationForView();
        }
    }

    /*
     * Method to make ActionButton invisible
     */
    public void hideActionButton() {
        actionButton.setVisibility(INVISIBLE);
        rippleView.setVisibility(INVISIBLE);
        fingerView.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onActionPerformed();
            listener = null;
        }
        hideActionButton();
    }

    @Override
    public void hide() {
        super.hide();
        hideActionButton();
    }

    @Override
    public void show() {
        super.show();
        // Brings back the button and ripple but not the finger, which returns only through the
        // delayed runnable in updateBounds.
        actionButton.setVisibility(VISIBLE);
        rippleView.setVisibility(VISIBLE);
    }

    public void setImageViewManualSequenceColor() {
        TintHelper.TintTarget manualBgTarget = new ImageTintBuilder(AppState.getInstance().getResourceContext(), R.drawable.ic_jiny_manual_sequence_next, manualSequenceImage).findTarget("manual_sequence_bg");
        int manualSequenceBgColor = AppState.getInstance().getUiConfig().getManualSequenceBgColor();
        // A configured colour of 0 keeps the drawable's own fill for the target named
        // manual_sequence_bg.
        if (manualSequenceBgColor == 0)
            return;
        manualBgTarget.setColor(manualSequenceBgColor);
        manualSequenceImage.invalidate();
    }

    @Override
    public Resources getResources() {
        if (AppState.getInstance() != null && AppState.getInstance().getResourceContext() != null && AppState.getInstance().getResourceContext() != getContext()) {
            return AppState.getInstance().getResourceContext().getResources();
        }
        return super.getResources();
    }


    @SuppressLint("StaticFieldLeak")
    private static volatile NegativeUIActionView instance2;

    public void setActionPerformedListener(ActionPerformedListener actionPerformedListener) {
        listener = actionPerformedListener;
    }

    public interface ActionPerformedListener {
        void onActionPerformed();
    }

}
