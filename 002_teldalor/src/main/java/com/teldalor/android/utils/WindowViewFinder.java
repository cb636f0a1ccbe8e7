package com.teldalor.android.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import com.teldalor.android.JinyLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility for locating the top root View in an Android Activity using
 * WindowManagerGlobal internals.  In certain dialog/overlay situations the
 * usual {@code activity.getWindow().getDecorView()} may not reflect what the
 * user currently sees.  This helper walks all attached windows and returns the
 * front-most view root if available.
 */
public class WindowViewFinder {

    /**
     * Retrieve the ViewRoot that currently represents the top window of the
     * provided activity. If no window is found, returns the activity's
     * DecorView root.
     */
    public static View getRootView(Activity activity) {
        // No callback is passed, so a non-application top window goes unreported.
        return getTopRootView(activity, null);
    }

    public interface WindowCallback {
        void onNonAppWindow();
    }

    /**
     * Lightweight representation of a top-level window in the app, including its
     * bounds and layout params.
     */
    public static class WindowRoot {
        final View view;                    // The root view of the window
        final Rect bounds;                  // The screen bounds of the window
        final WindowManager.LayoutParams params;


         WindowRoot(View view, Rect bounds, WindowManager.LayoutParams params) {
            this.view = view;
            this.bounds = bounds;
            this.params = params;
        }

        /**
         * Check if window is an overlay window (API 26+).
         */
        private boolean isOverlayType() {
            // This is only reached from isSystemWindow after its null check, so params is non-null
            // here.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }


        /**
         * Check if window has the regular application window type.
         */
        boolean isTypeApplication() {
            return params != null && params.type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        /**
         * Check if window is an application panel or sub-panel.
         */
        boolean isPanelWindow() {
            return params != null && (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
                    || params.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        }

        /**
         * Check if window is the base application window.
         */
        boolean isApplicationWindow() {
            return params != null && params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }

        /**
         * Check if window is a toast type.
         */
        boolean isToastType() {
            return params != null && params.type == 2005; // WindowManager.LayoutParams.TYPE_TOAST
        }

        /**
         * Check if window is a system window (phone, system alert, system overlay, error, overlay).
         */
        boolean isSystemWindow() {
            return params != null && (params.type == WindowManager.LayoutParams.TYPE_PHONE ||
                    params.type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY ||
                    params.type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE ||
                    params.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT ||
                    params.type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR ||
                    isOverlayType());
        }

        /**
         * Get the window's token for ordering logic.
         */
        IBinder getToken() {
            // Callers reach this only after isTypeApplication or isApplicationWindow has confirmed
            // params is non-null.
            return params.token;
        }
    }

    /**
     * Returns a list of {@link WindowRoot} instances for the windows attached to the
     * supplied activity. The list is empty if no relevant windows are found.
     */
    public static List<WindowRoot> getRootWindows(Activity activity) {
        List<WindowRoot> newRoots = collectRoots(activity);

        // This early return also keeps remove() away from the immutable empty list that
        // collectRoots can return.
        if (newRoots.size() == 0) {
            return newRoots;
        }

        // Process window filtering (common to all API levels)
        for (int i = newRoots.size() - 1; i >= 0; i--) {
            WindowRoot root = newRoots.get(i);
            if (root.isToastType() || root.isPanelWindow() || root.isSystemWindow()) {
                newRoots.remove(i);
            }
        }

        if (newRoots.size() == 0) {
            return newRoots;
        }

        int lastIndex = newRoots.size() - 1;
        // A base application window on top that is not this activity's decor view belongs to
        // another activity, so it is dropped.
        if (newRoots.get(lastIndex).isApplicationWindow() &&
                activity.getWindow().getDecorView() != newRoots.get(lastIndex).view) {
            newRoots.remove(lastIndex);
        }

        return newRoots;
    }

    // Uses reflection to retrieve private fields from the window manager
    // Returns the root windows currently existing at the time it is called
    private static List<WindowRoot> collectRoots(Activity activity) {

        List<WindowRoot> newRoots = new ArrayList<>();

        if (activity == null) {
            return newRoots;
        }

        Object windowManager;
        // On API 16 and below, the wrapped manager is held in mWindowManager, and in mGlobal above
        // that. A missing field throws ReflectionException, which is not caught here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            windowManager = readField("mWindowManager", activity.getWindowManager());
        } else {
            windowManager = readField("mGlobal", activity.getWindowManager());
        }

        // mRoots and mParams are parallel, so params[index] belongs to roots[index].
        Object rootsObj = readField("mRoots", windowManager);
        Object paramsObj = readField("mParams", windowManager);

        // KitKat and above keeps lists, below uses arrays.
        Object[] roots;
        WindowManager.LayoutParams[] params;

        // From KitKat (API 19) these fields are Lists; below that, they are arrays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            roots = ((List) rootsObj).toArray();
            List p = (List<WindowManager.LayoutParams>) paramsObj;
            params = (WindowManager.LayoutParams[]) p.toArray(new WindowManager.LayoutParams[p.size()]);
        } else {
            roots = (Object[]) rootsObj;
            params = (WindowManager.LayoutParams[]) paramsObj;
        }


        // extract the actual ViewRoot object from all of the window managers
        for (int index = 0; index < roots.length; index++) {
            // A root whose mView is not set is skipped and does not get a WindowRoot.
            View root = (View) readField("mView", roots[index]);
            if (root == null) {
                JinyLogger.logDebug("null View stored as root in Global window manager, skipping");
                continue;
            }
            int[] location = new int[2];
            root.getLocationOnScreen(location);

            // For example, location (0, 100) with a size of 1080x1920 gives Rect(0, 100, 1080,
            // 2020).
            Rect bounds = new Rect(location[0], location[1], location[0] + root.getWidth(), location[1] + root.getHeight());

            // Windows with zero or negative width or height are left out.
            if (bounds.height() <= 0 || bounds.width() <= 0) {
                continue;
            }

            newRoots.add(new WindowRoot(root, bounds, params[index]));
        }

        if (newRoots.isEmpty()) {
            return Collections.emptyList();
        }

        // Offsets run before reordering, on a list known to be non-empty.
        offsetToOrigin(newRoots);

        reorderRoots(newRoots);

        return newRoots;
    }

    private static void offsetToOrigin(List<WindowRoot> newRoots) {
        // All bounds are shifted so the smallest left and top become 0. For example, tops of 63
        // and 200 become 0 and 137.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;

        for(WindowRoot root: newRoots) {
            top = root.bounds.top < top ? root.bounds.top : top;
            left = root.bounds.left < left ? root.bounds.left : left;
        }

        for (WindowRoot root : newRoots) {
            root.bounds.offset(-left, -top);
        }
    }

    /**
     * Moves a later base application window in front of the earlier application
     * window that shares its token.
     */
    private static void reorderRoots(List<WindowRoot> roots) {
        // A matching base window is inserted at index i, so the application window then follows
        // it. Tokens are compared by identity. A null token ends the whole pass, not just this
        // window.
        if (roots.size() <= 1) return;

        for (int i = 0; i < roots.size() - 1; i++) {
            WindowRoot windowRoot = roots.get(i);

            if (windowRoot.isTypeApplication()) {
                IBinder token = windowRoot.getToken();
                if (token == null) return;

                for (int j = i + 1; j < roots.size(); j++) {
                    WindowRoot laterWindow = roots.get(j);
                    if (laterWindow.isApplicationWindow() && laterWindow.getToken() == token) {
                        roots.remove(laterWindow);
                        roots.add(i, laterWindow);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Any reflection failure is logged and rethrown unchecked, so callers see a
     * ReflectionException instead of checked exceptions.
     */
    private static Object readField(String name, Object target) {
        try {
            return readFieldValue(name, target);
        } catch (Exception exc) {
            JinyLogger.logError(exc.getMessage());
            throw new ReflectionException(exc);
        }
    }

    private static Object readFieldValue(String name, Object target) throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(name, target.getClass());
        field.setAccessible(true);
        return field.get(target);
    }

    private static Field findField(String name, Class type) throws NoSuchFieldException {
        // The loop walks up the superclasses, stopping before Object, so private fields declared
        // in a parent class are found. The most-derived declaration wins.
        for (Class c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (name.equals(f.getName())) {
                    return f;
                }
            }
        }
        throw new NoSuchFieldException("Field " + name + " not found for class " + type);
    }


    /**
     * The last remaining root is treated as the top window. With none left, this falls back to the
     * decor view's root, so activity must not be null.
     */
    public static View getTopRootView(Activity activity, WindowCallback windowCallback) {
        List<WindowRoot> windows = getRootWindows(activity);
        if (windows.size() == 0) {
            return activity.getWindow().getDecorView().getRootView();
        }

        WindowRoot windowRoot = windows.get(windows.size() - 1);
        // The callback fires when the top window is not the base application window, for example a
        // dialog.
        if (windowCallback != null && !windowRoot.isApplicationWindow()) {
            windowCallback.onNonAppWindow();
        }
        return windowRoot.view;
    }

    public static class ReflectionException extends RuntimeException {
        private ReflectionException(Exception exc) {
            super(unwrap(exc));
        }

        /**
         * A ReflectionException is unwrapped to its cause so wrapping never nests.
         */
        private static Throwable unwrap(Exception exc) {
            if (exc instanceof ReflectionException) {
                return exc.getCause();
            } else {
                return exc;
            }
        }
    }

}
