// Stand-in for the Unity engine's UnityPlayer: each message to the game is one log line.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String obj, String method, String msg) {
        // Only logged here, while Unity calls the method on the game object.
        Log.i("Unity", obj + "." + method + " " + msg);
    }
}
