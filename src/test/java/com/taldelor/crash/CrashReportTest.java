/*
 * Checks that after init the crash ErrorReporter is the default uncaught exception handler, and
 * that handleReport writes a crash file holding the exception's text. The report is found in the
 * folder of CrashReportConfig.createCrashFile by a name starting with "crash" and a modification
 * time no more than one second before the report.
 */
package com.taldelor.crash;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.taldelor.voicechannel.unity3d.VoiceTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends VoiceTestBase {

    @Test
    public void uncaughtExceptionWritesAReportFile() throws Exception {
        initAs("alice");
        assertSame(ErrorReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        File folder = CrashReportConfig.createCrashFile().getParentFile();
        // The one-second slack lets a file written within the same second still count.
        long before = System.currentTimeMillis() - 1000;
        // uncaughtException ends the process after this report, so the report itself is run here.
        ErrorReporter.getInstance().handleReport(new IllegalStateException("voice crash"));
        File report = null;
        for (File f : folder.listFiles()) {
            // If several files match, the last one listed wins. If none match, report stays null
            // and reading it fails.
            if (f.lastModified() >= before && f.getName().startsWith("crash")) {
                report = f;
            }
        }
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text.contains("java.lang.IllegalStateException: voice crash"));
        // The report is deleted so that later runs do not pick it up.
        report.delete();
    }
}
