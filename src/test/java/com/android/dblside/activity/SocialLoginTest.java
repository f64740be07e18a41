/*
 * Runs each sign-in through LoginModeActivity with the SDK identities set by static
 * setTestIdentity calls, which tearDown resets. setUp serves an 8x8 PNG and two WeChat endpoints
 * from an HttpServer on a free loopback port, and publishes the address as the wx.api.base
 * property. signUpThenLogIn signs in twice and compares object ids: the first round creates the
 * account, and the second must reuse it. Other tests cover a different account that has the same
 * nickname, missing apps, a WeChat cancel, and a code the web API refuses.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.wxapi.WXEntryActivity;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UserService;
import com.sina.weibo.sdk.WeiboTestIdentity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

/**
 * QQ, WeChat and Weibo sign-in from LoginModeActivity through the SDK stand-ins: the first sign-in
 * signs a new account up (gender, avatar from the figure url), the second logs the same account in.
 * A loopback server stands in for WeChat's web API and for the avatar address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialLoginTest {

	/**
	 * Binds to port 0, so the real port is known only after start() and is stored in base.
	 */
	private HttpServer server;
	/**
	 * Read by the /sns/userinfo handler when a request arrives, not when the handler is created.
	 * The avatar URL it returns therefore carries the port that is set after server.start().
	 */
	private String base;

	@Before
	public void setUp() throws Exception {
		// The served PNG is the avatar. HttpServer matches contexts by path prefix, so /figure/0,
		// /figure/q and /figure/w all get this image.
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/figure", png.toByteArray());
		// Only code=CODE1 gets the token AT1 and openid OID1. Any other code, such as STALE below,
		// gets a 40029 error body and no token.
		server.createContext("/sns/oauth2/access_token", ex -> answer(ex, ex.getRequestURI().getQuery().contains("code=CODE1")
				? "{\"access_token\":\"AT1\",\"openid\":\"OID1\"}" : "{\"errcode\":40029,\"errmsg\":\"invalid code\"}"));
		// Only access_token=AT1 gets the profile: nickname 阿微, sex 1 (expected later as Male) and
		// an avatar under /figure.
		server.createContext("/sns/userinfo", ex -> answer(ex, ex.getRequestURI().getQuery().contains("access_token=AT1")
				? "{\"openid\":\"OID1\",\"nickname\":\"阿微\",\"sex\":1,\"headimgurl\":\"" + base + "/figure/0\"}" : "{\"errcode\":40001}"));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("wx.api.base", base);
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("wx.api.base");
		Tencent.setTestIdentity(null, null);
		WXAPIFactory.setTestIdentity(false, null);
		WeiboTestIdentity.set(null, null, null);
		// The sign-in screens here are never destroyed, so their flag is cleared for later tests.
		App.mLoginModeUI = false;
	}

	/**
	 * Serves a fixed byte body with status 200 and its exact length.
	 */
	private void serve(String path, final byte[] body) {
		server.createContext(path, ex -> {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/**
	 * The JSON is encoded before the length is sent, because the header needs bytes, not chars.
	 * For example, 阿微 is 2 chars but 6 UTF-8 bytes.
	 */
	private static void answer(com.sun.net.httpserver.HttpExchange ex, String json) throws java.io.IOException {
		byte[] body = json.getBytes("UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}


	/** WeChat answers by starting WXEntryActivity; this plays that part. */
	private static void deliverToWXEntry() {
		// Takes the next activity started anywhere in the app, checks that it is WXEntryActivity,
		// and runs that activity's lifecycle with the same intent.
		Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
	}

	/** Signs in twice with click; checks that the first signs up, the second logs in, both enter the app. */
	private void signUpThenLogIn(String name, User.Gender gender, Consumer<LoginModeActivity> click) throws Exception {
		// Holds the object id from round one. Round two must see the same id, and the final
		// searchUser count of 1 shows that no second account was created.
		String id = null;
		for (int round = 0; round < 2; round++) {
			// Each round starts signed out, so round two has to sign in through the SDK again
			// instead of keeping the earlier session.
			AVUser.logOut();
			final LoginModeActivity a = Robolectric.buildActivity(LoginModeActivity.class).setup().get();
			click.accept(a);
			// waitFor is given the finishing check, and the assertTrue after it fails the round if
			// the screen never finished.
			DetailFixture.waitFor(a::isFinishing);
			assertTrue(a.isFinishing());
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(StoryCenterActivity.class.getName(), next.getComponent().getClassName());
			AVUser me = AVUser.getCurrentUser();
			// The username is the provider nickname plus a suffix, for example 小Q becomes 小Q_qq.
			assertEquals(name, me.getUsername());
			// Gender is mapped from each provider's own form: QQ "女" becomes Female, WeChat sex 1
			// becomes Male, and Weibo "m" becomes Male.
			assertEquals(gender, User.getGender(me));
			assertNotNull(User.getAvatarUrl(me));
			if (id == null) {
				id = me.getObjectId();
			} else {
				assertEquals(id, me.getObjectId());
			}
		}
		assertEquals(1, UserService.searchUser(name).size());
	}

	@Test
	public void qqLogin() throws Exception {
		String json = "{\"ret\":0,\"nickname\":\"小Q\",\"gender\":\"女\",\"figureurl_qq_2\":\"" + base + "/figure/q\"}";
		Tencent.setTestIdentity("QQ-OPENID", json);
		signUpThenLogIn("小Q_qq", User.Gender.Female, a -> a.onClickQQLogin(null));

		// Another QQ account with the same nickname is refused, not logged into that account.
		AVUser.logOut();
		// Same profile JSON and therefore the same derived name 小Q_qq, but a different openid.
		Tencent.setTestIdentity("OTHER-OPENID", json);
		LoginModeActivity a = Robolectric.buildActivity(LoginModeActivity.class).setup().get();
		a.onClickQQLogin(null);
		// Stops waiting on either a toast or finishing, so a refusal does not hang the test. The
		// checks after it then require the refusal: no spinner, no finish, no user.
		DetailFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || a.isFinishing());
		assertFalse(a.spinnerIsShow());
		assertFalse(a.isFinishing());
		assertEquals(null, AVUser.getCurrentUser());
	}

	@Test
	public void weixinLogin() throws Exception {
		// true means WeChat is present, and CODE1 is the code the loopback server accepts.
		WXAPIFactory.setTestIdentity(true, "CODE1");
		// Besides clicking, this round must also deliver WeChat's reply, because the sign-in
		// continues from WXEntryActivity.
		signUpThenLogIn("阿微_wx", User.Gender.Male, a -> {
			a.onClickWeixinLogin(null);
			deliverToWXEntry();
		});
	}

	@Test
	public void weiboLogin() throws Exception {
		// Sets the uid, the token, and the profile JSON returned for that token.
		WeiboTestIdentity.set("5001", "WB-TOKEN", "{\"idstr\":\"5001\",\"name\":\"微博君\",\"gender\":\"m\",\"avatar_hd\":\""
				+ base + "/figure/w\"}");
		signUpThenLogIn("微博君_wb", User.Gender.Male, a -> a.onClickSinaLogin(null));
	}

	@Test
	public void withoutTheAppsNothingSignsIn() throws Exception {
		// No identity is set here, so each provider takes its missing-app path. QQ leaves the
		// spinner off, WeChat shows its not-installed toast, and Weibo reports the auth as
		// canceled.
		LoginModeActivity a = Robolectric.buildActivity(LoginModeActivity.class).setup().get();
		a.onClickQQLogin(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.spinnerIsShow());

		a.onClickWeixinLogin(null);
		assertEquals(a.getString(R.string.wechat_toast_notinstall), ShadowToast.getTextOfLatestToast());

		a.onClickSinaLogin(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.weibosdk_demo_toast_auth_canceled), ShadowToast.getTextOfLatestToast());

		// WeChat installed, but the user cancels: the spinner goes away.
		WXAPIFactory.setTestIdentity(true, null);
		a.onClickWeixinLogin(null);
		// The spinner stays up while the screen waits for WeChat's reply.
		assertTrue(a.spinnerIsShow());
		deliverToWXEntry();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.spinnerIsShow());
		assertFalse(a.isFinishing());
		assertEquals(null, AVUser.getCurrentUser());
	}

	@Test
	public void weixinCodeRefusedByTheWebApi() throws Exception {
		// STALE is not CODE1, so the token request gets the 40029 error. The fail toast must
		// appear while the screen stays open.
		WXAPIFactory.setTestIdentity(true, "STALE");
		final Activity a = Robolectric.buildActivity(LoginModeActivity.class).setup().get();
		((LoginModeActivity) a).onClickWeixinLogin(null);
		deliverToWXEntry();
		final String fail = a.getString(R.string.wx_toast_login_fail);
		DetailFixture.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
