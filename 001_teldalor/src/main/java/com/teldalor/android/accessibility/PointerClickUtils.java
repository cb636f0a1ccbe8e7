package com.teldalor.android.accessibility;

import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import com.teldalor.android.JinyLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PointerClickUtils {
    /**
     * Notified when the watched view reports a click.
     */
    public interface PointerClickListener {
        void onAction();
    }

    public static void attachListener(View view, PointerClickListener listener) {
        AccessibilityDelegate delegate1 = readDelegate(view);
        // An existing ClickDelegate is left in place, so a second attach neither wraps it again
        // nor replaces the first listener.
        if (delegate1 instanceof ClickDelegate) return;
        // The previous delegate is wrapped so it still receives events. A null previous delegate
        // means nothing is forwarded.
        view.setAccessibilityDelegate(new ClickDelegate(delegate1, listener));
    }

    /**
     * Reads the view's current accessibility delegate through reflection, or null if it can't be read.
     */
    private static AccessibilityDelegate readDelegate(View view) {
        AccessibilityDelegate originalDelegate = null;
        try {
            // The method is looked up by name at runtime. If lookup or access fails, null is
            // returned and the previous delegate is not wrapped.
            final Method method = view.getClass().getMethod("getAccessibilityDelegate");
            method.setAccessible(true);
            originalDelegate = (AccessibilityDelegate) method.invoke(view);
        } catch (NoSuchMethodException e) {
            // Nothing to handle here.
        } catch (IllegalAccessException e) {
            // Nothing to handle here.
        } catch (InvocationTargetException e) {
            JinyLogger.logException("getAccessibilityDelegate threw an exception when called.", e);
        }
        return originalDelegate;
    }

    /**
     * Requests focus for touch mode.
     */
    private static void requestFocusOn(View view) {
        // Without this, requestFocus has no effect while the device is in touch mode.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Delegate that helps listening to View's click.
     */
    private static class ClickDelegate extends AccessibilityDelegate {
        private PointerClickListener listener;
        AccessibilityDelegate delegate;

        private ClickDelegate(AccessibilityDelegate delegate, PointerClickListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }


        @Override
        public void sendAccessibilityEvent(View view, int eventType) {
            if (delegate == null) super.sendAccessibilityEvent(view, eventType);

            // Only click events reach the listener, but every event type is still passed on below.
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                JinyLogger.logDebug("Pointer: clicked!");
                listener.onAction();
            }

            // The wrapped delegate gets the event after the listener has run.
            if (delegate != null) delegate.sendAccessibilityEvent(view, eventType);
        }
    }

    /**
     * Requests focus for `view` if it is an {@link EditText}, otherwise for its first child
     * or first grandchild if that one is an {@link EditText}.
     *
     * @return true if any focus has been requested.
     */
    public static boolean focusFirstEditText(View view) {
        if (view == null) return false;

        // If `view` is EditText, then request focus for it directly.
        if (view instanceof EditText) {
            requestFocusOn(view);
            return true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            // Only index 0 is checked at each of two levels. An EditText that is a second child,
            // or sits three levels down, is not found, and false is returned.
            if (viewGroup.getChildCount() >= 1) {
                View firstChild = viewGroup.getChildAt(0);

                // If the first child is EditText...
                if (firstChild instanceof EditText) {
                    requestFocusOn(firstChild);
                    return true;
                }

                // If the first child isn't a ViewGroup, then end here.
                if (!(firstChild instanceof ViewGroup)) return false;

                ViewGroup firstChildViewGroup = (ViewGroup) firstChild;

                // Only go on if it has at least one child.
                if (firstChildViewGroup.getChildCount() >= 1) {
                    // We can just check the first grandchild only.
                    View grandChild = firstChildViewGroup.getChildAt(0);

                    // If the grand child is EditText, then request focus for it.
                    if (grandChild instanceof EditText) {
                        requestFocusOn(grandChild);
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
