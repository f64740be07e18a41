/*
 * Robolectric tests of the dual-camera screen. Each test launches DoubleCamActivity through start
 * and drives it with the Cameras helpers: clicks by id or label, looper idling, started intents,
 * broadcasts and decoded pictures. It then checks layout visibility, saved files, toasts and
 * outgoing intents. The screen takes the back shot first and the front shot second, and then shows
 * the finishing layout; shootPair reaches that state with two shutter clicks. Native graphics mode
 * lets the saved JPEGs be decoded so that pixel colours can be compared with ShadowCameraDevice's
 * BACK_COLOR and FRONT_COLOR. The merged picture is looked for as camera.jpg beside the back shot.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.Cameras.broadcasts;
import static com.android.dblside.activity.Cameras.click;
import static com.android.dblside.activity.Cameras.idleFor;
import static com.android.dblside.activity.Cameras.near;
import static com.android.dblside.activity.Cameras.nextStarted;
import static com.android.dblside.activity.Cameras.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dblside.R;
import com.android.dblside.host.ShadowCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoubleCamActivityTest {

	/**
	 * Extras arrive as flattened key/value pairs, so start("from", "story") puts one extra "from"
	 * = "story". The loop reads extras[i + 1], so the count must be even.
	 */
	private static DoubleCamActivity start(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoubleCamActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// setup runs create, start and resume. Cameras.idle then runs the work they posted, so the
		// camera and preview are ready before the first click.
		DoubleCamActivity cam = Robolectric.buildActivity(DoubleCamActivity.class, intent).setup().get();
		Cameras.idle();
		return cam;
	}

	/** Back shot, then front shot. */
	private static DoubleCamActivity shootPair(String... extras) {
		DoubleCamActivity cam = start(extras);
		// The first shutter click stores the back shot and switches to camera 1. The second click
		// stores the front shot.
		click(cam, R.id.btn_dist_picture);
		click(cam, R.id.btn_dist_picture);
		return cam;
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static String combined(DoubleCamActivity cam) {
		// The merged image is expected in the same directory as the back shot. This only resolves
		// once a back shot exists, because getBackSaveFile is null before any shot.
		return new File(new File(cam.getBackSaveFile()).getParent(), "camera.jpg").getPath();
	}

	@Test
	public void backThenFrontShotCombinedAndSavedToTheAlbum() {
		DoubleCamActivity cam = start();
		click(cam, R.id.btn_dist_picture);
		assertTrue(new File(cam.getBackSaveFile()).isFile());
		assertNull(cam.getFrontSaveFile());
		// After the back shot the activity has opened camera id 1 for the front half.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(cam, R.id.btn_dist_picture);
		assertEquals(View.VISIBLE, visibility(cam, R.id.layout_finishing));
		assertEquals(View.GONE, visibility(cam, R.id.layout_handling));
		assertEquals(View.GONE, visibility(cam, R.id.surfaceView));

		// This click finds the view by its visible label, not by its id, and asks the screen to
		// save the merged picture to the album.
		click(cam, "保存");
		assertEquals("已存储到照片库", ShadowToast.getTextOfLatestToast());
		ShadowContentResolver.InsertStatement insert = shadowOf(cam.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		Bitmap combined = picture(combined(cam));
		// The merged picture stacks the two shots vertically, so its height is twice one shot's
		// height. The pixel at (5, 5) carries the back colour, and the pixel 5 rows above the
		// bottom carries the front colour.
		assertEquals(picture(cam.getBackSaveFile()).getHeight() * 2, combined.getHeight());
		assertTrue(near(ShadowCameraDevice.BACK_COLOR, combined.getPixel(5, 5)));
		assertTrue(near(ShadowCameraDevice.FRONT_COLOR, combined.getPixel(5, combined.getHeight() - 5)));
	}

	@Test
	public void selfTimerShootsAfterTheCountdownUnlessCancelled() {
		DoubleCamActivity cam = start();
		click(cam, "定时");
		assertEquals(View.GONE, visibility(cam, R.id.btn_dist_picture));
		// The cancel button lives in the countdown dialog's own window, so it is searched from
		// that decor view and not from the activity's.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
		assertEquals(View.VISIBLE, visibility(cam, R.id.btn_dist_picture));
		// Waiting 5 seconds, longer than the countdown, shows that cancelling stopped the timer,
		// because no back shot appears.
		idleFor(5);
		assertNull(cam.getBackSaveFile());

		click(cam, "定时");
		// The countdown dialog starts at 3. After idleFor(3) it has closed and the shot has fired.
		assertEquals("3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_countdown)).getText());
		idleFor(3);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, visibility(cam, R.id.btn_dist_picture));
		assertTrue(new File(cam.getBackSaveFile()).isFile());
	}

	@Test
	public void tappingAHalfRetakesIt() {
		DoubleCamActivity cam = shootPair();
		File front = new File(cam.getFrontSaveFile());
		// The front file is deleted first, so that isFile afterwards proves the retake wrote it
		// again.
		front.delete();
		click(cam, R.id.img_front_capture);
		assertEquals(View.VISIBLE, visibility(cam, R.id.layout_handling));
		assertEquals(View.GONE, visibility(cam, R.id.layout_finishing));
		// Tapping the front half reopens camera 1 and returns to the handling layout. One shutter
		// click then completes the pair again.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		click(cam, R.id.btn_dist_picture);
		assertTrue(front.isFile());
		assertEquals(View.VISIBLE, visibility(cam, R.id.layout_finishing));
	}

	@Test
	public void swapPutsTheFrontShotOnTop() {
		DoubleCamActivity cam = shootPair();
		click(cam, "交换上下");
		// Swapping exchanges the two files' contents: the back path now holds the front colour and
		// the front path holds the back colour.
		assertTrue(near(ShadowCameraDevice.FRONT_COLOR, picture(cam.getBackSaveFile()).getPixel(5, 5)));
		assertTrue(near(ShadowCameraDevice.BACK_COLOR, picture(cam.getFrontSaveFile()).getPixel(5, 5)));
	}

	@Test
	public void aTapShowsTheFocusRingThere() throws Exception {
		DoubleCamActivity cam = start();
		View ring = cam.findViewById(R.id.img_camera_focus);
		// A touch at x = 100 centres the ring horizontally, so leftMargin = 100 - width / 2; a
		// 60-pixel ring gives 70.
		cam.findViewById(R.id.surfaceView).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 120, 0));
		assertEquals(View.VISIBLE, ring.getVisibility());
		assertEquals(100 - ring.getWidth() / 2, ((RelativeLayout.LayoutParams) ring.getLayoutParams()).leftMargin);
		// The ring is hidden by a java.util.Timer, which runs on the wall clock.
		DetailFixture.waitFor(() -> ring.getVisibility() == View.GONE);
	}

	@Test
	public void flashIsAppliedAtTheShutter() {
		DoubleCamActivity cam = start();
		click(cam, "闪光灯");
		assertEquals("开启闪光灯", ShadowToast.getTextOfLatestToast());
		// The Camera object is read from the activity's private field through reflection. Its
		// parameters are checked after the shutter click, since that is when the flash mode is
		// applied.
		Camera back = ReflectionHelpers.getField(ReflectionHelpers.getField(cam, "mCamera"), "mCameraInstance");
		click(cam, R.id.btn_dist_picture);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, back.getParameters().getFlashMode());
		// the front camera has no flash; its shot is taken without
		click(cam, R.id.btn_dist_picture);
		assertTrue(new File(cam.getFrontSaveFile()).isFile());
	}

	/** A media store that takes no pictures, as when access to the storage is denied: it opens no file. */
	public static class DeniedMediaStore extends InviteFriendsActivityTest.Contacts {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The insert returns a row uri under the requested table, so the insert call itself
			// does not report a failure.
			return Uri.withAppendedPath(uri, "1");
		}
	}

	@Test
	public void aRefusedAlbumSaveIsReported() {
		// Registering under MediaStore's authority routes the activity's album insert to
		// DeniedMediaStore.
		Robolectric.setupContentProvider(DeniedMediaStore.class, MediaStore.AUTHORITY);
		DoubleCamActivity cam = shootPair();
		click(cam, "保存");
		assertEquals("存储失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowStorageRefusesTheShot() {
		DoubleCamActivity cam = start();
		// Pointing external storage at a directory that does not exist makes the free-space check
		// fail before anything is written. The expected toast names a 10MB limit.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no/such/storage"));
		click(cam, R.id.btn_dist_picture);
		assertEquals("存储空间不足10MB，保存照片失败！", ShadowToast.getTextOfLatestToast());
		assertNull(cam.getBackSaveFile());
	}

	@Test
	public void aShotThatCannotBeSavedIsDropped() {
		DoubleCamActivity cam = start();
		File dir = cam.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
		// A directory created at the back shot's file path makes writing the JPEG fail. The back
		// file then stays null, and camera 0 remains the last one opened, so the screen never
		// moved on to the front shot.
		new File(dir, "backCamera.jpg").mkdirs();
		click(cam, R.id.btn_dist_picture);
		assertNull(cam.getBackSaveFile());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void burnTimeGoesWithThePhotoToSendtoFriend() {
		DoubleCamActivity cam = shootPair("from", "story");
		click(cam, "阅后即焚");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The list item at index 3 sets a burn time of 5, as tv_destorytime then shows.
		shadowOf(dialog).clickOnItem(3);
		assertEquals("5", ((TextView) cam.findViewById(R.id.tv_destorytime)).getText());
		// In the finishing state the shutter button sends the merged picture, the burn time and
		// the "from" extra on to SendtoFriendActivity.
		click(cam, R.id.btn_dist_picture);
		Intent send = nextStarted();
		assertEquals(SendtoFriendActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(combined(cam), send.getStringExtra("path"));
		assertEquals(5, send.getIntExtra("duration", 0));
		assertEquals("story", send.getStringExtra("from"));

		// A result carrying exit = true also finishes the camera screen.
		shadowOf(cam).receiveResult(send, Activity.RESULT_OK, new Intent().putExtra("exit", true));
		assertTrue(cam.isFinishing());
	}

	@Test
	public void fromAChatThePhotoGoesBackToTheChat() {
		// Opened from a chat with sendto and convid, the screen shows the recipient's name.
		// Sending broadcasts ChatUI with type 0 and, without a burn-time choice, duration 1.
		DoubleCamActivity cam = shootPair("from", "chat", "sendto", "Ann", "convid", "c1");
		assertEquals(View.VISIBLE, visibility(cam, R.id.layout_sendto));
		assertEquals("Ann", ((TextView) cam.findViewById(R.id.tv_sendto)).getText());
		click(cam, "发送");
		Intent chat = broadcasts().get(broadcasts().size() - 1);
		assertEquals("ChatUI", chat.getAction());
		assertEquals(0, chat.getIntExtra("type", -1));
		assertEquals(combined(cam), chat.getStringExtra("path"));
		assertEquals(1, chat.getIntExtra("duration", 0));
		assertTrue(cam.isFinishing());
	}

	@Test
	public void navigation() {
		// Switching to the single camera forwards convid and finishes this screen.
		DoubleCamActivity cam = start("from", "chat", "sendto", "Ann", "convid", "c1");
		click(cam, "单摄");
		Intent single = nextStarted();
		assertEquals(SignleCamActivity.class.getName(), single.getComponent().getClassName());
		assertEquals("c1", single.getStringExtra("convid"));
		assertTrue(cam.isFinishing());

		cam = start();
		click(cam, "故事");
		assertEquals(StoryCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(cam.isFinishing());

		cam = start("from", "story");
		click(cam, "故事");
		// When the screen was opened from the story centre, the story button starts nothing and
		// only finishes.
		assertNull(nextStarted());
		assertTrue(cam.isFinishing());
	}
}
