/*
 * Robolectric tests of the settings screen and the about screen. logIn signs up a fresh user
 * before each test, and every entry is reached through click, which finds a view by its string
 * resource and then idles the main looper. InviteFriendsActivityTest uses the same click.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.ui.profile.ProfileNotifySettingActivity;
import com.avoscloud.leanchatlib.controller.ChatManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The settings screen's entries, clean cache, logout, and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private AVUser me;

	@Before
	public void logIn() throws Exception {
		me = new AVUser();
		me.setUsername("settings_user");
		me.setPassword("123456");
		me.signUp();
	}

	/**
	 * Searches the whole decor view for views showing the resource's text and clicks the first
	 * match; with no match, get(0) throws. Idling afterwards runs the work the click posted.
	 */
	static void click(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertOpens(Activity from, int entry, Class<?> page) {
		click(from, entry);
		// getNextStartedActivity consumes one intent per call, so each entry's page is checked
		// right after its own click.
		assertEquals(page.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void entriesOpenTheirPages() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertOpens(settings, R.string.settings_profile, ProfileActivity.class);
		assertOpens(settings, R.string.settings_invite_friend, InviteFriendsActivity.class);
		assertOpens(settings, R.string.profile_notifySetting, ProfileNotifySettingActivity.class);
		assertOpens(settings, R.string.settings_about, AboutActivity.class);
		assertOpens(settings, R.string.settings_modify_password, ModifyPasswordActivity.class);

		click(settings, R.string.settings_my_favorite);
		Intent favorite = shadowOf(settings).getNextStartedActivity();
		assertEquals(StoryCenterActivity.class.getName(), favorite.getComponent().getClassName());
		assertEquals("favorite", favorite.getStringExtra("from"));
		assertEquals(me.getObjectId(), favorite.getStringExtra("user"));
		assertTrue(favorite.getBooleanExtra("curuser", false));
	}

	@Test
	public void cleanCacheShowsTheSpinnerUntilItsTimerHidesIt() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.string.settings_clean_cache);
		assertTrue(settings.spinnerIsShow());
		// The handler's java.util.Timer (2 s) runs on the wall clock: wait for its hide.
		DetailFixture.waitFor(() -> !settings.spinnerIsShow());
	}

	@Test
	public void logoutReturnsToTheLoginScreenWithNoUser() {
		// The chat database and client are set up for the user, so logout has chat state to close.
		ChatManager.getInstance().setupDatabaseWithSelfId(me.getObjectId());
		ChatManager.getInstance().openClient();
		// The home and story screens are created before the logout, so their finishing shows that
		// logout closes the other open screens too.
		Activity home = Robolectric.buildActivity(ConversationRecentActivity.class).setup().get();
		Activity myStory = Robolectric.buildActivity(MyStoryActivity.class).setup().get();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, R.string.settings_logout);
		assertNull(AVUser.getCurrentUser());
		assertTrue(settings.isFinishing());
		assertTrue(myStory.isFinishing());
		assertTrue(home.isFinishing());
		Intent next;
		// Skips the other started activities until the login screen appears, or until the list
		// runs out.
		do {
			next = shadowOf(home).getNextStartedActivity();
		} while (next != null && !LoginModeActivity.class.getName().equals(next.getComponent().getClassName()));
		assertEquals(LoginModeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
	}
}
