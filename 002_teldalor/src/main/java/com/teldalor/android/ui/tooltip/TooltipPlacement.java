/*
 * Chooses where a measured tooltip goes relative to an anchor inside a visible frame and returns
 * its rectangle. computeBounds first picks above or below from the space over the anchor, then
 * centres on the anchor or pins to the left or right frame edge with a 15px margin. It stores both
 * choices in public fields that callers read after the call. When flipped is set, offset both
 * reduces the space counted above the anchor and moves the result further from it.
 */
package com.teldalor.android.ui.tooltip;

import android.graphics.Rect;

public class TooltipPlacement {

    // vertical placement of the tooltip relative to the anchor
    public static final int PLACEMENT_BELOW = 0;
    public static final int PLACEMENT_ABOVE = 1;

    // horizontal alignment of the tooltip
    public static final int ALIGN_SCREEN_RIGHT = 0;
    public static final int ALIGN_SCREEN_LEFT = 1;
    public static final int ALIGN_ANCHOR = 2;

    Rect tooltipRect;
    Rect anchorRect;
    Rect screenRect;
    /**
     * The controller passes its negative-UI flag as flipped and the view's highlight padding as
     * offset.
     */
    private boolean flipped;
    private int offset;
    public int verticalPlacement;
    public int horizontalPlacement;
    public Rect bounds;


    public TooltipPlacement(Rect tooltip, Rect screen, Rect anchor, boolean flipped, int offset) {
        this.anchorRect = anchor;
        this.screenRect = screen;
        this.tooltipRect = tooltip;
        this.flipped = flipped;
        this.offset = offset;
    }


    Rect computeBounds() {

        this.verticalPlacement = verticalPlacement(this.anchorRect, this.screenRect, this.tooltipRect.height(), this.flipped, this.offset);
        this.horizontalPlacement = horizontalPlacement(this.anchorRect, this.screenRect, this.tooltipRect.width());
        int th = this.tooltipRect.height();
        int tw = this.tooltipRect.width();
        this.bounds = new Rect();

        // Example below the anchor: an anchor bottom of 500 and a height of 200 give top 500 and
        // bottom 700, or 520 and 720 with offset 20 when flipped.
        switch (this.verticalPlacement) {
            case PLACEMENT_BELOW:
                this.bounds.top = this.anchorRect.bottom;
                this.bounds.bottom = this.anchorRect.bottom + th;
                if (this.flipped) {
                    this.bounds.top += this.offset;
                    this.bounds.bottom += this.offset;
                }
                break;
            case PLACEMENT_ABOVE:
                this.bounds.bottom = this.anchorRect.top;
                this.bounds.top = this.anchorRect.top - th;
                if (this.flipped) {
                    this.bounds.bottom -= this.offset;
                    this.bounds.top -= this.offset;
                }
                break;
        }

        // ALIGN_ANCHOR uses integer halves, so an odd width such as 201 comes out as 200.
        switch (this.horizontalPlacement) {
            case ALIGN_SCREEN_RIGHT:
                this.bounds.right =  this.screenRect.right - 15;
                this.bounds.left =  this.screenRect.right - tw - 15;
                break;
            case ALIGN_SCREEN_LEFT:
                this.bounds.left =  this.screenRect.left + 15;
                this.bounds.right =  this.screenRect.left + tw + 15;
                break;
            case ALIGN_ANCHOR:
                this.bounds.left = this.anchorRect.centerX() - tw / 2;
                this.bounds.right = this.anchorRect.centerX() + tw / 2;
                break;
        }
        return this.bounds;
    }

    /**
     * The tooltip goes above only when anchor top minus frame top, less padding under negative UI,
     * is strictly greater than its height. Example: 600 - 20 - 80 = 500 > 400, so it goes above.
     */
    public int verticalPlacement(Rect anchorRect, Rect frameRect, int tooltipHeight, boolean negativeUi, int padding) {
        int spaceAbove = anchorRect.top;
        if (negativeUi) {
            spaceAbove -= padding;
        }
        spaceAbove -= frameRect.top;
        return spaceAbove > tooltipHeight ? PLACEMENT_ABOVE : PLACEMENT_BELOW;
    }

    /**
     * Only the side the anchor centre leans toward is checked, and a centred anchor stays aligned
     * with it. Example: with a frame of 0..1080, an anchor centre of 900 and a width of 500, the
     * space is 180 < 250, so the tooltip is pinned right.
     */
    public int horizontalPlacement(Rect anchorRect, Rect frameRect, int tooltipWidth) {
        int ca = anchorRect.centerX();
        int cs = frameRect.centerX();
        if (ca > cs) {
            int spaceRight = frameRect.right - ca;
            return spaceRight < tooltipWidth / 2 ? ALIGN_SCREEN_RIGHT : ALIGN_ANCHOR;
        }
        if (ca < cs) {
            int spaceLeft = ca - frameRect.left;
            return spaceLeft < tooltipWidth / 2 ? ALIGN_SCREEN_LEFT : ALIGN_ANCHOR;
        }
        return ALIGN_ANCHOR;
    }
}
