/*
 * Receives the alarm broadcasts scheduled by NotificationPlugin and shows them as status-bar
 * notifications, but only while the app is not in the foreground. The extras carry the id, title,
 * content, icon name and package name. Tapping the notification opens that package's launch
 * activity. The numeric id is reused as the notification id, so a later alarm with the same id
 * replaces the earlier notification.
 */
package com.platform.tools;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.List;

/**
 * 通知接收器
 */
public class NotificationReceiver extends BroadcastReceiver {
	public static final String ACTION_SEND = "ebo.tank.tools.notification.ACTION_SEND";

	/**
	 * 判断app是否属于后台应用
	 */
	private boolean isAppIsInBackground(Context context) {
		// Starts as background and flips only on a positive match. Above KITKAT_WATCH it checks
		// whether any foreground-importance process lists this package. On older levels it checks
		// whether the top activity of the most recent task belongs to this package.
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for (RunningAppProcessInfo processInfo : runningProcesses) {
				if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for (String activeProcess : processInfo.pkgList) {
						if (activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}
		} else {
			List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if (componentInfo.getPackageName().equals(context.getPackageName())) {
				isInBackground = false;
			}
		}
		return isInBackground;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("PlatformAndroidTool", "NotificationReceiver");
		String action = intent.getAction();
		if (ACTION_SEND.equals(action)) {
			// 判断APP处于在前台，则不提示通知
			if (!isAppIsInBackground(context)) {
				Log.e("PlatformAndroidTool", "App Is InForeground !");
			} else {
				String id = intent.getStringExtra("id");
				String title = intent.getStringExtra("title");
				String content = intent.getStringExtra("content");
				String icon = intent.getStringExtra("icon");
				String packageName = intent.getStringExtra("package_name");
				Log.i("PlatformAndroidTool",
						"broadcast id:" + id + " title:" + title + " content:" + content + " icon:" + icon
								+ " packageName:" + packageName);
				NotificationManager mManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Needed to look up the small-icon drawable by name.
				Resources res = context.getResources();
				android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

				Intent start_intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addNextIntent(start_intent);

				// 设置点击通知后启动应用的pendingIntent
				PendingIntent resultPending = PendingIntent.getActivity(context, 0, start_intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(resultPending)
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(content);
				if (null != content && content.length() > 0) {
					mBuilder.setTicker(content);
				}
				// A named icon is resolved among this app's drawables, falling back to
				// ic_launcher. getIdentifier returns 0 when no drawable has that name.
				if (null != icon && icon.length() > 0) {
					mBuilder.setSmallIcon(res.getIdentifier(icon, "drawable", context.getPackageName()));
				} else {
					mBuilder.setSmallIcon(res.getIdentifier("ic_launcher", "drawable", context.getPackageName()));
				}
				// -1 equals DEFAULT_ALL, turning on the default sound, vibration and lights.
				mBuilder.setDefaults(-1);
				mBuilder.setWhen(System.currentTimeMillis());
				Notification notification = mBuilder.build();
				
				// The id must parse as an int. It matches the request code used when scheduling,
				// so cancelNotificaction can remove this notification.
				mManager.notify(Integer.parseInt(id), notification);
			}
		}
	}
}
