package com.teldalor.android.ui.tooltip;

import android.graphics.Rect;

/**
 * Computes where a tooltip of a given size goes relative to an anchor inside a container. Besides
 * returning the rect, it fills verticalSide, horizontalSide and bounds.
 */
public class TooltipPlacement {
    Rect anchor;

    Rect container;

    Rect content;

    private boolean flipped;

    private int margin;

    public TooltipPlacement(Rect content, Rect container, Rect anchor, boolean flipped, int margin) {
        this.anchor = anchor;
        this.container = container;
        this.content = content;
        this
                .flipped = flipped;
        this.margin = margin;
    }

    // 0: below the anchor, 1: above the anchor
    public int verticalSide;
    // 0: aligned to the container's right, 1: aligned to the container's left, 2: centred on the anchor
    public int horizontalSide;
    public Rect bounds;


    /**
     * Call this before reading verticalSide, horizontalSide or bounds, because they are set here.
     */
    Rect computePosition() {

        this.verticalSide = computeVerticalSide(anchor, container, content.height(), flipped, margin);
        this.horizontalSide = computeHorizontalSide(anchor, container, content.width());

        int h = content.height();
        int w = content.width();

        bounds = new Rect();
        switch (verticalSide) {
            case 0:
                // When flipped, a gap of margin pixels is left between the anchor and the tooltip.
                // Otherwise the tooltip touches the anchor.
                if (flipped) {
                    bounds.top = anchor.bottom + margin;
                    bounds.bottom = anchor.bottom + h + margin;
                } else {
                    bounds.top = anchor.bottom;
                    bounds.bottom = anchor.bottom + h;
                }
                break;
            case 1:
                if (flipped) {
                    bounds.bottom = anchor.top - margin;
                    bounds.top = anchor.top - h - margin;
                } else {
                    bounds.bottom = anchor.top;
                    bounds.top = anchor.top - h;
                }
                break;
        }
        switch (horizontalSide) {
            // The 15 is raw pixels, not dp.
            case 0://fixed 15px inset from the container edge
                bounds.right = container.right - 15;
                bounds.left = container.right - w - 15;
                break;
            case 1:
                bounds.left = container.left + 15;
                bounds.right = container.left + w + 15;
                break;
            case 2:
                // Odd widths lose a pixel: w = 101 gives w / 2 = 50, so the bounds are 100 wide.
                bounds.left = anchor.centerX() - (w / 2);
                bounds.right = anchor.centerX() + (w / 2);
                break;
        }
        return bounds;
    }


    /**
     * Above is chosen only when the room above is strictly greater than the content height. With
     * anchor.top 300, container.top 50, flipped and margin 20, the room is 230, so 200-px content
     * goes above and 230-px content goes below. Below is returned without checking the space
     * there.
     */
    public int computeVerticalSide(Rect anchor, Rect container, int contentHeight, boolean flipped, int margin) {
        int required = anchor.top;

        if (flipped) {
            required -= margin;
        }

        // enough room above the anchor
        if ((required - container.top > contentHeight)) return 1;

        return 0;
    }
    /**
     * The anchor's side of the container centre picks which edge is tested. An anchor exactly at
     * the centre is always centred on.
     */
    public int computeHorizontalSide(Rect anchor, Rect container, int contentWidth) {
        int hAnchor = anchor.centerX();
        int hContainer = container.centerX();

        if (hAnchor > hContainer) {//check for right
            if (container.right - hAnchor >= (contentWidth / 2))//half the content fits right of the anchor
                return 2;
            else
                return 0;
        } else if (hAnchor < hContainer) {//check for left
            // If half the content fits left of the anchor, centre the tooltip on it
            if (hAnchor - container.left >= (contentWidth / 2)) {
                return 2;
            } else
                return 1;
        } else {//put it center
            return 2;
        }

    }
}
