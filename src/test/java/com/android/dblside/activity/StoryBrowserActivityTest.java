/*
 * Drives StoryBrowserActivity with synthetic swipes over stories posted through the Stories
 * helpers. A rightward swipe goes back and a leftward one forward. Moving past either end only
 * toasts. A move within the list finishes the browser and starts a new one with the neighbour's
 * position and image. A tap closes it only when no swipe came just before, and a browser opened
 * from a reminder ignores swipes.
 */
package com.android.dblside.activity;

import static com.android.dblside.activity.Stories.nextStarted;
import static com.android.dblside.activity.Stories.post;
import static com.android.dblside.activity.Stories.start;
import static com.android.dblside.activity.Stories.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.dblside.App;
import com.avoscloud.chat.entity.avobject._Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryBrowserActivityTest {

	@Before
	public void setUp() {
		Stories.runTasksAtOnce();
	}

	/**
	 * A down and an up 100 ms apart with 5 pixels of vertical travel, so the horizontal distance
	 * from fromX to toX decides the direction.
	 */
	private static void swipe(StoryBrowserActivity browser, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 105, 0));
	}

	/**
	 * Puts position and url ahead of any further name, value pairs; start turns the Integer into
	 * an int extra.
	 */
	private static StoryBrowserActivity browse(int position, String url, Object... more) {
		Object[] extras = new Object[4 + more.length];
		extras[0] = "position";
		extras[1] = position;
		extras[2] = "url";
		extras[3] = url;
		System.arraycopy(more, 0, extras, 4, more.length);
		return start(StoryBrowserActivity.class, extras);
	}

	@Test
	public void swipesToTheNeighbourStoriesAndATapCloses() throws Exception {
		user("ann");
		post("a1", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		post("a2", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
		start(StoryCenterActivity.class);
		List<_Status> stories = App.getStoryListAdapter().getDatas();

		// Stories are newest first, so position 0 is a2 and a rightward swipe finds nothing before
		// it.
		StoryBrowserActivity browser = browse(0, stories.get(0).getString("image"));
		swipe(browser, 50, 300);
		assertEquals("当前是第一个故事", ShadowToast.getTextOfLatestToast());
		// Right after a swipe, a tap does not close the browser.
		browser.onClickMainUI(null);
		assertFalse(browser.isFinishing());

		swipe(browser, 300, 50);
		assertTrue(browser.isFinishing());
		Intent next = nextStarted();
		assertEquals(1, next.getIntExtra("position", -1));
		assertEquals(stories.get(1).getString("image"), next.getStringExtra("url"));

		// The started intent is replayed to open the browser at position 1, the last of the two
		// stories.
		browser = start(StoryBrowserActivity.class, next);
		swipe(browser, 300, 50);
		assertEquals("当前是最后一个故事", ShadowToast.getTextOfLatestToast());
		long t = SystemClock.uptimeMillis();
		// A touch-down with no swipe after it lets the next tap close the browser.
		browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		browser.onClickMainUI(null);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void noSwipingFromAReminder() throws Exception {
		user("ann");
		post("a1", null);
		post("a2", null);
		start(StoryCenterActivity.class);
		// With the reminder tag and an empty url, a leftward swipe neither finishes the browser
		// nor starts anything.
		StoryBrowserActivity browser = browse(0, "", "tag", "StatusReminderActivity");
		swipe(browser, 300, 50);
		assertFalse(browser.isFinishing());
		assertNull(nextStarted());
	}
}
