/*
 * Tests the two story screens: UserStoryActivity, which shows one user's stories, and
 * MyStoryActivity, which shows the signed-in user's own. Each test creates users and their posts
 * through the Stories helpers, starts a screen, and then checks the story list that shown()
 * reports, the header views and the screens those views open. Each test also checks how the screen
 * closes or how its loading state ends.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.Stories.nextStarted;
import static com.android.dblside.activity.Stories.post;
import static com.android.dblside.activity.Stories.shown;
import static com.android.dblside.activity.Stories.start;
import static com.android.dblside.activity.Stories.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.StatusDetail;
import com.avoscloud.chat.service.CacheService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserAndMyStoryActivityTest {

	@Before
	public void setUp() {
		// Set before every test, before any activity is started.
		Stories.runTasksAtOnce();
	}

	@Test
	public void userStoryShowsOneUsersStoriesAddsAndCloses() throws Exception {
		AVUser bob = user("bob");
		post("b1", null);
		post("b2", null);
		// ann's post a1 is created so that the list check below can show it is left out of bob's
		// stories.
		user("ann");
		post("a1", null);
		// As the profile screen does before opening it.
		CacheService.registerUser(bob);
		UserStoryActivity stories = start(UserStoryActivity.class, "from", "profile", "user", bob.getObjectId());
		// The newest post comes first, and ann's a1 is absent.
		assertEquals(Arrays.asList("b2", "b1"), shown());
		assertEquals("bob", ((TextView) stories.findViewById(R.id.tv_user_name)).getText().toString());
		// A single user's screen hides the tab group.
		assertEquals(View.GONE, stories.findViewById(R.id.radio_group).getVisibility());
		stories.onClickMyStory(null);
		Stories.idle();
		// Tapping My Story here leaves bob's list unchanged, even after pending work has run.
		assertEquals(Arrays.asList("b2", "b1"), shown());

		stories.onClickAdd(null);
		// The Add tap shows a popup, and the camera button is reached through the most recent
		// popup window.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_camera).performClick();
		Intent camera = nextStarted();
		assertEquals(DoubleCamActivity.class.getName(), camera.getComponent().getClassName());
		// The camera is told that it was opened from the story screen.
		assertEquals("story", camera.getStringExtra("from"));

		stories.onClickMenu(null);
		assertTrue(stories.isFinishing());
	}

	@Test
	public void userStoryFromMomentsRunsNoQuery() throws Exception {
		user("ann");
		post("a1", null);
		// No user id is passed from moments, so a1 must not appear even though it exists.
		Activity stories = start(UserStoryActivity.class, "from", "moments");
		assertTrue(shown().isEmpty());
		// With no query, the progress bar must not stay visible.
		assertEquals(View.GONE, stories.findViewById(R.id.layout_progressbar).getVisibility());
		Stories.refreshAndLoadMoreEndLoading(stories);
	}

	@Test
	public void myStoryListsOnlyMyStoriesAndOpensSettings() throws Exception {
		user("bob");
		post("b1", null);
		user("ann");
		post("a1", null);
		MyStoryActivity mine = start(MyStoryActivity.class);
		// Only the signed-in user's post is listed, even though bob's b1 exists.
		assertEquals(Collections.singletonList("a1"), shown());
		assertEquals("ann", ((TextView) mine.findViewById(R.id.tv_user_name)).getText().toString());
		View settings = mine.findViewById(R.id.ig_settings);
		assertEquals(View.VISIBLE, settings.getVisibility());
		settings.performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
		mine.onClickBack(null);
		assertTrue(mine.isFinishing());
	}

	@Test
	public void myStoryFailedFetchEndsTheLoadingStates() throws Exception {
		user("ann");
		post("a1", null);
		// The story's detail (its counts) is gone, so the page cannot be read.
		AVObject.getQuery(StatusDetail.class).deleteAll();
		MyStoryActivity mine = start(MyStoryActivity.class);
		assertEquals("获取故事列表失败", ShadowToast.getTextOfLatestToast());
		Stories.refreshAndLoadMoreEndLoading(mine);
	}
}
