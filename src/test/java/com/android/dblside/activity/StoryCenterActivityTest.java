/*
 * Exercises StoryCenterActivity against users, follows and stories written through the app's own
 * services, reading the list back through the adapter App holds. setUp runs tasks inline and
 * resets the static first-entry flag, so each test begins as the first centre of the process. The
 * tests cover all stories versus friends' stories, pages of 15, a failed fetch, the reminder
 * badge, adding a story from camera or album, leaving the first time and later, the broadcasts the
 * screen answers, and storing the first location fix.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.Stories.idle;
import static com.android.dblside.activity.Stories.nextStarted;
import static com.android.dblside.activity.Stories.post;
import static com.android.dblside.activity.Stories.shown;
import static com.android.dblside.activity.Stories.start;
import static com.android.dblside.activity.Stories.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.StatusDetail;
import com.avoscloud.chat.service.BlackListService;
import com.avoscloud.leanchatlib.db.RoomsTable;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryCenterActivityTest {

	@Before
	public void setUp() {
		Stories.runTasksAtOnce();
		// The first story centre of a process is the one that opens the main screen and locates.
		ReflectionHelpers.setStaticField(StoryCenterActivity.class, "mFirstEnter", true);
	}

	@After
	public void tearDown() {
		// The test location is set through a static call, so it is cleared here to keep one test's
		// fix out of the others.
		LocationClient.setTestLocation(null);
	}

	@Test
	public void allStoriesAndFriendsStoriesNewestFirst() throws Exception {
		AVUser bob = user("bob");
		post("b1", null);
		AVUser cat = user("cat");
		post("c1", null);
		// ann is signed up last and stays current, so she is the one who follows, posts and
		// blacklists.
		AVUser ann = user("ann");
		ann.followInBackground(bob.getObjectId(), null);
		ann.followInBackground(cat.getObjectId(), null);
		post("a1", null);
		BlackListService.save(cat);

		Activity center = start(StoryCenterActivity.class);
		// The all view is newest first across every user and ignores the blacklist, so cat's c1
		// stays.
		assertEquals(Arrays.asList("a1", "c1", "b1"), shown());
		center.findViewById(R.id.radio_my).performClick();
		idle();
		// Followees not blacklisted, and one's own stories.
		assertEquals(Arrays.asList("a1", "b1"), shown());
		center.findViewById(R.id.radio_all).performClick();
		idle();
		assertEquals(Arrays.asList("a1", "c1", "b1"), shown());

		// A screen opened with from set to moments starts on the friends' view.
		start(StoryCenterActivity.class, "from", "moments");
		assertEquals(Arrays.asList("a1", "b1"), shown());
	}

	@Test
	public void loadMoreAppendsTheNextPageOf15() throws Exception {
		user("ann");
		// Sixteen stories are one more than a page of 15, so exactly one story lands on the second
		// page.
		for (int i = 1; i <= 16; i++) {
			post("s" + i, null);
		}
		StoryCenterActivity center = start(StoryCenterActivity.class);
		assertEquals(15, shown().size());
		assertEquals("s16", shown().get(0));
		// onLoadMore is called directly instead of through the footer; idle delivers the page.
		center.onLoadMore();
		idle();
		assertEquals(16, shown().size());
		assertEquals("s1", shown().get(15));
		// The next page is empty, so the list keeps 16 and the no-more string is toasted.
		center.onLoadMore();
		idle();
		assertEquals(16, shown().size());
		assertEquals(center.getString(R.string.chat_base_list_view_noMore), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedFetchIsToldAndShowsNothing() throws Exception {
		user("ann");
		post("a1", null);
		// The story's detail (its counts) is gone, so the page cannot be read.
		AVObject.getQuery(StatusDetail.class).deleteAll();
		Activity center = start(StoryCenterActivity.class);
		// The failure is toasted and the shared adapter stays empty.
		assertEquals("获取故事列表失败", ShadowToast.getTextOfLatestToast());
		assertTrue(shown().isEmpty());
		// Pull-to-refresh and load-more must each drop their loading state even when the fetch
		// fails.
		Stories.refreshAndLoadMoreEndLoading(center);
	}

	@Test
	public void reminderBadgeOnlyFromMainOpensReminders() throws Exception {
		user("ann");
		post("a1", null);
		user("bob");
		Activity bobs = start(StoryCenterActivity.class);
		// bob likes ann's story, which leaves ann one reminder to find after she signs back in.
		Stories.row(bobs, 0).findViewById(R.id.likeView).performClick();
		idle();
		Stories.signIn("ann");

		// Without a from extra the badge stays hidden even though a reminder is waiting.
		View badge = start(StoryCenterActivity.class).findViewById(R.id.layout_reminder);
		assertEquals(View.GONE, badge.getVisibility());

		// Only from set to main shows the badge, with the reminder count as its text.
		ActivityController<StoryCenterActivity> main = Robolectric.buildActivity(StoryCenterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StoryCenterActivity.class).putExtra("from", "main")).setup();
		idle();
		badge = main.get().findViewById(R.id.layout_reminder);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", ((TextView) main.get().findViewById(R.id.tv_remind)).getText().toString());
		badge.performClick();
		assertEquals(StatusReminderActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Once the reminder screen has been opened, pausing and resuming hides the badge.
		main.pause().resume();
		idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addStoryFromCameraOrAlbum() throws Exception {
		user("ann");
		StoryCenterActivity center = start(StoryCenterActivity.class);
		// A null view is enough to open the add popup with its camera and album buttons.
		center.onClickAdd(null);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The camera button dismisses the popup, then starts the camera screen with from set to
		// story.
		pop.getContentView().findViewById(R.id.btn_camera).performClick();
		assertFalse(pop.isShowing());
		Intent camera = nextStarted();
		assertEquals(DoubleCamActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("story", camera.getStringExtra("from"));

		center.onClickAdd(null);
		// The album button starts a content pick for a result rather than a plain start.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_album).performClick();
		Intent pick = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// An OK result with no data intent names no picture, so the pick fails with a toast.
		shadowOf(center).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("选择照片失败！", ShadowToast.getTextOfLatestToast());

		// A real 40 by 30 JPEG in the cache dir gives the next pick a file URI to read.
		File picked = new File(center.getCacheDir(), "picked.jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		center.onClickAdd(null);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_album).performClick();
		pick = shadowOf(center).getNextStartedActivityForResult().intent;
		// After idle, the picture read from the file URI goes to the edit screen, started for a
		// result with a non-empty image file.
		shadowOf(center).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		Intent edit = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("story", edit.getStringExtra("from"));
		assertTrue(new File(edit.getStringExtra("imgFile")).length() > 0);
	}

	@Test
	public void leavingOpensTheMainScreenOnceThenBroadcasts() throws Exception {
		user("ann");
		StoryCenterActivity first = start(StoryCenterActivity.class);
		// As the first centre, going back starts the recent-conversations screen with show false
		// and finishes.
		first.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent home = nextStarted();
		assertEquals(ConversationRecentActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(home.getBooleanExtra("show", true));
		assertTrue(first.isFinishing());

		// Later centres start no screen: the menu broadcasts MainUI with type 3 and show true,
		// then finishes.
		StoryCenterActivity second = start(StoryCenterActivity.class);
		second.onClickMenu(null);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent mainUi = sent.get(sent.size() - 1);
		assertEquals("MainUI", mainUi.getAction());
		assertEquals(3, mainUi.getIntExtra("type", 0));
		assertTrue(mainUi.getBooleanExtra("show", false));
		assertTrue(second.isFinishing());
		assertEquals(null, nextStarted());

		StoryCenterActivity third = start(StoryCenterActivity.class);
		long t = SystemClock.uptimeMillis();
		// A rightward swipe of 290 pixels also finishes the screen, and its last broadcast carries
		// show false.
		third.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		third.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 110, 0));
		assertTrue(third.isFinishing());
		sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertFalse(sent.get(sent.size() - 1).getBooleanExtra("show", true));
	}

	@Test
	public void broadcastsRefreshCloseAndFlagNewMessages() throws Exception {
		user("ann");
		post("a1", null);
		ActivityController<StoryCenterActivity> controller = Robolectric.buildActivity(StoryCenterActivity.class).setup();
		StoryCenterActivity center = controller.get();
		post("a2", null);
		// A storyCenter broadcast with key refresh reads the list again, bringing in a2.
		center.sendBroadcast(new Intent("storyCenter").putExtra("key", "refresh"));
		idle();
		assertEquals(Arrays.asList("a2", "a1"), shown());
		// A story sent from elsewhere in the app is shown on return.
		post("a3", null);
		// The new-story preference makes the next resume reload the list and clear the flag.
		PreferencesUtil.setNewStory(center, true);
		controller.pause().resume();
		idle();
		assertEquals(Arrays.asList("a3", "a2", "a1"), shown());
		assertFalse(PreferencesUtil.hasNewStory(center));

		View tip = center.findViewById(R.id.iv_newmessage_tips);
		assertEquals(View.GONE, tip.getVisibility());
		// A NewMessage broadcast shows the tip on a running screen.
		center.sendBroadcast(new Intent("NewMessage"));
		idle();
		assertEquals(View.VISIBLE, tip.getVisibility());
		// Unread messages already in the chat database show the tip at once.
		RoomsTable.getCurrentUserInstance().insertRoom("conv1", "bob");
		RoomsTable.getCurrentUserInstance().increaseUnreadCount("conv1");
		// A new screen reads the unread count from the current user's rooms table when it starts.
		assertEquals(View.VISIBLE, start(StoryCenterActivity.class).findViewById(R.id.iv_newmessage_tips).getVisibility());

		// Key exit finishes the screen.
		center.sendBroadcast(new Intent("storyCenter").putExtra("key", "exit"));
		idle();
		assertTrue(center.isFinishing());
	}

	@Test
	public void firstEntryStoresTheAddressOfTheFirstFix() throws Exception {
		user("ann");
		// A fix with only an address is enough; the first entry set up in setUp stores it.
		BDLocation fix = new BDLocation();
		fix.setAddrStr("北京市海淀区");
		LocationClient.setTestLocation(fix);
		start(StoryCenterActivity.class);
		assertEquals("北京市海淀区", PreferencesUtil.getLocation(RuntimeEnvironment.getApplication()));
	}
}
