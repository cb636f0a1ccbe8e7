/*
 * Exposes a TooltipController as an output that can be shown, hidden, positioned at a target and
 * filled with dialog data. Each constructor stores the touch flag and background type, then
 * findActivityContainer builds the controller from them, adds its view to the container and hides
 * it, so a new overlay starts hidden. consumesTouches reports the same enabled flag, and destroy
 * detaches the controller's view.
 */
package com.teldalor.android.ui.output;

import android.graphics.Rect;

import com.teldalor.android.data.models.dialog.DialogInfo;
import com.teldalor.android.ui.custom.NegativeUIView;
import com.teldalor.android.ui.tooltip.TooltipController;

public class ProgressOverlay extends BaseOutput {

    private TooltipController view;
    private boolean enabled;
    private int bgType = NegativeUIView.HighlightProps.BG_TYPE_DIM;

    ProgressOverlay(boolean enabled) {
        super();
        this.enabled = enabled;
        findActivityContainer();
    }

    /**
     * The one-argument constructor keeps bgType at BG_TYPE_DIM. Both fields are set before
     * findActivityContainer, which passes them to the controller.
     */
    ProgressOverlay(boolean enabled, int bgType) {
        super();
        this.enabled = enabled;
        this.bgType = bgType;
        findActivityContainer();
    }

    /**
     * Must run after enabled and bgType are set, because they reach the controller only through
     * this constructor call.
     */
    public void findActivityContainer() {
        view = new TooltipController(enabled, bgType);
        addToContainer(view.getView());
        hide();
    }

    @Override
    public boolean consumesTouches() {
        // The same flag that was handed to the controller decides whether this output claims
        // touches.
        return enabled;
    }

    @Override
    public void hide() {
        view.hide();
    }

    @Override
    public void show() {
        view.show();
    }

    @Override
    public void placeNear(Rect previous, Rect target) {
        // Only the target rectangle is passed on, and the previous rectangle plays no part.
        view.showAt(target);
    }

    @Override
    public void placeNearWithAlign(Rect previous, Rect target, int align) {

    }

    @Override
    public void destroy() {
        detachView(view.getView());
    }

    /**
     * Only hands the dialog data to the controller. Position and visibility are set separately
     * through placeNear and show.
     */
    public void bindItem(DialogInfo dialogCfg) {
        view.setInfo(dialogCfg);
    }

    public TooltipController getTooltipController() {
        return view;
    }
}
