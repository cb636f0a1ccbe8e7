/*
 * Checks that with tts_options enabled in the config, stage texts are spoken by the platform
 * text-to-speech engine instead of played from downloaded files. The config is the stage config
 * with tts_options spliced in after pointer_delay. The test makes en-US available, waits for the
 * engine to be created and reports a successful init itself. It then expects both stage texts
 * spoken in order and no sound file fetched.
 */
package com.teldalor.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.teldalor.android.Configs;
import com.teldalor.android.Host;
import com.teldalor.android.JinySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

import standin.SdkServer;

/** With tts_options enabled for the locale, the stages' texts are spoken instead of downloaded and played. */
@RunWith(RobolectricTestRunner.class)
public class AudioTtsTest {

    @Test
    public void ttsSpeaksTheStageTextsAndEachUtteranceEndCompletesItsSequenceStage() throws Exception {
        // The replace only takes effect if audio-stage.json holds pointer_delay written exactly
        // like this; otherwise the config stays without tts_options.
        String config = Configs.read("src/test/resources/configs/audio-stage.json").replace("\"pointer_delay\":\"500\"",
                "\"pointer_delay\":\"500\",\"tts_options\":{\"enabled\":true,\"languages\":{\"en\":\"en\"},\"region\":\"US\"}");
        SdkServer server = Host.serverWithSounds(java.util.Map.of("en", Configs.read("src/test/resources/configs/audio-sounds-en.json")), config,
                "help.mp3", "tap.mp3", "welcome.mp3");
        Activity activity = Robolectric.buildActivity(Host.LoginActivity.class).setup().get();
        // This is registered before init so the engine can report US English (languages en, region
        // US) as available.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US"));
        Host.installRouter(activity.getApplication(), server);
        JinySDK.withBuilder(activity, Host.KEY).setIsTest(true).init();

        // the host's engine: it reports ready
        assertTrue(Host.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 10000));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speaking is expected only after this SUCCESS callback, which the test delivers on the
        // engine's behalf.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // A second text means the first utterance's end completed its SEQUENCE stage and the next
        // stage spoke.
        assertTrue(Host.await(() -> tts.getSpokenTextList().size() > 1, 10000));
        assertEquals(Arrays.asList("Tap log in", "Welcome back"), tts.getSpokenTextList());
        assertTrue(server.received("/files/tap.mp3").isEmpty()); // a sound with text is not downloaded
        server.stop();
    }
}
