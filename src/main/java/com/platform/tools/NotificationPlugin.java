/*
 * Schedules and cancels repeating local notifications on behalf of Unity. addNotificaction packs
 * the text and icon into a broadcast intent for NotificationReceiver and arms a repeating
 * wall-clock alarm for it. cancelNotificaction rebuilds a matching PendingIntent from the same
 * numeric id, cancels the alarm, and removes any notification already shown under that id.
 */
package com.platform.tools;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

/**
 * 通知推送插件
 */
public class NotificationPlugin extends ToolsPlugin {

	/**
	 * 填加通知推送
	 * 
	 * @param id	通知ID
	 * @param delay	延迟时间
	 * @param interval	间隔时间
	 * @param title	标题
	 * @param content	内容
	 * @param icon	图标
	 */
	public void addNotificaction(String id, String delay, String interval, String title, String content, String icon) {
		Log.i("PlatformAndroidTool", "The notification id:" + id + " title:" + title + "  content:" + content);
		// Icon may be empty, but id, delay, interval, title and content must all be non-empty;
		// otherwise only an error is logged and nothing is scheduled.
		if (TextUtils.isEmpty(id)) {
			Log.e("PlatformAndroidTool", "The notification id is null");
		} else if (TextUtils.isEmpty(delay) || TextUtils.isEmpty(interval) || TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
			Log.e("PlatformAndroidTool", "The notification params is null");
		} else {
			Intent intent = new Intent(NotificationReceiver.ACTION_SEND);
			intent.putExtra("id", id);
			intent.putExtra("title", title);
			intent.putExtra("content", content);
			intent.putExtra("icon", icon);
			intent.putExtra("package_name", mContext.getPackageName());

			// The id must parse as an int, or a NumberFormatException is thrown. It serves as the
			// PendingIntent request code here and as the notification id in the receiver, so
			// alarms with different ids coexist.
			int notification_id = Integer.parseInt(id);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first means re-adding an id with new timing replaces the old schedule
			// rather than leaving it running.
			alarmManager.cancel(pendingIntent);
			// Delay and interval are milliseconds: delay "60000" with interval "86400000" first
			// fires one minute from now, then daily, waking the device.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + Long.parseLong(delay),
					Long.parseLong(interval),
					pendingIntent);
		}
	}

	/**
	 * 取消通知推送
	 */
	public void cancelNotificaction(String id) {
		Intent intent = new Intent(NotificationReceiver.ACTION_SEND);
		int notification_id = Integer.parseInt(id);
		// Extras are ignored when PendingIntents are matched. An intent with only the action and
		// the same request code therefore finds the alarm set by addNotificaction.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notification_id);

	}

}
