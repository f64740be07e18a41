/*
 * Drives the rows of the story lists by asking the adapter App holds for row views and clicking
 * inside them. Each test then checks the row, the store, and the reminders sent to the author.
 * Likes and favourites each send one reminder when set and another when undone, and a later list
 * reads their state back from the store. The delete link shows only on one's own stories and asks
 * for confirmation. Other row areas open the author or the story detail.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.Stories.idle;
import static com.android.dblside.activity.Stories.nextStarted;
import static com.android.dblside.activity.Stories.post;
import static com.android.dblside.activity.Stories.row;
import static com.android.dblside.activity.Stories.shown;
import static com.android.dblside.activity.Stories.start;
import static com.android.dblside.activity.Stories.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.StatusReminder;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The row jobs of both story lists: StatusListAdapter (story centre) and MyStatusListAdapter (my stories). */
@RunWith(RobolectricTestRunner.class)
public class StoryRowsTest {

	@Before
	public void setUp() {
		Stories.runTasksAtOnce();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row, int id) {
		// Icons are compared by the resource id their drawable was created from, read through the
		// Robolectric shadow.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The type of each reminder addressed to the user, oldest first. */
	private static List<Integer> reminders(AVUser to) throws Exception {
		AVQuery<StatusReminder> q = AVObject.getQuery(StatusReminder.class);
		// Only the receiving user's id filters the reminders; their type ints are collected as
		// find returns them.
		q.whereEqualTo("userid", to.getObjectId());
		List<Integer> types = new ArrayList<Integer>();
		for (StatusReminder r : q.find()) {
			types.add(r.getInt("type"));
		}
		return types;
	}

	private static void click(Activity list, int position, int id) {
		// Each call makes a new row from the adapter, so a view clicked earlier is not reused;
		// idle lets the save's result arrive.
		row(list, position).findViewById(id).performClick();
		idle();
	}

	@Test
	public void likeAndUnlikeChangeIconCountAndTellTheAuthor() throws Exception {
		AVUser ann = user("ann");
		post("a1", null);
		user("bob");
		Activity center = start(StoryCenterActivity.class);
		// bob sees ann's story with no likes.
		assertEquals("0", text(row(center, 0), R.id.likeCount));
		click(center, 0, R.id.likeView);

		// A fresh list reads the like back from the store.
		center = start(StoryCenterActivity.class);
		View row = row(center, 0);
		// The new screen's row reads bob's like back: a count of 1 and the liked icon.
		assertEquals("1", text(row, R.id.likeCount));
		assertEquals(R.drawable.status_ic_player_liked, icon(row, R.id.likeView));
		// Clicking this same row view updates its count and icon in place.
		row.findViewById(R.id.likeView).performClick();
		idle();
		assertEquals("0", text(row, R.id.likeCount));
		assertEquals(R.drawable.status_ic_player_normal, icon(row, R.id.likeView));
		// The like sent type 0 to ann and the unlike type 1.
		assertEquals(Arrays.asList(0, 1), reminders(ann));
		// A fresh list confirms the unlike was saved.
		assertEquals("0", text(row(start(StoryCenterActivity.class), 0), R.id.likeCount));
	}

	@Test
	public void favouritesFillTheFavouriteListsAndTellTheAuthor() throws Exception {
		AVUser ann = user("ann");
		post("a1", null);
		post("a2", null);
		user("bob");
		Activity center = start(StoryCenterActivity.class);
		// Position 1 is a1, the older story; its row updates count and icon in place.
		View row = row(center, 1);
		row.findViewById(R.id.collectionView).performClick();
		idle();
		assertEquals("1", text(row, R.id.collectionCount));
		assertEquals(R.drawable.story_collected_yes, icon(row, R.id.collectionView));

		// shown() reads the adapter App holds, so it reflects the screen started last; both
		// favourite screens list only a1.
		start(UserStoryActivity.class, "from", "favorite", "curuser", true);
		assertEquals(Collections.singletonList("a1"), shown());
		Activity favourites = start(StoryCenterActivity.class, "from", "favorite", "curuser", true);
		assertEquals(Collections.singletonList("a1"), shown());
		assertEquals(R.drawable.story_collected_yes, icon(row(favourites, 0), R.id.collectionView));

		click(favourites, 0, R.id.collectionView);
		// The favourite sent type 2 and its undo type 3.
		assertEquals(Arrays.asList(2, 3), reminders(ann));
		start(UserStoryActivity.class, "from", "favorite", "curuser", true);
		assertTrue(shown().isEmpty());
	}

	@Test
	public void onlyOwnStoriesCanBeDeletedAfterConfirming() throws Exception {
		user("bob");
		post("theirs", null);
		user("ann");
		post("mine", null);
		Activity center = start(StoryCenterActivity.class);
		// bob's story at position 1 has no delete link; ann's own story at position 0 does.
		assertEquals(View.GONE, row(center, 1).findViewById(R.id.tv_deletestory).getVisibility());
		View delete = row(center, 0).findViewById(R.id.tv_deletestory);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling keeps both stories.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, shown().size());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming deletes with a toast and drops the story from the list; a new list shows the
		// store lost it too.
		assertEquals("故事删除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("theirs"), shown());
		start(StoryCenterActivity.class);
		assertEquals(Collections.singletonList("theirs"), shown());
	}

	@Test
	public void rowsOpenTheAuthorOrTheStory() throws Exception {
		AVUser bob = user("bob");
		post("theirs", null);
		user("ann");
		post("mine", null);
		Activity center = start(StoryCenterActivity.class);
		// One's own author area opens the profile; another user's opens the contact page with that
		// user's id.
		row(center, 0).findViewById(R.id.userLayout).performClick();
		assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
		row(center, 1).findViewById(R.id.userLayout).performClick();
		Intent person = nextStarted();
		assertEquals(ContactPersonInfoActivity.class.getName(), person.getComponent().getClassName());
		assertEquals(bob.getObjectId(), person.getStringExtra(ContactPersonInfoActivity.USER_ID));

		// The row body opens the detail with the list's tag, the position and the story id, and
		// afterwards the author is found in CacheService.
		row(center, 1).findViewById(R.id.layout_main).performClick();
		Intent detail = nextStarted();
		assertEquals(StatusDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("StoryCenterActivity", detail.getStringExtra("tag"));
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals(App.getStoryListAdapter().getDatas().get(1).getObjectId(), detail.getStringExtra("statusid"));
		assertNotNull(CacheService.lookupUser(bob.getObjectId()));
	}

	@Test
	public void myStoryRowsLikeFavouriteOpenAndDelete() throws Exception {
		user("ann");
		post("a1", null);
		post("a2", null);
		// MyStoryActivity rows come from the same adapter, so the same helpers work on them.
		Activity mine = start(MyStoryActivity.class);
		View row = row(mine, 0);
		row.findViewById(R.id.likeView).performClick();
		idle();
		row.findViewById(R.id.collectionView).performClick();
		idle();
		assertEquals("1", text(row, R.id.likeCount));
		assertEquals("1", text(row, R.id.collectionCount));
		assertEquals(R.drawable.status_ic_player_liked, icon(row, R.id.likeView));

		row(mine, 1).findViewById(R.id.layout_main).performClick();
		Intent detail = nextStarted();
		assertEquals(StatusDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("MyStoryActivity", detail.getStringExtra("tag"));

		// Position 0 is a2, the newer story; deleting it leaves a1 on screen and one story in the
		// store.
		row(mine, 0).findViewById(R.id.tv_deletestory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Collections.singletonList("a1"), shown());
		assertEquals(1, AVObject.getQuery(_Status.class).count());
	}
}
