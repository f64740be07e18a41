/*
 * Every test starts from a story 海边 posted by alice, built from DetailFixture helpers. as(name)
 * switches the signed-in user, and that user is the author, liker or commenter of whatever is done
 * next. Tests open StatusDetailActivity with "statusid" plus extras, then check its views, what
 * the services stored, and the next started intent. The comment list has one row before the
 * comments and a load-more footer after them, so N comments give N + 2 rows. Comments are listed
 * newest first.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.DetailFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.adapter.StatusListAdapter;
import com.avos.avoscloud.AVFile;
import com.avoscloud.chat.entity.avobject.StatusComment;
import com.avoscloud.chat.entity.avobject.StatusReminder;
import com.avoscloud.chat.service.StatusCommentService;
import com.avoscloud.chat.service.StatusLikesService;
import com.avoscloud.chat.service.StatusReminderService;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusDetailTest {
	private String aliceId;
	private String url;
	/**
	 * Replaced by openUploadedStory, so openStory then opens the uploaded story.
	 */
	private String storyId;

	@Before
	public void setUp() throws Exception {
		syncTasks();
		aliceId = as("alice").getObjectId();
		url = "file://" + picture("sea", Color.BLUE).getPath();
		storyId = story("海边", url);
	}

	/**
	 * Adds the current storyId to whatever extras the test passed in.
	 */
	private StatusDetailActivity openStory(Intent extras) {
		return open(StatusDetailActivity.class, extras.putExtra("statusid", storyId));
	}

	@Test
	public void showsTheStoryWithItsLikersAndComments() throws Exception {
		// bob likes and comments; carol then opens the story and is neither the author nor the
		// liker.
		String bobId = as("bob").getObjectId();
		StatusLikesService.save(storyId);
		StatusCommentService.createComment(ctx(), aliceId, url, storyId, "好看:smile:", "北京市朝阳区");
		as("carol");
		StatusDetailActivity a = openStory(new Intent());

		assertEquals("alice", text(a, R.id.usernameText));
		assertEquals("海边", text(a, R.id.messageText));
		assertEquals("1", text(a, R.id.likeCount));
		// With one like that is not the viewer's, img_user1 stays hidden and bob is shown in
		// img_user2. In the like test, where the viewer likes the story, the viewer fills
		// img_user1.
		assertEquals(View.GONE, a.findViewById(R.id.img_user1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_user2).getVisibility());
		assertEquals(bobId, a.findViewById(R.id.img_user2).getTag());
		assertEquals("评论（1）", text(a, R.id.commentcountView));
		// Row 1 is the first comment, because row 0 sits before the comments.
		View row = row((ListView) a.findViewById(R.id.listview), 1);
		assertEquals("bob", text(row, R.id.userNameText));
		assertEquals("好看:smile:", text(row, R.id.messageText));
		Spanned message = (Spanned) ((android.widget.TextView) row.findViewById(R.id.messageText)).getText();
		// The :smile: text stays in the string, but exactly one ImageSpan covers it.
		assertEquals(1, message.getSpans(0, message.length(), ImageSpan.class).length);
		// The stored location 北京市朝阳区 is shown cut down to 北京市.
		assertEquals("北京市", text(row, R.id.locationText));
	}

	@Test
	public void unknownStoryClosesTheScreen() throws Exception {
		StatusDetailActivity a = open(StatusDetailActivity.class, new Intent().putExtra("statusid", "nope"));
		assertEquals("获取故事详情失败", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void commentWithAnEmojiIsSentAndListed() throws Exception {
		as("bob");
		StatusDetailActivity a = openStory(new Intent());
		a.findViewById(R.id.commentView).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomLayout).getVisibility());

		// Sending with an empty box must store no comment.
		a.findViewById(R.id.sendBtn).performClick();
		idle();
		assertEquals(0, StatusCommentService.count(storyId));

		android.widget.EditText edit = (android.widget.EditText) a.findViewById(R.id.textEdit);
		edit.setText("真美");
		// The cursor is placed after the two characters, so the picked emoji code is appended to
		// 真美.
		edit.setSelection(2);
		GridView page = emojiPage(a);
		// The first item of the first emoji page inserts :smile:.
		page.performItemClick(null, 0, 0);
		assertEquals("真美:smile:", edit.getText().toString());
		a.findViewById(R.id.sendBtn).performClick();
		idle();

		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// A successful send empties the box.
		assertEquals("", edit.getText().toString());
		List<StatusComment> comments = StatusCommentService.findComments(storyId, 0, 10);
		assertEquals("真美:smile:", comments.get(0).getMessage());
		assertEquals("评论（1）", text(a, R.id.commentcountView));
		assertEquals("真美:smile:", text(row((ListView) a.findViewById(R.id.listview), 1), R.id.messageText));
		// The story's author, alice, gets a reminder carrying the comment text.
		as("alice");
		assertEquals("真美:smile:", StatusReminderService.findNewReminders(0, 10).get(0).getStatusComment());
	}

	/**
	 * The pager creates its page children only after it is measured and laid out, here at 480x200.
	 * Child 0 is the first emoji grid.
	 */
	private static GridView emojiPage(StatusDetailActivity a) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.emotionPager);
		pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 480, 200);
		return (GridView) pager.getChildAt(0);
	}

	@Test
	public void moreThanFifteenCommentsLoadPageByPage() throws Exception {
		as("bob");
		// 16 comments against a page of 15: the first load shows 1+15+1 = 17 rows. One load-more
		// adds the last comment for 18 rows, and the oldest, 第0条, is then row 16.
		for (int i = 0; i < 16; i++) {
			StatusCommentService.createComment(ctx(), aliceId, url, storyId, "第" + i + "条", "");
		}
		StatusDetailActivity a = openStory(new Intent());
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(1 + 15 + 1, list.getAdapter().getCount());

		loadMore(list);
		assertEquals(1 + 16 + 1, list.getAdapter().getCount());
		assertEquals("第0条", text(row(list, 16), R.id.messageText));
		// Nothing is left to load, so a second tap only toasts.
		loadMore(list);
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the list's "load more" footer. */
	private static void loadMore(ListView list) {
		// The footer is the last adapter row, and its first child takes the tap.
		ViewGroup footer = (ViewGroup) row(list, list.getAdapter().getCount() - 1);
		footer.getChildAt(0).performClick();
		idle();
	}

	@Test
	public void likeThenUnlikeChangesCountLikersAndRemindsTheAuthor() throws Exception {
		String bobId = as("bob").getObjectId();
		StatusDetailActivity a = openStory(new Intent());
		assertEquals("0", text(a, R.id.likeCount));

		a.findViewById(R.id.likeView).performClick();
		idle();
		assertEquals("1", text(a, R.id.likeCount));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_user1).getVisibility());
		assertEquals(bobId, a.findViewById(R.id.img_user1).getTag());

		a.findViewById(R.id.likeView).performClick();
		idle();
		assertEquals("0", text(a, R.id.likeCount));
		assertEquals(View.GONE, a.findViewById(R.id.img_user1).getVisibility());
		assertEquals(0, StatusLikesService.count(storyId));

		as("alice");
		// Liking and then unliking leaves one reminder per click, listed with types 1 then 0.
		List<StatusReminder> reminders = StatusReminderService.findNewReminders(0, 10);
		assertEquals(2, reminders.size());
		assertEquals(1, reminders.get(0).getType());
		assertEquals(0, reminders.get(1).getType());
	}

	@Test
	public void onlyTheAuthorOfACommentCanDeleteIt() throws Exception {
		as("bob");
		// bob's comment is older than carol's, so with newest first carol's is row 1 and bob's is
		// row 2.
		StatusCommentService.createComment(ctx(), aliceId, url, storyId, "bob说", "");
		as("carol");
		StatusCommentService.createComment(ctx(), aliceId, url, storyId, "carol说", "");
		as("bob");
		StatusDetailActivity a = openStory(new Intent());
		ListView list = (ListView) a.findViewById(R.id.listview);

		// bob presses carol's comment and gets no dialog; only his own comment in row 2 offers
		// deletion.
		longPress(list, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		longPress(list, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("删除评论成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("评论（1）", text(a, R.id.commentcountView));
		// One comment is left, so the list has 1 + 2 rows: the row before it, the comment and the
		// footer.
		assertEquals(1 + 2, list.getAdapter().getCount());
		assertEquals("carol说", StatusCommentService.findComments(storyId, 0, 10).get(0).getMessage());
		assertEquals(1, StatusCommentService.count(storyId));
	}

	@Test
	public void opensTheAuthorALikerAndTheImage() throws Exception {
		String bobId = as("bob").getObjectId();
		StatusLikesService.save(storyId);
		// The position extra is passed on unchanged to the image browser.
		StatusDetailActivity a = openStory(new Intent().putExtra("position", 3));

		a.findViewById(R.id.avatarView).performClick();
		Intent author = next();
		assertEquals(ContactPersonInfoActivity.class.getName(), author.getComponent().getClassName());
		assertEquals(aliceId, author.getStringExtra("userId"));

		a.findViewById(R.id.statusImage).performClick();
		Intent image = next();
		assertEquals(StoryBrowserActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(url, image.getStringExtra("url"));
		assertEquals(3, image.getIntExtra("position", 0));

		a.findViewById(R.id.img_user1).performClick();
		idle();
		Intent liker = next();
		assertEquals(UserStoryActivity.class.getName(), liker.getComponent().getClassName());
		assertEquals(bobId, liker.getStringExtra("user"));
		assertTrue(liker.getBooleanExtra("curuser", false));

		as("alice");
		// Opening her own story, alice's username tap goes to ProfileActivity instead of the
		// contact page.
		StatusDetailActivity own = openStory(new Intent());
		own.findViewById(R.id.usernameText).performClick();
		assertEquals(ProfileActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void aCommentReminderOpensTheReplyBoxAndBackClosesItFirst() throws Exception {
		as("bob");
		// opencomment 1 opens the reply box at once, filled with the reply text.
		StatusDetailActivity a = openStory(new Intent().putExtra("opencomment", 1).putExtra("reply", "回复carol: "));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottomLayout).getVisibility());
		assertEquals("回复carol: ", text(a, R.id.textEdit));

		// The first back press only hides the reply box; the second one finishes the screen.
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, a.findViewById(R.id.bottomLayout).getVisibility());
		assertFalse(a.isFinishing());
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void swipingOpensTheNeighbourStoryOfTheList() throws Exception {
		String newer = story("山顶", url);
		StatusListAdapter adapter = new StatusListAdapter(ctx());
		// Global statuses come newest first, so the newer story 山顶 is at position 0 and the setUp
		// story is at position 1.
		adapter.setDatas(StatusService.getGlobalStatus(0, 10, null));
		App.setStoryListAdapter(adapter);
		StatusDetailActivity a = open(StatusDetailActivity.class, new Intent().putExtra("tag", "StoryCenterActivity")
				.putExtra("position", 0).putExtra("statusid", newer));

		// A swipe from x 50 to 250 asks for the story before position 0, so there is only a toast
		// and nothing is started.
		swipe(a, 50, 250);
		assertEquals("当前是第一个故事", ShadowToast.getTextOfLatestToast());
		assertNull(next());
		// A swipe from 250 to 50 opens position 1, with the same tag, and finishes this screen.
		swipe(a, 250, 50);
		Intent neighbour = next();
		assertEquals(storyId, neighbour.getStringExtra("statusid"));
		assertEquals(1, neighbour.getIntExtra("position", 0));
		assertEquals("StoryCenterActivity", neighbour.getStringExtra("tag"));
		assertTrue(a.isFinishing());

		// Opened with the StatusReminderActivity tag, the same swipe starts nothing.
		StatusDetailActivity fromReminder = open(StatusDetailActivity.class, new Intent()
				.putExtra("tag", "StatusReminderActivity").putExtra("statusid", newer));
		swipe(fromReminder, 250, 50);
		assertNull(next());
	}

	/**
	 * A down event and an up event 10 ms apart. The 5-pixel vertical drift is small next to the
	 * horizontal distance between the two x values.
	 */
	private static void swipe(Activity a, float fromX, float toX) {
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 205, 0));
	}

	/** Opens a story whose photo is stored by the cloud, as the editor posts it. */
	private StatusDetailActivity openUploadedStory() throws Exception {
		// The file is saved first, so the story points at the URL returned for the stored file
		// instead of a local path.
		AVFile file = AVFile.withAbsoluteLocalPath("night.png", picture("night", Color.BLACK).getPath());
		file.save();
		storyId = story("夜景", file.getUrl());
		return openStory(new Intent());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMenuSavesTheStoryImageToTheAlbum() throws Exception {
		StatusDetailActivity a = openUploadedStory();
		menu(a, R.id.btn_download);
		assertEquals("已存储到照片库", ShadowToast.getTextOfLatestToast());
		// The saved image is written as an insert into the external images table of MediaStore.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMenuSharesTheStoryImageWithAFriend() throws Exception {
		StatusDetailActivity a = openUploadedStory();
		menu(a, R.id.btn_share);
		Intent share = next();
		assertEquals(SendtoFriendActivity.class.getName(), share.getComponent().getClassName());
		// The share hands over the path of a downloaded file that is not empty.
		assertTrue(new File(share.getStringExtra("path")).length() > 0);
	}

	@Test
	public void anImageThatCannotBeDownloadedIsNeitherSavedNorShared() throws Exception {
		// Nothing is expected to answer on loopback port 1, so the image download fails; both menu
		// items must then fail without starting anything.
		String id = story("断网", "http://127.0.0.1:1/none.png");
		StatusDetailActivity a = open(StatusDetailActivity.class, new Intent().putExtra("statusid", id));
		menu(a, R.id.btn_download);
		assertEquals("下载图片失败", ShadowToast.getTextOfLatestToast());
		menu(a, R.id.btn_share);
		assertEquals(null, next());
	}

	/**
	 * Opens the image-button popup, takes the latest popup window shown, taps the item and lets
	 * the work finish. The popup must be dismissed afterwards.
	 */
	private static void menu(Activity a, int item) {
		a.findViewById(R.id.imageBtn).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(item).performClick();
		idle();
		assertFalse(pop.isShowing());
	}

	@Test
	public void aPictureFromTheGalleryGoesToTheEditor() throws Exception {
		StatusDetailActivity a = openStory(new Intent());
		// Request code 5 with null data gives the failure toast. The second result, carrying a
		// file URI, must open the editor with that file's path and from "story", then finish this
		// screen.
		shadowOf(a).callOnActivityResult(5, Activity.RESULT_OK, null);
		assertEquals("选择照片失败！", ShadowToast.getTextOfLatestToast());

		File picked = picture("picked", Color.GREEN);
		shadowOf(a).callOnActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent edit = next();
		assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(picked.getPath(), edit.getStringExtra("imgFile"));
		assertEquals("story", edit.getStringExtra("from"));
		assertTrue(a.isFinishing());
	}
}
