/*
 * Draws a filled circle centred in the view, using the Paint passed to the constructor and the
 * current radius. setRadius redraws on every change so the radius can be animated, and @Keep stops
 * code shrinking from removing the setter.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Keep;
import android.view.View;

/**
 * A simple View class to draw a ripple circle.
 */
public class RippleView extends View {

    private float radius;
    private Paint paint;

    public RippleView(Context context, Paint paint) {
        super(context);
        this.paint = paint;
    }

    public float getRadius() {
        return radius;
    }

    @Keep
    public void setRadius(float newRadius) {
        radius = newRadius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre uses integer division, so for a width of 101 the x-coordinate is 50.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
    }
}
