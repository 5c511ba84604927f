/*
 * Installs itself as the process-wide default uncaught exception handler, then turns a crash into
 * a report file and ends the process. enable must run before any crash, because it captures the
 * previous handler and the Context that handleReport later reads. On a crash, uncaughtException
 * first calls the CrashReportConfig hook. handleReport then fills the shared properties with
 * package and device data plus customData, and renders the throwable chain into stackTrace.
 * writeReportFile saves both to the file named by CrashReportConfig.createCrashFile, and that same
 * path is then handed to logcat. restoreDefaultHandler puts back the handler that enable captured.
 */
package com.taldelor.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	/**
	 * The static singleton instance of ErrorReporter.
	 */
	private static ErrorReporter _instance;

	/**
	 * The singleton is created lazily on the first call, and that same instance is returned
	 * afterwards.
	 */
	public static ErrorReporter getInstance() {
		if (null == _instance) {
			_instance = new ErrorReporter();
		}
		return _instance;
	}

	/**
	 * Measures free space on the data partition in bytes, not RAM. Both factors are longs, so
	 * 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000 without int overflow.
	 */
	public static long getAvailableMemory() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * Holds the trace rendered by handleReport until writeReportFile appends it as raw text after
	 * the properties block.
	 */
	private String stackTrace;

	/**
	 * Data written to the report file
	 */
	private final Properties properties = new Properties();

	/**
	 * Custom key/value data included in the report
	 */
	Map<String, String> customData = new HashMap<String, String>();

	/**
	 * The default {@link Thread.UncaughtExceptionHandler} which was in place
	 * before this handler was installed.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private Context context;

	private void onReportFileWritten(String path) {
		
	}

	public void setRecipients(String[] arrays) {
		
	}

	/**
	 * Return the total size of the data partition
	 * 
	 * @return The total size in bytes.
	 */
	public static long getTotalMemory() {
		// Same as getAvailableMemory, but multiplies by the total block count instead of the free
		// one.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Collect package and device data into the report properties
	 */
	private void collectDeviceInfo(Context context) {
		// Any failure is only logged, so the report can go out with just the keys set before the
		// exception. Because properties is a field, a later call overwrites the same keys.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			if (pi != null) {
				properties.put("VersionName", pi.versionName != null ? pi.versionName
						: "not set");
				properties.put("VersionCode", Integer.toString(pi.versionCode));
			} else {
				properties.put("PackageName", "Package info unavailable");
			}

			properties.put("PackageName", context.getPackageName());
			properties.put("PhoneModel", android.os.Build.MODEL);
			properties.put("AndroidVersion",
					android.os.Build.VERSION.RELEASE);
			properties.put("SDKVersion", android.os.Build.VERSION.SDK);
			properties.put("Board", android.os.Build.BOARD);
			properties.put("Brand", android.os.Build.BRAND);
			properties.put("Device", android.os.Build.DEVICE);
			properties.put("Display", android.os.Build.DISPLAY);
			properties.put("FingerPrint", android.os.Build.FINGERPRINT);
			properties.put("Host", android.os.Build.HOST);
			properties.put("Id", android.os.Build.ID);
			properties.put("Model", android.os.Build.MODEL);
			properties.put("Product", android.os.Build.PRODUCT);
			properties.put("Tags", android.os.Build.TAGS);
			properties.put("Time", new Date(android.os.Build.TIME)
					.toGMTString());
			properties.put("Type", android.os.Build.TYPE);
			properties.put("User", android.os.Build.USER);
			properties.put("Local", Locale.getDefault().toString());
			properties.put("TotalMem",
					Formatter.formatFileSize(context, getTotalMemory()));
			properties.put("AvailableMem",
					Formatter.formatFileSize(context, getAvailableMemory()));
		} catch (Exception e) {
			Log.e(ErrorReporter.class.getSimpleName(),
					"Error while retrieving crash data", e);
		}
	}

	/**
	 * Produces one "key = value" line per entry, in HashMap iteration order. An empty map yields
	 * an empty string.
	 */
	private String buildCustomData() {
		String s = "";
		for (String key : customData.keySet()) {
			String val = customData.get(key);
			s += key + " = " + val + "\n";
		}
		return s;
	}

	/**
	 * Returns the written file's path, or null if any step throws.
	 */
	private String writeReportFile() {
		String reportFileName = null;
		try {
			Log.d(ErrorReporter.class.getSimpleName(), "Writing crash report file.");
			File reportFile = CrashReportConfig.createCrashFile();
			File folder = reportFile.getParentFile();
			// The crash folder is created on demand; without it the FileOutputStream would fail.
			if (!(folder.exists())) {
				folder.mkdirs();
			}
			FileOutputStream reportFileStream = new FileOutputStream(reportFile);
			properties.store(reportFileStream, "");
			reportFileStream.write(stackTrace.getBytes());
			reportFileStream.write("\n\n".getBytes());
			reportFileStream.flush();
			reportFileStream.close();
			reportFileName = reportFile.getPath();
		} catch (Exception e) {
			Log.e(ErrorReporter.class.getSimpleName(),
					"An error occured while writing the report file...", e);
		}
		return reportFileName;
	}

	/**
	 * Save Logcat to file
	 * 
	 * @param path
	 *            saved Logcat file
	 */
	private static void saveLogcatToFile(String path) {
		try {
			// Dumps the current log buffer with timestamps into the given path and waits for
			// logcat to exit.
			String[] cmds = { "logcat", "-d", "-v", "time", "-f", path };
			Process process = Runtime.getRuntime().exec(cmds);
			int status = process.waitFor();
			Log.i(ErrorReporter.class.getSimpleName(),
					"saveLogToFile finished.exitCode = " + status);
		} catch (Exception e) {
			Log.e(ErrorReporter.class.getSimpleName(), "saveLogToFile failed", e);
		}
	}

	/**
	 * Installs this instance as the default handler for uncaught exceptions
	 * 
	 * @param ctx
	 *            Application Context
	 */
	public void enable(Context ctx) {
		// The existing handler must be read before this instance replaces it, or
		// restoreDefaultHandler would have nothing to return to.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		context = ctx;
	}

	/**
	 * Writes the crash report and the logcat output for the given throwable
	 * 
	 * @param e
	 */
	void handleReport(Throwable e) {
		// A null throwable still yields a report, via a placeholder exception.
		if (e == null) {
			e = new Exception("Report requested by developer");
		}
		collectDeviceInfo(context);
		properties.put("CustomData", buildCustomData());
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		Throwable cause = e.getCause();
		// Walks getCause until it reaches null, printing each cause's trace into the same writer.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		stackTrace = result.toString();
		// The trace goes into the file body, not this property, which stays empty.
		properties.put("StackTrace", "");
		printWriter.close();
		Log.e("AndroidRuntime", stackTrace);
		String reportFileName = writeReportFile();
		// The logcat output is aimed at the same path returned by writeReportFile.
		saveLogcatToFile(reportFileName);
		onReportFileWritten(reportFileName);

	}

	/**
	 * Set the current {@link Thread.UncaughtExceptionHandler} back to the
	 * previous one, thus removing this handler.
	 */
	public void restoreDefaultHandler() {
		if (defaultHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			// Reporting runs inside try so that a failure while reporting cannot skip the finally
			// block.
			CrashReportConfig.getInstance().uncaughtException(t, e);
			handleReport(e);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			// End this process
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}
