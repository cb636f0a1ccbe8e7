/*
 * A plain View that draws one circle of the current radius, centred in its bounds, using a paint
 * supplied by its creator; setRadius triggers a redraw, so animating the radius grows the circle
 * frame by frame.
 */
package com.teldalor.androidx.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class RippleView extends View {
    private Paint paint;
    private float radius;

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public RippleView(Context context, Paint paint) {
        super(context);
        this.paint = paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
    }
}
