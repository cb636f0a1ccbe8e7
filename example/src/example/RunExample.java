package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.teldalor.android.JinySDK;
import com.teldalor.android.Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.RouterService;
import standin.SdkServer;

/**
 * The example host, run under Robolectric (which plays the device):
 * mvn -B -q test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    private static final String KEY = "example-key";

    @Test
    public void run() throws Exception {
        // The SDK's server on this machine, serving example/config/example-key.json and one sound file.
        File root = Files.createTempDirectory("example-server").toFile();
        new File(root, "config").mkdirs();
        new File(root, "files").mkdirs();
        Files.copy(new File("example/config/" + KEY + ".json").toPath(), new File(root, "config/" + KEY + ".json").toPath());
        Files.write(new File(root, "files/help.mp3").toPath(), "ID3 example sound".getBytes(StandardCharsets.UTF_8));
        SdkServer server = new SdkServer(root);
        say("server", "listening on " + server.baseUrl());

        // The host's screen, and the router app that points a test-mode SDK at the local server.
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        installRouter(activity, server.baseUrl());
        say("host", "HostActivity is shown; router app installed");

        Params params = new Params.Builder().setCity("Pune").build();
        JinySDK.withBuilder(activity, KEY).setIsTest(true).setParams(params).init();
        say("host", "JinySDK.withBuilder(activity, \"" + KEY + "\").setIsTest(true).setParams(city=Pune).init()");

        await(() -> !server.received(SdkServer.CONFIG).isEmpty());
        SdkServer.Request config = server.received(SdkServer.CONFIG).get(0);
        say("server", "GET " + config.path + " x-client-id=" + config.headers.get("x-client-id")
                + " x-city=" + config.headers.get("x-city"));
        await(() -> !server.received("/files/help.mp3").isEmpty());
        say("server", "GET /files/help.mp3 (the trigger's sound, downloaded once)");

        View icon = await(() -> find(activity.getWindow().getDecorView(), "RippleLayout") != null)
                ? find(activity.getWindow().getDecorView(), "RippleLayout") : null;
        say("sdk", icon != null ? "discovery icon shown over HostActivity (trigger login_trigger matched)"
                : "no discovery icon");
        say("host", "JinySDK.isIconVisible() = " + JinySDK.isIconVisible());

        await(() -> !server.received(SdkServer.ANALYTICS).isEmpty());
        say("server", server.received(SdkServer.ANALYTICS).size() + " analytics events received");
        server.stop();
    }

    private static void say(String who, String what) {
        System.out.println("[" + who + "] " + what);
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static View find(View view, String simpleClassName) {
        if (view.getClass().getSimpleName().equals(simpleClassName)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), simpleClassName);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void installRouter(Activity activity, String baseUrl) {
        RouterService.setBaseUrl(baseUrl);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.teldalor.router";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);
        ComponentName service = new ComponentName(info.packageName, RouterService.class.getName());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.teldalor.router.ApiService"));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, RouterService.newBinder());
    }
}
