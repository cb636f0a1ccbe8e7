/*
 * Draws one circle of the current radius at the view's centre, using a paint supplied by the
 * caller. setRadius is kept under shrinking so an animator can set radius by name, and each change
 * triggers a redraw.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Keep;
import android.view.View;

public class RippleView extends View
{
    private float radius;
    private Paint ripplePaint;

    public float getRadius() {
        return radius;
    }

    @Keep
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public RippleView(Context context, Paint ripplePaint)
    {
        super(context);
        this.ripplePaint = ripplePaint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle((float) (getWidth() / 2), (float) (getHeight() / 2), radius, ripplePaint);
    }
}
