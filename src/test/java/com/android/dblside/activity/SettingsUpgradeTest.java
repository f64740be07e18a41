/*
 * Tests of the settings screen's check for updates. Each test starts a loopback HttpServer on a
 * free port that serves three paths, saves an UpdateInfo row pointing at one of them, and clicks
 * the upgrade entry. It then follows the dialog into the download and checks the toasts, the saved
 * file and the installer intent. DownloadUtils.download is also called directly to test resuming a
 * partial file.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avoscloud.chat.entity.avobject.UpdateInfo;
import com.avoscloud.chat.util.DownloadUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/** Settings' "check for update": the newest UpdateInfo row, its dialog, and the apk download from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpgradeTest {
	/**
	 * These bytes are served as the apk and compared byte for byte with the downloaded file.
	 */
	private static final byte[] APK = "placeholder apk bytes".getBytes();
	private HttpServer server;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which addUpdate reads back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/new.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK);
			exchange.close();
		});
		// Honours a "bytes=N-" range with the rest of the file (206), as /new.apk does not.
		server.createContext("/ranged.apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Strips every non-digit from the header, so "bytes=7-" gives 7. The response then
			// sends APK from byte 7, with APK.length - 7 as its length.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.sendResponseHeaders(range == null ? 200 : 206, APK.length - from);
			exchange.getResponseBody().write(APK, from, APK.length - from);
			exchange.close();
		});
		server.createContext("/missing.apk", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		// The download task runs at once on the calling thread; its result is then posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once, so the next test binds a new port.
		server.stop(0);
	}

	private void addUpdate(int version, String file) throws Exception {
		UpdateInfo info = new UpdateInfo();
		info.put(UpdateInfo.VERSION, version);
		info.put(UpdateInfo.DESC, "修复了若干问题");
		info.put(UpdateInfo.APK_URL, "http://127.0.0.1:" + server.getAddress().getPort() + file);
		// Saving the row lets the settings screen's query find it as the newest update.
		info.save();
	}

	private AlertDialog clickUpgrade() {
		View button = findButton(R.string.settings_upgrade);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when no dialog was shown, as in the already-new case.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private View findButton(int text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		settings.getWindow().getDecorView().findViewsWithText(found, settings.getString(text),
				View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	@Test
	public void noNewerVersionToastsAlreadyNew() throws Exception {
		// In these tests, version 1 counts as not newer and version 2 as newer.
		addUpdate(1, "/new.apk");
		assertNull(clickUpgrade());
		assertEquals(settings.getString(R.string.versionIsAlreadyNew), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
		addUpdate(2, "/new.apk");
		AlertDialog dialog = clickUpgrade();
		assertEquals("修复了若干问题", shadowOf(dialog).getMessage().toString());
		// The positive button starts the download, which runs synchronously; idling delivers its
		// result, which opens the installer on App.getUpgradeFile().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(App.getUpgradeFile())), install.getData());
		assertArrayEquals(APK, Files.readAllBytes(new File(App.getUpgradeFile()).toPath()));
	}

	@Test
	public void declinedUpdateDownloadsNothing() throws Exception {
		addUpdate(2, "/new.apk");
		clickUpgrade().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining shows no progress dialog, writes no file and starts nothing.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(new File(App.getUpgradeFile()).exists());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void resumedDownloadCompletesThePartialFileWhetherTheServerSendsTheRestOrAll() throws Exception {
		File dest = new File(settings.getCacheDir(), "part.apk");
		// Each pass begins with the first 7 bytes already on disk. /ranged.apk answers with only
		// the rest (206), /new.apk with the whole file (200), and either way the result must equal
		// APK exactly.
		for (String file : new String[]{"/ranged.apk", "/new.apk"}) {
			Files.write(dest.toPath(), Arrays.copyOf(APK, 7));
			// The true flag asks download to resume from the partial file's existing length.
			DownloadUtils.download("http://127.0.0.1:" + server.getAddress().getPort() + file, dest, true, null);
			assertArrayEquals(file, APK, Files.readAllBytes(dest.toPath()));
		}
	}

	@Test
	public void failedDownloadToastsAndOpensNothing() throws Exception {
		addUpdate(2, "/missing.apk");
		// The 404 path makes the download fail, which toasts downloadfail and starts no installer.
		clickUpgrade().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(settings.getString(R.string.downloadfail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}
