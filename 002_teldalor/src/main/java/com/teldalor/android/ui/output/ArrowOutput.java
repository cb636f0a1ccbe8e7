package com.teldalor.android.ui.output;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.ui.shape.JinyBgShapeView;
import com.teldalor.android.utils.AppUtils;

/**
 * Arrow pointer inflated from a layout. Its container is hidden until show() is called.
 */
public class ArrowOutput extends BaseOutput {

    private View arrowContainer;
    private JinyBgShapeView arrowView;

    ArrowOutput() {
        attachPointerView();
    }

    public void attachPointerView() {
        // Inflation uses a clone bound to Jiny.getContext(), so resources and theme resolve
        // against that context.
        arrowContainer = LayoutInflater
                .from(getContext())
                .cloneInContext(Jiny.getContext())
                .inflate(R.layout.jiny_arrow_layout, null);

        arrowView = arrowContainer.findViewById(R.id.img_arrow_wrapper);

        arrowView.setOnClickListener(clickListener);
        // hide() reads arrowContainer, so it must run after inflation. Hiding before the view is
        // added keeps the arrow from appearing until show().
        hide();
        addToContainer(arrowContainer);
        arrowView.setBgColor(Jiny.getPreferences().getArrowColor());
    }

    /**
     * The analytics event is sent on every tap, even when no arrow listener is set.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (arrowListener != null) {
                arrowListener.onTapped();
            }
            //Send event
            AnalyticsSender.sendArrowClickEvent();
        }
    };

    @Override
    public void hide() {
        arrowContainer.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        arrowContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void placeNear(Rect previous, Rect target) {
    }

    @Override
    public void placeNearWithAlign(Rect previous, Rect target, int align) {

        int widthDp = 60;
        int heightDp = 70;

        arrowContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), 0);

        // This cast needs params from an earlier add to a FrameLayout. A container that was never
        // attached has no params here, and nothing to place.
        FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) arrowContainer.getLayoutParams();
        if (arrowParams == null) return;

        arrowParams.width = AppUtils.dpToPx(getContext(), widthDp);
        arrowParams.height = AppUtils.dpToPx(getContext(), heightDp);

        //Align the arrow's top with the target's top
        if (arrowParams.topMargin != target.top) {
            arrowParams.topMargin = target.top;
        }

        if (!Jiny.getPreferences().isLeftAligned()) {
            //Align the arrow's left edge with the target's left edge
            if (arrowParams.leftMargin != target.left) {
                arrowParams.leftMargin = target.left;
            }
        } else {
            //Align the arrow's right edge with the target's right edge
            if (arrowParams.leftMargin != target.right - arrowParams.width) {
                // Right edges line up here. With target.right 500 and a 60dp width of 120px,
                // leftMargin = 380.
                arrowParams.leftMargin = target.right - arrowParams.width;
            }
        }

        arrowParams.gravity = Gravity.TOP | Gravity.START;

        applyDirection(align);

        arrowContainer.setLayoutParams(arrowParams);
    }

    /**
     * Only flips between 0 and 180 degrees: 2 points the arrow down and 4 restores it. Other align
     * values, or any other current rotation, leave the view unchanged.
     */
    public void applyDirection(int align) {
        switch (align) {
            case 2:
                if (arrowView.getRotation() == 0f) {
                    arrowView.setRotation(180f);
                }
                break;

            case 4:
                if (arrowView.getRotation() == 180f) {
                    arrowView.setRotation(0);
                }
                break;
        }
    }

    @Override
    public void destroy() {
        detachView(arrowContainer);
    }

    private ArrowClickListener arrowListener;

    public void setArrowListener(ArrowClickListener arrowListener) {
        this.arrowListener = arrowListener;
    }

    public void handleArrowClick(int align, Rect rect, View view) {

        // If the scroll handled the tap, the keyboard and sound steps are skipped.
        boolean consumed = scrollIntoRect(rect, view);

        if (!consumed) {
            if (align == 1 || AppUtils.isBottomBarVisible()) {
                AppUtils.hideKeyboard(Jiny.getCurrentActivity());
            } else {
                //Play the arrow click sound
                Jiny.getTracker().playMusic("jiny_arrow_click");
            }
        }
    }

    public interface ArrowClickListener {
        void onTapped();
    }
}
