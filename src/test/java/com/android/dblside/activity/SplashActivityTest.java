/*
 * Checks where SplashActivity leads. splashGoesTo builds the splash screen, advances the main
 * looper clock by three seconds so its delayed step runs, and returns the class name of the next
 * started activity. On a first run, the guide must write isFirstIn=false and open login, and a
 * second splash then goes straight to login. With no active network, or with no SysConfig row, the
 * splash only toasts and starts nothing.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.avos.avoscloud.AVObject;
import com.avoscloud.chat.entity.avobject.SysConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * getNextStartedActivity also removes the intent, so each call reads only what this splash
	 * started.
	 */
	private String splashGoesTo() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void guideWritesItsFlagThenALoggedOutUserGoesToLogin() {
		// isFirstIn is read with a default of true, so an empty preference file counts as a first
		// run and leads to the guide.
		assertEquals(GuideActivity.class.getName(), splashGoesTo());
		Robolectric.buildActivity(GuideActivity.class).setup().get().onClickStart(null);
		// onClickStart must have stored false under isFirstIn in first_pref.
		assertFalse(app.getSharedPreferences("first_pref", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
		assertEquals(LoginModeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The second splash skips the guide because the flag is now false, and goes to login
		// because no user is signed in.
		assertEquals(LoginModeActivity.class.getName(), splashGoesTo());
	}

	@Test
	public void withoutNetworkItOnlyToasts() {
		// A null active network must produce only the check-network toast, with no screen started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(app.getString(com.android.dblside.R.string.chat_pleaseCheckNetwork), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutAConfigRowItToastsAndStays() throws Exception {
		// Deletes every SysConfig row, so the splash has no main config to read.
		AVObject.getQuery(SysConfig.class).deleteAll();
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("获取主配置失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void loginModeOpensLoginAndRegister() {
		LoginModeActivity loginMode = Robolectric.buildActivity(LoginModeActivity.class).setup().get();
		loginMode.onClickLogin(null);
		assertEquals(EntryLoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		loginMode.onClickRegist(null);
		assertEquals(EntryRegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
