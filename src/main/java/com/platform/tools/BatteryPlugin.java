/*
 * Reports battery charge to Unity as a whole percentage. register() subscribes one receiver to
 * battery-change broadcasts on the Unity activity context, each broadcast is turned into a
 * percentage string for onBatteryChange, and unregister() detaches that same receiver instance.
 */
package com.platform.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 电量查询插件
 */
public class BatteryPlugin extends ToolsPlugin {
    public static final String UNITY_METHOD_NAME = "onBatteryChange";

    // Battery information
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                // Multiplying before dividing keeps integer precision: level 45 on scale 50 gives
                // 4500 / 50 = 90, sent as "90".
                int battery = level * 100 / scale;
                Log.i("PlatformAndroidTool", "电池电量为 " + battery + "%");
                sendUnityMessage(UNITY_METHOD_NAME, String.valueOf(battery));
            }
        }
    };

    public void register() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mBatInfoReceiver, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(mBatInfoReceiver);
    }

}
