/*
 * Looks for a separate router app and, when it is installed, binds to its service to read a base
 * URL, an enabled flag and extra header values into static fields that ApiBase uses when building
 * URLs and config headers. connect checks the package, stores the callback and binds.
 * onServiceConnected then posts the reads to the looper of the thread that delivered the callback,
 * updates the statics, fires the callback and unbinds. On the paths shown the callback fires once
 * per connect: at once when the app is missing or binding fails, otherwise after the reads or when
 * they fail.
 */
package com.teldalor.android.guide;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;

import java.util.HashMap;
import java.util.Map;

public class JinyRouter {
    /**
     * Stays false until a bound router reports itself enabled with a non-empty base URL. ApiBase
     * checks it to choose between the router URL and extras and its built-in hosts.
     */
    public static boolean routerEnabled = false;

    /**
     * Overwritten by whatever the router returns from getVersion, which may be null or empty;
     * routerEnabled is then false.
     */
    public static  String baseUrl = "https://api.sdk.example/";
    public static Map<String, String> routerExtras = new HashMap<>();
    private static RouterCallback callback;

    // Reads the router settings from the bound service, then unbinds
    private static ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            JinyLogger.logDebug("Service Connected");
            final com.teldalor.router.JinyRouter router = com.teldalor.router.JinyRouter.Stub.asInterface(service);
            if (router == null) {
                return;
            }
            final Context context = Jiny.getContext();
            // A Handler made with no arguments is tied to the looper of the thread delivering
            // onServiceConnected, so the remote calls run in a later message on that thread.
            Handler handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean finished = false;
                    try {
                        final boolean enabled = router.isEnabled();
                        baseUrl = router.getVersion();
                        // All three conditions must hold. For example, enabled true with an empty
                        // base URL gives false, so requests fall back to the built-in hosts.
                        routerEnabled = enabled && baseUrl != null && !baseUrl.isEmpty();
                        // The else belongs to the inner if, so no toast is shown at all when
                        // context is null.
                        if(context!= null)
                        if (routerEnabled) {
                            Toast.makeText(context, "Acme Router is enabled: " + baseUrl + "\nSDK Version: 0.0.44", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "Acme Router is disabled" + "\nSDK Version: 0.0.44", Toast.LENGTH_SHORT).show();
                        }
                        // Cleared first so that a router returning no routes leaves no extras from
                        // an earlier connection.
                        routerExtras.clear();

                        final Map routes = router.getRoutes();
                        if (routes != null && !routes.isEmpty()) {
                            routerExtras = routes;
                        }
                        // Set before the callback, so if onFinished throws, the catch block
                        // unbinds without calling the callback a second time.
                        finished = true;
                        if(callback != null){
                            callback.onFinished();
                        }
                        if(context != null){
                            context.unbindService(connection);
                        }

                    } catch (Exception e) {
                        try {
                            if(!finished && callback != null){
                                callback.onFinished();
                            }

                            if(context != null){
                                context.unbindService(connection);
                            }
                        }catch (Exception e1){

                        }
                    }

                }
            });




        }

        public void onServiceDisconnected(ComponentName className) {
            JinyLogger.logDebug("Service Disconnected");
        }
    };


    public static void  connect(Context context,RouterCallback callback){
        if(!isRouterInstalled(context)){
            callback.onFinished();
            return;
        }else{
            Toast.makeText(context, "Acme Router Detected ", Toast.LENGTH_SHORT).show();
            // Kept in a static field so the shared connection can reach it; a later connect
            // replaces it.
            JinyRouter.callback = callback;

            Intent i = new Intent("com.teldalor.router.ApiService");
            i.setPackage("com.teldalor.router");
            // bindService returns false when the service cannot be found or bound.
            // onServiceConnected will then never run, so the callback fires here instead.
            if (!context.bindService(i, connection, context.BIND_AUTO_CREATE)) {
                callback.onFinished();
            }
        }


    }
    private static boolean isRouterInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which maps
            // to false.
            context.getPackageManager().getPackageInfo("com.teldalor.router", 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Notified once the router lookup ends, whether or not the router was found or its values were
     * read.
     */
    public interface RouterCallback {
        public void onFinished();
    }
}
