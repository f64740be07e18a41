package com.android.dblside.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Users, stories and waiting, for the story detail, reminder and image browser tests. */
public class DetailFixture {

	/** Runs the app's tasks at once on the calling thread; their results wait for idle(). */
	public static void syncTasks() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs the user up (or in, when known); it becomes the current user. */
	public static AVUser as(String name) throws AVException {
		try {
			return AVUser.logIn(name, "pw");
		} catch (AVException e) {
			return UserService.signUp(name, "pw");
		}
	}

	/** A small picture file of the given colour. */
	public static File picture(String name, int color) throws Exception {
		File f = new File(ctx().getFilesDir(), name + ".png");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** A story by the current user; its id. */
	public static String story(String text, String imageUrl) throws Exception {
		StatusService.sendStatus(ctx(), text, imageUrl, imageUrl, 8, 8, new SaveCallback() {
			@Override
			public void done(AVException e) {
			}
		});
		idle();
		return StatusService.getGlobalStatus(0, 1, AVUser.getCurrentUser()).get(0).getObjectId();
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent.setClass(ctx(), cls)).setup().get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main thread until the condition holds (other threads, e.g. image loading, work
	 * meanwhile), at most 20 s.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		org.junit.Assert.assertTrue(condition.getAsBoolean());
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list's row at a position counting the header row. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	public static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		idle();
	}

	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
