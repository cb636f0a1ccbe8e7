/*
 * Frame wrapping an inflated trash icon that callers can show, hide, enlarge, return to normal
 * size, and query for its on-screen bounds. All three constructors inflate the same layout through
 * setupViews. getTrashIconBound reads the icon's visible rectangle in screen coordinates.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.accessibility.DisplayUtils;

/**
 * Shows a trash icon.
 */
public class TrashView extends FrameLayout {
    /**
     * Looked up after inflation; every method below depends on it being set by setupViews.
     */
    private View trashIcon;

    public TrashView(@NonNull Context context) {
        super(context);
        setupViews(context);
    }

    public TrashView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public TrashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void setupViews(Context context) {
        // The inflater is cloned onto SdkCore's context, so the layout's resources are looked up
        // through that context.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(SdkCore.getInstance().getContext());
        addView(inflater.inflate(R.layout.jiny_trash_view, null));
        trashIcon = findViewById(R.id.img_trash);
    }

    public Rect getTrashIconBound() {
        // A fresh Rect on each call, so callers may keep or change it.
        Rect rect = new Rect();
        trashIcon.getGlobalVisibleRect(rect);
        return rect;
    }

    private void setIconScale(float scale) {
        // Scaling changes only how the icon is drawn, not its layout size, so sibling views don't
        // move.
        trashIcon.setScaleX(scale);
        trashIcon.setScaleY(scale);
    }

    /**
     * Enlarges the trash icon.
     */
    public void zoomIn() {
        // At 1.3 an icon laid out 40 px wide is drawn 52 px wide.
        final float ZOOM_SCALE = 1.3f;
        setIconScale(ZOOM_SCALE);
    }

    /**
     * Come back to normal scaling on the trash icon.
     */
    public void zoomOut() {
        final float ZOOM_SCALE = 1f;
        setIconScale(ZOOM_SCALE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE also frees the frame's layout space, unlike INVISIBLE.
        setVisibility(View.GONE);
    }

    @Override
    public Resources getResources() {
        // Routes resource lookups for this view through DisplayUtils.getSafeResources.
        return DisplayUtils.getSafeResources(getContext());
    }
}
