/*
 * Checks that NotificationPlugin schedules a repeating RTC_WAKEUP alarm per notification id, that
 * the alarm posts the notification only when the app is not in the foreground, and that cancel
 * removes both the alarm and the notification. appImportance sets the running-process list with
 * the app's importance. fire sends the alarm's PendingIntent and idles the looper so the receiver
 * runs.
 */
package com.platform.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.u8.mhsg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest extends PluginTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void appImportance(int importance) {
        // A single process entry for the app's own package; its importance decides between
        // foreground and background.
        RunningAppProcessInfo info = new RunningAppProcessInfo(activity.getPackageName(), 1, new String[]{activity.getPackageName()});
        info.importance = importance;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsTheNotificationInTheBackgroundUntilCancelled() throws Exception {
        NotificationPlugin plugin = new NotificationPlugin();
        long before = System.currentTimeMillis();
        // Id 7, first trigger 60000 ms from now, repeat every 3600000 ms, then title and text; the
        // last argument is left empty.
        plugin.addNotificaction("7", "60000", "3600000", "体力已满", "快回来", "");

        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(3600000L, alarm.interval);
        // The trigger must fall between before+60000 and now+60000, because the clock is read
        // somewhere between those two moments.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        appImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        fire(alarm);
        // In the foreground the alarm fires but posts nothing under id 7.
        assertNull(shadowOf(notifications()).getNotification(7));

        appImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        fire(alarm);
        Notification posted = shadowOf(notifications()).getNotification(7);
        assertNotNull(posted);
        assertEquals("体力已满", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快回来", posted.extras.getString(Notification.EXTRA_TEXT));
        // The posted notification uses the launcher icon as its small icon.
        assertEquals(R.drawable.ic_launcher, posted.getSmallIcon().getResId());

        // cancelNotificaction takes the same id string and removes both the alarm and the posted
        // notification.
        plugin.cancelNotificaction("7");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications()).getNotification(7));
    }

    @Test
    public void emptyIdOrParameterSchedulesNothing() {
        NotificationPlugin plugin = new NotificationPlugin();
        // An empty id, an empty third argument, or empty content each schedules nothing.
        plugin.addNotificaction("", "1000", "1000", "t", "c", "");
        plugin.addNotificaction("8", "1000", "", "t", "c", "");
        plugin.addNotificaction("8", "1000", "1000", "t", "", "");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
