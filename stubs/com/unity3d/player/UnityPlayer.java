package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the game engine's player class (the engine is not part of this build). It holds
 * the engine's current activity and, for UnitySendMessage, writes what the game would receive to
 * the Android log under the tag "Unity".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i("Unity", gameObject + " " + method + " " + value);
    }
}
