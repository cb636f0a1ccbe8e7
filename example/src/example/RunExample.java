/*
 * Runs the example host end to end under Robolectric against a local SdkServer. It starts the
 * server, shows HostActivity, installs the router app and primes the shadow media player with the
 * stage's sound file, then initialises the SDK and follows its work through three things: requests
 * the server received, views found under the decor view, and players created. Each print comes
 * after a Device.await on something observable, so the printed order follows the order the SDK's
 * work arrives in. The second half calls showIcon, setAnalyticsDetails and setParams, and shows
 * each call's effect.
 */
package example;

import static example.Device.await;
import static example.Device.find;
import static example.Device.say;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.teldalor.android.AnalyticsDetails;
import com.teldalor.android.JinySDK;
import com.teldalor.android.Params;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.RouterService;
import standin.SdkServer;

/**
 * The example host, run under Robolectric (which plays the device):
 * mvn -B -q test -Dtest='Run*Example' -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /**
     * The same key goes to startServer and to withBuilder.
     */
    private static final String KEY = "example-key";

    @Test
    public void run() throws Exception {
        // The server serves these two names under /files/: help.mp3 is awaited below as the
        // trigger's sound and tap.mp3 as the stage's.
        SdkServer server = Device.startServer(KEY, "help.mp3", "tap.mp3");
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The router app is installed with the server's base URL before init at 138; the route map
        // set next comes back in the x-route header printed at 144.
        Device.installRouter(activity.getApplication(), server.baseUrl());
        RouterService.setRoutes(Collections.singletonMap("x-route", "local-stage"));
        say("host", "HostActivity is shown; router app installed");
        // The media player is the device's: it is told about the sound file the SDK will store.
        File stageSound = new File(activity.getFilesDir(), "audio/en/tap_login$$jiny_sound_v1.mp3");
        DataSource stageSource = DataSource.toDataSource(activity, Uri.fromFile(stageSound));
        // MediaInfo(2000, 0) gives this one data source a 2000 ms duration and no preparation
        // delay; no other source is registered here.
        ShadowMediaPlayer.addMediaInfo(stageSource, new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // From here on, every MediaPlayer created adds its shadow to players, so the wait at 155
        // can look for one whose data source is stageSource.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Params params = new Params.Builder().setCity("Pune").build();
        // The city given in Params is printed back from the x-city header of the first config
        // request, and is compared with Delhi after setParams at 170.
        JinySDK.withBuilder(activity, KEY).setIsTest(true).setParams(params).init();
        JinySDK.setJinyEventListener((name, data) -> say("host", "event " + name + " " + data));
        say("host", "JinySDK.withBuilder(activity, \"" + KEY + "\").setIsTest(true).setParams(city=Pune).init()");

        // Polls until the server has logged at least one CONFIG request; get(0) is then the first
        // one.
        await(() -> !server.received(SdkServer.CONFIG).isEmpty());
        SdkServer.Request config = server.received(SdkServer.CONFIG).get(0);
        say("server", "GET " + config.path + " x-client-id=" + config.headers.get("x-client-id")
                + " x-city=" + config.headers.get("x-city") + " x-route=" + config.headers.get("x-route"));
        await(() -> !server.received("/files/help.mp3").isEmpty());
        say("server", "GET /files/help.mp3 (the trigger's sound, downloaded once)");

        View decor = activity.getWindow().getDecorView();
        // await returns whether its condition came true in time, and that result picks which
        // message is printed.
        say("sdk", await(() -> find(decor, "JinyBgShapeView") != null)
                ? "discovery icon shown over HostActivity (trigger login_trigger matched)" : "no discovery icon");
        say("host", "JinySDK.isIconVisible() = " + JinySDK.isIconVisible());
        say("sdk", await(() -> find(decor, "CustomAnimationView") != null)
                ? "flow login_flow started by itself: ripple pointer over the Log in button" : "no pointer");
        // DataSource equality means a player was given exactly the file registered at 132, not
        // just any sound.
        if (await(() -> players.stream().anyMatch(p -> stageSource.equals(p.getDataSource())))) {
            say("device", "media player plays " + stageSound.getName() + " (the stage's sound, from GET /files/tap.mp3)");
        }

        // Each toggle is followed by reading isIconVisible, so the print shows the state the call
        // left behind.
        JinySDK.showIcon(false);
        say("host", "JinySDK.showIcon(false) -> isIconVisible() = " + JinySDK.isIconVisible());
        JinySDK.showIcon(true);
        say("host", "JinySDK.showIcon(true) -> isIconVisible() = " + JinySDK.isIconVisible());

        // The wait is for the ANALYTICS_PARAMS POST that follows this call; its body is printed as
        // the server received it.
        JinySDK.setAnalyticsDetails(new AnalyticsDetails.Builder().setUserId("u-1").setCity("Pune").build());
        await(() -> !server.received(SdkServer.ANALYTICS_PARAMS).isEmpty());
        say("server", "POST " + SdkServer.ANALYTICS_PARAMS + " " + server.received(SdkServer.ANALYTICS_PARAMS).get(0).body);
        await(() -> !server.received(SdkServer.EXCEPTION).isEmpty());
        say("server", "POST " + SdkServer.EXCEPTION + " (error report) " + server.received(SdkServer.EXCEPTION).get(0).body);

        // The wait is for a second CONFIG request; index 1 is that new request, and its x-city
        // header shows the changed city.
        JinySDK.setParams(new Params.Builder().setCity("Delhi").build());
        await(() -> server.received(SdkServer.CONFIG).size() == 2);
        say("server", "GET " + SdkServer.CONFIG + " again after setParams: x-city="
                + server.received(SdkServer.CONFIG).get(1).headers.get("x-city"));
        // The count is only printed here; nothing checks it.
        say("server", server.received(SdkServer.ANALYTICS).size() + " analytics events received");
        server.stop();
    }
}
