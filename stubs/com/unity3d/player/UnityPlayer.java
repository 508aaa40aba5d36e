// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it holds the
// game's activity and, instead of calling into the game, logs each message it would deliver as
// one line under the tag "Unity": "<object>.<method>: <text>".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String text) {
        Log.i("Unity", obj + "." + method + ": " + text);
    }
}
