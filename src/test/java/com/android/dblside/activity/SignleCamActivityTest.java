/*
 * Drives SignleCamActivity from a screen opened with chat extras, clicking buttons by label or id
 * and reading the next started intent to see where each action leads. Camera shots and album picks
 * must reach EditPhotoActivity with the same from/sendto/convid extras and mode 1, plus an image
 * file whose pixel at (5,5) matches the expected colour. ShadowCameraDevice supplies the front and
 * back colours and a static camera count. That count is shared by every test, so the single-camera
 * case restores it in a finally block.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.Cameras.click;
import static com.android.dblside.activity.Cameras.near;
import static com.android.dblside.activity.Cameras.nextStarted;
import static com.android.dblside.activity.Cameras.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.dblside.R;
import com.android.dblside.host.ShadowCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignleCamActivityTest {

	/**
	 * Every test that calls this expects the three extras set here; assertEditorOpened checks them
	 * on the far side. setup() runs create, start and resume, then Cameras.idle() is called before
	 * the screen is handed back.
	 */
	private static SignleCamActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignleCamActivity.class)
				.putExtra("from", "chat").putExtra("sendto", "Ann").putExtra("convid", "c1");
		SignleCamActivity cam = Robolectric.buildActivity(SignleCamActivity.class, intent).setup().get();
		Cameras.idle();
		return cam;
	}

	/**
	 * The extras must come through unchanged from start(). getIntExtra defaults to 0, so an intent
	 * without "mode" fails the last check instead of passing it by accident.
	 */
	private static void assertEditorOpened(Intent edit) {
		assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("chat", edit.getStringExtra("from"));
		assertEquals("Ann", edit.getStringExtra("sendto"));
		assertEquals("c1", edit.getStringExtra("convid"));
		assertEquals(1, edit.getIntExtra("mode", 0));
	}

	@Test
	public void aShotFromTheFrontCameraGoesToTheEditor() {
		SignleCamActivity cam = start();
		// Camera 0 is opened first, and a single 切换 click moves to camera 1, the one whose colour
		// is checked below.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		click(cam, "切换");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(cam, R.id.btn_dist_picture);
		Intent edit = nextStarted();
		assertEditorOpened(edit);
		// Pixel (5,5) of the saved file must be close to FRONT_COLOR, which shows the shot came
		// from the switched camera and not from camera 0.
		assertTrue(near(ShadowCameraDevice.FRONT_COLOR, picture(edit.getStringExtra("imgFile")).getPixel(5, 5)));
		assertTrue(cam.isFinishing());

		// The editor is built from the very intent the camera screen produced, so its save button
		// is checked against the data that was handed over.
		EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();
		click(editor, "保存");
		assertEquals("已存储到照片库", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAlbumPhotoGoesToTheEditor() throws Exception {
		Stories.runTasksAtOnce();
		SignleCamActivity cam = start();
		click(cam, "相册");
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// RESULT_OK with a null data intent carries no URI, so the screen must show the failure
		// toast and start nothing.
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("选择照片失败！", ShadowToast.getTextOfLatestToast());

		File photo = new File(cam.getCacheDir(), "picked.png");
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff00ff00);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Lets the screen finish reading the picked file before the editor intent is taken.
		Cameras.idle();
		Intent edit = nextStarted();
		assertEditorOpened(edit);
		Bitmap compressed = picture(edit.getStringExtra("imgFile"));
		// The 60-pixel width comes through as it was, and the colour at (5,5) stays near pure
		// green after the image is re-encoded.
		assertEquals(60, compressed.getWidth());
		assertTrue(near(0xff00ff00, compressed.getPixel(5, 5)));
		assertTrue(cam.isFinishing());
	}

	@Test
	public void cameraFinishBroadcastClosesTheScreen() {
		// Built without extras: the CameraFinish broadcast alone must be enough to finish the
		// screen.
		ActivityController<SignleCamActivity> screen = Robolectric.buildActivity(SignleCamActivity.class).setup();
		screen.get().sendBroadcast(new Intent("CameraFinish"));
		Cameras.idle();
		assertTrue(screen.get().isFinishing());
		// After the full teardown, no receiver is left for CameraFinish, so the screen unregisters
		// when it is destroyed.
		screen.pause().stop().destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("CameraFinish")));
	}

	@Test
	public void switchingOnAPhoneWithOnlyABackCameraKeepsTheBackCamera() {
		// With count 1, two 切换 clicks must still leave the back camera in use. The finally block
		// puts the static back to 2 so that later tests see two cameras again.
		ShadowCameraDevice.count = 1;
		try {
			SignleCamActivity cam = start();
			click(cam, "切换");
			click(cam, "切换");
			click(cam, R.id.btn_dist_picture);
			assertTrue(near(ShadowCameraDevice.BACK_COLOR, picture(nextStarted().getStringExtra("imgFile")).getPixel(5, 5)));
		} finally {
			ShadowCameraDevice.count = 2;
		}
	}

	@Test
	public void navigation() {
		// Each button is tried on a freshly started screen, because 双摄 and 消息 both finish the
		// screen they were clicked on.
		SignleCamActivity cam = start();
		click(cam, "双摄");
		Intent dbl = nextStarted();
		assertEquals(DoubleCamActivity.class.getName(), dbl.getComponent().getClassName());
		assertEquals("c1", dbl.getStringExtra("convid"));
		assertTrue(cam.isFinishing());

		cam = start();
		click(cam, "故事");
		assertEquals(StoryCenterActivity.class.getName(), nextStarted().getComponent().getClassName());

		cam = start();
		click(cam, "消息");
		assertTrue(cam.isFinishing());
	}
}
