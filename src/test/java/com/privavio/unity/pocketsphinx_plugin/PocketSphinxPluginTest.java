/*
 * Tests PocketSphinxPlugin with the command model laid into the synced files folder and setup
 * finished before each test. UnityGame.speak feeds the microphone, and the plugin's events arrive
 * as Voice messages.
 */
package com.privavio.unity.pocketsphinx_plugin;

import static com.privavio.unity.UnityGame.await;
import static com.privavio.unity.UnityGame.received;
import static com.privavio.unity.UnityGame.runMainLooper;
import static com.privavio.unity.UnityGame.speak;
import static com.privavio.unity.UnityGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privavio.unity.UnityGame;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PocketSphinxPluginTest {
    private PocketSphinxPlugin plugin;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        UnityGame.layVoiceModel(UnityPlayer.currentActivity, "command");
        plugin = PocketSphinxPlugin.getInstance();
        plugin.registerUnity("Voice");
        plugin.runRecognizerSetup("command");
        // Tests start only after this first OnSetup, which is why a second setup makes the count
        // two.
        await("Voice.OnSetup");
    }

    @Test
    public void spokenCommandIsRecognized() throws Exception {
        speak("/take_photo.wav");
        plugin.startListening();
        await("Voice.OnBeginningOfSpeech");
        // Two seconds of looper time let the WAV play out at real-time pace, followed by silence.
        runMainLooper(2000);
        plugin.stop();

        assertEquals("take photo", await("Voice.OnResult"));
        assertEquals(1, received("Voice.OnEndOfSpeech").size());
    }

    @Test
    public void silenceGivesNoResult() throws Exception {
        speak(null);
        plugin.startListening();
        runMainLooper(1000);
        plugin.stop();

        // Silence alone still ends with OnEndOfSpeech, but with neither OnBeginningOfSpeech nor a
        // result.
        await("Voice.OnEndOfSpeech");
        runMainLooper(200);
        assertTrue(received("Voice.OnBeginningOfSpeech").isEmpty());
        assertTrue(received("Voice.OnResult").isEmpty());
    }

    @Test
    public void cancelEndsWithoutResult() throws Exception {
        speak("/take_photo.wav");
        plugin.startListening();
        await("Voice.OnBeginningOfSpeech");
        // Cancelling after speech has begun gives no end-of-speech message and no result, even
        // after 2 seconds.
        plugin.cancel();

        runMainLooper(2000);
        assertTrue(received("Voice.OnEndOfSpeech").isEmpty());
        assertTrue(received("Voice.OnResult").isEmpty());
    }

    @Test
    public void decodingFailureReachesTheGameAsError() throws Exception {
        // "no-model" was never laid, yet setup still reports OnSetup; decoding then ends in
        // OnError with no result.
        plugin.runRecognizerSetup("no-model");
        waitFor("setup without a model", () -> received("Voice.OnSetup").size() == 2);
        speak("/take_photo.wav");
        plugin.startListening();
        runMainLooper(500);
        plugin.stop();

        await("Voice.OnError");
        assertTrue(received("Voice.OnResult").isEmpty());
    }
}
