package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/** What Unity would have received, read from the stand-in's UnityPlayer.messages. */
public class Received {
    /** The messages sent to the game object's method, in order. */
    public static List<String> messages(String gameObject, String method) {
        List<String> result = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (gameObject.equals(m[0]) && method.equals(m[1])) {
                    result.add(m[2]);
                }
            }
        }
        return result;
    }
}
