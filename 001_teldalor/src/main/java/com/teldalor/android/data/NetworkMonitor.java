/*
 * Asks a separately installed router app, through a bound service, for a base route and a map of
 * routes, and keeps them in static fields that other code reads. bindRouter checks the package,
 * stores the listener and binds. When the service connects, a posted task queries the router,
 * updates the fields, calls the listener and unbinds. The listener's one method is the end signal,
 * called when the app is missing, binding fails, the query succeeds or the query throws.
 */
package com.teldalor.android.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.Jiny;
import com.teldalor.router.JinyRouterInterface;

import java.util.HashMap;
import java.util.Map;

public class NetworkMonitor {

    public static boolean routerAvailable = false;

    public static String baseUrl = "https://cdn.example/app_client/";

    /**
     * Cleared once the route has been read, and replaced by the router's map only when that map is
     * non-empty.
     */
    public static Map<String, String> cachedValues = new HashMap<>();

    private static NetworkListener routerCallback;

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            JinyLogger.logDebug("Service Connected");

            final JinyRouterInterface router = JinyRouterInterface.Stub.asInterface(iBinder);
            if (router == null) return;

            final Context appContext = Jiny.getContext();

            // Service callbacks arrive on the main thread, so this Handler runs the router queries
            // later on that same thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    boolean notified = false;
                    try {
                        boolean isRouterEnabled = router.isEnabled();
                        String route = router.getRoute();
                        // Available only when the router is enabled and returns a non-empty route.
                        // baseUrl takes the returned value only then; otherwise it keeps its value.
                        routerAvailable = isRouterEnabled && route != null && !route.isEmpty();
                        if (routerAvailable) {
                            baseUrl = route;
                        }
                        cachedValues.clear();
                        Map<String, String> packageValues = router.getRoutes();
                        if (packageValues != null && !packageValues.isEmpty()) {
                            cachedValues = packageValues;
                        }
                        // Set before the listener call so the catch block does not call it a
                        // second time if the callback or unbinding throws.
                        notified = true;
                        if (routerCallback != null) {
                            routerCallback.onRouterUnavailable();
                        }
                        if (appContext != null) {
                            appContext.unbindService(serviceConnection);
                        }
                    } catch (Exception e) {
                        try {
                            if (!notified && routerCallback != null) {
                                routerCallback.onRouterUnavailable();
                            }
                            if (appContext != null) {
                                appContext.unbindService(serviceConnection);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            JinyLogger.logDebug("Service Disconnected");
        }
    };

    public static void bindRouter(Context appContext, NetworkListener listener) {

        if (!isRouterInstalled(appContext)) {
            // The listener is called directly and must not be null; it is stored only when binding
            // is attempted, and a later call replaces it.
            listener.onRouterUnavailable();
            return;
        }
        routerCallback = listener;
        Intent intent = new Intent();
        intent.setAction("com.teldalor.router.ApiService");
        intent.setPackage("com.teldalor.router");
        boolean bound = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onRouterUnavailable();
        }
    }


    private static boolean isRouterInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed.
            context.getPackageManager().getPackageInfo("com.teldalor.router", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public interface NetworkListener {
        void onRouterUnavailable();
    }
}
