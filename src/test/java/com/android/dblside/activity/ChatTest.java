/*
 * Robolectric tests that run chat flows through real screens for one user and then check them from
 * a second user's side. The current AVUser and the ChatManager client are shared by all helpers,
 * so changing user always follows the same order: leave() closes the client, then enter() or
 * elsewhere() logs the next user in and opens a client for them. room() and open() read the next
 * started intent, assert its target class, and build that activity from the intent, so its extras
 * carry over. Messages go in through the send button or a "ChatUI" broadcast. Results are read
 * from adapters, toasts, the rooms table, notifications and started intents.
 */
package com.android.dblside.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.MessageService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.chat.ChatRoomActivity;
import com.avoscloud.chat.ui.contact.ContactAddFriendActivity;
import com.avoscloud.chat.ui.discover.DiscoverActivity;
import com.avoscloud.chat.ui.profile.ProfileNotifySettingActivity;
import com.avoscloud.chat.util.SerializableMap;
import com.avoscloud.leanchatlib.activity.ChatActivity;
import com.avoscloud.leanchatlib.activity.ImageBrowserActivity;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.db.RoomsTable;
import com.avoscloud.leanchatlib.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/** Chat between two users through the rooms and the home screen (the recent conversations). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	/**
	 * Runs only the main-looper tasks that are already due, without moving the clock, so callbacks
	 * queued by the client or the screens show up only after this call.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * The fixed password is the one enter() and elsewhere() log in with, so a user made with any
	 * other password could not enter. The user is also put into CacheService.
	 */
	static AVUser signUp(String name) throws Exception {
		AVUser user = new AVUser();
		user.setUsername(name);
		user.setPassword("123456");
		user.signUp();
		CacheService.registerUser(user);
		return user;
	}

	/** Logs the user in and enters as the login screens do; returns the (finished) entry screen. */
	static Activity enter(AVUser user) throws Exception {
		AVUser.logIn(user.getUsername(), "123456");
		// A bare Activity serves as the screen the main screen is started from, and it is handed
		// back for room() to start rooms from.
		Activity entry = Robolectric.buildActivity(Activity.class).setup().get();
		ConversationRecentActivity.goMainActivityFromActivity(entry);
		idle();
		return entry;
	}

	/** Opens the user's chat as on another phone: this phone's user cache is left alone. */
	static Activity elsewhere(AVUser user) throws Exception {
		AVUser.logIn(user.getUsername(), "123456");
		// Unlike enter(), goMainActivityFromActivity is not called; only the chat database for
		// this object id is set up and the client opened.
		ChatManager.getInstance().setupDatabaseWithSelfId(user.getObjectId());
		ChatManager.getInstance().openClient();
		idle();
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static void leave() {
		// The callback ignores its error, so a failed close is not reported; the idle lets the
		// close run before the next user enters.
		ChatManager.getInstance().closeWithCallback(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVException e) {
			}
		});
		idle();
	}

	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Throws a NullPointerException rather than failing an assertion when nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The idle comes before the started intent is read, so anything chatByUserId queues on the
	 * main looper has run by then. The controller is returned rather than the activity, so callers
	 * can pause the room.
	 */
	static ActivityController<ChatRoomActivity> room(Activity from, AVUser other) {
		ChatRoomActivity.chatByUserId(from, other.getObjectId());
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ChatRoomActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
	}

	/**
	 * Each call writes a blank 16×16 JPEG to the same cache file, so every call replaces the
	 * previous photo and returns the same path.
	 */
	static String photo() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	static void sendText(ChatRoomActivity room, String text) {
		((EditText) room.findViewById(R.id.textEdit)).setText(text);
		room.findViewById(R.id.sendBtn).performClick();
		idle();
	}

	/**
	 * The photo is sent through a "ChatUI" broadcast with type 0, the path and a duration, not
	 * through a view. Any activity can send it; the test below treats duration 0 as an ordinary
	 * photo and 3 as one that goes after viewing.
	 */
	static void sendPhoto(Activity any, String path, int duration) {
		any.sendBroadcast(new Intent("ChatUI").putExtra("type", 0).putExtra("path", path).putExtra("duration", duration));
		idle();
	}

	static ListView messages(Activity room) {
		return (ListView) room.findViewById(R.id.messageListView);
	}

	/**
	 * A sends one text and two photos and leaves. B's home row must show 3 unread messages from
	 * chat_a. Opening the row shows all three and clears the unread count. The burned photo, whose
	 * image is hidden in the list, leaves the list once its browser is closed.
	 */
	@Test
	public void textAndPhotosReachTheOtherRoomAndTheBurnedOneGoesAfterViewing() throws Exception {
		AVUser b = signUp("chat_b");
		AVUser a = signUp("chat_a");
		ActivityController<ChatRoomActivity> controllerA = room(enter(a), b);
		ChatRoomActivity roomA = controllerA.get();
		sendText(roomA, "你好");
		String path = photo();
		sendPhoto(roomA, path, 0);
		sendPhoto(roomA, path, 3);
		// One text plus two photos gives three rows.
		assertEquals(3, messages(roomA).getAdapter().getCount());
		controllerA.pause();
		// The room is paused before the client closes, so A is no longer inside it when B enters.
		leave();

		enter(b);
		ConversationRecentActivity home = Robolectric.buildActivity(ConversationRecentActivity.class).setup().get();
		ListView rooms = (ListView) home.findViewById(R.id.conversation_list);
		View row = rooms.getAdapter().getView(0, null, rooms);
		assertEquals("3", ((TextView) row.findViewById(R.id.recent_unread)).getText().toString());
		assertEquals("chat_a", ((TextView) row.findViewById(R.id.recent_user_text)).getText().toString());

		rooms.performItemClick(row, 0, 0);
		ChatRoomActivity roomB = open(home, ChatRoomActivity.class);
		ListView list = messages(roomB);
		assertEquals(3, list.getAdapter().getCount());
		// Entering the room brings the unread count over all rooms back to 0.
		assertEquals(0, RoomsTable.getCurrentUserInstance().queryUnreadCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("你好", ((TextView) first.findViewById(R.id.tv_text)).getText().toString());
		View burned = list.getAdapter().getView(2, null, list);
		// Position 2 is the photo sent with duration 3; its image stays GONE in the list until
		// opened.
		assertEquals(View.GONE, burned.findViewById(R.id.iv_image).getVisibility());

		list.performItemClick(burned, 2, 2);
		final ImageBrowserActivity browser = open(roomB, ImageBrowserActivity.class);
		// The browser's timer layout appears only after loading, which can happen on other
		// threads; waitFor idles and sleeps for up to 20 s.
		DetailFixture.waitFor(() -> browser.findViewById(R.id.layout_time).getVisibility() == View.VISIBLE);
		browser.onClickMainUI(null);
		idle();
		// Closing the browser removes the burned message: 3 rows become 2.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void anUnknownConversationClosesTheRoom() throws Exception {
		enter(signUp("chat_unknown"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class);
		intent.putExtra(ChatActivity.CONVID, "no-such-conversation");
		// Only create() is run, because the room finishes itself during creation and the later
		// lifecycle steps are not wanted.
		ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, intent).create().get();
		assertTrue(room.isFinishing());
		assertEquals("会话不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBlacklistedSenderIsRefused() throws Exception {
		AVUser b = signUp("chat_black_b");
		AVUser a = signUp("chat_black_a");
		// A blacklists B. B's message is then refused with a toast and never listed; after A lifts
		// the block, the same message goes through.
		MessageService.addBlackList(enter(a), b.getObjectId());
		idle();
		leave();

		ChatRoomActivity roomB = room(enter(b), a).get();
		sendText(roomB, "在吗");
		assertEquals("对方已拒收你的消息", ShadowToast.getTextOfLatestToast());
		assertEquals(0, messages(roomB).getAdapter().getCount());
		leave();

		MessageService.delBlackList(enter(a), b.getObjectId());
		idle();
		leave();
		enter(b);
		sendText(roomB, "在吗");
		// roomB is the instance built before the last client change; enter(b) has opened a new
		// client, and the room's send goes through it.
		assertEquals(1, messages(roomB).getAdapter().getCount());
	}

	@Test
	public void aMessageOutsideItsRoomIsNotifiedUnlessTheSwitchIsOff() throws Exception {
		// AsyncTasks run at once on the calling thread; the results they post still wait for
		// idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AVUser b = signUp("chat_notify_b");
		AVUser a = UserService.signUp("chat_notify_a", "123456");
		// A writes through elsewhere(), so this device's user cache is not touched while A's
		// client sends.
		ActivityController<ChatRoomActivity> roomA = room(elsewhere(a), b);
		sendText(roomA.get(), "一");
		roomA.pause();
		leave();
		enter(b);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification carries the sender's name as its title and has the default sound
		// flag set.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("chat_notify_a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
		// Cleared here, so the final size check counts only notifications raised after the switch
		// changed.
		manager.cancelAll();

		ProfileNotifySettingActivity settings = Robolectric.buildActivity(ProfileNotifySettingActivity.class).setup().get();
		// Tapping notifyWhenNews turns the switch off, so the second message must raise no
		// notification.
		settings.findViewById(R.id.notifyWhenNews).performClick();
		// App reads the switches of the user signed in when it starts.
		((App) RuntimeEnvironment.getApplication()).initChatManager();
		leave();
		roomA = room(enter(a), b);
		sendText(roomA.get(), "二");
		roomA.pause();
		leave();
		enter(b);
		// Both messages are unread for B, yet only the first one was notified.
		assertEquals(2, RoomsTable.getCurrentUserInstance().queryUnreadCount());
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void ownMessagesShowTheUserName() throws Exception {
		AVUser b = signUp("chat_self_b");
		ChatRoomActivity room = room(enter(UserService.signUp("chat_self_a", "123456")), b).get();
		sendText(room, "你好");
		View row = messages(room).getAdapter().getView(0, null, messages(room));
		// Only the prefix is checked: the user name followed by two spaces; whatever comes after
		// is left open.
		assertTrue(((TextView) row.findViewById(R.id.tv_from)).getText().toString().startsWith("chat_self_a  "));
	}

	@Test
	public void theRoomOpensTheCamerasForThisConversation() throws Exception {
		AVUser b = signUp("chat_cam_b");
		ChatRoomActivity room = room(enter(signUp("chat_cam_a")), b).get();
		// The double-camera button must start DoubleCamActivity with from "chat", the other user's
		// name as sendto, and this room's conversation id; the single-camera button starts
		// SignleCamActivity.
		room.findViewById(R.id.addDblCameraBtn).performClick();
		Intent intent = shadowOf(room).getNextStartedActivity();
		assertEquals(DoubleCamActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("chat", intent.getStringExtra("from"));
		assertEquals("chat_cam_b", intent.getStringExtra("sendto"));
		assertEquals(room.getIntent().getStringExtra(ChatActivity.CONVID), intent.getStringExtra("convid"));
		room.findViewById(R.id.addCameraBtn).performClick();
		assertEquals(SignleCamActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theHomeMenuOpensItsScreensAndMainUIBroadcastsDriveIt() throws Exception {
		enter(signUp("chat_home"));
		// The "show" extra set to true opens the menu at start; a new user has no conversations,
		// so the empty-list text is visible too.
		Intent show = new Intent(RuntimeEnvironment.getApplication(), ConversationRecentActivity.class).putExtra("show", true);
		ActivityController<ConversationRecentActivity> controller =
				Robolectric.buildActivity(ConversationRecentActivity.class, show).setup();
		ConversationRecentActivity home = controller.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_menu).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_no_conversation).getVisibility());
		// Parallel arrays: clicking buttons[i] must start screens[i]. Only the story screen (i ==
		// 0) is also checked for from "main".
		int[] buttons = {R.id.btn_enter_story, R.id.btn_double_cam, R.id.btn_contact, R.id.btn_discover, R.id.btn_my_space};
		Class<?>[] screens = {StoryCenterActivity.class, DoubleCamActivity.class, ContactActivity.class,
				DiscoverActivity.class, MyStoryActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (i == 0) {
				assertEquals("main", next.getStringExtra("from"));
			}
		}

		// A "MainUI" broadcast with type 3 and show false starts the home screen again. Handing
		// that intent to newIntent hides the menu, and btn_menu shows it again.
		home.sendBroadcast(new Intent("MainUI").putExtra("type", 3).putExtra("show", false));
		idle();
		Intent front = shadowOf(home).getNextStartedActivity();
		assertEquals(ConversationRecentActivity.class.getName(), front.getComponent().getClassName());
		controller.newIntent(front);
		assertEquals(View.GONE, home.findViewById(R.id.layout_menu).getVisibility());
		home.findViewById(R.id.btn_menu).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_menu).getVisibility());

		// Type 0 starts the login-mode screen and finishes home.
		home.sendBroadcast(new Intent("MainUI").putExtra("type", 0));
		idle();
		assertEquals(LoginModeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	static int rows(ListView list) {
		// Header and footer views are counted by the adapter, so they are taken off. For example,
		// one header plus three friends and no footer gives a count of 4 and 3 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void aPhotoGoesToTheChosenFriendAndTheSearchFilters() throws Exception {
		AVUser b = signUp("chat_friend_b");
		AVUser a = signUp("chat_friend_a");
		// Following needs no callback here; the friend list fills in later, so the test waits for
		// exactly one row.
		a.followInBackground(b.getObjectId(), null);
		enter(a);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendtoFriendActivity.class);
		intent.putExtra("path", photo()).putExtra("duration", 2).putExtra("from", "chat");
		final SendtoFriendActivity send = Robolectric.buildActivity(SendtoFriendActivity.class, intent).setup().get();
		final ListView list = (ListView) send.findViewById(R.id.list_friends);
		DetailFixture.waitFor(() -> rows(list) == 1);
		EditText search = (EditText) send.findViewById(R.id.et_msg_search);
		// "zz" matches no friend name, so no rows are left; an empty search brings the one friend
		// back.
		search.setText("zz");
		assertEquals(0, rows(list));
		search.setText("");
		assertEquals(1, rows(list));

		// Sent without a row being tapped. B's one unread message, checked later, shows the photo
		// still reached the only friend. The result carries exit=true, and B's room is started.
		send.onSendToFriend(null);
		idle();
		assertEquals("发送照片成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		assertTrue(shadowOf(send).getResultIntent().getBooleanExtra("exit", false));
		// Sent from a chat with someone else: the friend's room opens.
		assertEquals(ChatRoomActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
		leave();

		enter(b);
		assertEquals(1, RoomsTable.getCurrentUserInstance().queryUnreadCount());
		// The last message's text is parsed, and its destroy_dur matches the duration extra of 2
		// given to the screen.
		assertEquals("2", Utils.parseMsgText(RoomsTable.getCurrentUserInstance().selectRooms().get(0)
				.getLastMsg().getText()).get("destroy_dur"));
	}

	/** The row of the friend list at i (after the header), as the list shows it now. */
	static View friendRow(ListView list, int i) {
		// Adds the header count, so i counts friends only: with one header, friend 0 sits at
		// adapter position 1.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	static boolean checked(ListView list, int i) {
		return ((android.widget.RadioButton) friendRow(list, i).findViewById(R.id.radio_select)).isChecked();
	}

	@Test
	public void theChosenFriendStaysChosenWhileTheSearchNarrowsTheList() throws Exception {
		// Row 1 is asserted to be chat_pick_b before it is tapped. Searching "pick" leaves b and
		// d, with b still checked at row 0. Tapping d moves the choice to d, which stays checked
		// at row 2 once the search is cleared. Only d then gets the photo, so friends[2] has one
		// unread message.
		AVUser[] friends = {signUp("chat_other_c"), signUp("chat_pick_b"), signUp("chat_pick_d")};
		AVUser a = signUp("chat_sel_a");
		for (AVUser friend : friends) {
			a.followInBackground(friend.getObjectId(), null);
		}
		enter(a);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendtoFriendActivity.class).putExtra("path", photo());
		SendtoFriendActivity send = Robolectric.buildActivity(SendtoFriendActivity.class, intent).setup().get();
		ListView list = (ListView) send.findViewById(R.id.list_friends);
		DetailFixture.waitFor(() -> rows(list) == 3);
		assertEquals("chat_pick_b", ((TextView) friendRow(list, 1).findViewById(R.id.tv_username)).getText().toString());
		friendRow(list, 1).findViewById(R.id.layout_main).performClick();
		EditText search = (EditText) send.findViewById(R.id.et_msg_search);
		search.setText("pick");
		// b, now on row 0, stays checked; a tap on d (row 1) picks d
		assertTrue(checked(list, 0));
		assertFalse(checked(list, 1));
		friendRow(list, 1).findViewById(R.id.layout_main).performClick();
		assertTrue(checked(list, 1));
		search.setText("");
		assertTrue(checked(list, 2));
		send.onSendToFriend(null);
		idle();
		assertEquals("发送照片成功！", ShadowToast.getTextOfLatestToast());
		leave();
		enter(friends[2]);
		assertEquals(1, RoomsTable.getCurrentUserInstance().queryUnreadCount());
	}

	@Test
	public void aSearchWithNobodyChosenChecksNoRowAndOneTapChooses() throws Exception {
		// With no friend chosen, neither the narrowed list nor the full list checks any row. One
		// tap on bar_bob checks it and shows his name as the selected user.
		AVUser a = signUp("chat_none_a");
		a.followInBackground(signUp("bar_bob").getObjectId(), null);
		a.followInBackground(signUp("bar_cat").getObjectId(), null);
		enter(a);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendtoFriendActivity.class).putExtra("path", photo());
		SendtoFriendActivity send = Robolectric.buildActivity(SendtoFriendActivity.class, intent).setup().get();
		ListView list = (ListView) send.findViewById(R.id.list_friends);
		DetailFixture.waitFor(() -> rows(list) == 2);
		EditText search = (EditText) send.findViewById(R.id.et_msg_search);
		search.setText("bob");
		assertFalse(checked(list, 0));
		search.setText("");
		assertFalse(checked(list, 0));
		friendRow(list, 0).findViewById(R.id.layout_main).performClick();
		assertTrue(checked(list, 0));
		assertEquals("bar_bob", ((TextView) send.findViewById(R.id.tv_selected_user)).getText().toString());
	}

	@Test
	public void withNoFriendNothingIsSentButThePhotoGoesToMyStory() throws Exception {
		enter(signUp("chat_lonely"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendtoFriendActivity.class).putExtra("path", photo());
		// Set after the intent is built but before the activity, so tasks started during setup
		// also run inline.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SendtoFriendActivity send = Robolectric.buildActivity(SendtoFriendActivity.class, intent).setup().get();
		idle();
		send.onSendToFriend(null);
		// Without friends, sending only shows the choose-a-friend toast and the screen stays open.
		assertEquals("请选择一位好友", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());

		send.onSendToStory(null);
		idle();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.edit_photo_desc)).setText("海边");
		// Cameras.click finds the "分享" text in the dialog and climbs to its first clickable parent
		// before clicking; the success toast comes after background work, hence the wait.
		Cameras.click(input.getWindow().getDecorView(), "分享");
		DetailFixture.waitFor(() -> "分享到我的故事成功！".equals(ShadowToast.getTextOfLatestToast()));
		// imageBtn on the send screen opens the add-friend screen.
		send.findViewById(R.id.imageBtn).performClick();
		assertEquals(ContactAddFriendActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theShareSheetPostsSavesAndSendsToTheReturnedFriends() throws Exception {
		AVUser b = signUp("chat_share_b");
		enter(signUp("chat_share_a"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("imgFile", photo());
		ShareActivity story = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// Posting as a story sets RESULT_OK and finishes the sheet, so a second sheet is built
		// from the same intent for the other actions.
		story.onClickSendStory(null);
		assertEquals(Activity.RESULT_OK, shadowOf(story).getResultCode());
		assertTrue(story.isFinishing());

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		share.onClickSaveLocal(null);
		assertEquals("已存储到照片库", ShadowToast.getTextOfLatestToast());
		share.onClickSendFriend(null);
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(SendtoFriendActivity.class.getName(), send.getComponent().getClassName());
		// The friend picker receives the sheet's imgFile as its "path" extra.
		assertEquals(intent.getStringExtra("imgFile"), send.getStringExtra("path"));
		SerializableMap friends = new SerializableMap();
		friends.setMap(new HashMap<String, String>());
		// An empty friends map yields the choose-a-friend toast. Once B's name maps to B's object
		// id, the photo is sent and the sheet finishes.
		share.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("friends", friends));
		assertEquals("请选择一位好友", ShadowToast.getTextOfLatestToast());

		friends.getMap().put("chat_share_b", b.getObjectId());
		share.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("friends", friends));
		idle();
		assertEquals("发送照片成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}
}
