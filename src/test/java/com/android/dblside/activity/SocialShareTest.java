/*
 * Each test builds a share screen with a 32x32 JPEG written in setUp and signs up "sharer" first.
 * installApps turns on all three SDK identities and registers the QQ package; tearDown clears the
 * identities again. wechatAnswers and weiboAnswers play each app's return trip. Both clear earlier
 * toasts before delivering, so the toast they return comes from the answer alone. Tests without
 * installApps check the not-installed toasts instead.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.wxapi.WXEntryActivity;
import com.avoscloud.chat.service.UserService;
import com.sina.weibo.sdk.WeiboTestIdentity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Sharing to WeChat, Weibo and QQ from SendtoFriend, Share and InviteFriends through the SDK
 * stand-ins: with the apps present each share ends in its result toast, without them in the
 * not-installed toast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialShareTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Absolute path of the JPEG, passed to the screens as "path" or "imgFile".
	 */
	private String image;

	@Before
	public void setUp() throws Exception {
		// Sign-in screen closed: WeChat answers are share results.
		App.mLoginModeUI = false;
		UserService.signUp("sharer", "pw");
		File f = new File(app.getFilesDir(), "shot.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		image = f.getAbsolutePath();
	}

	@After
	public void tearDown() {
		Tencent.setTestIdentity(null, null);
		WXAPIFactory.setTestIdentity(false, null);
		WeiboTestIdentity.set(null, null, null);
	}

	/**
	 * WeChat is present with code CODE, Weibo has a uid, token and empty profile, and QQ has an
	 * openid. A PackageInfo for com.tencent.mobileqq is added to the shadow package manager as
	 * well.
	 */
	private void installApps() {
		WXAPIFactory.setTestIdentity(true, "CODE");
		WeiboTestIdentity.set("5001", "WB-TOKEN", "{}");
		Tencent.setTestIdentity("QQ-OPENID", "{}");
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(app.getPackageManager()).installPackage(qq);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Plays WeChat's answer (the WXEntryActivity it starts); returns the toast shown. */
	private String wechatAnswers() throws InterruptedException {
		// Waits until some activity has been started, since the share may not start WeChat's reply
		// at once.
		DetailFixture.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent wx = shadowOf(app).getNextStartedActivity();
		// Clearing here means that a toast shown before the answer, such as one from an earlier
		// share, cannot pass as the result.
		ShadowToast.reset();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
		return toast();
	}

	/** Plays Weibo's answer: the sharing activity is brought back with the result. */
	private String weiboAnswers(ActivityController<? extends Activity> c) {
		Intent back = shadowOf(app).getNextStartedActivity();
		// Weibo's reply comes back as an intent for the sharing activity's own class. newIntent
		// then delivers it to the existing instance instead of building a new one.
		assertEquals(c.get().getClass().getName(), back.getComponent().getClassName());
		ShadowToast.reset();
		c.newIntent(back);
		return toast();
	}

	@Test
	public void sendtoFriendShares() throws Exception {
		installApps();
		ActivityController<SendtoFriendActivity> c = Robolectric.buildActivity(SendtoFriendActivity.class,
				new Intent(app, SendtoFriendActivity.class).putExtra("path", image)).setup();
		SendtoFriendActivity a = c.get();
		String ok = a.getString(R.string.weibosdk_toast_share_success);

		// Friend and circle shares each need their own WeChat answer, and both must end in the
		// share-success string.
		a.onSendWechatFriend(null);
		assertEquals(ok, wechatAnswers());
		a.onSendWechatCircle(null);
		assertEquals(ok, wechatAnswers());

		a.onSendWeibo(null);
		// In this screen a Weibo share ends in the invite-success string, not the share-success
		// one.
		assertEquals(a.getString(R.string.weibosdk_toast_invite_success), weiboAnswers(c));

		a.onSendQQZone(null);
		// QQ zone reports through a literal toast, which is waited for because it may not come at
		// once.
		DetailFixture.waitFor(() -> "分享到QQ空间成功！".equals(toast()));
		assertEquals("分享到QQ空间成功！", toast());
	}

	@Test
	public void shareSheetShares() throws Exception {
		installApps();
		ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class,
				new Intent(app, ShareActivity.class).putExtra("imgFile", image)).setup();
		ShareActivity a = c.get();

		a.onClickWechatCircle(null);
		assertEquals(a.getString(R.string.weibosdk_toast_share_success), wechatAnswers());

		a.onClickWeibo(null);
		assertEquals(a.getString(R.string.weibosdk_toast_share_success), weiboAnswers(c));
	}

	@Test
	public void afterRegisteringTheLoginScreenClosesAndWechatAnswersAreShareResults() throws Exception {
		// Makes AsyncTasks run inline on the calling thread, so that registering has finished when
		// register returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<LoginModeActivity> mode = Robolectric.buildActivity(LoginModeActivity.class).setup();
		AccountsTest.register("reg_sharer", "pw1");
		assertTrue(mode.get().isFinishing());
		// The sign-in screen is destroyed and the started-activity queue is cleared. After that,
		// the only started intent wechatAnswers can find is WeChat's answer to the share.
		mode.destroy();
		shadowOf(app).clearNextStartedActivities();
		installApps();
		ShareActivity a = Robolectric.buildActivity(ShareActivity.class,
				new Intent(app, ShareActivity.class).putExtra("imgFile", image)).setup().get();
		a.onClickWechatFriend(null);
		assertEquals(a.getString(R.string.weibosdk_toast_share_success), wechatAnswers());
	}

	@Test
	public void inviteFriends() throws Exception {
		// The first three clicks run before installApps, so each provider gives its not-installed
		// toast. The same clicks are then repeated with the apps present.
		ActivityController<InviteFriendsActivity> c = Robolectric.buildActivity(InviteFriendsActivity.class).setup();
		InviteFriendsActivity a = c.get();
		a.onClickWeiboFriend(null);
		assertEquals(a.getString(R.string.webo_toast_notinstall), toast());
		a.onClickWeichatFriend(null);
		assertEquals(a.getString(R.string.wechat_toast_notinstall), toast());
		a.onClickQQFriend(null);
		assertEquals(a.getString(R.string.qq_toast_notinstall), toast());

		installApps();
		a.onClickWeiboFriend(null);
		assertEquals(a.getString(R.string.weibosdk_toast_invite_success), weiboAnswers(c));
		a.onClickWeichatFriend(null);
		assertEquals(a.getString(R.string.weibosdk_toast_share_success), wechatAnswers());
	}

	@Test
	public void withoutTheAppsSendtoFriendSaysSo() throws Exception {
		SendtoFriendActivity a = Robolectric.buildActivity(SendtoFriendActivity.class,
				new Intent(app, SendtoFriendActivity.class).putExtra("path", image)).setup().get();
		a.onSendWechatCircle(null);
		assertEquals(a.getString(R.string.wechat_toast_notinstall), toast());
		a.onSendWeibo(null);
		assertEquals(a.getString(R.string.webo_toast_notinstall), toast());
		a.onSendQQZone(null);
		assertEquals(a.getString(R.string.qq_toast_notinstall), toast());
		// With no apps present, none of the three shares starts any activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
