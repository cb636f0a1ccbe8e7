/*
 * Builds and drives one tooltip view. The constructor inflates the layout and wires the
 * call-to-action, and setInfo fills the title, description and CTA from a DialogInfo for the
 * selected locale. showAt measures the bubble, asks TooltipPlacement for its bounds, applies a
 * TooltipBackgroundDrawable whose arrow points at the anchor, positions the bubble and scales it
 * in. show and hide toggle visibility and run the auto-dismiss timer that reports to the
 * TimeoutListener. setInfo must be called with non-null info before showAt, which reads the border
 * and background colors from it without a null check.
 */
package com.teldalor.android.ui.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.R;
import com.teldalor.android.data.models.dialog.DialogInfo;
import com.teldalor.android.data.models.dialog.TextStyle;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.ui.custom.TooltipNegativeUIBg;
import com.teldalor.android.utils.AppUtils;

public class TooltipController {

    /**
     * This is the bubble inside the tooltip view; it is measured, positioned, given the arrow
     * background and animated.
     */
    private final View contentView;
    private TooltipNegativeUIBg tooltipView;
    private GuideState settings;

    private TextView titleView;
    private TextView descView;
    private TextView ctaView;

    /**
     * padding (10dp) becomes the drawable's vertical inset that holds the arrow, and arrowSize
     * (20dp) is the arrow's base width, both in pixels.
     */
    private int padding;
    private int arrowSize;

    private ClickListener clickListener;
    private TimeoutListener timeoutListener;

    private DialogInfo info;

    public interface ClickListener {
        void onCtaClick();
    }

    public interface TimeoutListener {
        void onTimeout();
    }


    private void setupCtaClick() {

        // The constructor assigns negativeUi before it calls this method.
        tooltipView.setNegativeUI(negativeUi);

        final View.OnClickListener ctaClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setClickListener can come after
                // construction.
                if (clickListener != null) {
                    clickListener.onCtaClick();
                }
            }
        };

        ctaView.setOnClickListener(ctaClickListener);
    }


    private boolean negativeUi;

    public TooltipController(boolean negativeUi, int bgType) {
        this.negativeUi = negativeUi;
        final Context context = Jiny.getContext();
        // The inflated root must be a TooltipNegativeUIBg or the cast throws; it has no parent
        // until the caller attaches the view returned by getView.
        tooltipView = (TooltipNegativeUIBg) LayoutInflater.from(context).cloneInContext(context).inflate(R.layout.jiny_tooltip, null);
        tooltipView.setBgType(bgType);

        contentView = tooltipView.findViewById(R.id.tooltip_content_view);
        titleView = tooltipView.findViewById(R.id.txt_title);
        descView = tooltipView.findViewById(R.id.txt_desc);
        ctaView = tooltipView.findViewById(R.id.btn_cta);

        this.settings = Jiny.getPreferences();
        this.padding = AppUtils.dpToPx(context, 10);
        this.arrowSize = AppUtils.dpToPx(context, 20);
        setupCtaClick();
    }


    /**
     * Falls back to opaque white when Color.parseColor rejects the string; callers rule out null
     * and empty input first.
     */
    private int parseColorOrWhite(String input) {
        int color;
        try {
            color = Color.parseColor(input);
        } catch (IllegalArgumentException iae) {
            color = Color.parseColor("#FFFFFF");
        }
        return color;
    }

    /**
     * Returns or for null, empty or unparseable input; showAt uses this to fall back to the
     * pointer color for the background.
     */
    private int parseColorOr(String input, int or) {

        if (input == null || input.isEmpty()) {
            return or;
        }
        int color;
        try {
            color = Color.parseColor(input);
        } catch (IllegalArgumentException iae) {
            color = or;
        }
        return color;

    }

    /**
     * The duration is in milliseconds and is cast to long when it is applied.
     */
    private static final float BUBBLE_ANIM_DURATION = 400;

    private void animateIn(TooltipPlacement placement, int arrowTipX) {
        // The pivot goes on the edge nearest the anchor, the bottom for a tooltip above and the
        // top for one below, so the bubble grows from the arrow's side.
        if (placement.verticalPlacement == TooltipPlacement.PLACEMENT_ABOVE) {
            contentView.setPivotY(contentView.getMeasuredHeight());
        } else {
            contentView.setPivotY(0);
        }
        // Example: arrowTipX 120 with a border width of 4 gives a horizontal pivot of 118.
        contentView.setPivotX(arrowTipX - info.getBorderWidth() / 2.0f);
        contentView.setScaleX(0.0f);
        contentView.setScaleY(0.0f);
        contentView.animate().
                scaleX(1.0f).
                scaleY(1.0f).
                setDuration((long) BUBBLE_ANIM_DURATION).
                start();

    }

    private void layoutTooltip(int placement, Rect frameRect, Rect tooltipRect) {
        // The width is capped at 70% of the frame, so a 1080px frame caps at 756, and a narrower
        // tooltip keeps its own width.
        int maxWidth = (int) Math.floor(frameRect.width() * 0.7);
        if (tooltipRect.width() < maxWidth) {
            maxWidth = tooltipRect.width();
        }
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Below the anchor, the bubble is pinned by its top-left margins. Above it, a bottom
        // margin of display height plus ball y offset minus tooltipRect.bottom is used; for
        // example, 2000 + 0 - 800 gives 1200.
        if (placement == TooltipPlacement.PLACEMENT_BELOW) {
            contentParams.setMargins(tooltipRect.left, tooltipRect.top, 0, 0);
            contentParams.gravity = Gravity.TOP | Gravity.START;
        } else {
            int h = AppUtils.getDisplayHeight() + this.settings.getBallYOffset();
            contentParams.setMargins(tooltipRect.left, 0, 0, h - tooltipRect.bottom);
            contentParams.gravity = Gravity.BOTTOM | Gravity.START;
        }
        contentView.setLayoutParams(contentParams);
    }

    private Rect measureTooltip(Rect frameRect) {
        int maxWidth = (int) Math.floor(frameRect.width() * 0.7);
        titleView.setMaxWidth(maxWidth);
        descView.setMaxWidth(maxWidth);
        // The bubble is measured unconstrained, and the text max widths set above keep it within
        // 70% of the frame.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return new Rect(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    /**
     * A main-looper handler runs the timeout on the UI thread, and hide removes any pending post.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // This only notifies the listener and leaves hiding the view to it.
            if (timeoutListener != null) {
                timeoutListener.onTimeout();
            }
        }
    };

    public void show() {
        tooltipView.setVisibility(View.VISIBLE);

        // The info's delay is used when positive; otherwise, as with 0, the preference tooltip
        // delay applies. Each show posts the runnable again.
        if (this.info != null && this.info.isAutoDismiss()) {
            long duration = this.info.getAutoDismissDelay();
            this.handler.postDelayed(hideRunnable, duration > 0 ? duration : Jiny.getPreferences().getTooltipDelay());
        }
    }

    public void hide() {
        tooltipView.setVisibility(View.GONE);
        handler.removeCallbacks(hideRunnable);
    }

    //---------------------- information ---------------------//

    public void setInfo(DialogInfo tooltipInfo) {
        // A null info returns early, leaving the previous texts and visibilities unchanged.
        this.info = tooltipInfo;

        if (this.info == null) {
            return;
        }

        // Outside-click dismissal is turned on only when the info asks for it.
        if (this.info.isOutsideDismiss()) {
            tooltipView.setDismissOnOutsideClick(true);
        }

        String locale = this.settings.getSelectedLocale();

        {
            // set title
            titleView.setVisibility(View.GONE);
            // Each text view is hidden first and shown only when the locale's text is non-empty,
            // so missing parts drop out of the layout; a color is applied only when one is given.
            TextStyle titleInfo = this.info.getTitleInfo();
            if (titleInfo != null) {
                String title = titleInfo.getText(locale);
                if (title != null && !title.isEmpty()) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);

                    String color = titleInfo.getColor();
                    if (color != null && !color.isEmpty()) {
                        int wo = parseColorOrWhite(color);
                        titleView.setTextColor(wo);
                    }
                }
            }
        }
        {
            // set description
            descView.setVisibility(View.GONE);
            TextStyle descInfo = this.info.getDescInfo();

            if (descInfo != null) {
                String desc = descInfo.getText(locale);
                if (desc != null && !desc.isEmpty()) {

                    descView.setVisibility(View.VISIBLE);
                    descView.setText(desc);

                    String color = descInfo.getColor();
                    if (color != null && !color.isEmpty()) {
                        int wo = parseColorOrWhite(color);
                        descView.setTextColor(wo);
                    }
                }
            }
        }

        {
            // set call-to-action button
            ctaView.setVisibility(View.GONE);
            TextStyle ctaInfo = this.info.getCtaInfo();

            if (ctaInfo != null) {
                String cta = ctaInfo.getText(locale);
                if (cta != null && !cta.isEmpty()) {

                    ctaView.setVisibility(View.VISIBLE);
                    ctaView.setText(cta);

                    String color = ctaInfo.getColor();

                    if (color != null && !color.isEmpty()) {
                        int wo = parseColorOrWhite(color);
                        ctaView.setTextColor(wo);
                    }
                }
            }
        }
    }

    /**
     * The order of steps matters: measuring sets the max widths that fix the size passed to
     * placement, and the resulting bounds drive both the view's tooltip position and the layout
     * margins.
     */
    public void showAt(final Rect anchorRect) {
        final Rect frameRect = AppUtils.getVisibleFrame(Jiny.getCurrentActivity());
        Rect tooltipRect = measureTooltip(frameRect);
        TooltipPlacement placement = new TooltipPlacement(tooltipRect, frameRect, anchorRect, negativeUi, tooltipView.getHighlightPadding());
        Rect bounds = placement.computeBounds();

        tooltipView.setToolTipPosition(bounds);
        int cornerRadius = AppUtils.dpToPx(Jiny.getApplication(), 5);

        int strokeColor;
        String borderColor = this.info.getBorderColor();
        if (borderColor != null && !borderColor.isEmpty()) {
            strokeColor = parseColorOrWhite(borderColor);
        } else {
            // Without a border color the stroke is transparent, but the border width still
            // applies.
            strokeColor = Color.TRANSPARENT;
        }

        // This is the arrow's left x relative to the bubble. Example: an anchor centre of 540, a
        // 60px arrow and bounds.left 300 give 540 - 30 - 300 = 210.
        int arrowTipX = (anchorRect.centerX() - this.arrowSize / 2) - bounds.left;
        TooltipBackgroundDrawable background =
                TooltipBackgroundDrawable.create(
                        strokeColor,
                        parseColorOr(this.info.getBgColor(), Jiny.getPreferences().getPointerColor()),
                        this.info.getBorderWidth(),
                        cornerRadius,
                        placement.verticalPlacement,
                        arrowTipX,
                        padding,
                        arrowSize);

        contentView.setBackground(background);
        // Layout runs after the background is set and before animateIn.
        layoutTooltip(placement.verticalPlacement, frameRect, bounds);
        animateIn(placement, arrowTipX);

        if (negativeUi) {
            this.tooltipView.setHighlight(anchorRect);
        }

    }

    public View getView() {
        return this.tooltipView;
    }

    //---------------------- listeners ---------------------//
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * This sets the listener that hideRunnable calls when the auto-dismiss delay ends.
     */
    public void bind(TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    public void setOutsideClickListener(TooltipNegativeUIBg.OutsideClickListener listener) {
        if (this.tooltipView != null) {
            this.tooltipView.setOnOutsideTooltipClickListener(listener);
        }
    }

}
