/*
 * Checks the reminder screen against three reminders stored for one story, of types 0, 2 and 4,
 * added in setUp. Each test opens StatusReminderActivity and reads its ListView. The adapter
 * always counts one row before and one after the reminders, so an empty screen counts 1 + 1 and
 * the reminders start at position 1, newest first. The tests cover what each row shows and where
 * its views lead, clearing all from the header, deleting one by long press, and the count falling
 * to zero once the screen is left.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.DetailFixture.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.android.dblside.R;
import com.avoscloud.chat.service.StatusReminderService;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.leanchatlib.activity.ImageBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusReminderTest {
	/**
	 * Image URI of the story; the image browser must receive exactly this string.
	 */
	private String url;
	/**
	 * Id of the story every reminder points at; the detail screen must get it as "statusid".
	 */
	private String storyId;
	/**
	 * Sender of the reminders; a row's avatar must pass this id as "userId".
	 */
	private String bobId;

	/** Bob liked, collected and commented on Alice's story; Alice is signed in. */
	@Before
	public void setUp() throws Exception {
		syncTasks();
		String aliceId = as("alice").getObjectId();
		// A file URI made from the picture's path, stored on the story and on each reminder so the
		// two can be compared later.
		url = "file://" + picture("sea", Color.BLUE).getPath();
		storyId = story("海边", url);
		bobId = as("bob").getObjectId();
		// The third argument is the reminder type; only the comment reminder (4) carries text for
		// its row to show.
		StatusReminderService.add(aliceId, storyId, 0, url, "");
		StatusReminderService.add(aliceId, storyId, 2, url, "");
		StatusReminderService.add(aliceId, storyId, 4, url, "好看:smile:");
		as("alice");
	}

	private static ListView list(StatusReminderActivity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	@Test
	public void listsTheNewRemindersAndOpensThem() throws Exception {
		StatusReminderActivity a = open(StatusReminderActivity.class, new Intent());
		ListView list = list(a);
		// One row per added reminder between the two extra rows: 1 + 3 + 1.
		assertEquals(1 + 3 + 1, list.getAdapter().getCount());

		// Position 1 is the newest reminder, the comment added last, so it shows text and no type
		// image.
		View comment = row(list, 1);
		assertEquals("bob", text(comment, R.id.userNameText));
		assertEquals("好看:smile:", text(comment, R.id.contentText));
		assertEquals(View.GONE, comment.findViewById(R.id.typeimage).getVisibility());
		// Position 3 is the oldest, the like: it has the type image and hides the text view.
		View like = row(list, 3);
		assertEquals(View.VISIBLE, like.findViewById(R.id.typeimage).getVisibility());
		assertEquals(View.GONE, like.findViewById(R.id.contentText).getVisibility());

		// A comment row asks the detail screen to open its comment box (opencomment 1) with a
		// reply prefix naming the sender.
		comment.findViewById(R.id.itemLayout).performClick();
		Intent detail = next();
		assertEquals(StatusDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(storyId, detail.getStringExtra("statusid"));
		assertEquals("StatusReminderActivity", detail.getStringExtra("tag"));
		assertEquals(1, detail.getIntExtra("opencomment", 0));
		assertEquals("回复bob: ", detail.getStringExtra("reply"));
		// A like row opens the same detail with opencomment 0; the default of -1 makes a missing
		// extra fail.
		like.findViewById(R.id.itemLayout).performClick();
		assertEquals(0, next().getIntExtra("opencomment", -1));

		comment.findViewById(R.id.storyimage).performClick();
		Intent image = next();
		assertEquals(ImageBrowserActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(url, image.getStringExtra("url"));

		comment.findViewById(R.id.avatar).performClick();
		Intent author = next();
		assertEquals(ContactPersonInfoActivity.class.getName(), author.getComponent().getClassName());
		assertEquals(bobId, author.getStringExtra("userId"));
	}

	@Test
	public void theHeaderButtonClearsAll() throws Exception {
		StatusReminderActivity a = open(StatusReminderActivity.class, new Intent());
		// Nothing is cleared until the dialog's positive button is pressed and the main looper has
		// run.
		a.findViewById(R.id.imageBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("清空提醒消息成功！", ShadowToast.getTextOfLatestToast());
		// Only the two extra rows remain, and the service counts zero.
		assertEquals(1 + 1, list(a).getAdapter().getCount());
		assertEquals(0, StatusReminderService.count());
	}

	@Test
	public void aLongPressDeletesOneAndRefreshes() throws Exception {
		StatusReminderActivity a = open(StatusReminderActivity.class, new Intent());
		// Position 1 is the comment reminder; after confirming, the list is read again.
		longPress(list(a), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1 + 2 + 1, list(a).getAdapter().getCount());
		assertEquals(2, StatusReminderService.count());
		// The collect reminder moves up to position 1 and shows a type image.
		assertEquals(View.VISIBLE, row(list(a), 1).findViewById(R.id.typeimage).getVisibility());
	}

	@Test
	public void leavingMarksThemReadSoTheNextVisitIsEmpty() throws Exception {
		ActivityController<StatusReminderActivity> controller =
				Robolectric.buildActivity(StatusReminderActivity.class).setup();
		idle();
		// Taking the screen through pause, stop and destroy is what zeroes the count; idle lets
		// work posted on leaving finish.
		controller.pause().stop().destroy();
		idle();
		assertEquals(0, StatusReminderService.count());

		// A second visit finds no reminders, shows only the two extra rows and toasts that there
		// is no data.
		StatusReminderActivity again = open(StatusReminderActivity.class, new Intent());
		assertEquals(1 + 1, list(again).getAdapter().getCount());
		assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
	}
}
