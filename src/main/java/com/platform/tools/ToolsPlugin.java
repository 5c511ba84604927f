/*
 * Base class for the Unity tool plugins. Each instance captures Unity's current activity as its
 * context at construction. Subclasses report results through sendUnityMessage, which calls the
 * named method on the PlatformAndroidTool Unity object with a single string argument.
 */
package com.platform.tools;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * 工具插件基类
 */
public abstract class ToolsPlugin {

    /**
     * Unity通讯
     */
    public static final String UNITY_OBJECT_NAME = "PlatformAndroidTool";

    /**
     * 应用上下文
     */
    protected Context mContext;

    protected ToolsPlugin() {
        mContext = UnityPlayer.currentActivity;
    }

    protected void sendUnityMessage(String method, String param) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, method, param);
    }

}
