/*
 * Sends a push broadcast carrying a JSON payload and checks that the receiver shows that payload
 * as a toast.
 */
package com.android.dblside.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The manifest's push receiver toasts the payload it is sent. */
@RunWith(RobolectricTestRunner.class)
public class MyCustomReceiverTest {

	@Test
	public void pushPayloadIsToasted() throws Exception {
		String payload = "{\"alert\":\"有人赞了你的故事\",\"type\":\"Like\"}";
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.dblside.action.PUSH").putExtra("com.avos.avoscloud.Data", payload));
		// Broadcasts are delivered through the main looper, so it must idle before the toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The expected text is the payload as JSONObject prints it, not the raw string.
		assertEquals(new JSONObject(payload).toString(), ShadowToast.getTextOfLatestToast());
	}
}
