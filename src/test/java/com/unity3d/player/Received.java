package com.unity3d.player;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What Unity would have received, read from the stand-in's UnityPlayer.messages. */
public class Received {
    /** The messages sent to the game object's method, in order. */
    public static List<String> messages(String gameObject, String method) {
        List<String> result = new ArrayList<String>();
        // The list stays locked while it is copied, so an append made under the same lock cannot
        // interleave.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (gameObject.equals(m[0]) && method.equals(m[1])) {
                    result.add(m[2]);
                }
            }
        }
        return result;
    }

    /** Runs idle until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition, Runnable idle) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // The time is checked before each idle, so a condition that already holds never
                // times out.
                assertTrue("timed out", System.currentTimeMillis() < end);
                idle.run();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // A failed assertion is an Error, not an Exception, so it passes through unwrapped.
            throw new RuntimeException(e);
        }
    }
}
