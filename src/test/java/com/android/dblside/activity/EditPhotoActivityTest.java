/*
 * Robolectric tests of the photo editor, opened on a freshly written 200 x 300 JPEG of one colour.
 * They cover the filter bar, text overlays, saving to the album, posting to the story centre,
 * burn-time sending, and sending back to a chat or into a user's conversation. setUp makes the
 * Stories tasks run at once, and the Cameras helpers supply clicks, idling, started intents and
 * broadcasts. Results are checked by decoding output images and comparing a pixel against COLOR.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.Cameras.broadcasts;
import static com.android.dblside.activity.Cameras.click;
import static com.android.dblside.activity.Cameras.idleFor;
import static com.android.dblside.activity.Cameras.nextStarted;
import static com.android.dblside.activity.Cameras.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.widget.DragTextView;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avoscloud.leanchatlib.db.RoomsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest {
	/**
	 * The test photo is filled with this colour. JPEG is lossy, so checks use Cameras.near rather
	 * than exact equality.
	 */
	private static final int COLOR = 0xff8e24aa;

	@Before
	public void setUp() {
		Stories.runTasksAtOnce();
	}

	/** The editor on a 200 x 300 photo. */
	private static EditPhotoActivity start(String... extras) throws Exception {
		// The photo is rewritten in the cache directory on each start and passed as imgFile
		// together with mode 1.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(COLOR);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
				.putExtra("imgFile", photo.getPath()).putExtra("mode", 1);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		EditPhotoActivity edit = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
		Cameras.idle();
		return edit;
	}

	private static Object filter(Activity edit) {
		// Reads the filter currently set on the editor's GPUImageView, so each filter-bar click
		// can be checked by the filter's type.
		return ((GPUImageView) edit.findViewById(R.id.img_capture_photo)).getFilter();
	}

	@Test
	public void filtersFromTheFilterBar() throws Exception {
		EditPhotoActivity edit = start();
		View bar = edit.findViewById(R.id.hsll_photo_filter);
		click(edit, "滤镜");
		assertEquals(View.VISIBLE, bar.getVisibility());
		click(edit, "流年");
		assertTrue(filter(edit) instanceof GPUImageSepiaFilter);
		click(edit, "LOMO");
		assertTrue(filter(edit) instanceof GPUImagePixelationFilter);
		click(edit, "老电影");
		assertTrue(filter(edit) instanceof GPUImageMonochromeFilter);
		click(edit, "原图");
		assertTrue(filter(edit) instanceof GPUImageOpacityFilter);
		// The back key first closes the filter bar instead of finishing the editor; idleFor(1)
		// lets the hide run. The cancel label then finishes the editor.
		edit.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idleFor(1);
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(!edit.isFinishing());
		click(edit, "取消");
		assertTrue(edit.isFinishing());
	}

	@Test
	public void textEditorAndAddedText() throws Exception {
		EditPhotoActivity edit = start();
		click(edit, "文字");
		// The text editor opens as a PopupWindow, which is reached through the application shadow.
		// Its title and description fields are filled, and its share button copies them onto the
		// photo's text views and closes the popup.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) pop.getContentView().findViewById(R.id.edit_photo_title)).setText("海边");
		((EditText) pop.getContentView().findViewById(R.id.edit_photo_desc)).setText("日落");
		pop.getContentView().findViewById(R.id.btn_share_photo).performClick();
		assertEquals("海边", ((TextView) edit.findViewById(R.id.tv_photo_title)).getText().toString());
		assertEquals("日落", ((TextView) edit.findViewById(R.id.tv_photo_desc)).getText().toString());
		assertTrue(!pop.isShowing());

		RelativeLayout main = (RelativeLayout) edit.findViewById(R.id.layout_main);
		// The child count is taken before the click, so the new DragTextView is expected at that
		// index, appended after the existing children.
		int views = main.getChildCount();
		click(edit, "加文字");
		View added = main.getChildAt(views);
		assertTrue(added instanceof DragTextView);
		assertEquals("新建文本", ((TextView) added).getText().toString());
	}

	@Test
	public void savedToTheAlbum() throws Exception {
		EditPhotoActivity edit = start();
		click(edit, "保存");
		assertEquals("已存储到照片库", ShadowToast.getTextOfLatestToast());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(edit.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	public void postedToTheStoryCentreWithTitleAndThumbnail() throws Exception {
		// Stories.user signs ann in. After the post, the editor broadcasts an exit to storyCenter
		// and starts StoryCenterActivity on ann's moments.
		AVUser ann = Stories.user("ann");
		EditPhotoActivity edit = start("from", "story");
		click(edit, "发到故事");
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.edit_photo_desc)).setText("海边的日落");
		click(input.getWindow().getDecorView(), "分享");
		assertEquals("照片分享到我的故事成功！", ShadowToast.getTextOfLatestToast());
		Intent exit = broadcasts().get(broadcasts().size() - 1);
		assertEquals("storyCenter", exit.getAction());
		assertEquals("exit", exit.getStringExtra("key"));
		assertTrue(edit.isFinishing());

		Intent center = nextStarted();
		assertEquals(StoryCenterActivity.class.getName(), center.getComponent().getClassName());
		assertEquals("moments", center.getStringExtra("from"));
		assertEquals(ann.getObjectId(), center.getStringExtra("user"));
		assertTrue(center.getBooleanExtra("curuser", false));
		// Starting the story centre with that intent loads the saved story into the app's adapter,
		// where its message, width and thumbnail are read.
		Stories.start(StoryCenterActivity.class, center);
		AVObject story = App.getStoryListAdapter().getDatas().get(0);
		assertEquals("海边的日落", story.getString("message"));
		// Width 200 matches the source photo. The thumbnail is fetched from its URL and must be at
		// most 100 pixels high and keep the photo's colour.
		assertEquals(200, story.getInt("width"));
		Bitmap thumb = BitmapFactory.decodeStream(new URL(story.getString("thumbnails")).openStream());
		assertTrue(thumb.getHeight() <= 100);
		assertTrue(Cameras.near(COLOR, thumb.getPixel(5, 5)));
	}

	@Test
	public void aFailedUploadIsReported() throws Exception {
		Stories.user("ann");
		EditPhotoActivity edit = start();
		// This test makes the upload fail by creating a plain file named avfiles in the files
		// directory. The editor then toasts the failure and stays open.
		new File(edit.getFilesDir(), "avfiles").createNewFile();
		click(edit, "发到故事");
		Dialog input = ShadowDialog.getLatestDialog();
		click(input.getWindow().getDecorView(), "分享");
		assertEquals(edit.getString(R.string.share_toast_upload_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(!edit.isFinishing());
	}

	@Test
	public void burnTimeGoesWithThePhotoToSendtoFriend() throws Exception {
		EditPhotoActivity edit = start();
		click(edit, "阅后即焚");
		// The list item at index 4 sets a burn time of 10.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		assertEquals("10", ((TextView) edit.findViewById(R.id.tv_destorytime)).getText());
		click(edit, "发送给好友");
		Intent send = nextStarted();
		assertEquals(SendtoFriendActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(10, send.getIntExtra("duration", 0));
		assertTrue(near(send.getStringExtra("path")));
		shadowOf(edit).receiveResult(send, Activity.RESULT_OK, new Intent().putExtra("exit", true));
		assertTrue(edit.isFinishing());
	}

	private static boolean near(String path) {
		// Accepts only the rendered output file, RapidChat/output.jpg, whose pixel at (5, 5) stays
		// close to the source colour.
		return path.endsWith("RapidChat/output.jpg") && Cameras.near(COLOR, picture(path).getPixel(5, 5));
	}

	@Test
	public void fromAChatThePhotoGoesBackToTheChat() throws Exception {
		EditPhotoActivity edit = start("from", "chat", "sendto", "Ann");
		assertEquals("Ann", ((TextView) edit.findViewById(R.id.tv_sendto)).getText());
		// Opened from a chat, the bottom prompt changes, and clicking the friend's name sends the
		// photo.
		assertEquals(edit.getString(R.string.prompt_sendto_friend2),
				((TextView) edit.findViewById(R.id.tv_bottomprompt)).getText());
		click(edit, "Ann");
		Intent chat = broadcasts().get(broadcasts().size() - 1);
		assertEquals("ChatUI", chat.getAction());
		assertEquals(0, chat.getIntExtra("type", -1));
		assertEquals(1, chat.getIntExtra("duration", 0));
		assertTrue(near(chat.getStringExtra("path")));
		assertTrue(edit.isFinishing());
	}

	@Test
	public void toAUserIdThePhotoGoesIntoTheirConversation() throws Exception {
		// With convid set to bob's id while ann is in chat, sending creates a room whose other
		// party is bob.
		AVUser bob = ChatTest.signUp("bob");
		ChatTest.enter(ChatTest.signUp("ann"));
		EditPhotoActivity edit = start("convid", bob.getObjectId());
		click(edit, "发送给好友");
		assertEquals("发送照片成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		assertEquals(bob.getObjectId(), RoomsTable.getCurrentUserInstance().selectRooms().get(0).getOtherId());
	}
}
