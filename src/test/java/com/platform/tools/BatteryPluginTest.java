/*
 * Checks that BatteryPlugin sends Unity the battery percent taken from the sticky
 * ACTION_BATTERY_CHANGED broadcast, and that it sends nothing after unregister.
 */
package com.platform.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BatteryPluginTest extends PluginTestBase {

    private void batteryChanged(int level, int scale) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra("level", level);
        intent.putExtra("scale", scale);
        // The broadcast is sticky, so a receiver registered afterwards still gets the last value
        // when it registers.
        activity.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsThePercentUntilUnregistered() {
        batteryChanged(45, 50);
        BatteryPlugin plugin = new BatteryPlugin();
        plugin.register();
        shadowOf(Looper.getMainLooper()).idle();
        // Level 45 of scale 50 gives 45*100/50 = 90, sent as the string "90".
        assertEquals(Arrays.asList("90"), sent(BatteryPlugin.UNITY_METHOD_NAME));

        plugin.unregister();
        batteryChanged(10, 50);
        // The 10/50 change (20%) comes after unregister, so the list still holds only 90.
        assertEquals(Arrays.asList("90"), sent(BatteryPlugin.UNITY_METHOD_NAME));
    }
}
