// Stand-in for the Unity engine's UnityPlayer: Unity is not here. It holds the current activity and
// logs each message a script would receive, keeping them in order so a run can read them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, in order, as {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Unlike Unity, no script receives this message; it is only logged and kept in messages.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, message});
        }
    }
}
