package com.teldalor.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import com.teldalor.android.JinyLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AccessibilityHelper {
    /**
     * If the view already carries a ClickDelegate, it is left alone, so repeated calls never stack
     * wrappers. Otherwise the current delegate is wrapped so it still receives events.
     */
    public static void installClickDelegate(View anyView, ClickCallback callback) {
        View.AccessibilityDelegate testDelegate = readDelegate(anyView);
        if (!(testDelegate instanceof ClickDelegate)) {
            anyView.setAccessibilityDelegate(new ClickDelegate(testDelegate, callback));
        }
    }

    private static View.AccessibilityDelegate readDelegate(View anyView) {
        View.AccessibilityDelegate retValue = null;
        try {
            // getMethod only sees public methods. Where View has no public
            // getAccessibilityDelegate, this yields null and any existing delegate is replaced
            // without being chained.
            Method getter = anyView.getClass().getMethod("getAccessibilityDelegate");
            getter.setAccessible(true);
            retValue = (View.AccessibilityDelegate) getter.invoke(anyView);
        } catch (NoSuchMethodException e) {
            // getter not available, no delegate is returned
        } catch (IllegalAccessException e) {
            // getter not accessible, no delegate is returned
        } catch (InvocationTargetException e) {
            // After logging, null is returned, with the same effect as having no delegate.
            JinyLogger.logException("getAccessibilityDelegate threw an exception when called.", e);
        }
        return retValue;
    }

    private static class ClickDelegate extends View.AccessibilityDelegate {
        View.AccessibilityDelegate original;
        private ClickCallback callback;

        private ClickDelegate(View.AccessibilityDelegate original, ClickCallback callback) {
            this.original = original;
            this.callback = callback;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            // The default handling runs first when there is no wrapped delegate, then the click
            // callback, then the wrapped delegate, which receives every event type, not only clicks.
            if (original == null) {
                super.sendAccessibilityEvent(host, eventType);
            }
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                JinyLogger.logDebug("Pointer: clicked!");
                callback.onPointerClicked();
            }

            if (original != null) {
                original.sendAccessibilityEvent(host, eventType);
            }
        }
    }

    public interface ClickCallback {
        void onPointerClicked();
    }

    private static void requestEditFocus(View view) {
        // requestFocus fails in touch mode unless the view is focusable in touch mode, so this is
        // set first.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Finds and focuses the first EditText in the view hierarchy.
     * Checks the view itself, its first child and that child's first child.
     *
     * @return true if an EditText was found and focused, false otherwise
     */
    public static boolean focusFirstEditText(View rootView) {
        // Only the root, its first child and that child's first child are checked. An EditText
        // anywhere else is not found.
        if (rootView == null) return false;

        if (rootView instanceof EditText) {
            requestEditFocus(rootView);
            return true;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) rootView;
            if (parent.getChildCount() < 1) return false;

            View firstChild = parent.getChildAt(0);
            if (firstChild instanceof EditText) {
                requestEditFocus(firstChild);
                return true;
            }
            if (firstChild instanceof ViewGroup) {
                ViewGroup childParent = (ViewGroup) firstChild;
                if (childParent.getChildCount() < 1) return false;

                View nextChild = childParent.getChildAt(0);
                if (nextChild instanceof EditText) {
                    requestEditFocus(nextChild);
                    return true;
                }
            }
        }

        return false;
    }
}
