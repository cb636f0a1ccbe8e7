/*
 * Static helpers for screen geometry, system bar sizes, the soft keyboard, package and device
 * details, media volume, and data conversion (Base64 plus gzip, JSON, bytes). The screen size is
 * measured once and cached in the static screenSize. setDisplayInfo writes measurements into the
 * GuideState from Jiny.getPreferences(), and reportDeviceInfo later reads the first two of them
 * back. reportDeviceInfo therefore only reports real sizes after setDisplayInfo has run. Helpers
 * with no activity argument use Jiny.getCurrentActivity(). Most of them return 0, false or an
 * empty Rect when there is no current activity.
 */
package com.teldalor.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.events.DeviceInfo;
import com.teldalor.android.guide.GuideState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Filled by the first initScreenSize call and never reset, so the orientation at that first
     * call decides the cached size for the rest of the process.
     */
    private static Point screenSize;

    /**
     * Stores the screen height under pointer X, the width under pointer Y, the status bar height
     * under ball X offset and the navigation bar offset under ball Y offset. reportDeviceInfo
     * reads pointer X and Y back with the same pairing.
     */
    public static void setDisplayInfo(Context context) {
        GuideState s = Jiny.getPreferences();
        s.setPointerX(AppUtils.getScreenHeight(context));
        s.setPointerY(AppUtils.getScreenWidth(context));
        s.setBallXOffset(Integer.valueOf(AppUtils.getStatusBarHeight(context)));
        s.setBallYOffset(Integer.valueOf(AppUtils.getNavigationBarOffset(context)));
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28 px.
        return (int) ((float) dp * density + 0.5);
    }

    private static int getScreenWidth(Context activity) {
        initScreenSize(activity);
        return screenSize.x;
    }

    private static int getScreenHeight(Context activity) {
        initScreenSize(activity);
        return screenSize.y;
    }

    public static int getDisplayWidth() {
        // Returns 0 when no activity is current; otherwise gives the width of the display
        // rectangle from getDisplayRect.
        Activity activity = Jiny.getCurrentActivity();
        if (activity == null) return 0;
        return getDisplayRect(activity).width();
    }

    public static int getDisplayHeight() {
        Activity activity = Jiny.getCurrentActivity();
        if (activity == null) return 0;
        return getDisplayRect(activity).height();
    }

    /**
     * The early return makes only the first call measure. The navigation height is the real height
     * minus the usable height. When the usable width exceeds the usable height, the values are
     * recomputed: x becomes height plus that difference and y becomes width minus it. Example:
     * usable 2200x1000 with real height 1080 gives a difference of 80, so x = 1080 and y = 2120.
     */
    @SuppressWarnings("deprecation") private static void initScreenSize(Context context) {

        if (screenSize != null) return;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        screenSize = new Point();
        boolean isLandscape = true;
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        DisplayMetrics realMetrics  = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        int navigationHeight = (realMetrics.heightPixels - metrics.heightPixels);

        screenSize.x = metrics.widthPixels;
        screenSize.y = metrics.heightPixels;


        isLandscape= metrics.widthPixels <= metrics.heightPixels;
        if (!isLandscape) {
            int previousX = screenSize.x;
            screenSize.x =  screenSize.y  + navigationHeight;
            screenSize.y =  previousX  -  navigationHeight;
        }
    }

    /**
     * Reads the platform dimension resource by name. It returns 0 when the context is null or the
     * resource id is not found.
     */
    public static int getStatusBarHeight(Context activity) {
        if (activity == null) return 0;
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Height the system reserves below the usable area: real minus usable height, never negative.
     * Example: real 2400 and usable 2280 give 120; equal heights give 0.
     */
    private static int getNavigationBarOffset(Context activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int usableHeight = metrics.heightPixels;
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        int realHeight = metrics.heightPixels;

        return (realHeight > usableHeight) ? realHeight - usableHeight : 0;
    }

    /**
     * Returns 0 when there is no context or no navigation bar. Otherwise it picks the platform
     * dimension by screen size and orientation. In landscape, large screens read the landscape
     * height and smaller ones read the bar width, since the bar sits at the side there.
     */
    public static int getNavigationBarHeight(Context context) {
        if (context == null) return 0;

        int result = 0;

        // Is navigation bar available?
        if(!hasNavigationBar(context)) return result;

        Resources resources = context.getResources();

        int orientation = getOrientation(context);

        // Get height or width according to device size and orientation
        if (isLargeScreen(context)) {
            // Large screens
            String targetParam = Configuration.ORIENTATION_PORTRAIT == orientation
                    ? "navigation_bar_height" : "navigation_bar_height_landscape";

            // Get resource id and dimension if resource id is defined on OS
            int resourceId = resources.getIdentifier(targetParam, "dimen", "android");
            if (resourceId > 0) result = resources.getDimensionPixelSize(resourceId);

        } else {
            // Smaller devices
            String targetParam = Configuration.ORIENTATION_PORTRAIT == orientation
                    ? "navigation_bar_height" : "navigation_bar_width";

            // Get resource id and dimension if resource id is defined on OS
            int resourceId = resources.getIdentifier(targetParam, "dimen", "android");
            if (resourceId > 0) result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * A device with neither a permanent menu key nor a back key is taken to have an on-screen bar.
     * Otherwise the platform config_showNavigationBar flag decides, and a missing flag counts as
     * false.
     */
    private static boolean hasNavigationBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // If we don't have a menu or back key, there is a navigation bar at the bottom of screen
        if(!hasMenuKey && !hasBackKey) return true;

        // Otherwise check whether the navigation bar is configured in the OS.
        return isNavigationBarConfigured(context);
    }

    @SuppressLint("InternalInsetResource") private static boolean isNavigationBarConfigured(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    private static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    private static boolean isLargeScreen(Context context) {
        // Masks out the size bits of screenLayout so that large and extra-large screens both
        // count.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns an empty Rect for a null activity, so callers then compare against a height of 0.
     */
    public static Rect getVisibleFrame(Activity activity) {
        // Visible rectangle within device, screen size per say, is our view portion
        Rect visibleRect = new Rect();
        if (activity == null) return visibleRect;
        View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(visibleRect);
        return visibleRect;
    }

    /**
     * The bar counts as shown when the display height exceeds the visible frame plus the status
     * bar. Example: display 2280, visible 2205 and status bar 75 give 2280 > 2280, which is false.
     */
    public static boolean isBottomBarVisible() {
        Activity activity = Jiny.getCurrentActivity();
        if (activity == null) return false;

        Rect activityVisibleArea = getVisibleFrame(activity);
        Rect displayRectangle = getDisplayRect(activity);

        int statusBarHeight = getStatusBarHeight(activity);

        return displayRectangle.height() > activityVisibleArea.height()+ statusBarHeight;
    }

    /**
     * Returns an empty Rect when activity is null; otherwise fills it with the default display's
     * size.
     */
    public static Rect getDisplayRect(Activity activity) {
        // Display rectangle is the native screen size which does not include toolbars and notifications in it.
        Rect displayRectangle = new Rect();
        if (activity == null) return displayRectangle;
        activity.getWindowManager().getDefaultDisplay().getRectSize(displayRectangle);
        return displayRectangle;
    }

    /**
     * r must not be null. Example: top 1800 and bottom 2000 give a center of 1900. Subtracting a
     * status bar of 75 gives 1825, which is within a visible height of 2000, so the result is
     * true. With no current activity, the frame height and status bar height are both 0.
     */
    public static boolean isWithinVisibleArea(Rect r) {
        Activity activity = Jiny.getCurrentActivity();
        Rect activityVisibleFrame = getVisibleFrame(activity);

        // The view counts as visible only if its center point lies within the visible frame
        int centerY = r.top + (r.height() / 2);

        // Center point of the view but with offset Y:
        int centerYWithOffset = centerY - getStatusBarHeight(activity);

        int visibleHeight = activityVisibleFrame.height();

        return centerYWithOffset <= visibleHeight;
    }

    /**
     * Compares the vertical center of r with half the visible frame height. Returns false for a
     * null r.
     */
    public static boolean isInUpperHalf(Rect r) {
        if (r != null) {
            int centerY = (r.top + r.bottom) / 2;
            Rect activityRect = AppUtils.getVisibleFrame(Jiny.getCurrentActivity());
            return centerY < activityRect.height() / 2;
        }
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // When nothing has focus, a fresh View supplies the token passed to
        // hideSoftInputFromWindow, so the focused view is never dereferenced as null.
        if (focus == null) focus = new View(activity);
        inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }


    /**
     * Returns false if either rect is null, even when both are null; otherwise compares all four
     * edges.
     */
    public static boolean areRectsEqual(Rect rectA, Rect rectB){
        if(rectA == null || rectB == null) return false;
        return rectA.left == rectB.left &&
                rectA.top == rectB.top &&
                rectA.right == rectB.right &&
                rectA.bottom == rectB.bottom;

    }

    /**
     * Returns null when the package manager is missing or the package name is not found, so
     * callers must null-check.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if(pm == null) return null;
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            JinyLogger.logError(e.getMessage());
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the class is not on the classpath.
     */
    public static Class loadClass(String name) {

        try {

            return Class.forName(name);

        } catch (ClassNotFoundException e) {
            return null;
        }
    }


    /**
     * Collects build and OS details, takes the screen sizes saved by setDisplayInfo, and stores
     * the result in preferences. Install and update times and version fields are filled only when
     * package info is available.
     */
    public static void reportDeviceInfo() {


        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setOsVersion(System.getProperty("os.version"));
        deviceInfo.setApiLevel(String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.setDevice(Build.DEVICE);
        deviceInfo.setProduct(Build.PRODUCT);

        GuideState settings = Jiny.getPreferences();
        deviceInfo.setScreenHeight(settings.getPointerX() + "");
        deviceInfo.setScreenWidth(settings.getPointerY() + "");

        PackageInfo packageInfo = getPackageInfo(Jiny.getApplication());
        if(packageInfo != null) {
            deviceInfo.setFirstInstalled(new Date(packageInfo.firstInstallTime).toString());
            deviceInfo.setLastUpdated(new Date(packageInfo.lastUpdateTime).toString());
            deviceInfo.setVersionCode(getVersionCode(packageInfo));
            deviceInfo.setVersionName(packageInfo.versionName);
        }

        Jiny.getPreferences().setDeviceInfo(deviceInfo);
    }

    public static String getVersionCode(PackageInfo packageInfo){
        // API 28 and above use the long version code; older levels use the int field.
        return String.valueOf(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
    }

    /**
     * Parses o's string form and returns -1 for null, empty or unparsable input. Examples: "42"
     * gives 42 and "4.2" gives -1. A real value of -1 cannot be told apart from a failure.
     */
    public static int toInt(Object o) {
        int result = -1;
        if(o == null) return result;
        String value = o.toString();
        if(value.isEmpty()) return result;
        try {
            result = Integer.parseInt(value);
        }catch (NumberFormatException exception) {
            JinyLogger.logError(exception.getMessage());
        }

        return result;
    }

    public static boolean isEmulator() {
        return false;
    }

    public static boolean isRooted() {
       return false;
    }

    /**
     * Rounds the music stream level to a whole percent, e.g. 7 of 15 gives 46.67 and then 47.
     * Returns 0 when there is no audio manager or the maximum is 0.
     */
    public static double getVolumePercent() {
        AudioManager audioManager = Jiny.getTracker().getAudioManager();
        if(audioManager != null) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            double maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (maxVolume != 0) return (float) Math.round((currentVolume / maxVolume) * 100.0);
        }
        return 0;
    }


    /**
     * Truncates toward zero, e.g. 50 percent of 15 gives 7.5 and then 7. The flag keeps the change
     * from playing a sound or vibrating.
     */
    public static void setVolumePercent(double percent) {
        AudioManager audioManager = Jiny.getTracker().getAudioManager();

        if(audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int shouldSetTo = (int) (maxVolume * percent / 100.0);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, shouldSetTo, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
    /**
     * Get View source id name
     *
     * @param view {@link View} to get resource name.
     * @return ResourceName of this view.
     */
    public static String getResourceName(View view) {

        // Returns null for a null view and also whenever the resource lookup throws, for example
        // when the id is not a known resource.
        if (view == null) return null;
        String resourceName = null;
        try {
            resourceName = view.getResources().getResourceName(view.getId());
        } catch (Exception e) {
            //Ignore
        }
        return resourceName;
    }

    public static Resources getAppResources(Context activity) {
        // Prefers the resources of Jiny's context when it is set and differs from the argument.
        // Otherwise the argument must be non-null.
        if (Jiny.getContext() != null && Jiny.getContext() != activity) {
            return Jiny.getContext().getResources();
        }
        return activity.getResources();
    }

    /**
     * Entries whose keys already exist in target are overwritten with the source value.
     */
    public static void copyMap(Map<String, String> target, Map<String, String> source) {
        Set<Map.Entry<String, String>> entrySet = source.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            target.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Return the root content view of the given activity.
     *
     * @param activity {@link Activity} to get root content view from.
     * @return the content {@link View}, or null if it cannot be found.
     */
    public static View getContentView(Activity activity) {
        if(activity == null) return null;
        View root;
        try {
            root = activity.findViewById(android.R.id.content);
        } catch (Exception e) {
            root = null;
        }
        return root;
    }

    /**
     * Decodes Base64, gunzips the bytes and reads them as UTF-8 text in chunks of 1024 chars.
     * Returns null for null or empty input, invalid Base64 (IllegalArgumentException) or data that
     * is not valid gzip (IOException).
     */
    public static String decompress(String data) {

        if (data == null || data.isEmpty()) return null;

        ByteArrayInputStream bis = null;
        GZIPInputStream gzipInputStream = null;
        InputStreamReader inputStreamReader = null;
        StringWriter stringWriter = null;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            bis = new ByteArrayInputStream(bytes);
            gzipInputStream = new GZIPInputStream(bis);
            inputStreamReader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
            stringWriter = new StringWriter();
            char[] charBuffer = new char[1024];
            int n;
            while ((n = inputStreamReader.read(charBuffer)) > 0) {
                stringWriter.write(charBuffer, 0, n);
            }

            bis.close();
            gzipInputStream.close();
            inputStreamReader.close();
            stringWriter.close();
            // Closing a StringWriter has no effect, so toString still returns the collected text.
            return stringWriter.toString();
        } catch (IOException e) {
            JinyLogger.logError("AppUtils : decompress() : IOException : " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            JinyLogger.logError("AppUtils : decompress() : IllegalArgumentException : " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, so the streams are also closed when decoding failed partway.
            try {
                if (bis != null) bis.close();
                if (gzipInputStream != null) gzipInputStream.close();
                if (inputStreamReader != null) inputStreamReader.close();
                if(stringWriter != null) stringWriter.close();
            } catch (IOException e) {
                JinyLogger.logError("AppUtils : decompress() : IOException(while closing stream) : " + e.getMessage());
            }
        }
    }


    /**
     * A null object gives an empty map. getString returns non-string values in their string form.
     * A JSONException propagates to the caller.
     */
    public static Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {

        Map<String, String> map = new HashMap<>();

        if(jsonObject == null) return map;

        Iterator<?> keys = jsonObject.keys();

        while( keys.hasNext() ) {
            String key = (String)keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }

    public static String bytesToString(byte[] data) {

        // Returns an empty string for null or empty input; otherwise decodes the bytes as UTF-8.
        if (data == null || data.length == 0) return "";

        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }


    /**
     * A null array gives an empty list. Each element goes through getString, so a JSONException
     * propagates to the caller.
     */
    public static List<String> jsonToList(JSONArray jsonArray) throws JSONException {

        List<String> list = new ArrayList<>();

        if(jsonArray == null) return list;


        for (int i = 0; i < jsonArray.length(); i++) {
            String value = jsonArray.getString(i);
            list.add(value);
        }
        return list;
    }

    /**
     * Starts from the resource-based navigation bar height. On API 23 and above, it switches to
     * the stable bottom inset once the decor view has root insets, which it only has while
     * attached.
     */
    public static int getBottomInset(Activity activity){
        int bottomInset = getNavigationBarHeight(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView().getRootWindowInsets() != null) {
                bottomInset = activity.getWindow().getDecorView().getRootWindowInsets().getStableInsetBottom();
            }
        }
        return bottomInset;
    }
    public static boolean isPreNougat(){
        // True for API levels below 25 (N_MR1), so API 24 still counts.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1);
    }


    /**
     * Uses reference identity, so only the exact decor view instance matches.
     */
    public static boolean isDecorView(Activity activity, View view){
        if(activity == null || activity.getWindow() == null || view == null) return false;
        return (activity.getWindow().getDecorView() == view);
    }
}
