/*
 * Tests AndroidBridge against a CameraStandIn started fresh for each test. setUp publishes its
 * port as camera.port, names "Camera" as the receiving object and blocks until Camera.OnConnected;
 * tearDown closes the client and then the camera. Tests drive the bridge's static calls and check
 * the messages read back with received and await, most of them JSON objects with "name" and
 * "args". Each test switches live view on for the frames or sound it needs and off again before
 * asserting or returning.
 */
package com.privavio.unity.jlvideoplugin;

import static com.privavio.unity.UnityGame.await;
import static com.privavio.unity.UnityGame.received;
import static com.privavio.unity.UnityGame.runMainLooper;
import static com.privavio.unity.UnityGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CameraStandIn;
import standin.MediaProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    /**
     * Each test gets an empty folder of its own, deleted after it, so photos, clips and previews
     * never carry over.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CameraStandIn camera;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        camera = new CameraStandIn(0);
        camera.start();
        System.setProperty("camera.port", String.valueOf(camera.getPort()));
        AndroidBridge.init("Camera");
        AndroidBridge.createClient();
        await("Camera.OnConnected");
    }

    @After
    public void tearDown() throws Exception {
        AndroidBridge.closeClient();
        camera.close();
    }

    @Test
    public void commandsAndStatusRequestsAreAnswered() throws Exception {
        AndroidBridge.sendCommand("0201", "1", new String[]{"1280", "720"});
        // The answer echoes the command: name "0201" and the two arguments as the JSON array
        // ["1280","720"].
        JSONObject answer = new JSONObject(await("Camera.OnReceive"));
        assertEquals("0201", answer.getString("name"));
        assertEquals("[\"1280\",\"720\"]", answer.getJSONArray("args").toString());

        AndroidBridge.requestStatus("0305", "1");
        // await would return at once with the first answer, which is already logged, so the count
        // is waited on and the second entry read.
        waitFor("status", () -> received("Camera.OnReceive").size() == 2);
        answer = new JSONObject(received("Camera.OnReceive").get(1));
        assertEquals("0305", answer.getString("name"));
        assertEquals("[\"1\"]", answer.getJSONArray("args").toString());
    }

    @Test
    public void liveViewShowsTheCameraFrames() {
        AndroidBridge.setRTPlayOn(true);
        waitFor("a frame", AndroidBridge::hasFrameUpdated);
        int texture = AndroidBridge.createTexture();
        AndroidBridge.setRTPlayOn(false);

        // These readings come after live view was switched off: the last frame's size stays, while
        // the queue reads 0 and createTexture returns 0.
        assertNotEquals(0, texture);
        assertEquals(320, AndroidBridge.getImageWidth());
        assertEquals(240, AndroidBridge.getImageHeight());
        assertTrue(AndroidBridge.getPackageCount() > 0);
        assertEquals(0, AndroidBridge.getRTDataCaches());
        assertEquals(0, AndroidBridge.createTexture());
    }

    @Test
    public void liveViewCanBeSwitchedOffAndOnAgain() {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.incrementAndGet());
        AndroidBridge.setRTPlayOn(false);
        AndroidBridge.setRTPlayOn(true);
        AndroidBridge.setRTPlayOn(false);
        AndroidBridge.setRTPlayOn(true);
        // The baseline is taken after 200 ms of running, and the wait then needs a further
        // AudioTrack write after the last switch-on.
        runMainLooper(200);
        int before = played.get();
        waitFor("sound after switching back on", () -> played.get() > before);
        AndroidBridge.setRTPlayOn(false);
    }

    @Test
    public void photoIsSavedFromTheNextFrame() throws Exception {
        File photo = new File(temp.getRoot(), "photo.jpg");
        AndroidBridge.setRTPlayOn(true);
        // The parent folder does not exist, so this request ends in Camera.OnTakePhotoFail once
        // the next frame is taken with createTexture.
        AndroidBridge.takePhoto(new File(temp.getRoot(), "missing/photo.jpg").getPath());
        waitFor("a frame", AndroidBridge::hasFrameUpdated);
        AndroidBridge.createTexture();
        await("Camera.OnTakePhotoFail");
        AndroidBridge.takePhoto(photo.getPath());
        waitFor("a frame", AndroidBridge::hasFrameUpdated);
        AndroidBridge.createTexture();
        AndroidBridge.setRTPlayOn(false);

        await("Camera.OnTakePhotoSuccess");
        // 320 is the frame width seen in live view; IS_PENDING 0 means the gallery row is
        // published rather than held back as pending.
        assertEquals(320, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        try (Cursor gallery = UnityPlayer.currentActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.IS_PENDING}, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{"photo.jpg"}, null)) {
            assertTrue(gallery.moveToFirst());
            assertEquals(0, gallery.getInt(0));
        }
    }

    @Test
    public void recordingIsSavedAsAviWithPreview() throws Exception {
        File folder = temp.getRoot();
        AndroidBridge.setRTPlayOn(true);
        AndroidBridge.startNoCardRecord(folder.getPath(), "clip.avi", 10, 320, 240, 0);
        await("Camera.OnRecordStart");
        waitFor("a second of video", () -> AndroidBridge.getRecordingTime() > 2f);
        AndroidBridge.stopNoCardRecord();
        AndroidBridge.setRTPlayOn(false);

        // Args 1 and 2 line up with OnRecordListener.onCompletion's isSuccess and isContinue: a
        // recording stopped by hand succeeds and is not a continuation.
        JSONArray completion = new JSONObject(await("Camera.OnRecordCompletion")).getJSONArray("args");
        assertEquals("True", completion.getString(1));
        assertEquals("False", completion.getString(2));
        File clip = new File(folder, "clip.avi");
        byte[] avi = Files.readAllBytes(clip.toPath());
        String text = new String(avi, StandardCharsets.ISO_8859_1);
        assertEquals("RIFF", text.substring(0, 4));
        assertEquals("AVI LIST", text.substring(8, 16));
        ByteBuffer header = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
        // A RIFF header's size field holds the file length minus the 8 bytes of the "RIFF" tag and
        // the field itself.
        assertEquals(avi.length - 8, header.getInt(4));
        // With the avih chunk at 24, right after "hdrl", offset 48 is its total-frames field, so
        // at least 10 frames were written.
        assertTrue(header.getInt(48) >= 10);
        // vids and auds are AVI stream types, 01wb tags audio chunks of stream 1 and idx1 is the
        // index, so both streams and an index were written.
        assertTrue(text.contains("vids") && text.contains("auds") && text.contains("01wb") && text.contains("idx1"));
        // The preview is a JPEG named after the clip with ".jpg" appended, in a preview subfolder.
        assertEquals(320, BitmapFactory.decodeFile(new File(folder, "preview/clip.avi.jpg").getPath()).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getAbsolutePath()));
    }

    @Test
    public void timedRecordingKeepsEverySegment() throws Exception {
        File folder = temp.getRoot();
        AndroidBridge.setRTPlayOn(true);
        // With 1 as the last argument, two completions arrive while recording; stopping adds a
        // third, and each segment is its own .avi file.
        AndroidBridge.startNoCardRecord(folder.getPath(), "clip.avi", 10, 320, 240, 1);
        waitFor("two segments", () -> received("Camera.OnRecordCompletion").size() == 2);
        AndroidBridge.stopNoCardRecord();
        AndroidBridge.setRTPlayOn(false);

        waitFor("the last segment", () -> received("Camera.OnRecordCompletion").size() == 3);
        assertEquals(3, folder.list((dir, name) -> name.endsWith(".avi")).length);
    }

    @Test
    public void recorderErrorReachesTheGame() throws Exception {
        AndroidBridge.setRTPlayOn(true);
        // A frame is waited for first so recording starts with frames flowing; the missing folder
        // then yields OnRecordError with code "1" and no OnRecordStart.
        waitFor("a frame", AndroidBridge::hasFrameUpdated);
        AndroidBridge.startNoCardRecord(new File(temp.getRoot(), "missing").getPath(), "clip.avi", 10, 320, 240, 0);
        assertEquals("1", new JSONObject(await("Camera.OnRecordError")).getJSONArray("args").getString(0));
        AndroidBridge.stopNoCardRecord();
        AndroidBridge.setRTPlayOn(false);
        assertTrue(received("Camera.OnRecordStart").isEmpty());
    }

    @Test
    public void bufferKeepsTheNewestFramesOnly() {
        // After more than six frames with a buffer size of 1, both caches hold 2 frames; the size
        // is set back to 2 once the readings are taken.
        AndroidBridge.setBufferSize(1);
        AndroidBridge.setRTPlayOn(true);
        int start = AndroidBridge.getPackageCount();
        waitFor("six frames", () -> AndroidBridge.getPackageCount() > start + 6);
        int queued = AndroidBridge.getRTDataCaches();
        int images = AndroidBridge.getImageCaches();
        AndroidBridge.setRTPlayOn(false);
        AndroidBridge.setBufferSize(2);

        assertEquals(2, queued);
        assertEquals(2, images);
    }

    @Test
    public void lostAndRefusedLinksReachTheGame() throws Exception {
        camera.close();
        // Losing the camera reports error "2", followed by OnConnectionBroken.
        assertEquals("2", await("Camera.OnError"));
        await("Camera.OnConnectionBroken");

        AndroidBridge.createClient();
        // Reconnecting with nothing listening reports error "1", and the 200 ms run shows no
        // second OnConnectionBroken.
        waitFor("a refusal", () -> received("Camera.OnError").size() == 2);
        assertEquals("1", received("Camera.OnError").get(1));
        runMainLooper(200);
        assertEquals(1, received("Camera.OnConnectionBroken").size());
    }
}
