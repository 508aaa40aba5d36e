package com.privavio.unity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * What the game and its device do around the plug-ins: reads the messages UnityPlayer delivered,
 * runs the main looper while it waits, sets the device's Wi-Fi, lays the voice model and feeds
 * the microphone.
 */
public final class UnityGame {
    private UnityGame() {
    }

    /** Texts delivered so far to objectMethod ("Object.Method"), oldest first. */
    public static List<String> received(String objectMethod) {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Messages are logged under the tag "Unity" as "Object.Method: text". For
            // "Camera.OnError: 2", substring(14 + 2) gives "2".
            if (item.msg.startsWith(objectMethod + ": ")) {
                texts.add(item.msg.substring(objectMethod.length() + 2));
            }
        }
        return texts;
    }

    /** Runs the main looper until objectMethod has been delivered; returns its latest text. */
    public static String await(String objectMethod) {
        // Any earlier delivery satisfies this at once, so a caller that wants a second delivery of
        // the same method must wait on received(...).size().
        waitFor(objectMethod, () -> !received(objectMethod).isEmpty());
        List<String> texts = received(objectMethod);
        return texts.get(texts.size() - 1);
    }

    /** Runs the main looper until condition holds, failing after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time. A condition that already holds returns before the
        // looper runs at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            runMainLooper(20);
        }
    }

    /** Runs the main looper for ms milliseconds. */
    public static void runMainLooper(long ms) {
        long end = System.currentTimeMillis() + ms;
        // do-while idles the looper at least once, even for ms 0. The sleep gives background
        // threads time to post to the main looper.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Puts the device on an enabled Wi-Fi network, as the Wi-Fi manager reports it. */
    public static void joinWifi(Context context, String quotedSsid, int rssi, int linkSpeed) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID carries its double quotes, as WifiInfo reports it. The tests expect
        // NativeHelper to strip them.
        shadowOf(info).setSSID(quotedSsid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setLinkSpeed(linkSpeed);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
    }

    /**
     * Lays what the game ships for lmDir into the synced assets folder: Debian's en-us acoustic
     * model and the command grammar and dictionary.
     */
    public static void layVoiceModel(Context context, String lmDir) throws IOException {
        Path target = new File(context.getExternalFilesDir(null), "sync/" + lmDir).toPath();
        Files.createDirectories(target);
        // The first folder is absolute, so Debian's pocketsphinx model must be installed on the
        // test machine. Without REPLACE, Files.copy throws if a file of that name is already in
        // target.
        for (Path folder : new Path[]{Paths.get("/usr/share/pocketsphinx/model/en-us/en-us"), Paths.get("src/main/assets/command")}) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, target.resolve(file.getFileName().toString()));
                }
            }
        }
    }

    /**
     * Feeds the microphone at 16 kHz in real time: the 16-bit mono samples of the WAV resource,
     * then silence. A null resource gives silence only.
     */
    public static void speak(String wavResource) throws IOException {
        short[] samples = new short[0];
        if (wavResource != null) {
            // Skips the 44-byte canonical WAV header and assumes no other chunks precede the
            // samples. A missing resource gives a null stream here.
            byte[] wav = UnityGame.class.getResourceAsStream(wavResource).readAllBytes();
            ByteBuffer data = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
            // An odd trailing byte is dropped. A 32,044-byte file gives 16,000 samples, one second
            // at 16 kHz.
            samples = new short[data.remaining() / 2];
            data.asShortBuffer().get(samples);
        }
        final short[] speech = samples;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    // There are 16 samples per millisecond at 16 kHz, so a read of 1,024 samples
                    // sleeps 64 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // position persists across reads. Once the speech is used up, every later read is
                // zeros.
                for (int i = 0; i < size; i++, position++) {
                    buffer[offset + i] = position < speech.length ? speech[position] : 0;
                }
                // The full size is always returned, so the microphone never reaches an end of
                // stream.
                return size;
            }
        });
    }
}
