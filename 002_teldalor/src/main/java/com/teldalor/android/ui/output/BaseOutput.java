/*
 * Base class for the on-screen guide outputs. It keeps the current activity's root FrameLayout as
 * the shared container, puts subclass views into it and owns a PointerTouchView that catches taps
 * over a given area. Subclasses call addToContainer from their own setup, and that call also pulls
 * the pointer view out, so setPointerClickListener must come afterwards to put the pointer back on
 * top. scrollIntoRect moves a scrolling view so that a target rect sits at the vertical centre of
 * the visible frame; the arrow tap handler uses it. The public abstract methods are the show,
 * hide, place and teardown steps that each output fills in.
 */
package com.teldalor.android.ui.output;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.teldalor.android.Jiny;
import com.teldalor.android.ui.custom.PointerTouchView;
import com.teldalor.android.utils.AccessibilityHelper;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.WindowViewFinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BaseOutput {

    private FrameLayout container;
    private PointerTouchView pointerView;
    private ScrollListener scrollListener;

    /**
     * The container is looked up before the pointer view exists. The pointer view is built on the
     * application context and is not attached until setPointerClickListener runs.
     */
    BaseOutput() {

        updateContainer();

        pointerView = new PointerTouchView(Jiny.getApplication());
    }

    /**
     * This method is private, so subclass methods of the same name, such as the one in
     * FingerOutput, do not replace it, and calls from this class always land here. When the
     * activity's root differs from the held container, the old container is first removed from its
     * own parent. Then the new root is kept, which is null when there is no activity or its root
     * is not a FrameLayout.
     */
    private void updateContainer() {

        FrameLayout activityContainer = findActivityContainer();

        if (container != null && container != activityContainer) {
            removeContainer();
        }

        container = activityContainer;
    }

    private FrameLayout findActivityContainer() {
        Activity curActivity = Jiny.getCurrentActivity();

        if (curActivity == null) {
            return null;
        }
        View containerView = WindowViewFinder.getRootView(curActivity);

        if (containerView instanceof FrameLayout) {
            return (FrameLayout) containerView;
        }
        return null;
    }

    /**
     * Uses reflection to return smoothScrollBy(int, int), but only for views that also have a
     * public smoothScrollToPosition(int). The first lookup throws NoSuchMethodException when that
     * method is absent, so it acts as the test. ScrollView, NestedScrollView, ListView and null
     * get null, and scrollIntoRect then scrolls them directly.
     */
    private Method findSmoothScroller(View target) {
        if (target == null || target instanceof ScrollView
                || target instanceof NestedScrollView
                || target instanceof ListView) {
            return null;
        }
        try {
            //Only views that also offer smoothScrollToPosition are scrolled this way
            Method smoothScroll = target.getClass().getMethod("smoothScrollToPosition", new Class[]{Integer.TYPE});
            return target.getClass().getMethod("smoothScrollBy", new Class[]{Integer.TYPE, Integer.TYPE});
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public abstract void hide();

    public abstract void show();

    public abstract void destroy();

    public abstract void placeNear(Rect previous, Rect target);

    public abstract void placeNearWithAlign(Rect previous, Rect target, int align);

    /**
     * Private like updateContainer. It removes the pointer from any parent first, so adding it
     * again cannot fail because it already has a parent, and then appends it last so it sits above
     * the views already in the container.
     */
    private void attachPointerView() {
        detachView(pointerView);

        if (container != null) {
            container.addView(pointerView);
        }
    }

    /**
     * Each call re-reads the activity container and detaches both the pointer view and the new
     * view, so a shared view instance moves to the current screen. With no container the view is
     * left detached. A view without params gets FrameLayout's default params when added, and later
     * casts to FrameLayout.LayoutParams rely on that.
     */
    protected void addToContainer(View newView) {

        updateContainer();
        //Remove from previous parent
        detachView(pointerView);
        detachView(newView);

        if (container == null) {
            return;
        }

        ViewGroup.LayoutParams containerParams = newView.getLayoutParams();

        if (containerParams == null) {
            container.addView(newView);
            return;
        }

        // A view wider than the container is narrowed to the container's inner width, but only
        // once both have been laid out, with widths above zero. A container of 1080 with 16px
        // padding on each side and a 1200px view give a width of 1048.
        if (container.getWidth() > 0 && newView.getWidth() > 0 && newView.getWidth() >= container.getWidth()) {
            containerParams.width = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        }

        if (container.getHeight() > 0 && newView.getHeight() > 0 && newView.getHeight() >= container.getHeight()) {
            containerParams.height = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom();
        }

        // A view that runs past the right edge is pulled left by the overflow plus its own width.
        // With leftMargin 900, width 300 and right 1200 against a container right of 1080, shift
        // is 120 and leftMargin becomes 480. The new margin is applied only if it stays at or to
        // the right of the container's left.
        if (newView.getRight() > container.getRight()) {
            int shift = newView.getRight() - container.getRight();
            if (containerParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerParams;
                int leftMargin = params.leftMargin - shift - newView.getWidth();
                if (leftMargin >= container.getLeft()) {
                    params.leftMargin = leftMargin;
                }
                newView.setLayoutParams(params);
            }
        }

        // The bottom edge follows the same rule, using height and topMargin.
        if (newView.getBottom() > container.getBottom()) {
            int shift = newView.getBottom() - container.getBottom();
            if (containerParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerParams;
                int topMargin = params.topMargin - shift - newView.getHeight();
                if (topMargin >= container.getTop()) {
                    params.topMargin = topMargin;
                }
                newView.setLayoutParams(params);
            }
        }

        container.addView(newView);
    }

    /**
     * Null-safe. Only a ViewGroup parent can remove the view; under any other parent the view
     * stays in place.
     */
    void detachView(View newView) {
        //Remove from previous parent
        if (newView != null && newView.getParent() != null
                && newView.getParent() instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) newView.getParent();
            parentView.removeView(newView);
        }
    }

    /**
     * Expects a non-null container whose parent is a FrameLayout, since the parent is cast.
     * updateContainer calls it only when a container is held.
     */
    protected void removeContainer() {
        if (container.getParent() != null) {
            ((FrameLayout) container.getParent()).removeView(container);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Returns false when parent is null, or when parent is a WebView already scrolled to the end.
     * Otherwise it scrolls by the gap between the centre of bounds and the centre of the visible
     * frame, and returns true.
     */
    public boolean scrollIntoRect(Rect bounds, View parent) {
        //Screen view port
        Rect visibleFrame = AppUtils.getVisibleFrame(Jiny.getCurrentActivity());

        if (parent == null) {
            return false;
        }
        if (parent instanceof WebView) {
            WebView targetWebView = ((WebView) parent);
            // Content height is scaled to pixels. Content of 2000 at scale 1.5 gives 3000, so an
            // 1800px view at scrollY 1200 is at the end and nothing scrolls.
            int contentHeight = (int) Math.floor(targetWebView.getContentHeight() * targetWebView.getScale());
            int currentHeight = targetWebView.getMeasuredHeight();
            if (currentHeight + targetWebView.getScrollY() >= contentHeight) {
                return false;
            }
        }
        //Center in y-axis
        int centerY = visibleFrame.top + visibleFrame.height() / 2;
        //Goal center in y-axis
        int centerYGoal = bounds.top + bounds.height() / 2;

        // With a frame spanning 0 to 1920, centerY is 960. Bounds with top 1500 and height 200
        // give a goal of 1600, so the view scrolls down by 640.
        try {
            //Prefer the view's own smooth scrolling when it offers one
            Method smoothScrollBy = findSmoothScroller(parent);
            if (smoothScrollBy != null) {
                smoothScrollBy.setAccessible(true);
                smoothScrollBy.invoke(parent, 0, centerYGoal - centerY);
                return true;
            }
        } catch (IllegalAccessException e) {
            Log.e("", "smoothScrollBy not found. May be not a recyclerView. Ignored");
        } catch (InvocationTargetException invocationTargetException) {
            Log.e("", "smoothScrollBy not found. May be not a recyclerView. Ignored");
        }

        // Reached when there is no smooth scroller or when the reflective call failed and was only
        // logged. The listener brackets only this direct jump; the smooth path never notifies it.
        int scrollY = parent.getScrollY() + (centerYGoal - centerY);
        if (scrollListener != null) {
            scrollListener.onBeforeScroll();
        }
        parent.setScrollY(scrollY);
        if (scrollListener != null) {
            scrollListener.onAfterScroll();
        }
        return true;
    }

    /**
     * The default tap hook installs an accessibility click delegate on the given view. The
     * highlight outputs override it and send taps to their own view instead.
     */
    public void bindClickListener(final View view, AccessibilityHelper.ClickCallback clickCallback) {
        AccessibilityHelper.installClickDelegate(view, clickCallback);
    }

    /**
     * Re-attaches the pointer view to the current container before setting its callback, which
     * also undoes the detach done by addToContainer.
     */
    public void setPointerClickListener(AccessibilityHelper.ClickCallback clickCallback) {
        attachPointerView();
        pointerView.setPointerViewClickListener(clickCallback);
    }

    public void setPointerBounds(Rect bounds) {
        pointerView.setTouchArea(bounds);
    }

    public void removePointerView() {
        detachView(pointerView);
    }

    /**
     * By default an output neither blocks touches nor can be dismissed; a subclass must override
     * these to change that.
     */
    public boolean consumesTouches() {
        return false;
    }

    /**
     * Returns the application context, not an activity. ArrowOutput clones its inflater into
     * another context for inflation.
     */
    protected Context getContext() {
        return Jiny.getApplication();
    }

    public boolean isDismissable() {
        return false;
    }

    /**
     * Called just before and just after the direct scroll in scrollIntoRect.
     */
    public interface ScrollListener {
        public void onBeforeScroll();

        public void onAfterScroll();
    }
}
