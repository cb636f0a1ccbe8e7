/*
 * Static helpers for screen and window geometry, keyboard and on-screen checks, media volume, view
 * and resource lookup, and reading gzip-compressed config files from app storage. Screen size is
 * measured once and kept in a static Point. saveDisplayInfo pushes that size and the system bar
 * heights into FlowConfigManager. Many helpers look up the current activity through SdkCore's
 * lifecycle tracker, so their answers follow whichever activity it holds at call time.
 */
package com.teldalor.android.accessibility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.LifecycleTracker;
import com.teldalor.android.SdkCore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.analytics.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class DisplayUtils {
    /**
     * Filled on the first call to initScreenSize and never reset, so the orientation at that first
     * call decides the stored size for the rest of the process.
     */
    private static Point cachedScreenSize = null;

    public static void saveDisplayInfo(Context context) {
        FlowConfigManager flowConfigManager = FlowConfigManager.getInstance();
        // anchorX receives the cached height and anchorY the cached width. The margins receive the
        // status bar height and the measured navigation bar height.
        flowConfigManager.setAnchorX(getScreenHeight(context));
        flowConfigManager.setAnchorY(getScreenWidth(context));
        int statusBarHeight = getStatusBarHeight(context);
        flowConfigManager.setMarginStart(statusBarHeight);
        int navbarHeight = getNavigationBarHeightEstimate(context);
        flowConfigManager.setMarginEnd(navbarHeight);
    }


    /**
     * 将dp转为px
     *
     * @param context Android上下文环境
     * @param dpValue dp值
     */
    public static int dpToPx(Context context, int dpValue) {
        // Rounds by adding 0.5 before truncation: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0,
        // so 28 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5);
    }

    private static int getScreenWidth(Context context) {
        initScreenSize(context);
        return DisplayUtils.cachedScreenSize.x;
    }


    private static int getScreenHeight(Context context) {
        initScreenSize(context);
        return DisplayUtils.cachedScreenSize.y;
    }

    /**
     * Returns 0 when there is no tracker or no current activity; otherwise returns the display
     * size from getRectSize, not the visible frame.
     */
    public static int getActivityWidth() {
        LifecycleTracker lifecycleTracker = SdkCore.getInstance().getLifecycleTracker();
        if (lifecycleTracker == null) {
            return 0;
        }
        Activity activity = lifecycleTracker.getCurrentActivity();
        if (activity == null) {
            return 0;
        }
        Rect visibleFrame = getDisplayRect(activity);
        return visibleFrame.width();
    }

    public static int getActivityHeight() {
        LifecycleTracker lifecycleTracker = SdkCore.getInstance().getLifecycleTracker();
        if (lifecycleTracker == null) {
            return 0;
        }
        Activity activity = lifecycleTracker.getCurrentActivity();
        if (activity == null) {
            return 0;
        }
        Rect visibleFrame = getDisplayRect(activity);
        return visibleFrame.height();
    }

    private static void initScreenSize(Context context) {
        if (DisplayUtils.cachedScreenSize == null) {
            // The usable size (getMetrics) is read alongside the full size (getRealMetrics); their
            // height difference is taken as the navigation bar.
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            cachedScreenSize = new Point();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            int navigationBarHeight = realMetrics.heightPixels - metrics.heightPixels;

            cachedScreenSize.x = metrics.widthPixels;
            cachedScreenSize.y = metrics.heightPixels;
            // Width equal to height counts as portrait, so a square display is never swapped.
            boolean portrait = cachedScreenSize.x <= cachedScreenSize.y;
            if (!portrait) {
                // Landscape: swap width and height, moving the navigation bar
                // height from one side to the other.
                int temp = cachedScreenSize.x;
                // Trace: usable 2000x1000, real height 1080, so the bar is 80; the stored size
                // becomes x = 1000 + 80 = 1080 and y = 2000 - 80 = 1920, i.e. portrait axes with
                // the bar moved from the height onto the width.
                cachedScreenSize.x = cachedScreenSize.y + navigationBarHeight;
                cachedScreenSize.y = temp - navigationBarHeight;
            }

        }
    }

    /**
     * Returns 0 when the platform has no "status_bar_height" dimen.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Computed fresh on each call, unlike the cached screen size. It returns 0 when the real
     * height does not exceed the usable height.
     */
    private static int getNavigationBarHeightEstimate(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay()
                .getMetrics(metrics);

        int displayHeightExceptSystemUI = metrics.heightPixels;
        wm.getDefaultDisplay()
                .getRealMetrics(metrics);
        int maxDisplayHeight = metrics.heightPixels;
        if (maxDisplayHeight > displayHeightExceptSystemUI) {
            return maxDisplayHeight - displayHeightExceptSystemUI;
        }
        return 0;
    }

    /**
     * Reads the platform dimen instead of measuring. In landscape, large screens use the landscape
     * height, while smaller screens use the bar width, since there the bar sits on the side.
     */
    public static int getNavigationBarHeight(Context context) {
        if (!hasNavigationBar(context)) {
            return 0;
        }
        Resources resources = context.getResources();
        int orientation = getScreenOrientation(context);
        int resourceId;
        if (isLargeScreen(context)) {
            resourceId = resources.getIdentifier(
                    orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
        } else {
            resourceId = resources.getIdentifier(
                    orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
        }
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    private static boolean hasNavigationBar(Context context) {
        // A device with a hardware menu or back key shows a bar only if the system config says so;
        // a device with neither key is assumed to have one.
        boolean hasMenuKey = ViewConfiguration.get(context)
                .hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (hasMenuKey || hasBackKey) {
            return isNavigationBarConfigured(context);
        }
        return true;
    }

    private static boolean isNavigationBarConfigured(Context context) {
        int id = context.getResources()
                .getIdentifier("config_showNavigationBar", "bool", "android");
        // A missing config resource counts as no navigation bar.
        return id > 0 && context.getResources()
                .getBoolean(id);
    }

    private static int getScreenOrientation(Context context) {
        return context.getResources()
                .getConfiguration().orientation;
    }


    private static boolean isLargeScreen(Context context) {
        // True for LARGE and XLARGE layouts, because the size bits are compared with >=.
        return (context.getResources()
                .getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    /**
     * A null activity yields an empty Rect whose width and height are 0.
     */
    public static Rect getVisibleFrame(Activity activity) {
        Rect rectangle = new Rect();
        if (activity != null) {
            Window window = activity.getWindow();
            window.getDecorView()
                    .getWindowVisibleDisplayFrame(rectangle);
        }
        return rectangle;

    }

    /**
     * Trace: display height 2000, visible height 1200, status bar 60; since 2000 > 1260, the
     * keyboard counts as visible.
     */
    public static boolean isKeyboardVisible() {
        final Activity activity = SdkCore.getInstance().getLifecycleTracker()
                .getCurrentActivity();
        Rect visibleFrame = getVisibleFrame(activity);
        Rect displayFrame = getDisplayRect(activity);
        int statusBarHeight = getStatusBarHeight(activity);

        //if displayFrame.height() exceeds the 'visible' height by statusBarHeight, it is the keyboard visible
        return (displayFrame.height() > visibleFrame.height() + statusBarHeight);
    }

    public static Rect getDisplayRect(Activity activity) {
        Rect rect = new Rect();
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getRectSize(rect);
        }
        return rect;
    }

    /**
     * Uses the rect's vertical centre. With top 1500 and height 100, the centre is 1550; after
     * subtracting a 60 px status bar that gives 1490, which is not within a visible height of
     * 1400, so the result is false.
     */
    public static boolean isRectVisible(Rect rect) {
        final Activity activity = SdkCore.getInstance().getLifecycleTracker()
                .getCurrentActivity();
        final Rect visibleRect = DisplayUtils.getVisibleFrame(activity);
        int statusBarHeight = getStatusBarHeight(activity);

        int y_center = rect.top + rect.height() / 2;
        return (y_center - statusBarHeight) <= visibleRect.height();
    }

    /**
     * A null rect returns false. Otherwise the centre is compared with half the visible height,
     * e.g. under 900 when the visible height is 1800.
     */
    public static boolean isInTopHalf(Rect rect) {
        if (rect != null) {
            int y_center = (rect.top + rect.bottom) / 2;
            Activity activity = SdkCore.getInstance().getLifecycleTracker()
                    .getCurrentActivity();
            Rect visibleRect = DisplayUtils.getVisibleFrame(activity);
            return y_center < visibleRect.height() / 2;
        }
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view, a new View is created, so there is always an object to take a
        // window token from.
        View view = activity.getCurrentFocus();
        if (view == null) view = new View(activity);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns false if either rect is null, even when both are null.
     */
    public static boolean isSameRect(Rect rect1, Rect rect2) {
        if (rect1 != null && rect2 != null) {
            return rect1.left == rect2.left
                    && rect1.top == rect2.top
                    && rect1.right == rect2.right
                    && rect1.bottom == rect2.bottom;
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded.
     */
    public static Class findClass(String className) {
        try {

            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // className does not exists
            return null;
        }
    }

    /**
     * Builds a DeviceInfo from Build fields plus the device id held by FlowConfigManager, and
     * stores it there as the action model.
     */
    public static void reportDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        String model = Build.MODEL;
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String sdkVersion = "0.1.11";

        deviceInfo.setModel(model);
        deviceInfo.setOsVersion(osVersion);
        deviceInfo.setDevice(device);
        deviceInfo.setProduct(product);
        deviceInfo.setSdkVersion(sdkVersion);
        deviceInfo.setDeviceId(FlowConfigManager.getInstance()
                .getDeviceId());
        FlowConfigManager.getInstance().setActionModel(deviceInfo);
    }

    /**
     * Returns -1 for null, an empty string or unparsable text, logging the parse error. "42" gives
     * 42 and "4.2" gives -1, so callers cannot tell a parsed "-1" from a failure.
     */
    public static int parseIntOrDefault(Object param) {
        if (param != null) {
            String paramValue = param.toString();
            if (!paramValue.isEmpty()) {
                try {
                    return Integer.parseInt(paramValue);
                } catch (NumberFormatException ex) {
                    JinyLogger.error(ex.getMessage());
                }
            }
        }
        return -1;
    }

    public static boolean isDebugBuild() {
        return !"release".equals("release");
    }

    public static boolean isMockBuild() {
        return "release".equals("mock");
    }

    /**
     * Despite its name, maxStreamVolume holds the current music volume. The result is current /
     * max * 100, rounded: 7 of 15 gives 46.67, returned as 47. Without an AudioManager, or with a
     * max of 0, it returns 0.
     */
    public static double getVolumePercent() {
        AudioManager audioManager = SdkCore.getInstance().getWebBridge()
                .getAudioManager();
        float streamVolume = 0;
        if (audioManager != null) {
            int maxStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double streamMaxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (streamMaxVolume != 0) {
                streamVolume = (float) Math.round(maxStreamVolume / streamMaxVolume * 100.0);
            }
        }
        return streamVolume;
    }

    public static void setVolumePercent(double volumePercent) {

        AudioManager audioManager = SdkCore.getInstance().getWebBridge()
                .getAudioManager();
        if (audioManager != null) {
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The index is truncated: 50% of 15 gives 7.5, so it is set to 7. The flag removes any
            // sound or vibration from the volume change.
            double streamVolume1 = streamMaxVolume * volumePercent / 100.0;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) streamVolume1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public static String getViewResourceName(View view) {
        if (view == null) {
            return null;
        }

        // Views without a resolvable id make getResourceName throw; that case becomes null.
        try {
            return view.getResources()
                    .getResourceName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    public static Resources getSafeResources(Context context) {
        SdkCore core =  SdkCore.getInstance();
        // The SDK core's context is preferred whenever it exists and differs from the one passed
        // in; otherwise the caller's own resources are used.
        if (core == null || core.getContext() == null
                        || core.getContext() == context) {
            return context.getResources();
        } else {
            return core.getContext().getResources();
        }
    }

    /**
     * 获取config目录下的配置文件
     *
     * @param language 配置文件名
     */
    public static String readConfigFile(String language) {
        FileInputStream fileInputStream = null;
        // The argument is used as a file name under the config directory, and the file's content
        // must be gzip data holding UTF-8 text.
        File file = new File(DisplayUtils.getConfigDirectory() + "/" + language);
        if (!file.exists()) {
            JinyLogger.error("Config file not present" + file.getAbsolutePath());
            return null;
        }
        // The buffer is sized to the whole file, so a single read is expected to fill it.
        byte[] bytes = new byte[(int) file.length()];
        try {
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bytes);
            return decompressGzip(bytes);
        } catch (IOException e) {
            JinyLogger.error(e.getMessage());
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    JinyLogger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * Creates files/config under the application's files directory when it is missing, returning
     * null if there is no files directory or no directory at that path afterwards.
     */
    public static String getConfigDirectory() {
        SdkCore core = SdkCore.getInstance();
        Context context = core.getApplication();
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return null;
        }

        File baseDir = new File(filesDir.getAbsolutePath(), "/config");
        // mkdirs also returns false when the directory already exists, so isDirectory is what
        // tells an existing directory apart from a failure.
        if (!baseDir.mkdirs()) {
            if (!baseDir.isDirectory()) {
                // the directory could not be created
                return null;
            }
        }
        return baseDir.getAbsolutePath();
    }

    private static String decompressGzip(byte[] bytes) throws IOException {
        GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(bytes));
        InputStreamReader inputStreamReader = new InputStreamReader(zip, StandardCharsets.UTF_8);
        StringWriter stringWriter = new StringWriter();
        char[] buffer = new char[1024];
        int read = 0;

        try {
            // Copies in 1024-char chunks until read returns -1 at end of stream. Closing the
            // reader in finally also closes the gzip stream beneath it.
            while ((read = inputStreamReader.read(buffer)) > 0) {
                stringWriter.write(buffer, 0, read);
            }
        } finally {
            inputStreamReader.close();
        }
        return stringWriter.toString();
    }

    public static View getContentView(Activity activity) {
        if (activity == null) {
            return null;
        }
        // Find the root view of this activity
        try {
            // android.R.id.content is the container that holds the activity's own layout.
            return activity.findViewById(android.R.id.content);
        } catch (Exception e) {
            return null;
        } 
    }

    public static boolean isBeforeNougat() {
        // N_MR1 is API 25, so this is true for API 24 and below.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1);
    }
}
