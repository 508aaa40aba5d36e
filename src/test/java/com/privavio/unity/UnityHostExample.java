/*
 * Plays one session through all three plug-ins in the order a game would use them: the camera link
 * through AndroidBridge, device services through NativeHelper, then speech through
 * PocketSphinxPlugin. Each plug-in call is followed by await or waitFor. These keep idling the
 * main looper until the matching message shows in the "Unity" log or the condition holds, and fail
 * the run after 20 seconds. The camera section closes its client and camera before NativeHelper is
 * used, and the clip exported later is the recording made here.
 */
package com.privavio.unity;

import static com.privavio.unity.UnityGame.await;
import static com.privavio.unity.UnityGame.runMainLooper;
import static com.privavio.unity.UnityGame.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.privavio.unity.jlvideoplugin.AndroidBridge;
import com.privavio.unity.nativehelper.NativeHelper;
import com.privavio.unity.pocketsphinx_plugin.PocketSphinxPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import standin.CameraStandIn;
import standin.MediaProviderStandIn;

/**
 * The start: does the game's part under Robolectric, calling each plug-in as a Unity script
 * would, with the camera stand-in as the device. Every message the game receives shows as a line
 * "I/Unity: Object.Method: text". The photo and the recording stay in target/example.
 * Run with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void play() throws Exception {
        // Only echoes log lines to standard output; received reads ShadowLog's stored entries, so
        // waiting works with or without it.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        // "media" is the MediaStore authority, so MediaStore reads and writes in this run are
        // answered by MediaProviderStandIn.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        File storage = new File("target/example").getAbsoluteFile();
        storage.mkdirs();

        // The camera: connect, a command, live view, a photo and a short recording.
        CameraStandIn camera = new CameraStandIn(0);
        camera.start();
        // The port is read after start and set as camera.port before AndroidBridge.init and
        // createClient run.
        System.setProperty("camera.port", String.valueOf(camera.getPort()));
        AndroidBridge.init("Camera");
        AndroidBridge.setHeartTime(5, 60);
        AndroidBridge.createClient();
        // Commands go out only after Camera.OnConnected has arrived, the same order
        // AndroidBridgeTest's setUp keeps.
        await("Camera.OnConnected");
        AndroidBridge.sendCommand("0201", "1", new String[]{"1280", "720"});
        await("Camera.OnReceive");
        AndroidBridge.setRTPlayOn(true);
        for (int i = 0; i < 3; i++) {
            waitFor("a frame", AndroidBridge::hasFrameUpdated);
            System.out.println("game: texture " + AndroidBridge.createTexture() + " shows a frame of "
                    + AndroidBridge.getImageWidth() + "x" + AndroidBridge.getImageHeight());
        }
        File photo = new File(storage, "photo.jpg");
        AndroidBridge.takePhoto(photo.getPath());
        // The photo request is followed by a frame wait and createTexture before success is
        // awaited, the sequence AndroidBridgeTest uses for photos.
        waitFor("a frame", AndroidBridge::hasFrameUpdated);
        AndroidBridge.createTexture();
        await("Camera.OnTakePhotoSuccess");
        AndroidBridge.startNoCardRecord(storage.getPath(), "clip.avi", 10, 320, 240, 0);
        await("Camera.OnRecordStart");
        waitFor("two seconds of video", () -> AndroidBridge.getRecordingTime() > 3f);
        AndroidBridge.stopNoCardRecord();
        await("Camera.OnRecordCompletion");
        AndroidBridge.setRTPlayOn(false);
        // The client is closed before the camera; closing the camera first, as
        // lostAndRefusedLinksReachTheGame does, makes the bridge send Camera.OnError "2" and
        // Camera.OnConnectionBroken.
        AndroidBridge.closeClient();
        camera.close();
        System.out.println("game: photo " + photo + ", recording " + new File(storage, "clip.avi"));

        // NativeHelper: Wi-Fi state, a network change, an export and a dialog.
        UnityGame.joinWifi(activity, "\"Cam-01\"", -48, 72);
        NativeHelper.registerCallback("Menu", "OnNative");
        // The SSID was set with its quotes, and getWifiSSID returns it without them, as
        // NativeHelperTest checks.
        System.out.println("game: Wi-Fi open " + NativeHelper.isWifiOpen() + ", SSID " + NativeHelper.getWifiSSID()
                + ", RSSI " + NativeHelper.getWifiRssi() + " dBm, " + NativeHelper.getWifiSpeed() + " Mbps, CPU "
                + NativeHelper.getMaxCpuFreq());
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        await("Menu.OnNative");
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        NativeHelper.exportFile(new File(storage, "clip.avi").getPath(), "clip.avi");
        File exported = new File(NativeHelper.getExportFolder(), "clip.avi");
        // The export completes after exportFile returns; it is done once the copy's length equals
        // the source's.
        waitFor("the export", () -> exported.length() == new File(storage, "clip.avi").length());
        System.out.println("game: exported to " + exported);
        NativeHelper.showDialog("Delete", "Delete this clip?", "Cancel", "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's message is delivered while the looper runs, so the looper is idled before
        // the callback is unregistered.
        runMainLooper(50);
        NativeHelper.unregisterCallback("Menu");

        // Voice: setup, then the player says "take photo".
        UnityGame.layVoiceModel(activity, "command");
        PocketSphinxPlugin voice = PocketSphinxPlugin.getInstance();
        voice.registerUnity("Voice");
        voice.runRecognizerSetup("command");
        await("Voice.OnSetup");
        // The microphone source is installed before startListening, so recording reads the WAV
        // from its first sample and then silence.
        UnityGame.speak("/take_photo.wav");
        voice.startListening();
        await("Voice.OnBeginningOfSpeech");
        // speak sleeps one millisecond per 16 samples, so these 2000 ms let roughly 32,000
        // samples, two seconds of audio, be read before stop.
        runMainLooper(2000);
        voice.stop();
        await("Voice.OnResult");
    }
}
