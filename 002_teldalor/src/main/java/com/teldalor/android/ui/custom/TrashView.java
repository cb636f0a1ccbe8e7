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
import com.teldalor.android.Jiny;
import com.teldalor.android.utils.AppUtils;

/**
 * The view presenting a recycle bin icon
 */
public class TrashView extends FrameLayout {

    private View trashIcon;

    public TrashView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public TrashView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TrashView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * A one time call to initialise the view and to render it
     *
     * @param context to lay out the view
     */
    private void initView(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        // The clone makes the layout resolve resources from Jiny.getContext() instead of the view's
        // own context.
        li = li.cloneInContext(Jiny.getContext());
        // Inflating with a null parent drops the XML root's layout_ attributes. addView then gives
        // the child FrameLayout's default params.
        addView(li.inflate(R.layout.jiny_trash_view, null));
        // The lookup runs on this view, so it searches the child added just above.
        trashIcon = findViewById(R.id.img_trash);
    }

    /**
     * Called to set the scale of recycle bin icon
     *
     * @param scale to be applied to the trash icon
     */
    private void setIconScale(float scale) {
        trashIcon.setScaleX(scale);
        trashIcon.setScaleY(scale);
    }

    /**
     * Called to fetch the bound rect of the recycle bin icon
     *
     * @return rectangle which describes the icon area
     */
    public Rect getTrashIconBound() {
        Rect bound = new Rect();
        // The rect is in root-view coordinates and covers only the part of the icon that is
        // visible.
        trashIcon.getGlobalVisibleRect(bound);
        return bound;
    }

    /**
     * Called to increase the size of recycle bin by 30%
     */
    public void scaleUp() {
        // Scaling changes only how the icon is drawn, not its measured layout size. For example, a
        // 48px icon is drawn at about 62px.
        float scale = 1.3F;
        setIconScale(scale);
    }

    /**
     * Called to restore the size of recycle bin to 100% size
     */
    public void scaleDown() {
        float scale = 1F;
        setIconScale(scale);
    }

    /**
     * Called to show the recycle bin view
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Called to hide the recycle bin
     */
    public void hide() {
        // GONE removes the view from layout as well as hiding it, unlike INVISIBLE.
        setVisibility(View.GONE);
    }

    @Override
    public Resources getResources() {
        return AppUtils.getAppResources(getContext());
    }
}
