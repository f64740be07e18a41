/*
 * Robolectric tests for registering, logging in and out, and retrieving, resetting and changing a
 * password, driven through the screens by typing into fields and clicking. After each click the
 * main looper is idled so that toasts and started activities can be checked, and the SMS codes are
 * read from the log entries tagged SMS. register() is shared by most tests, so each starts with a
 * signed-in user with the fixed phone number, and assertEntersApp checks the hand-off to the story
 * centre.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The own-account screens: register with a code read from the SMS log, log in, retrieve, reset and
 * change the password, each check's toast on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Every test registers at most one user with this number, so the SMS log and the reset by
	 * phone always refer to that user.
	 */
	private static final String PHONE = "13800000001";

	@Before
	public void setUp() {
		// Runs AsyncTask background work inline, so server calls finish inside the click that
		// starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The one-argument start builds an explicit intent for the class, as the app's own navigation
	 * would.
	 */
	private static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * Sets the field's text directly, with no keyboard input.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(View v) {
		// performClick returns true only when a listener handled the click, so a view with no
		// handler fails here.
		assertTrue(v.performClick());
		idle();
	}

	/** Clicks the view that shows the text (buttons bound only by android:onClick). */
	private static void clickText(Activity a, int stringId) {
		// Looks through the whole window, since these buttons are found by their text rather than
		// an id.
		click(find(a.getWindow().getDecorView(), a.getString(stringId)));
	}

	/**
	 * Depth-first search in child order that returns the first TextView whose text equals the
	 * string, or null when there is none, in which case click fails with a NullPointerException.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void assertToast(Activity a, int stringId) {
		// Resolves the string id against the activity so the comparison uses the same resources as
		// the screen.
		assertEquals(a.getString(stringId), ShadowToast.getTextOfLatestToast());
	}

	/** The last code the SMS log shows for the phone. */
	private static String smsCode(String phone) {
		String code = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMS")) {
			// The trailing space after the number stops a longer phone number with the same prefix
			// from matching; a later match overwrites an earlier one, so the newest code wins.
			if (item.msg.startsWith("phone=" + phone + " ")) {
				// For a message such as "phone=13800000001 code=123456", indexOf finds "code=" and
				// the +5 skips its five characters, leaving "123456".
				code = item.msg.substring(item.msg.indexOf("code=") + 5);
			}
		}
		assertNotNull(code);
		return code;
	}

	private static String other(String code) {
		// Returns a six-digit code that differs from the given one, so a wrong-code check never
		// uses the real code by accident.
		return code.equals("000000") ? "000001" : "000000";
	}

	private static void assertEntersApp(Activity from) {
		// The started activity is read from the application, so this also sees activities started
		// by screens that have already finished.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(StoryCenterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("main", next.getStringExtra("from"));
		assertTrue(from.isFinishing());
	}

	/** Registers through the register screen with a code read from the log, and enters the app signed in. */
	static void register(String name, String password) {
		EntryRegisterActivity a = start(EntryRegisterActivity.class);
		type(a, R.id.usernameEdit, name);
		type(a, R.id.passwordEdit, password);
		type(a, R.id.ensurePasswordEdit, password);
		type(a, R.id.phoneEdit, PHONE);
		// The code is logged only when requested, so the click must come before smsCode reads the
		// log.
		click(a.findViewById(R.id.btn_getverify));
		type(a, R.id.verifyEdit, smsCode(PHONE));
		((RadioGroup) a.findViewById(R.id.sexRadio)).check(R.id.male);
		click(a.findViewById(R.id.btn_register));
		assertToast(a, R.string.registerSucceed);
		assertEntersApp(a);
	}

	@Test
	public void registerWithTheCodeFromTheLogEntersTheApp() {
		register("alice", "pw1");
		AVUser me = AVUser.getCurrentUser();
		assertEquals("alice", me.getUsername());
		assertEquals(PHONE, me.getMobilePhoneNumber());
		assertEquals(User.Gender.Male, User.getGender(me));
	}

	@Test
	public void registerChecksInOrderAndGetCodeCountsDown() {
		EntryRegisterActivity a = start(EntryRegisterActivity.class);
		click(a.findViewById(R.id.btn_getverify));
		// Getting a code with an empty phone number is refused before anything is sent.
		assertToast(a, R.string.pnone_can_not_null);
		View register = a.findViewById(R.id.btn_register);
		// Registration checks username, password, matching confirmation, phone and code in that
		// order, and each click shows the first failed check.
		click(register);
		assertToast(a, R.string.username_cannot_null);
		type(a, R.id.usernameEdit, "bob");
		click(register);
		assertToast(a, R.string.password_can_not_null);
		type(a, R.id.passwordEdit, "pw");
		type(a, R.id.ensurePasswordEdit, "px");
		click(register);
		assertToast(a, R.string.password_not_consistent);
		type(a, R.id.ensurePasswordEdit, "pw");
		click(register);
		assertToast(a, R.string.pnone_can_not_null);
		type(a, R.id.phoneEdit, PHONE);
		click(register);
		assertToast(a, R.string.verify_can_not_null);

		TextView getCode = (TextView) a.findViewById(R.id.btn_getverify);
		click(getCode);
		assertToast(a, R.string.getting_verify_success);
		assertFalse(getCode.isEnabled());
		// A successful request disables the button and shows a countdown that starts at 600
		// seconds and drops by one each second, so one second later it reads 599.
		assertEquals("600秒", getCode.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("599秒", getCode.getText().toString());

		String code = smsCode(PHONE);
		// A wrong code is refused and no user ends up signed in.
		type(a, R.id.verifyEdit, other(code));
		click(register);
		assertToast(a, R.string.verify_fail);
		assertEquals(null, AVUser.getCurrentUser());
	}

	@Test
	public void logInFromTheLoginModeScreen() {
		register("carol", "pw1");
		EntryLoginActivity a = start(EntryLoginActivity.class);
		// The login screen fills in the last signed-in username.
		assertEquals("carol", ((TextView) a.findViewById(R.id.et_username)).getText().toString());
		AVUser.logOut();

		LoginModeActivity mode = start(LoginModeActivity.class);
		clickText(mode, R.string.login);
		// The login-mode screen's login button starts the login screen, which is then built from
		// that intent.
		a = start(EntryLoginActivity.class, shadowOf(mode).getNextStartedActivity());
		// The prefilled name is cleared so that the empty-username check can be reached.
		type(a, R.id.et_username, "");
		clickText(a, R.string.login);
		assertToast(a, R.string.username_cannot_null);
		type(a, R.id.et_username, "carol");
		clickText(a, R.string.login);
		assertToast(a, R.string.password_can_not_null);
		type(a, R.id.et_password, "wrong");
		clickText(a, R.string.login);
		assertEquals("用户名和密码不匹配", ShadowToast.getTextOfLatestToast());
		assertEquals(null, AVUser.getCurrentUser());

		type(a, R.id.et_password, "pw1");
		clickText(a, R.string.login);
		assertEquals("carol", AVUser.getCurrentUser().getUsername());
		// Logging in also finishes the login-mode screen that led here.
		assertTrue(mode.isFinishing());
		assertEntersApp(a);

		AVUser.logOut();
		a = start(EntryLoginActivity.class);
		// The last username stays stored after logging out, so the field is filled again.
		assertEquals("carol", PreferencesUtil.getLastUser(a));
		assertEquals("carol", ((TextView) a.findViewById(R.id.et_username)).getText().toString());
		clickText(a, R.string.accounts_forget_password);
		assertEquals(RetrievePasswordActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logs in from the login-mode screen; 返回 in the story centre then opens the home with its menu. */
	private static ActivityController<ConversationRecentActivity> logInAndLeaveStoryCentre(String name) {
		LoginModeActivity mode = start(LoginModeActivity.class);
		clickText(mode, R.string.login);
		EntryLoginActivity login = start(EntryLoginActivity.class, shadowOf(mode).getNextStartedActivity());
		type(login, R.id.et_username, name);
		type(login, R.id.et_password, "pw1");
		clickText(login, R.string.login);
		StoryCenterActivity center = start(StoryCenterActivity.class, shadowOf(login).getNextStartedActivity());
		// The menu click in the story centre opens the home screen with its menu shown.
		center.onClickMenu(null);
		idle();
		Intent front = shadowOf(center).getNextStartedActivity();
		assertEquals(ConversationRecentActivity.class.getName(), front.getComponent().getClassName());
		ActivityController<ConversationRecentActivity> home =
				Robolectric.buildActivity(ConversationRecentActivity.class, front).setup();
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.layout_menu).getVisibility());
		return home;
	}

	@Test
	public void afterLoggingOutAndInAgainTheStoryCentreLeadsHome() throws AVException {
		UserService.signUp("hugo", "pw1");
		AVUser.logOut();
		ActivityController<ConversationRecentActivity> home = logInAndLeaveStoryCentre("hugo");
		click(home.get().findViewById(R.id.btn_my_space));
		MyStoryActivity myStory = start(MyStoryActivity.class, shadowOf(home.get()).getNextStartedActivity());
		myStory.onClickSettings(null);
		// Logging out from settings finishes the home screen behind it; destroying it lets the
		// second login build a new one.
		clickText(start(SettingsActivity.class, shadowOf(myStory).getNextStartedActivity()), R.string.settings_logout);
		assertTrue(home.get().isFinishing());
		home.destroy();

		home = logInAndLeaveStoryCentre("hugo");
		// After the second login the home screen's contact button still opens the contacts.
		click(home.get().findViewById(R.id.btn_contact));
		assertEquals(ContactActivity.class.getName(),
				shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void retrievePasswordBySmsCode() throws AVException {
		register("dave", "pw1");
		AVUser.logOut();
		RetrievePasswordActivity a = start(RetrievePasswordActivity.class);
		TextView getCode = (TextView) a.findViewById(R.id.btn_getverify);
		click(getCode);
		assertToast(a, R.string.pnone_can_not_null);
		type(a, R.id.phoneEdit, "13900000000");
		click(getCode);
		// An unknown phone number gets the failure toast followed by the server's reason.
		assertEquals(a.getString(R.string.getting_verify_fail) + "。原因：手机号码对应的用户不存在",
				ShadowToast.getTextOfLatestToast());
		type(a, R.id.phoneEdit, PHONE);
		click(getCode);
		assertToast(a, R.string.getting_verify_success);
		assertFalse(getCode.isEnabled());
		// The password-retrieval countdown starts at 300 seconds, half that of registration.
		assertEquals("300秒", getCode.getText().toString());

		View modify = a.findViewById(R.id.btn_modify);
		type(a, R.id.phoneEdit, "");
		click(modify);
		assertToast(a, R.string.pnone_can_not_null);
		type(a, R.id.phoneEdit, PHONE);
		click(modify);
		assertToast(a, R.string.verify_can_not_null);
		String code = smsCode(PHONE);
		// Local checks only test that the code is not empty, so a wrong code gets through them and
		// is refused by the server later.
		type(a, R.id.verifyEdit, other(code));
		click(modify);
		assertToast(a, R.string.newpassword_can_not_null);
		type(a, R.id.newPasswordEdit, "pw2");
		click(modify);
		assertToast(a, R.string.password_not_consistent);
		type(a, R.id.ensurePasswordEdit, "pw2");
		click(modify);
		assertEquals("无效的短信验证码", ShadowToast.getTextOfLatestToast());
		// A refused code keeps the screen open for another try.
		assertFalse(a.isFinishing());

		type(a, R.id.verifyEdit, code);
		click(modify);
		assertToast(a, R.string.modifyPwdSucceed);
		assertTrue(a.isFinishing());
		// logIn throws if the new password was not stored, which fails the test.
		AVUser.logIn("dave", "pw2");
	}

	@Test
	public void resetPasswordWithAPassedCode() throws AVException {
		register("erin", "pw1");
		// The code is requested directly through the SDK so that this screen is reached with the
		// code passed in, not typed.
		AVUser.requestPasswordResetBySmsCodeInBackground(PHONE, new RequestMobileCodeCallback() {
			@Override
			public void done(AVException e) {
			}
		});
		idle();
		String code = smsCode(PHONE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class);
		// The reset screen takes its code from the smsCode extra.
		intent.putExtra("smsCode", other(code));
		ResetPasswordActivity wrong = start(ResetPasswordActivity.class, intent);
		type(wrong, R.id.newPasswordEdit, "pw2");
		type(wrong, R.id.ensurePasswordEdit, "pw2");
		click(wrong.findViewById(R.id.btn_modify));
		assertEquals("无效的短信验证码", ShadowToast.getTextOfLatestToast());

		// putExtra replaces the wrong code on the same intent, and the new screen reads the right
		// one.
		intent.putExtra("smsCode", code);
		ResetPasswordActivity a = start(ResetPasswordActivity.class, intent);
		View modify = a.findViewById(R.id.btn_modify);
		click(modify);
		assertToast(a, R.string.newpassword_can_not_null);
		type(a, R.id.newPasswordEdit, "pw2");
		click(modify);
		assertToast(a, R.string.password_not_consistent);
		type(a, R.id.ensurePasswordEdit, "pw2");
		click(modify);
		assertToast(a, R.string.modifySucceed);
		assertTrue(a.isFinishing());
		AVUser.logIn("erin", "pw2");
	}

	@Test
	public void modifyPassword() throws AVException {
		register("frank", "pw1");
		ModifyPasswordActivity a = start(ModifyPasswordActivity.class);
		View modify = a.findViewById(R.id.btn_modify);
		click(modify);
		assertToast(a, R.string.oldpassword_can_not_null);
		// The old password is checked only by the server, so a wrong one gets through the local
		// checks.
		type(a, R.id.oldPasswordEdit, "wrong");
		click(modify);
		assertToast(a, R.string.newpassword_can_not_null);
		type(a, R.id.newPasswordEdit, "pw2");
		type(a, R.id.ensurePasswordEdit, "px");
		click(modify);
		assertToast(a, R.string.password_not_consistent);
		type(a, R.id.ensurePasswordEdit, "pw2");
		click(modify);
		assertEquals("用户名和密码不匹配", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		type(a, R.id.oldPasswordEdit, "pw1");
		click(modify);
		assertToast(a, R.string.modifySucceed);
		assertTrue(a.isFinishing());
		AVUser.logIn("frank", "pw2");
	}

	@Test
	public void splashTakesASignedInUserIntoTheApp() {
		register("gina", "pw1");
		// Marking the first start as done makes the splash skip the guide and, with a signed-in
		// user, go straight into the app once its delay has run.
		RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit()
				.putBoolean("isFirstIn", false).commit();
		SplashActivity a = start(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEntersApp(a);
	}
}
