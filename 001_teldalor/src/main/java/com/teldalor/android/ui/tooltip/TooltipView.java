/*
 * Builds and positions a tooltip inside an inflated TooltipNegativeUIBg root. setContent fills the
 * title, description and call-to-action text for the selected locale. showAt then measures the
 * content and takes bounds and a vertical side from TooltipPlacement. It builds a
 * TooltipArrowDrawable background, lays out the content view and plays a scale-in animation.
 * Because showAt reads the content's colours and border width, setContent has to be called first.
 * show and hide change visibility and schedule or cancel the auto-dismiss callback on a
 * main-thread Handler.
 */
package com.teldalor.android.ui.tooltip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teldalor.android.R;
import com.teldalor.android.Jiny;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.data.models.tooltip.BaseTextStyle;
import com.teldalor.android.data.models.tooltip.TooltipInfo;
import com.teldalor.android.data.models.tooltip.TooltipTextStyle;
import com.teldalor.android.ui.custom.TooltipNegativeUIBg;

public class TooltipView {

    public interface DismissListener {
        void onDismiss();
    }



    private final View contentView;
    private TooltipNegativeUIBg tooltipView;
    private ClickListener clickListener;
    private DismissListener dismissListener;
    private TooltipInfo content;
    private TextView titleView, descView;
    private TextView ctaView;

    private GuideState settings;


    private int padding;
    private int arrowSize;
    private boolean negativeUi;
    /**
     * The handler is bound to the main looper, so the dismiss callback runs on the UI thread
     * whichever thread called show.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public TooltipView(boolean negativeUi, int bgType) {
        this.negativeUi = negativeUi;

        Context context = Jiny.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        LayoutInflater inflaterInContext = inflater.cloneInContext(context);

        tooltipView = (TooltipNegativeUIBg) inflaterInContext.inflate(R.layout.jiny_tooltip, null);
        tooltipView.setBgType(bgType);
        contentView = tooltipView.findViewById(R.id.tooltip_content_view);
        titleView = tooltipView.findViewById(R.id.txt_title);
        descView = tooltipView.findViewById(R.id.txt_desc);
        ctaView = tooltipView.findViewById(R.id.btn_cta);

        settings = Jiny.getPreferences();
        // padding becomes the arrow drawable's vertical inset, and arrowSize becomes its arrow
        // width. Both are converted from dp once, here.
        padding = AppUtils.dpToPx(context, 10);
        arrowSize = AppUtils.dpToPx(context, 20);

        bindClickListeners();
    }

    private void bindClickListeners() {
        tooltipView.setNegativeUI(negativeUi);

        // The lambda reads the clickListener field when a click happens, so a listener set after
        // construction is still called.
        View.OnClickListener clickListener = v -> {
            if (this.clickListener != null) {
                this.clickListener.onCtaClick();
            }
        };

        ctaView.setOnClickListener(clickListener);
    }

    /**
     * The callback only notifies the dismiss listener. It does not hide the view; that is left to
     * whoever handles onDismiss.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (dismissListener != null)
                dismissListener.onDismiss();
        }
    };

    public void show() {
        tooltipView.setVisibility(View.VISIBLE);

        //if auto dismiss is enabled then schedule
        if (content != null && content.isAutoDismiss()) {

            //get delay either it's given in tooltip msg and if not then global level timer
            long delay = content.getAutoDismissDelay() > 0 ?
                    content.getAutoDismissDelay() : Jiny.getPreferences().getTooltipDelay();

            //schedule the auto dismiss
            handler.postDelayed(dismissRunnable, delay);
        }
    }

    public void hide() {
        tooltipView.setVisibility(View.GONE);

        //if any scheduled to auto dismiss then cancel that first
        handler.removeCallbacks(dismissRunnable);
    }


    public void setContent(TooltipInfo content) {
        this.content = content;

        // With null content, the field is cleared but the views keep what they showed before.
        if (content == null) return;

        // Outside-click dismissal is only switched on here, never off, so it stays on once a
        // content item has enabled it.
        if (content.isOutsideDismiss()) {
            tooltipView.setDismissOnOutsideClick(true);
        }

        String currentLocale = settings.getSelectedLocale();

        {//TITLE
            // Each section is hidden first and shown again only when its text for the locale is
            // non-empty. A section missing from new content therefore does not keep old text on
            // screen. The text colour changes only when a colour string is given.
            titleView.setVisibility(View.GONE);
            BaseTextStyle title = content.getTitle();

            if (title != null) {
                String text = title.getText(currentLocale);
                if (text != null && !text.isEmpty()) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(text);

                    String colorStr = title.getColor();
                    if (colorStr != null && !colorStr.isEmpty()) {
                        int color = parseColor(colorStr);
                        titleView.setTextColor(color);
                    }
                }
            }
        }

        {//DESC
            descView.setVisibility(View.GONE);
            BaseTextStyle desc = content.getDesc();
            if (desc != null) {
                String text = desc.getText(currentLocale);
                if (text != null && !text.isEmpty()) {
                    descView.setVisibility(View.VISIBLE);
                    descView.setText(text);

                    String colorStr = desc.getColor();
                    if (colorStr != null && !colorStr.isEmpty()) {
                        int color = parseColor(colorStr);
                        descView.setTextColor(color);
                    }
                }
            }
        }

        {//CTA
            ctaView.setVisibility(View.GONE);
            TooltipTextStyle cta = content.getCta();

            if (cta != null) {
                String text = cta.getText(currentLocale);
                if (text != null && !text.isEmpty()) {
                    ctaView.setVisibility(View.VISIBLE);
                    ctaView.setText(text);

                    String colorStr = cta.getColor();
                    if (colorStr != null && !colorStr.isEmpty()) {
                        int color = parseColor(colorStr);
                        ctaView.setTextColor(color);
                    }
                }
            }
        }

    }

    /**
     * A colour string that cannot be parsed falls back to white rather than throwing.
     */
    private int parseColor(String colorStr) {
        int color;
        try {
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            color = Color.parseColor("#FFFFFF");
        }
        return color;
    }

    /**
     * A null, empty or unparseable string returns the given default. This lets the background fall
     * back to the pointer colour.
     */
    private int parseColorOr(String colorStr, int defaultColor) {
        if (colorStr == null || colorStr.isEmpty()) {
            return defaultColor;
        }
        int color;
        try {
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            color = defaultColor;
        }
        return color;
    }


    public void showAt(Rect anchorRect) {

        Activity activity = Jiny.getCurrentActivity();

        //get cords and size of view
        Rect containerRect = AppUtils.getVisibleFrame(activity);//to get Display frame size

        // we need the real size of the content view we are going to display,
        // so call ONLY after setting the content
        Rect tooltipRect = measureContent(containerRect);

        //calculate the placement first
        TooltipPlacement placement = new TooltipPlacement(tooltipRect,
                containerRect,
                anchorRect,
                negativeUi,
                tooltipView.getHighlightPadding());

        // The bounds from the placement go to the root view and are reused below for the arrow
        // offset and the layout margins.
        Rect position = placement.computeBounds();
        tooltipView.setToolTipPosition(position);

        //corner radius in px
        int cornerRadius = AppUtils.dpToPx(Jiny.getApplication(), 5);

        //border color, transparent if not given
        String strokeColorStr = content.getBorderColor();
        int strokeColor = 0;
        if (strokeColorStr != null && !strokeColorStr.isEmpty()) {
            strokeColor = parseColor(strokeColorStr);
        }

        //arrow start relative to the tooltip's left edge
        int arrowCenter = anchorRect.centerX() - (arrowSize / 2) - position.left;

        String bgColorStr = content.getBgColor();
        // The arrow's left start is computed relative to the tooltip's left edge, so the tip lands
        // on the anchor's centre. For example, with an anchor centre of 300, arrowSize 60 and
        // position.left 100, arrowCenter is 170, and the tip at 170 + 30 = 200 sits at screen x
        // 300.
        TooltipArrowDrawable tooltipBackground = TooltipArrowDrawable.create(
                strokeColor,
                parseColorOr(bgColorStr, Jiny.getPreferences().getPointerColor()),
                content.getBorderWidth(),
                cornerRadius,
                placement.verticalPlacement,
                arrowCenter,
                padding,
                arrowSize);

        // The arrow background is set on the content view, not on the root, so only the bubble
        // gets the shape.
        contentView.setBackground(tooltipBackground);

        //also update layout
        layoutTooltip(placement.verticalPlacement, containerRect,position);

        //once we are ready with content then Animate
        animateIn(placement, arrowCenter);

        //highlight the anchor only in negative UI mode
        if (negativeUi)
            tooltipView.setHighlight(anchorRect);
    }

    /**
     * The pivot uses the arrow's left start shifted by half the border width, so the bubble grows
     * out from near its arrow. The height used for the pivot comes from the earlier measureContent
     * call.
     */
    private void animateIn(TooltipPlacement placement, int pivotX) {

        //set the pivot of X & Y axis
        if (placement.verticalPlacement == 1) {
            //tooltip above the anchor: scale from its bottom edge
            contentView.setPivotY(contentView.getMeasuredHeight());
        } else {
            //otherwise from top
            contentView.setPivotY(0);
        }

        //set Pivot X at the arrow position minus half of border width
        contentView.setPivotX(pivotX - (content.getBorderWidth() / 2f));

        // Scale starts at zero, so the first frame shows nothing before the 400 ms animation grows
        // the bubble to full size.
        contentView.setScaleX(0);
        contentView.setScaleY(0);

        //play the scale animation
        contentView
                .animate()
                .scaleX(1)
                .scaleY(1)
                .setDuration(400)
                .start();
    }

    /**
     * The width is the smaller of 70% of the container and the computed bounds width; for example,
     * a 1080 container caps it at 756, so a 500-wide tooltip stays 500. Side 0 is placed from the
     * top-left with top and left margins. Otherwise the view is anchored to the bottom, with a
     * bottom margin of display height plus the ball Y offset minus the bounds bottom. For example,
     * 1920 + 0 - 800 gives 1120.
     */
    private void layoutTooltip(int sideToAlignWith, Rect container, Rect tooltipPosition) {

        //setup max width
        int maxWidth = (int) Math.floor(container.width() * .70);
        if (tooltipPosition.width() < maxWidth) {
            maxWidth = tooltipPosition.width();
        }

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                maxWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        //now set gravity based on placement
        if (sideToAlignWith == 0) {
            lParams.setMargins(
                    tooltipPosition.left, tooltipPosition.top,
                    0, 0
            );
            lParams.gravity = (Gravity.TOP | Gravity.START);
        } else {
            //BOTTOM
            int bottomBase = AppUtils.getDisplayHeight() + settings.getBallYOffset();
            lParams.setMargins(
                    tooltipPosition.left, 0,
                    0, bottomBase - tooltipPosition.bottom
            );
            lParams.gravity = (Gravity.BOTTOM| Gravity.START);
        }

        contentView.setLayoutParams(lParams);
    }


    /**
     * The title and description are capped at 70% of the container width before an unspecified
     * measure, so long text wraps. The returned rect sits at the origin and holds only the
     * measured size.
     */
    private Rect measureContent(Rect containerRect) {

        //cap the text width to 70% of the container before measuring
        int maxWidth = (int) Math.floor(containerRect.width() * .70);

        titleView.setMaxWidth(maxWidth);
        descView.setMaxWidth(maxWidth);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        return new Rect(0, 0, contentView.getMeasuredWidth(),
                contentView.getMeasuredHeight());
    }

    public View getView() {
        return tooltipView;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * The outside-click listener is handed to the root view, which does the outside-click
     * detection.
     */
    public void setOutsideTooltipClickListener(TooltipNegativeUIBg.OutsideClickListener listener) {
        if (tooltipView != null) {
            tooltipView.setOnOutsideTooltipClickListener(listener);
        }
    }

    public interface ClickListener {
        void onCtaClick();
    }
}
