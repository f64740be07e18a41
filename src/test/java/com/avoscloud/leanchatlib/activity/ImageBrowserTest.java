/*
 * Tests ImageBrowserActivity in two cases. One shows an image from a local file or from an http
 * URL, served by a throwaway loopback server. The other shows a burn-after-reading image whose
 * countdown closes the screen, reports "deleted" to its listener and removes the stored message.
 * Each case launches the browser from a plain host activity and builds it from the intent that
 * next() returns.
 */
package com.avoscloud.leanchatlib.activity;

import static com.android.dblside.activity.DetailFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.android.dblside.R;
import com.avos.avoscloud.im.v2.AVIMImageMessage;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.db.MsgsTable;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserTest {

	private static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Exactly one of path or url is expected to be non-null.
	 */
	private static ImageBrowserActivity browse(String path, String url) throws Exception {
		ImageBrowserActivity.go(host(), path, url);
		final ImageBrowserActivity a = Robolectric.buildActivity(ImageBrowserActivity.class, next()).setup().get();
		// The image loads asynchronously, so the test waits until the view has a drawable.
		waitFor(() -> ((ImageView) a.findViewById(R.id.imageView)).getDrawable() != null);
		return a;
	}

	@Test
	public void showsALocalOrARemoteImage() throws Exception {
		File local = picture("local", Color.RED);
		assertNotNull(((ImageView) browse(local.getPath(), null).findViewById(R.id.imageView)).getDrawable());

		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] png = Files.readAllBytes(picture("remote", Color.GREEN).toPath());
		server.createContext("/remote.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.png";
			ImageBrowserActivity a = browse(null, url);
			assertNotNull(((ImageView) a.findViewById(R.id.imageView)).getDrawable());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aBurnAfterReadingImageIsDeletedWhenItsTimeIsUp() throws Exception {
		// The message table belongs to the current user, so the database is set up for alice's id
		// first.
		ChatManager.getInstance().setupDatabaseWithSelfId(as("alice").getObjectId());
		File path = picture("burn", Color.RED);
		AVIMImageMessage msg = new AVIMImageMessage(path.getPath());
		msg.setMessageId("m1");
		msg.setConversationId("c1");
		// The text carries a destroy duration of 2 between marker characters, and the timer below
		// is expected to show "2".
		msg.setText("\001destroy_dur=2\001");
		// The message is stored so that its removal can be checked.
		MsgsTable.getCurrentUserInstance().insertMsg(msg);
		final String[] told = {null};

		ImageBrowserActivity.go(host(), path.getPath(), null, "m1", msg.getText(), true,
				new ChatActivity.DestroyListener() {
					@Override
					public void onDone(String result) {
						told[0] = result;
					}
				});
		final ImageBrowserActivity a = Robolectric.buildActivity(ImageBrowserActivity.class, next()).setup().get();
		waitFor(() -> a.findViewById(R.id.layout_time).getVisibility() == View.VISIBLE);
		assertEquals("2", text(a, R.id.timerText));
		// Before the timer ends, the message is still in the table.
		assertNotNull(MsgsTable.getCurrentUserInstance().selectLastMsg("c1"));

		// Four seconds is well past the two-second countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(a.isFinishing());
		assertEquals("deleted", told[0]);
		// Once the time is up, the stored message is gone.
		assertNull(MsgsTable.getCurrentUserInstance().selectLastMsg("c1"));
	}
}
