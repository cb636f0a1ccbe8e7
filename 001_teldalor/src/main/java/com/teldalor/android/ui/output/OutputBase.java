package com.teldalor.android.ui.output;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.teldalor.android.Jiny;
import com.teldalor.android.ui.custom.PointerOverlayView;
import com.teldalor.android.utils.WindowViewFinder;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.accessibility.PointerClickUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base pointer view class
 */
public abstract class OutputBase {

    /**
     * The current activity's root FrameLayout. Null when there is no activity or the root is
     * another type; views are then never added.
     */
    private FrameLayout rootLayout;
    private ScrollListener scrollListener;
    private PointerOverlayView overlayView;

    OutputBase() {
        refreshLayout();
        overlayView = new PointerOverlayView(Jiny.getApplication());
    }

    private void refreshLayout() {
        FrameLayout newFl = getRootFrame();
        // When the activity root has changed, the old layout is taken out of its parent before
        // switching.
        if (null != rootLayout && rootLayout != newFl) {
            detachLayout();
        }
        rootLayout = newFl;
    }

    private FrameLayout getRootFrame() {
        Activity activity = Jiny.getCurrentActivity();
        if(activity==null)
            return null;

        View root = WindowViewFinder.getRootView(activity);

        if(!(root instanceof FrameLayout))
            return null;

        return (FrameLayout) root;
    }

    protected void attachView(View view) {
        refreshLayout();
        // Both are removed first, so addView never gets a view that still has a parent, which
        // would throw.
        detachView(overlayView);
        detachView(view);

        if (null != rootLayout) {
            rootLayout.addView(view);
        }
    }


    /**
     * Does nothing for null or unattached views.
     */
    void detachView(View view) {
        if (view != null && view.getParent() != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }


    protected void detachLayout() {
        if (rootLayout.getParent() != null) {
            ((FrameLayout) rootLayout.getParent()).removeView(rootLayout);
        }
    }

    /**
     * sets scroll listener to notify about the scroll actions
     */
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * To check if the given rect is visible & scroll, if needed, the given view
     *
     * @return true if a scroll was triggered
     */
    public boolean scrollToVisible(Rect nativeRect, View layout) {
        // Returns false only for a null layout, or a WebView already scrolled to its content end.
        // Otherwise it scrolls and returns true.
        Activity activity = Jiny.getCurrentActivity();
        Rect visibleRect = AppUtils.getVisibleFrame(activity);
        if (layout == null) {
            return false;
        }

        if (layout instanceof WebView) {
            WebView webView = (WebView) layout;
            // Content height is in CSS pixels and is scaled to view pixels before comparing with
            // the scroll position.
            int webContentHeight = (int) Math.floor((webView.getContentHeight() * webView.getScale()));
            int mWebViewHeight = webView.getMeasuredHeight();
            if (webView.getScrollY() + mWebViewHeight >= webContentHeight) {
                return false;
            }
        }

        // The delta centers the target in the visible area. Visible 0..1000 with the target
        // centered at 1400 gives a 900px scroll.
        int visibleY = visibleRect.top + visibleRect.height() / 2;
        int pointerY = nativeRect.top + nativeRect.height() / 2;
        try {
            // Views found with smoothScrollBy scroll smoothly through reflection, without the
            // listener callbacks.
            Method method = findSmoothScrollMethod(layout);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(layout, 0, pointerY - visibleY);
                return true;
            }
        } catch (IllegalAccessException e) {
            Log.e("", "smoothScrollBy not found. May be not a recyclerView. Ignored");
        } catch (InvocationTargetException e) {
            Log.e("", "smoothScrollBy not found. May be not a recyclerView. Ignored");
        }

        // Fallback jumps directly, wrapped in the listener's start and end callbacks.
        final int offsetY = layout.getScrollY() + pointerY - visibleY;
        if (scrollListener != null) {
            scrollListener.onScrollStart();
        }
        layout.setScrollY(offsetY);
        if (scrollListener != null) {
            scrollListener.onScrollEnd();
        }

        return true;
    }


    /**
     * Needs both smoothScrollToPosition(int) and smoothScrollBy(int, int). ScrollView,
     * NestedScrollView and ListView are excluded, so they take the setScrollY path.
     */
    private Method findSmoothScrollMethod(View layout) {

        Class<?> layoutClass;
        if (layout == null || layout instanceof ScrollView || layout instanceof NestedScrollView
                || layout instanceof ListView) {
            return null;
        }

        try {
            layoutClass = layout.getClass();
            layoutClass.getMethod("smoothScrollToPosition", int.class);
            return layoutClass.getMethod("smoothScrollBy", int.class, int.class);
        } catch (NoSuchMethodException e) {
            // no smooth scroll methods compatible with this view
            return null;
        }

    }

    /**
     * Negative views need to attach click listener differently
     */
    public void attachClickListener(View targetView, PointerClickUtils.PointerClickListener listener) {
        PointerClickUtils.attachListener(targetView, listener);
    }

    public void setClickListener(PointerClickUtils.PointerClickListener clickListener) {
        // The overlay is re-added last on each call, so it draws above the pointer views.
        attachOverlay();
        overlayView.setPointerViewClickListener(clickListener);
    }

    private void attachOverlay() {
        detachView(overlayView);
        // Without a root frame the listener is still set, but the overlay is not shown.
        if (null != rootLayout)
            rootLayout.addView(overlayView);
    }

    public void setBounds(Rect target) {
        overlayView.setTouchBounds(target);
    }

    public void removeOverlay() {
        detachView(overlayView);
    }

    /**
     * tells if the view is about negative or positive pointer types
     */
    public boolean isNegative() {
        return false;
    }

    /**
     * The application context, not the activity.
     */
    protected Context getContext() {
        return Jiny.getApplication();
    }

    public boolean isBlocking() {
        return false;
    }

    /**
     * Hides the pointer temporarily
     */
    public abstract void hide();

    /**
     * Shows the pointer view from its hidden state
     */
    public abstract void show();

    /**
     * Removes the pointer from the screen
     */
    public abstract void remove();

    /**
     * Positions the pointer over the given target
     */
    public abstract void layoutPointer(Rect parentBounds, Rect target);

    /**
     * Positions the pointer view over the given target in a specific position
     *
     * @param position the number specifying the position in which the pointer should be
     */
    public abstract void layoutPointerAt(Rect parentBounds, Rect target, int position);

    /**
     * Scroll listener to notify about scrolling actions
     */
    public interface ScrollListener {
        /**
         * Called when there is a scroll action started on the target view
         */
        void onScrollStart();

        /**
         * called when there is scroll action ended on the target view
         */
        void onScrollEnd();
    }

}
