/*
 * Lays out children on a background that is either a BorderShapeDrawable or, in progress mode, a
 * WaveProgressDrawable wrapping that same drawable. Colours, border width and shape come from XML
 * attributes. Later setters change the one BorderShapeDrawable and then reinstall whichever
 * background the showProgress flag selects, so both modes see every change. An inner outline
 * provider reads the drawable's shape type so the elevation shadow follows the drawn shape, and
 * setProgress switches into progress mode on its own.
 */
package com.teldalor.android.ui.shape;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.Jiny;
import com.teldalor.android.utils.AppUtils;

public class JinyBgShapeView extends FrameLayout {

    /**
     * Shared by both backgrounds and read by ShapeOutlineProvider; every constructor creates it
     * through readAttributes, so it is set before any setter runs.
     */
    BorderShapeDrawable borderDrawable;
    private WaveProgressDrawable progressDrawable;
    /**
     * Decides which drawable is the background; progressDrawable is built on first need and kept
     * afterwards.
     */
    private boolean showProgress = false;

    public JinyBgShapeView(@NonNull Context context) {
        super(context);
        readAttributes(context, null);
    }

    public JinyBgShapeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public JinyBgShapeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Null attrs (a view built in code) give the defaults below.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JinyBgShapeView);
        // Defaults are no border, a fixed border colour, the app's primary colour as fill, and
        // shape 0 (circle).
        int borderWidth = typedArray.getDimensionPixelSize(R.styleable.JinyBgShapeView_jiny_borderWidth, 0);
        @ColorInt int borderColor = typedArray.getColor(R.styleable.JinyBgShapeView_jiny_borderColor, Color.parseColor("#4DFFFFFF"));
        // getResources here is the override below, so colorPrimary is looked up through
        // AppUtils.getAppResources.
        @ColorInt int bgColor = typedArray.getColor(R.styleable.JinyBgShapeView_jiny_bgColor, getResources().getColor(R.color.colorPrimary));

        int shape = typedArray.getInt(R.styleable.JinyBgShapeView_jiny_shape, 0);

        // Recycled once every value has been read; the array must not be used after this.
        typedArray.recycle();

        // Installed unconditionally, so the shadow follows the shape even before setShadowEnabled
        // is called.
        setOutlineProvider(new ShapeOutlineProvider());

        borderDrawable = new BorderShapeDrawable(bgColor, borderWidth, borderColor, shape);
        if (!showProgress) {
            setBackground(borderDrawable);
        } else {
            progressDrawable = new WaveProgressDrawable(borderDrawable);
            setBackground(progressDrawable);
        }
    }

    private void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setShowProgress(boolean showProgress) {
        // A repeated call with the same value does nothing, which setProgress relies on since it
        // calls this every time.
        if (this.showProgress == showProgress) return;

        this.showProgress = showProgress;
        if (!showProgress) {
            setBackground(borderDrawable);
            invalidate();
        } else {
            // Built lazily and kept, so switching back and forth reuses one wave animation around
            // the same border drawable.
            if (progressDrawable == null) progressDrawable = new WaveProgressDrawable(borderDrawable);
            setBackground(progressDrawable);
        }
    }

    public void setProgress(int progress) {
        setShowProgress(true);
        // Values below 30 are raised to 30, and WaveProgressDrawable reads the level as a percent:
        // 10 becomes 30, a fill fraction of 0.3.
        if (progress < 30) progress = 30;
        progressDrawable.setLevel(progress);
    }

    public void setBorderWidth(float width) {
        borderDrawable.setBorderWidth(width);
        // The background is set again for whichever mode is active, so the change also shows in
        // progress mode.
        setBackground(showProgress ? progressDrawable : borderDrawable);
    }

    public void setBorderColor(@ColorInt int color) {
        borderDrawable.setBorderColor(color);
        setBackground(showProgress ? progressDrawable : borderDrawable);
    }

    public void setBgColor(@ColorInt int color) {
        borderDrawable.setFillColor(color);
        if (!showProgress) {
            setBackground(borderDrawable);
        } else {
            setBackground(progressDrawable);
        }
    }

    public void setShadowEnabled(boolean enabled) {
        if (enabled) {
            setOutlineProvider(new ShapeOutlineProvider());
            // 6 dp is converted to pixels using the application context.
            setElevation(AppUtils.dpToPx(Jiny.getApplication(), 6));
        } else {
            // With no outline provider the view casts no shadow.
            setOutlineProvider(null);
            setElevation(0);
        }
    }

    public void scaleUp() {
        setScale(1);
    }
    public void scaleDown() {
        // Scales about the view's pivot; 0.7 shrinks it to 70% on both axes.
        setScale(0.7f);
    }

    @Override
    public Resources getResources() {
        // Every resource lookup in this view goes through AppUtils.getAppResources, which
        // readAttributes depends on for its default fill colour.
        return AppUtils.getAppResources(getContext());
    }

    public Rect getAbsoluteBounds() {
        Rect bounds = new Rect();
        // Fills in only the visible part, in root coordinates; the boolean result, false when
        // nothing is visible, is ignored.
        getGlobalVisibleRect(bounds);
        return bounds;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * Gives the elevation shadow the outline of the background shape instead of the view's
     * rectangle: the centred circle or the capsule that BorderShapeDrawable fills. Where the
     * drawable draws nothing (a capsule narrower than it is tall, or an unknown shape) the outline
     * is empty, so no shadow is cast.
     */
    class ShapeOutlineProvider extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            int width = view.getWidth();
            int height = view.getHeight();
            // Reads the shape from the shared drawable, so it matches what readAttributes
            // configured.
            switch (borderDrawable.getShapeType()) {
                // circle
                case 0: {
                    // The diameter is the smaller side. For 100×80 the oval is (10,0,90,80).
                    int diameter = Math.min(width, height);
                    int left = (width - diameter) / 2;
                    int top = (height - diameter) / 2;
                    outline.setOval(left, top, left + diameter, top + diameter);
                    break;
                }

                // capsule
                case 1: {
                    if (width < height) {
                        outline.setEmpty();
                        break;
                    }
                    // Each end is a semicircle with the height as its diameter.
                    float radius = height / 2f;
                    outline.setRoundRect(0, 0, width, height, radius);
                    break;
                }

                default:
                    outline.setEmpty();
                    break;
            }
        }
    }
}
