package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.controller.ChatManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Users and stories put in the cloud store through the app's own services, and the story screens on them. */
final class Stories {
	private Stories() {
	}

	/** Runs the app's AsyncTasks at once; their results still wait for the main looper. */
	static void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs up (and so signs in) a user; the chat is set up for the user as every login does. */
	static AVUser user(String name) throws AVException {
		AVUser user = UserService.signUp(name, "secret");
		ChatManager.getInstance().setupDatabaseWithSelfId(user.getObjectId());
		return user;
	}

	static void signIn(String name) throws AVException {
		ChatManager.getInstance().setupDatabaseWithSelfId(AVUser.logIn(name, "secret").getObjectId());
	}

	/** The current user posts a story, with an image when one is given. */
	static void post(String text, Bitmap image) {
		StatusService.sendStatus(RuntimeEnvironment.getApplication(), text, image, new SaveCallback() {
			@Override
			public void done(AVException e) {
				assertNull(e);
			}
		});
		idle();
	}

	/** Starts the screen with extras given as name, value pairs (String, Boolean or Integer values). */
	static <T extends Activity> T start(Class<T> cls, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			String name = (String) extras[i];
			Object value = extras[i + 1];
			if (value instanceof Boolean) {
				intent.putExtra(name, (Boolean) value);
			} else if (value instanceof Integer) {
				intent.putExtra(name, (Integer) value);
			} else {
				intent.putExtra(name, (String) value);
			}
		}
		return start(cls, intent);
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The messages of the stories the shown list holds, top first. */
	static List<String> shown() {
		List<String> out = new ArrayList<String>();
		for (AVObject status : App.getStoryListAdapter().getDatas()) {
			out.add(status.getString("message"));
		}
		return out;
	}

	/** The row the shown list's adapter makes for a position. */
	static View row(Activity activity, int position) {
		return App.getStoryListAdapter().getView(position, null, (ViewGroup) activity.findViewById(R.id.list_status));
	}

	/** Pulls the story list down far past its refresh distance and lets go, as a user refreshes. */
	static void pullToRefresh(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list_status);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 900, 0));
		idle();
	}

	/** The story list's refresh header text (its first row) or load-more footer text (its last row). */
	static TextView listEnd(Activity activity, boolean header) {
		ListView list = (ListView) activity.findViewById(R.id.list_status);
		int position = header ? 0 : list.getAdapter().getCount() - 1;
		return (TextView) ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
	}

	/** Pulls to refresh, then taps the footer to load more: each, failing, must end its loading state. */
	static void refreshAndLoadMoreEndLoading(Activity activity) {
		pullToRefresh(activity);
		assertEquals(View.GONE, listEnd(activity, true).getVisibility());
		listEnd(activity, false).performClick();
		idle();
		assertEquals("加载更多", listEnd(activity, false).getText().toString());
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
