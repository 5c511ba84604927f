package com.taldelor.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;

/**
 * This class holds miscellaneous crash report settings
 */
public final class CrashReportConfig implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static context is overwritten by every getInstance(Context) call, so the latest caller's
	 * context wins for both instances.
	 */
	private static Context context = null;

	private static CrashReportConfig instance = null;
	private static CrashReportConfig defaultInstance = null;

	private CrashReportConfig() {

	}

	private CrashReportConfig(Context context) {
		CrashReportConfig.context = context;
	}

	/**
	 * This instance shares only the static context; it is a separate object from the one returned
	 * by getInstance(Context).
	 */
	public static CrashReportConfig getInstance() {
		if (null == defaultInstance) {
			defaultInstance = new CrashReportConfig();
		}
		return defaultInstance;
	}

	public static CrashReportConfig getInstance(Context context) {
		if (null == instance) {
			instance = new CrashReportConfig(context);
		}
		CrashReportConfig.context = context;
		return instance;
	}

	public void uncaughtException(Thread t, Throwable e) {
	}

	public static File createCrashFile() {
		// The name has a 24-hour clock and second resolution, so two crashes in the same second
		// share a file name.
		File file = new File("/sdcard/taldelor/crash", "crash"
				+ DateFormat.format("yyyy-MM-dd HH-mm-ss",
						System.currentTimeMillis()) + ".txt");
		return file;
	}

	/**
	 * Returns the recipients to which the crash reports will be send.
	 */
	public String[] getReportRecipients() {
		return new String[] { "crash-reports@mail.example", "developer@mail.example" };
	}

	/**
	 * Registers this instance as a preference listener and enables crash
	 * reporting if "acra.enable" is set (enabled by default).
	 */
	public void registerPreferenceListener() {
		// Needs a context set through getInstance(Context) first, otherwise getPreferences and the
		// log line below fail.
		SharedPreferences prefs = getPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		boolean isEnabled = true;
		// A non-boolean stored under "acra.enable" would throw; catching keeps reporting enabled.
		try {
			isEnabled = prefs.getBoolean("acra.enable",
					isEnabledByDefault());
		} catch (Exception e) {
			// Keep the default if the stored value is not a boolean
		}

		if (isEnabled) {
			startReporting();
		} else {
			Log.d("ACRA", "ACRA is disabled for "
					+ context.getPackageName() + ".");
		}
	}

	/**
	 * Return the SharedPreferences used for the crash report settings.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns whether crash reporting is enabled by default.
	 */
	public boolean isEnabledByDefault() {
		return true;
	}

	/**
	 * The preference that is used to enable crash reporting has changed.
	 * Start or stop reporting depending on the new status.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if ("acra.enable".equals(key)) {
			boolean isEnabled = true;
			try {
				isEnabled = sharedPreferences.getBoolean(key,
						isEnabledByDefault());
			} catch (Exception e) {
				// Keep the default if the stored value is not a boolean
			}
			if (isEnabled) {
				startReporting();
			} else {
				// Disabling only restores the previous handler; nothing is reset in the reporter's
				// collected data.
				ErrorReporter.getInstance().restoreDefaultHandler();
			}
		}
	}

	/**
	 * Passes the recipients to the ErrorReporter and enables it.
	 */
	private void startReporting() {
		Log.d("ACRA", "ACRA is enabled for "
				+ context.getPackageName() + ",intializing...");
		ErrorReporter instance = ErrorReporter.getInstance();
		// setRecipients has an empty body, so the recipients have no effect on reporting.
		instance.setRecipients(getReportRecipients());
		instance.enable(context);
	}
}
