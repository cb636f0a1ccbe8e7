package example;

import android.app.Application;

import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * The host app under Robolectric, for the runners and the tests (robolectric.properties names it).
 * Frames are paused, 16 ms apart, and the waits move the clock on in steps ({@link Device#step}):
 * the SDK's waves ask for a frame after every frame, and each ActivityController call idles the
 * main looper, which with frames running at once would run them for ever.
 */
public class HostApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }
}
