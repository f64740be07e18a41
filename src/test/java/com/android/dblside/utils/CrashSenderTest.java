package com.android.dblside.utils;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** App.onCreate sets CrashSender as ACRA's sender; a report ends up as "label : value" lines in the log file. */
@RunWith(RobolectricTestRunner.class)
public class CrashSenderTest {

	@Test
	public void reportIsWrittenToTheCrashLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File log = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory(), "rapidchat/rapidchat.log")
				: new File(app.getFilesDir(), "rapidchat.log");
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("settings crash probe"));
		// ACRA hands the report to CrashSender on the SendWorker thread it has started by now.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().equals("org.acra.SendWorker")) {
				t.join();
			}
		}
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.contains("STACK_TRACE : java.lang.IllegalStateException: settings crash probe"));
		assertTrue(text, text.contains("pkgName : com.android.dblside"));
	}
}
