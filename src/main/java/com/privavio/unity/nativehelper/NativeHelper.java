/*
 * Connects a Unity scene to Android services through static methods. It covers Wi-Fi status,
 * joining and leaving networks, a Wi-Fi settings shortcut, native dialogs, copying a file into a
 * folder under the public DCIM directory, video thumbnail lookup and media scanning, and reading
 * the maximum CPU frequency. Events go back to Unity as JSON strings: getJsonString builds them
 * and dispatchMessage delivers them to every object/method pair added with registerCallback. The
 * Wi-Fi broadcast receiver is registered only when getInstance first builds the singleton, which
 * also happens through getWifiSSID, isWifiOpen, getWifiRssi or getWifiSpeed.
 * UnityPlayer.currentActivity must already be set before any method runs.
 */
package com.privavio.unity.nativehelper;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeHelper {
    public static final String TAG = NativeHelper.class.getSimpleName();
    /**
     * Value of the "name" field sent when a Wi-Fi or network state broadcast arrives; its "args"
     * array is empty.
     */
    public static final String NETWORK_STATE_CHANGED = "network_state_changed";

    private static NativeHelper instance;

    /**
     * The list is static, so registrations do not depend on the singleton existing. Each
     * dispatched message goes to every entry in insertion order, once per registration, so adding
     * the same pair twice delivers the message twice.
     */
    private static List<Callback> mCallbacks = new ArrayList<>();

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added to the filter in the constructor trigger a message; any
            // other action is ignored.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // This produces a pretty-printed object with name "network_state_changed" and an
                // empty args array.
                String jsonMessage = getJsonString(NETWORK_STATE_CHANGED);
                dispatchMessage(jsonMessage);
            }
        }
    };
    WifiManager mWifiManager;

    /**
     * Runs only through getInstance. It takes the WifiManager from the current activity and
     * registers the receiver against that activity.
     */
    public NativeHelper() {
        mWifiManager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        UnityPlayer.currentActivity.registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * Builds the single instance lazily on the first call, and that first call also starts
     * network-change messages.
     */
    public static NativeHelper getInstance() {
        if (instance == null) {
            instance = new NativeHelper();
        }
        return instance;
    }

    public static String getWifiSSID() {
        // getSSID wraps a readable SSID in double quotes, and replace strips every quote
        // character; for example "\"HomeNet\"" becomes HomeNet.
        return getInstance().mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    public static boolean isWifiOpen() {
        // Only WIFI_STATE_ENABLED counts as open; the enabling, disabling, disabled and unknown
        // states all return false.
        return getInstance().mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    public static void openWifiSetting() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Nothing checks for duplicates, and the method name is stored as given for UnitySendMessage
     * to call.
     */
    public static void registerCallback(String objName, String methodName) {
        Callback cb = new Callback();
        cb.objName = objName;
        cb.methodName = methodName;
        mCallbacks.add(cb);
    }

    /**
     * Removes every entry with a matching objName, whatever its method name. Walking backwards
     * keeps the remaining indices valid after each remove(i).
     */
    public static void unregisterCallback(String objName) {
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            if (mCallbacks.get(i).objName.equals(objName)) {
                mCallbacks.remove(i);
            }
        }
    }

    static class Callback {
        public String methodName;
        public String objName;
    }

    /**
     * Resolves DCIM/<application label>, with "(unknown)" as the folder name if the package lookup
     * fails. mkdir creates only the last level, and the File is returned whether or not creation
     * succeeded.
     */
    public static File getExportFolder() {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        String name = UnityPlayer.currentActivity.getPackageName();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(name, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        File DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File folder = new File(DCIM, applicationName);
        if (!folder.exists()) {
            folder.mkdir();
        }

        return folder;
    }

    /**
     * Copies the file at path into the export folder under name on a new thread. The method
     * returns at once and sends no completion message, and a call made while a copy is running is
     * only logged and dropped.
     */
    public static void exportFile(final String path, final String name) {

        if (mExporting) {
            Log.e(TAG, "正在到处中...");
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final File folder = getExportFolder();
                    final File file = new File(folder, name);
                    final File source = new File(path);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        FileInputStream input = new FileInputStream(source);
                        // Copies in 1024-byte chunks until read returns -1. Each write uses len,
                        // so a short final chunk such as 300 bytes writes exactly 300 bytes.
                        byte[] b = new byte[1024];
                        int len = 0;
                        do {
                            len = input.read(b, 0, b.length);
                            if (len == -1) break;
                            out.write(b, 0, len);
                        } while (true);
                        out.flush();
                        out.close();
                        input.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The flag is cleared however the copy ends.
                        mExporting = false;
                    }
                }
            });
            // The flag is set before the thread starts, so a call arriving after this point is
            // rejected; the finally block inside the thread clears it.
            mExporting = true;
            thread.start();
        }


    }

    /**
     * Static flag shared between exportFile and its worker thread.
     */
    private static boolean mExporting = false;

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static final String DIALOG_CLICK_INDEX = "dialog_click_index";

    /**
     * The dialog is built on the UI thread. setCancelable(false) means back and outside touches do
     * not close it. A null label leaves out that button, "cancel" sends dialog_click_index with
     * arg "0", and "other" sends it with arg "1".
     */
    public static void showDialog(final String title, final String message, final String cancel, final String other) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                if (cancel != null) {
                    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String jsonMessage = getJsonString(DIALOG_CLICK_INDEX, "0");
                            dispatchMessage(jsonMessage);
                            dialog.dismiss();
                        }
                    });
                }
                if (other != null) {
                    builder.setPositiveButton(other, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String jsonMessage = getJsonString(DIALOG_CLICK_INDEX, "1");
                            dispatchMessage(jsonMessage);
                            dialog.dismiss();
                        }
                    });
                }

                builder.create().show();
            }
        });
    }

    /**
     * Runs cat on cpu0's cpuinfo_max_freq and returns its output trimmed, which the kernel reports
     * in kHz. An IOException yields "N/A".
     */
    public static String getMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            while (in.read(buffer) != -1) {
                result = result + new String(buffer);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    /**
     * Uses two MediaStore queries: the first finds the video row whose DATA equals path exactly to
     * get its _id, and the second finds a thumbnail row with that VIDEO_ID. It returns the first
     * thumbnail's file path, or null if either query finds nothing; no thumbnail is generated
     * here.
     */
    public static String getVideoThumbnail(final String path) {
        Log.d(TAG, "query thumbnail " + path);
        String[] VIDEO_COLUMNS = new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA};

        Cursor videoCursor = UnityPlayer.currentActivity.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_COLUMNS,
                MediaStore.Video.VideoColumns.DATA + "=?",
                new String[]{path},
                null
        );
        if (videoCursor != null && videoCursor.getCount() > 0) {
            videoCursor.moveToFirst();
            long _id = videoCursor.getLong(videoCursor.getColumnIndex(VIDEO_COLUMNS[0]));
            final String[] THUMB_COLUMNS = new String[]{
                    MediaStore.Video.Thumbnails.DATA,
                    MediaStore.Video.Thumbnails.VIDEO_ID
            };
            Log.d(TAG, "video id: " + _id);
            Cursor thumbCursor = UnityPlayer.currentActivity.getContentResolver().query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    THUMB_COLUMNS,
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                    new String[]{_id + ""},
                    null);

            if (thumbCursor != null && thumbCursor.getCount() > 0) {
                thumbCursor.moveToFirst();
                String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                Log.d(TAG, "thumbnail path success: " + thumbPath);
                return thumbPath;
            }
        }

        Log.e(TAG, "no thumbnail for " + path);
        return null;
    }

    /**
     * Asks the media scanner to index the file so it appears in the gallery. The path is passed
     * as a file Uri, the form the scanner reads.
     */
    public static void scanMediaFile(final String path) {
        Log.d(TAG, "scan file " + path);
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * Adds a new network configuration and switches to it. Once it is added, any existing
     * connection is dropped first.
     */
    public static void connectSSID(String SSID, String password, boolean isWep) {
        Log.d(TAG, "连接Wiif: " + SSID + " isWEP:" + isWep);
        final WifiConfiguration conf = new WifiConfiguration();


        // WifiConfiguration expects an ASCII SSID in double quotes, so MyNet is stored as
        // "\"MyNet\"".
        conf.SSID = "\"" + SSID + "\"";
        // A null or empty password configures an open network with no key management.
        if (password == null || password.length() == 0) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (isWep) {
            // The WEP key is quoted so it is read as ASCII text, placed in slot 0 and used as the
            // transmit key, with the WEP40 group cipher allowed.
            conf.wepKeys[0] = "\"" + password + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else {
            // Any other password becomes a quoted WPA passphrase.
            conf.preSharedKey = "\"" + password + "\"";
        }

        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns -1 on failure, and then the current connection is kept.
        int netID = wifiManager.addNetwork(conf);
        if (netID == -1) {
            return;
        }
        // enableNetwork with true disables the other configured networks, and reconnect then
        // associates with the new one.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netID, true);
        wifiManager.reconnect();
    }

    /**
     * Drops only the current association; Wi-Fi stays on and saved networks are kept.
     */
    public static void disConnectWifi() {

        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
        wifiManager.disconnect();
        Log.d(TAG, "断开WiFi");
    }

    /**
     * Returns the signal strength of the current connection in dBm.
     */
    public static int getWifiRssi() {
        WifiManager wifiManager = getInstance().mWifiManager;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getRssi();
    }

    /**
     * Returns the link speed in Mbps.
     */
    public static int getWifiSpeed() {
        WifiManager wifiManager = getInstance().mWifiManager;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getLinkSpeed();
    }


    /**
     * Builds an object of the form {"name": msgName, "args": [...]} and formats it with 4-space
     * indentation. For example, ("dialog_click_index", "1") gives args ["1"], and no extra
     * arguments give []. On a JSONException it returns "".
     */
    private static String getJsonString(String msgName, String... args) {
        JSONObject obj = new JSONObject();
        String jsonString = "";
        try {
            obj.put("name", msgName);
            JSONArray jsonArray = new JSONArray();
            for (String arg : args) {
                jsonArray.put(arg);
            }
            obj.put("args", jsonArray);
            jsonString = obj.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * The same string goes to every registered pair, and with no registrations it is dropped.
     * Callers are the broadcast receiver and the dialog button handlers.
     */
    private static void dispatchMessage(String message) {
        for (Callback cb : mCallbacks) {
            UnityPlayer.UnitySendMessage(cb.objName, cb.methodName, message);
        }
    }

}
