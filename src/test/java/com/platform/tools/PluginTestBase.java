package com.platform.tools;

import android.app.Activity;

import com.unity3d.player.Received;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;

/** Runs an activity as UnityPlayer.currentActivity, as Unity does before it makes a plug-in. */
public abstract class PluginTestBase {
    protected Activity activity;

    @Before
    public void startActivity() {
        // The message list is static and would carry messages over from the last test.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** The messages the plug-ins sent to PlatformAndroidTool's method, in order. */
    protected static List<String> sent(String method) {
        // Only messages addressed to ToolsPlugin.UNITY_OBJECT_NAME count.
        return Received.messages(ToolsPlugin.UNITY_OBJECT_NAME, method);
    }
}
