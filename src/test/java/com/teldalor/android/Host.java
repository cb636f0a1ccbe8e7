package com.teldalor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.RouterService;
import standin.SdkServer;

/** The host's part in tests: the local server, the router stand-in, an Activity, the main looper. */
public final class Host {

    public static final String KEY = "test-key";

    private Host() {
    }

    /** A server folder holding the given config for {@link #KEY} and a sound file per name. */
    public static SdkServer server(String config, String... soundFiles) throws IOException {
        File root = Files.createTempDirectory("sdk-server").toFile();
        write(new File(root, "config/" + KEY + ".json"), config);
        for (String name : soundFiles) write(new File(root, "files/" + name), "ID3 sound " + name);
        return new SdkServer(root);
    }

    /** As {@link #server}, plus the sound list of one locale: {@code sounds/<locale>.json}. */
    public static SdkServer serverWithSounds(String locale, String soundList, String config, String... soundFiles) throws IOException {
        File root = Files.createTempDirectory("sdk-server").toFile();
        write(new File(root, "config/" + KEY + ".json"), config);
        write(new File(root, "sounds/" + locale + ".json"), soundList);
        for (String name : soundFiles) write(new File(root, "files/" + name), "ID3 sound " + name);
        return new SdkServer(root);
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Registers the router app stand-in, answering with the server's base URL. */
    public static void installRouter(Application app, SdkServer server) {
        RouterService.setBaseUrl(server.baseUrl());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.teldalor.router";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);
        ComponentName service = new ComponentName(info.packageName, RouterService.class.getName());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.teldalor.router.ApiService"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, RouterService.newBinder());
    }

    /** Runs the main looper (and lets the SDK's threads work) until the condition holds. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** A host screen: a title, and a button the configs find by its tag. */
    public static class LoginActivity extends Activity {
        @Override
        protected void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Welcome");
            root.addView(title);
            Button login = new Button(this);
            login.setText("Log in");
            login.setTag("login_button");
            root.addView(login);
            setContentView(root);
        }
    }

    /** A host screen showing a web page: a title above a WebView (its page is played by the tests). */
    public static class WebActivity extends Activity {
        public android.webkit.WebView webView;

        @Override
        protected void onCreate(android.os.Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Bills");
            root.addView(title);
            webView = new android.webkit.WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            webView.loadUrl("file:///android_asset/bill.html");
            setContentView(root);
        }
    }
}
