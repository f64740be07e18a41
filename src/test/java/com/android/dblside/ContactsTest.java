/*
 * Robolectric tests that drive the contact, friend-request, person-info, profile, avatar, QR-code,
 * notify-setting and discover screens and check both the views and what the cloud store then
 * holds. Each test signs up its own users, starts screens through start(), which idles the main
 * looper after setup, and then clicks views and idles again so that posted callbacks, toasts and
 * started intents can be read. Background AsyncTask work runs inline, and the cached friend ids
 * are emptied before each test. Intents started by a screen are read in order through its shadow.
 */
package com.android.dblside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dblside.activity.ContactActivity;
import com.android.dblside.activity.SelectAvatarActivity;
import com.android.dblside.activity.UserStoryActivity;
import com.android.dblside.adapter.ContactFragmentAdapter;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.AddRequest;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.BlackListService;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.PreferenceMap;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.chat.ChatRoomActivity;
import com.avoscloud.chat.ui.contact.ContactAddFriendActivity;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.discover.DiscoverActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.ui.profile.ProfileNotifySettingActivity;
import com.avoscloud.chat.ui.profile.QrcodeActivity;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.zcw.togglebutton.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contacts, friend requests, person info, profile, avatar, QR code, notify switches and discover,
 * driven through their screens against the in-process cloud store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

	/**
	 * Runs before every test, so both settings below hold for every test in the class.
	 */
	@Before
	public void setUp() {
		// Runs AsyncTask background work on the calling thread, so a task's work finishes inside
		// the click that starts it and only its main-looper posts wait for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Empties the friend-id cache, so each test starts with no friends cached for whichever
		// user it signs in.
		CacheService.setFriendIds(new ArrayList<String>());
	}

	private static void idle() {
		// Runs every task already due on the paused main looper; clicks and finished background
		// work post their view updates and toasts there, so assertions must follow an idle().
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup() creates, starts, resumes and shows the activity; the idle afterwards lets the loads
	 * it posts fill the views before the caller asserts.
	 */
	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	private static ContactPersonInfoActivity personInfo(AVUser user) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactPersonInfoActivity.class);
		// The person-info screen finds its user through the object id passed under USER_ID.
		return start(ContactPersonInfoActivity.class, intent.putExtra(ContactPersonInfoActivity.USER_ID, user.getObjectId()));
	}

	private static String toast() {
		// Only the newest toast is read, so each check sees just the message of the last action.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static Intent nextStarted(Activity activity) {
		// Each call takes the next intent from the activity's started-activity queue, so repeated
		// calls return the intents in the order they were started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<String> friendNames() throws Exception {
		List<String> names = new ArrayList<String>();
		// findFriends is asked for the current user, so switching users changes whose friends are
		// listed.
		for (AVUser u : UserService.findFriends()) {
			names.add(u.getUsername());
		}
		return names;
	}

	/**
	 * Friends here are two users that each follow the other; the null callbacks leave the results
	 * unchecked.
	 */
	private static void befriend(AVUser a, AVUser b) {
		a.followInBackground(b.getObjectId(), null);
		b.followInBackground(a.getObjectId(), null);
	}

	private static View contactView(ContactActivity activity) {
		// The contact screen puts its content in a fragment, so the views under test are looked up
		// from that fragment's root view.
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
	}

	@Test
	public void requestThenAgreementMakesFriendsOnBothSides() throws Exception {
		AVUser bob = UserService.signUp("bob", "pw");
		// The test relies on signUp leaving the last signed-up user current, so 张三 is the one who
		// sends the request below.
		AVUser me = UserService.signUp("张三", "pw");
		ContactPersonInfoActivity info = personInfo(bob);
		View add = info.findViewById(R.id.addFriendBtn);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		idle();
		assertEquals(text(R.string.contact_sendRequestSucceed), toast());
		// A second request to the same user only shows the already-sent toast, and the count below
		// checks that no second AddRequest is stored.
		add.performClick();
		idle();
		assertEquals(text(R.string.contact_alreadyCreateAddRequest), toast());
		assertEquals(1, AVObject.getQuery(AddRequest.class).count());

		// bob has no friends yet; his contact page lists the request with an agree button
		AVUser.changeCurrentUser(bob, true);
		ContactActivity contacts = start(ContactActivity.class, null);
		View page = contactView(contacts);
		ListView list = (ListView) page.findViewById(R.id.list_friends);
		// The list has header views, so getAdapter returns a HeaderViewListAdapter and the contact
		// adapter is the one it wraps.
		ContactFragmentAdapter adapter = (ContactFragmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(0, adapter.getCount());
		LinearLayout requests = (LinearLayout) page.findViewById(R.id.layout_new);
		// layout_new holds one row per pending request, and this row names the requester.
		assertEquals(1, requests.getChildCount());
		assertEquals("张三", ((TextView) requests.getChildAt(0).findViewById(R.id.tv_friend_name)).getText().toString());
		requests.getChildAt(0).findViewById(R.id.agreeBtn).performClick();
		idle();
		assertEquals(text(R.string.contact_agreed), toast());
		// Agreeing removes the request row and adds the requester to bob's list while the screen
		// stays open.
		assertEquals(0, requests.getChildCount());
		assertEquals(1, adapter.getCount());
		assertEquals("张三", adapter.getDatas().get(0).getInnerUser().getUsername());

		// Back as the requester, bob now shows as a friend, so the friendship holds from both
		// sides.
		AVUser.changeCurrentUser(me, true);
		assertEquals(Collections.singletonList("bob"), friendNames());
	}

	@Test
	public void contactsAreSortedByLetterAndFilteredByNameOrPinyin() throws Exception {
		List<AVUser> others = new ArrayList<AVUser>();
		// Two Chinese names, one Latin name and one starting with a digit cover each kind of sort
		// letter.
		for (String name : new String[]{"张三", "Bob", "9x", "阿七"}) {
			others.add(UserService.signUp(name, "pw"));
		}
		AVUser me = UserService.signUp("me", "pw");
		for (AVUser other : others) {
			befriend(me, other);
		}
		// Lets the follows finish before the contact screen loads the friend list.
		idle();
		ContactActivity contacts = start(ContactActivity.class, null);
		View page = contactView(contacts);
		ListView list = (ListView) page.findViewById(R.id.list_friends);
		ContactFragmentAdapter adapter = (ContactFragmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			order.append(adapter.getDatas().get(i).getSortLetters()).append(adapter.getDatas().get(i).getInnerUser().getUsername()).append(' ');
		}
		// Chinese names sort by the pinyin initial of their first character and Latin names by
		// their own first letter; a name starting with a digit gets '#', which sorts after Z.
		assertEquals("A阿七 BBob Z张三 #9x ", order.toString());

		EditText search = (EditText) page.findViewById(R.id.et_msg_search);
		// "zs" matches 张三 through its pinyin initials and nothing else, so the list narrows to one
		// row.
		search.setText("zs");
		assertEquals(1, adapter.getCount());
		assertEquals("张三", adapter.getDatas().get(0).getInnerUser().getUsername());
		// "o" matches Bob by name, so Bob is the first row left.
		search.setText("o");
		assertEquals("Bob", adapter.getDatas().get(0).getInnerUser().getUsername());
		search.setText("");
		assertEquals(4, adapter.getCount());

		// The list position counts header views first, so headerCount + 1 is data row 1; in the
		// order A阿七, BBob, Z张三, #9x that is Bob, the second user signed up, which is
		// others.get(1).
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent intent = nextStarted(contacts);
		assertEquals(ContactPersonInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(others.get(1).getObjectId(), intent.getStringExtra(ContactPersonInfoActivity.USER_ID));
		page.findViewById(R.id.layout_addfriend).performClick();
		assertEquals(ContactAddFriendActivity.class.getName(), nextStarted(contacts).getComponent().getClassName());

		// a row removed from the narrowed list, then from the full one, leaves the others
		search.setText("o");
		// Under the "o" filter, row 0 is Bob, so this removes Bob.
		adapter.remove(0);
		search.setText("");
		// With the filter cleared, row 0 is 阿七; removing it leaves 张三 and 9x, and getSource shows
		// that both removals reached the unfiltered list.
		adapter.remove(0);
		assertEquals(2, adapter.getCount());
		assertEquals(Arrays.asList("张三", "9x"), Arrays.asList(adapter.getSource().get(0).getInnerUser().getUsername(),
				adapter.getSource().get(1).getInnerUser().getUsername()));
	}

	@Test
	public void fragmentScreensShowOneFragmentAfterRotation() throws Exception {
		UserService.signUp("me", "pw");
		for (Class<? extends Activity> cls : Arrays.asList(ContactActivity.class, ProfileActivity.class, DiscoverActivity.class)) {
			// recreate() destroys and rebuilds the activity from its saved state, as a rotation
			// does; the restored fragment plus a newly added one would make the count two.
			Activity activity = Robolectric.buildActivity(cls).setup().recreate().get();
			idle();
			assertEquals(cls.getSimpleName(), 1, activity.getFragmentManager().getFragments().size());
		}
	}

	@Test
	public void addFriendSearchesByNameAndSendsRequests() throws Exception {
		AVUser bob = UserService.signUp("bob", "pw");
		UserService.signUp("me", "pw");
		ContactAddFriendActivity activity = start(ContactAddFriendActivity.class, null);
		ListView list = (ListView) activity.findViewById(R.id.searchList);
		((EditText) activity.findViewById(R.id.searchNameEdit)).setText("bob");
		activity.findViewById(R.id.searchBtn).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		// Builds row 0 straight from the adapter, so the add button can be clicked without waiting
		// for the ListView to lay out its children.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.add).performClick();
		idle();
		assertEquals(text(R.string.contact_sendRequestSucceed), toast());
		list.performItemClick(row, 0, 0);
		assertEquals(bob.getObjectId(), nextStarted(activity).getStringExtra(ContactPersonInfoActivity.USER_ID));

		// no request to oneself
		((EditText) activity.findViewById(R.id.searchNameEdit)).setText("me");
		activity.findViewById(R.id.searchBtn).performClick();
		idle();
		// Searching one's own name hides the add button on that row.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.add).getVisibility());
		list.performItemClick(null, 0, 0);
		// Clicking one's own row opens the profile screen instead of the person-info screen.
		assertEquals(ProfileActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void friendCanBeBlacklistedAndUnfriendedBothWays() throws Exception {
		AVUser bob = UserService.signUp("bob", "pw");
		AVUser me = UserService.signUp("me", "pw");
		befriend(me, bob);
		// the chat is set up as at every login
		ChatManager.getInstance().setupDatabaseWithSelfId(me.getObjectId());
		ChatManager.getInstance().openClient();
		idle();
		ContactPersonInfoActivity info = personInfo(bob);
		assertEquals("bob", ((TextView) info.findViewById(R.id.username_view)).getText().toString());
		// bob is already a friend, so the add button is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.addFriendBtn).getVisibility());
		// A second person-info screen is opened so that the first screen stays in front for the
		// blacklist and delete steps.
		ContactPersonInfoActivity chat = personInfo(bob);
		chat.findViewById(R.id.chatBtn).performClick();
		idle();
		assertEquals(ChatRoomActivity.class.getName(), nextStarted(chat).getComponent().getClassName());
		ToggleButton blacklist = (ToggleButton) info.findViewById(R.id.blacklistSwitch);
		// The toggle shows the blacklist state through isActivated, and bob starts off the
		// blacklist.
		assertFalse(blacklist.isActivated());
		blacklist.performClick();
		idle();
		// One click stores exactly one blacklist entry from me to bob, and the second click below
		// removes it.
		assertEquals(1, BlackListService.count(me, bob));
		// reopened, the page shows the blacklist state
		assertTrue(((ToggleButton) personInfo(bob).findViewById(R.id.blacklistSwitch)).isActivated());
		blacklist.performClick();
		idle();
		assertEquals(0, BlackListService.count(me, bob));

		info.findViewById(R.id.delfriend_layout).performClick();
		// Deleting a friend asks first; only the positive button of this dialog removes the
		// friendship.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The open page switches back to the stranger state: the add button is shown and the chat
		// button hidden.
		assertEquals(View.VISIBLE, info.findViewById(R.id.addFriendBtn).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.chatBtn).getVisibility());
		assertTrue(friendNames().isEmpty());
		// The friendship is gone from bob's side too, not only from the current user's.
		AVUser.changeCurrentUser(bob, true);
		assertTrue(friendNames().isEmpty());
	}

	@Test
	public void personInfoOpensTheirStories() throws Exception {
		AVUser bob = UserService.signUp("bob", "pw");
		UserService.signUp("me", "pw");
		ContactPersonInfoActivity info = personInfo(bob);
		// The click handler takes a view it does not need here, so null stands in for it.
		info.onClickMyStory(null);
		Intent intent = nextStarted(info);
		assertEquals(UserStoryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(bob.getObjectId(), intent.getStringExtra("user"));
		// The default of true means the assert passes only if the screen set curuser to false for
		// someone else's stories.
		assertFalse(intent.getBooleanExtra("curuser", true));
		// The person-info screen finishes itself after opening the stories.
		assertTrue(info.isFinishing());
	}

	@Test
	public void personInfoOfAnUnknownIdSaysSoAndCloses() throws Exception {
		UserService.signUp("me", "pw");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactPersonInfoActivity.class);
		// "nobody" matches no user's object id, so the screen shows its toast and finishes instead
		// of showing a person.
		ContactPersonInfoActivity info = start(ContactPersonInfoActivity.class, intent.putExtra(ContactPersonInfoActivity.USER_ID, "nobody"));
		assertEquals("用户不存在", toast());
		assertTrue(info.isFinishing());
	}

	@Test
	public void profileShowsAndChangesGenderAndOpensQrcodeAndStories() throws Exception {
		AVUser me = UserService.signUp("me", "pw");
		ProfileActivity profile = start(ProfileActivity.class, null);
		assertEquals("me", ((TextView) profile.findViewById(R.id.username)).getText().toString());
		TextView sex = (TextView) profile.findViewById(R.id.sex);
		// A user who has not chosen a gender is shown as male.
		assertEquals("男", sex.getText().toString());
		profile.findViewById(R.id.sexLayout).performClick();
		// Item 1 of the gender list is the female choice, as the stored-gender check below
		// confirms.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		idle();
		assertEquals("女", sex.getText().toString());
		assertEquals(User.Gender.Female, User.getGender(UserService.findUser(me.getObjectId())));

		profile.findViewById(R.id.qrcodeLayout).performClick();
		assertEquals(QrcodeActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
		profile.findViewById(R.id.storyLayout).performClick();
		Intent stories = nextStarted(profile);
		assertEquals(UserStoryActivity.class.getName(), stories.getComponent().getClassName());
		// The default of false means the assert passes only if the profile marks these stories as
		// the current user's.
		assertTrue(stories.getBooleanExtra("curuser", false));
	}

	@Test
	public void qrcodeEncodesTheCurrentUserId() throws Exception {
		AVUser me = UserService.signUp("me", "pw");
		QrcodeActivity activity = start(QrcodeActivity.class, null);
		Bitmap bmp = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode_view)).getDrawable()).getBitmap();
		int[] px = new int[bmp.getWidth() * bmp.getHeight()];
		// getPixels fills the array row by row with a stride of the bitmap width, the ARGB layout
		// that RGBLuminanceSource expects.
		bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		// HybridBinarizer turns the luminance into black and white so that the reader can decode
		// the code drawn on screen.
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
		assertEquals("rapidchat|" + me.getObjectId(), decoded);
	}

	@Test
	public void notifySwitchesAreSavedPerUser() throws Exception {
		// A second user exists so that the settings read below are clearly those of the signed-in
		// user.
		UserService.signUp("other", "pw");
		UserService.signUp("me", "pw");
		ProfileNotifySettingActivity activity = start(ProfileNotifySettingActivity.class, null);
		CheckBox voice = (CheckBox) activity.findViewById(R.id.voiceNotify);
		assertTrue(voice.isChecked());
		// The switch saves as soon as it is clicked; there is no save step.
		voice.performClick();
		PreferenceMap prefs = PreferenceMap.getCurUserPrefDao(activity);
		assertFalse(prefs.isVoiceNotify(activity));
		// Turning voice off leaves the news setting on, so each switch is stored on its own.
		assertTrue(prefs.isNotifyWhenNews(activity));
		// A fresh screen reads the stored value, so the box starts unchecked.
		assertFalse(((CheckBox) start(ProfileNotifySettingActivity.class, null).findViewById(R.id.voiceNotify)).isChecked());
	}

	@Test
	public void avatarIsCroppedRoundUploadedAndShownOrTheCropErrorShown() throws Exception {
		AVUser me = UserService.signUp("me", "pw");
		ProfileActivity profile = start(ProfileActivity.class, null);
		profile.findViewById(R.id.avatarLayout).performClick();
		// The profile starts the avatar screen for a result; the same intent is handed back below
		// when that result is delivered.
		Intent select = shadowOf(profile).getNextStartedActivityForResult().intent;
		SelectAvatarActivity activity = start(SelectAvatarActivity.class, select);
		// a camera shot goes to the crop as a pick does
		activity.onClickTaskPicture(null);
		idle();
		assertEquals(CropImageActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// A 40 by 30 red picture in the cache directory serves as the picked image.
		File png = new File(activity.getCacheDir(), "pick.png");
		Bitmap picked = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// a bad pick: the crop fails and its error is shown
		Intent crop = cropOf(activity, Crop.REQUEST_PICK, new Intent().setData(Uri.fromFile(new File("/nonexistent.png"))));
		Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		// The crop screen's result code and intent are passed back as the avatar screen would
		// receive them from the crop.
		activity.onActivityResult(Crop.REQUEST_CROP, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertTrue(toast().contains("nonexistent"));

		crop = cropOf(activity, Crop.REQUEST_PICK, new Intent().setData(Uri.fromFile(png)));
		// The crop is asked for a round cut.
		assertTrue(crop.getBooleanExtra("circle_crop", false));
		cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		activity.onActivityResult(Crop.REQUEST_CROP, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idle();
		// A good crop is uploaded, confirmed by toast, saved as the user's avatar URL and reported
		// back with RESULT_OK.
		assertEquals("更新头像成功！", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNotNull(User.getAvatarUrl(UserService.findUser(me.getObjectId())));

		// back on the profile, the new round avatar is shown
		shadowOf(profile).receiveResult(select, Activity.RESULT_OK, null);
		ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
		// The avatar loads off the main thread, so the test waits until the 30-pixel-wide picture
		// is in the view.
		com.android.dblside.activity.DetailFixture.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30);
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// The 40 by 30 picture is cut square to its shorter side, 30 pixels.
		assertEquals(30, shown.getWidth());
		// The corner lies outside the round cut, so it is fully transparent, while the centre at
		// 15,15 keeps the picked red.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals(Color.RED, shown.getPixel(15, 15));
	}

	@Test
	public void avatarCameraWorksAgainAfterALockAndAfterAFailedUpload() throws Exception {
		UserService.signUp("me", "pw");
		ActivityController<SelectAvatarActivity> screen = Robolectric.buildActivity(SelectAvatarActivity.class).setup();
		SelectAvatarActivity activity = screen.get();
		// A pause and resume before the first camera click must not keep the camera from starting.
		screen.pause().resume();
		activity.onClickTaskPicture(null);
		idle();
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

		// the crop covers the screen, then the upload of its picture fails
		screen.pause();
		File png = new File(activity.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity cropper = Robolectric.buildActivity(CropImageActivity.class,
				cropOf(activity, Crop.REQUEST_PICK, new Intent().setData(Uri.fromFile(png)))).setup().get();
		// Created just before the crop result is handed over, so the upload that follows fails as
		// the comment above says.
		new File(activity.getFilesDir(), "avfiles").createNewFile();
		activity.onActivityResult(Crop.REQUEST_CROP, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		screen.resume();
		idle();
		// After the failed upload the screen stays open and can start the camera again.
		assertFalse(activity.isFinishing());
		activity.onClickTaskPicture(null);
		idle();
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/** Hands the pick result to the avatar screen and returns the crop request it starts. */
	private static Intent cropOf(SelectAvatarActivity activity, int requestCode, Intent result) {
		// The pick result is delivered as RESULT_OK, which is what makes the avatar screen start
		// the crop.
		activity.onActivityResult(requestCode, Activity.RESULT_OK, result);
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The crop must be told where to write its output, or no cropped file can come back.
		assertNotNull(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		return crop;
	}

	@Test
	public void discoverListsRecentlyUpdatedUsersWithTheirLocation() throws Exception {
		AVUser far = UserService.signUp("far", "pw");
		// Only this user gets a saved location, so the other row shows the unknown text.
		far.put(User.LOCATION, "北京");
		far.save();
		UserService.signUp("me", "pw");
		DiscoverActivity activity = start(DiscoverActivity.class, null);
		ListView list = (ListView) activity.findViewById(R.id.list_near);
		// Both signed-up users are listed, including the current one, and the first row is the
		// user signed up last.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("me", ((TextView) first.findViewById(R.id.name_text)).getText().toString());
		assertEquals(text(R.string.discover_unknown), ((TextView) first.findViewById(R.id.distance_text)).getText().toString());
		assertEquals("北京", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.distance_text)).getText().toString());
		list.performItemClick(first, 0, 0);
		// Clicking one's own row opens the profile, while another user's row opens person info
		// with that user's id.
		assertEquals(ProfileActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		list.performItemClick(null, 1, 0);
		assertEquals(far.getObjectId(), nextStarted(activity).getStringExtra(ContactPersonInfoActivity.USER_ID));
	}
}
