package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.teldalor.android.web.trigger.WebTriggerHandler;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.RouterService;
import standin.SdkServer;

/** The parts of the example that play the device and the outside world under Robolectric. */
public final class Device {

    private Device() {
    }

    /** The local server, serving example/config/&lt;key&gt;.json, the lists in example/sounds and the named sound files. */
    public static SdkServer startServer(String key, String... soundFiles) throws IOException {
        File root = Files.createTempDirectory("example-server").toFile();
        new File(root, "config").mkdirs();
        new File(root, "files").mkdirs();
        Files.copy(new File("example/config/" + key + ".json").toPath(), new File(root, "config/" + key + ".json").toPath());
        File sounds = new File("example/sounds");
        for (String locale : sounds.isDirectory() ? sounds.list() : new String[0]) {
            new File(root, "sounds").mkdirs();
            Files.copy(new File(sounds, locale).toPath(), new File(root, "sounds/" + locale).toPath());
        }
        for (String name : soundFiles) {
            Files.write(new File(root, "files/" + name).toPath(), ("ID3 sound " + name).getBytes(StandardCharsets.UTF_8));
        }
        SdkServer server = new SdkServer(root);
        say("server", "listening on " + server.baseUrl());
        return server;
    }

    /** Installs the router app stand-in, which hands a test-mode SDK the server's base URL. */
    public static void installRouter(Application app, String baseUrl) {
        RouterService.setBaseUrl(baseUrl);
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

    /** Runs the main looper, its clock moving with real time, while the SDK's threads work, until the condition holds (10 s at most, unless told). */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10000);
    }

    /** The limit is stretched threefold: a busy machine moves the main looper's clock slowly. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + 3 * millis;
        do {
            step(50);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /**
     * Moves the main looper's clock on by the given time, to each task's time in turn, running the
     * tasks that fall due on the way, but a bounded number: an endless frame callback re-posts
     * itself at once (and moves the clock itself), so one idleFor could run for ever.
     */
    public static void step(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        for (int tasks = 0; tasks < 1000; ) {
            if (!looper.isIdle()) {
                looper.runOneTask();
                tasks++;
                if (SystemClock.uptimeMillis() > end) return;
            } else if (SystemClock.uptimeMillis() >= end) {
                return;
            } else {
                long next = looper.getNextScheduledTaskTime().toMillis();
                SystemClock.setCurrentTimeMillis(next != 0 && next < end ? next : end);
            }
        }
    }

    /** The first shown view of the given class under the view, or null. */
    public static View find(View view, String simpleClassName) {
        if (view.getClass().getSimpleName().equals(simpleClassName) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), simpleClassName);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A WebView whose page is played here, as Robolectric's WebView runs no JavaScript. Each capture
     * script that the SDK injects (it calls HTMLOUT.processHTML) is answered with the HTML shown, as
     * the page's script would answer it; every other script is kept with its callback, for the caller
     * to answer in the page's stead.
     */
    public static class Page extends WebView {
        private final List<Map.Entry<String, ValueCallback<String>>> evaluated = new CopyOnWriteArrayList<>();
        private volatile String shown;

        public Page(Context context) {
            super(context);
        }

        /** The page's HTML from now on, with the active element's part that the capture script adds. */
        public void show(String html) {
            shown = html;
        }

        /** The scripts evaluated so far that end so, with their callbacks, oldest first. */
        public List<Map.Entry<String, ValueCallback<String>>> asked(String ending) {
            return evaluated.stream().filter(e -> e.getKey().endsWith(ending)).collect(Collectors.toList());
        }

        /** Waits (as {@link Device#await}) for the SDK's next evaluation of a script that ends so; its callback, or null. */
        public ValueCallback<String> next(String ending) {
            int before = asked(ending).size();
            if (!await(() -> asked(ending).size() > before)) return null;
            List<Map.Entry<String, ValueCallback<String>>> asked = asked(ending);
            return asked.get(asked.size() - 1).getValue();
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            Object bridge = shadowOf(this).getJavascriptInterface("HTMLOUT");
            String html = shown;
            if (!script.contains("HTMLOUT.processHTML")) {
                evaluated.add(new AbstractMap.SimpleEntry<>(script, callback));
            } else if (bridge != null && html != null) {
                post(() -> ((WebTriggerHandler) bridge).processHTML(html));
            }
        }
    }

    public static void say(String who, String what) {
        System.out.println("[" + who + "] " + what);
    }
}
