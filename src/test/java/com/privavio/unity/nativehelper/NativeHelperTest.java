/*
 * Tests NativeHelper's static API under Robolectric, clearing its instance field by reflection
 * before each test. Wi-Fi state is arranged and inspected through the shadow of the activity's
 * WifiManager. Broadcasts, dialog clicks and exports take effect later, on the main looper or
 * after the call returns, so they are checked only after runMainLooper or waitFor. Messages to
 * Unity objects are JSON with "name" and "args".
 */
package com.privavio.unity.nativehelper;

import static com.privavio.unity.UnityGame.received;
import static com.privavio.unity.UnityGame.runMainLooper;
import static com.privavio.unity.UnityGame.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.privavio.unity.UnityGame;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.MediaProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {
    private Activity activity;
    private WifiManager wifi;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // each test is a new run of the game, with a new activity
        ReflectionHelpers.setStaticField(NativeHelper.class, "instance", null);
    }

    @Test
    public void wifiStateComesFromTheWifiManager() {
        UnityGame.joinWifi(activity, "\"Cam-01\"", -48, 72);

        // joinWifi set "\"Cam-01\"" with quotes; getWifiSSID gives Cam-01 without them, and RSSI
        // and link speed come back unchanged.
        assertEquals("Cam-01", NativeHelper.getWifiSSID());
        assertEquals(-48, NativeHelper.getWifiRssi());
        assertEquals(72, NativeHelper.getWifiSpeed());
        assertTrue(NativeHelper.isWifiOpen());
        // isWifiOpen turns false once the state is ENABLING rather than ENABLED.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        assertFalse(NativeHelper.isWifiOpen());
    }

    @Test
    public void networkChangesReachEveryRegisteredCallback() throws Exception {
        NativeHelper.registerCallback("Menu", "OnNative");
        NativeHelper.registerCallback("Camera", "OnNative");
        NativeHelper.getInstance();
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Each broadcast is delivered while the looper runs, so it is handled before the next
        // unregister.
        runMainLooper(50);
        NativeHelper.unregisterCallback("Menu");
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        runMainLooper(50);
        NativeHelper.unregisterCallback("Camera");
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        runMainLooper(50);

        // The first broadcast reached both objects, the second only Camera and the third neither:
        // 1 for Menu, 2 for Camera.
        assertEquals(1, received("Menu.OnNative").size());
        assertEquals(2, received("Camera.OnNative").size());
        // NETWORK_STATE_CHANGED_ACTION is reported under the name "network_state_changed".
        assertEquals("network_state_changed", new JSONObject(received("Camera.OnNative").get(0)).getString("name"));
    }

    @Test
    public void wifiControlConfiguresAndSwitchesNetworks() {
        NativeHelper.connectSSID("Open", "", false);
        NativeHelper.connectSSID("Old", "12345", true);
        NativeHelper.connectSSID("Home", "secret99", false);

        // Networks are listed in the order connectSSID added them.
        WifiConfiguration open = wifi.getConfiguredNetworks().get(0);
        WifiConfiguration wep = wifi.getConfiguredNetworks().get(1);
        WifiConfiguration wpa = wifi.getConfiguredNetworks().get(2);
        assertEquals("\"Open\"", open.SSID);
        // An empty password gives an open network with key management NONE.
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // True as the third argument picks WEP: the key goes quoted into slot 0 and WEP40 is
        // allowed, which fits a 5-character key (40 bits).
        assertEquals("\"12345\"", wep.wepKeys[0]);
        assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));
        // Otherwise the password becomes a quoted WPA pre-shared key.
        assertEquals("\"secret99\"", wpa.preSharedKey);
        // getLastEnabledNetwork holds the network id and the disable-others flag, so the last
        // connectSSID enabled Home with the others disabled.
        assertEquals(wpa.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);

        NativeHelper.openWifiSetting();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exportCopiesIntoTheAppsDcimFolderOneAtATime() throws Exception {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        File source = File.createTempFile("clip", ".avi");
        // 4 << 20 is 4,194,304 bytes, filled from seed 7 so each run writes the same content.
        byte[] bytes = new byte[4 << 20];
        new Random(7).nextBytes(bytes);
        Files.write(source.toPath(), bytes);
        File folder = NativeHelper.getExportFolder();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder.getParentFile());

        NativeHelper.exportFile(source.getPath(), "first.avi");
        NativeHelper.exportFile(source.getPath(), "second.avi");
        File first = new File(folder, "first.avi");
        waitFor("the export", () -> first.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(first.toPath()));
        // At the moment first.avi reaches full length, second.avi, requested right after it, has
        // not been created.
        assertFalse(new File(folder, "second.avi").exists());

        NativeHelper.exportFile(new File(source.getParent(), "missing.avi").getPath(), "failed.avi");
        // A missing source still leaves failed.avi behind; the next export is requested only after
        // a further 300 ms.
        waitFor("the failed export", () -> new File(folder, "failed.avi").exists());
        runMainLooper(300);
        NativeHelper.exportFile(source.getPath(), "after.avi");
        File after = new File(folder, "after.avi");
        // The later export completes in full, so a failed export does not stop the next one.
        waitFor("the export after a failure", () -> after.length() == bytes.length);
    }

    @Test
    public void dialogButtonsReportTheirIndex() throws Exception {
        NativeHelper.registerCallback("Menu", "OnNative");
        NativeHelper.showDialog("Delete", "Delete this clip?", "Cancel", "Delete");
        // NEGATIVE is "Cancel" and POSITIVE is "Delete"; they report index 0 and 1 under
        // dialog_click_index.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        NativeHelper.showDialog("Delete", "Delete this clip?", "Cancel", "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runMainLooper(50);
        NativeHelper.unregisterCallback("Menu");

        JSONObject cancel = new JSONObject(received("Menu.OnNative").get(0));
        assertEquals("dialog_click_index", cancel.getString("name"));
        assertEquals("0", cancel.getJSONArray("args").getString(0));
        assertEquals("1", new JSONObject(received("Menu.OnNative").get(1)).getJSONArray("args").getString(0));
    }

    @Test
    public void videoThumbnailIsFoundByThePathOfItsVideo() {
        // Only this test registers the media provider, so MediaStore inserts here go to
        // MediaProviderStandIn.
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        ContentResolver resolver = activity.getContentResolver();
        ContentValues video = new ContentValues();
        video.put(MediaStore.Video.Media.DATA, "/sdcard/DCIM/clip.avi");
        Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        ContentValues thumbnail = new ContentValues();
        // The thumbnail row points at the video through its id, the last segment of the URI
        // returned by the video insert.
        thumbnail.put(MediaStore.Video.Thumbnails.VIDEO_ID, videoUri.getLastPathSegment());
        thumbnail.put(MediaStore.Video.Thumbnails.DATA, "/sdcard/DCIM/.thumbnails/clip.jpg");
        resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbnail);

        // Lookup goes by the video's DATA path; a path with no video row gives null.
        assertEquals("/sdcard/DCIM/.thumbnails/clip.jpg", NativeHelper.getVideoThumbnail("/sdcard/DCIM/clip.avi"));
        assertNull(NativeHelper.getVideoThumbnail("/sdcard/DCIM/other.avi"));

        NativeHelper.scanMediaFile("/sdcard/DCIM/clip.avi");
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/DCIM/clip.avi", scan.getDataString());
    }

    @Test
    public void maxCpuFreqIsUnavailableWithoutSystemCat() {
        // Under Robolectric the frequency cannot be read, and "N/A" is what comes back.
        assertEquals("N/A", NativeHelper.getMaxCpuFreq());
    }
}
