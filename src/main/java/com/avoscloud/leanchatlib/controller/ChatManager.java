/*
 * Single shared session for the signed-in user. init registers MessageHandler and keeps the
 * application context; setupDatabaseWithSelfId and setUserInfoFactory supply the id and the user
 * lookup; openClient connects. Each incoming message for the current client is either a blacklist
 * command handled by onCommand, or it is stored in MsgsTable and RoomsTable, counted and notified
 * unless its room is in front, and announced with BROADCAST_NEW_MESSAGE. chattingConversationId is
 * the state shared with ChatActivity, which sets it on resume and clears it on pause.
 */
package com.avoscloud.leanchatlib.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.dblside.R;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;
import com.avos.avoscloud.im.v2.AVIMImageMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.db.MsgsTable;
import com.avoscloud.leanchatlib.db.RoomsTable;
import com.avoscloud.leanchatlib.model.UserInfo;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.SysCache;
import com.avoscloud.leanchatlib.utils.Utils;

import java.util.Arrays;
import java.util.Map;

/**
 * The current user's IM session: opens and closes the client, finds conversations, and stores
 * the messages that arrive (command texts "\001msg_key=...\001userId=..." update the blacklist
 * instead).
 */
public class ChatManager {
	private static final String CMD_PREFIX = "\001msg_key=";
	private static final String CHANNEL_ID = "chat";
	/**
	 * Created lazily under the class lock, so concurrent first calls still get one instance.
	 */
	private static ChatManager chatManager;
	private Context context;
	private String selfId;
	private UserInfoFactory userInfoFactory;
	/** The conversation whose room is in front; its messages neither notify nor count as unread. */
	private String chattingConversationId;

	public static synchronized ChatManager getInstance() {
		if (chatManager == null) {
			chatManager = new ChatManager();
		}
		return chatManager;
	}

	public void init(Context context) {
		// The application context keeps this long-lived object from holding an activity; it is
		// used later for broadcasts and notifications.
		this.context = context.getApplicationContext();
		AVIMClient.setMessageHandler(new MessageHandler());
	}

	public Context getContext() {
		return context;
	}

	/** Names the user whose database DBHelper, MsgsTable and RoomsTable use. */
	public void setupDatabaseWithSelfId(String selfId) {
		this.selfId = selfId;
	}

	public String getSelfId() {
		return selfId;
	}

	public void setConversationEventHandler(AVIMConversationEventHandler eventHandler) {
		AVIMClient.setConversationEventHandler(eventHandler);
	}

	public void setUserInfoFactory(UserInfoFactory userInfoFactory) {
		this.userInfoFactory = userInfoFactory;
	}

	public UserInfoFactory getUserInfoFactory() {
		return userInfoFactory;
	}

	/** Opens the current user's client; messages sent to them meanwhile arrive after this. */
	public void openClient() {
		// selfId must be set first, since it names the client; an open failure is only printed.
		AVIMClient.getInstance(selfId).open(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient client, AVException e) {
				if (e != null) {
					e.printStackTrace();
				}
			}
		});
	}

	public void closeWithCallback(AVIMClientCallback callback) {
		AVIMClient.getInstance(selfId).close(callback);
	}

	/** Gets or creates the one-to-one conversation with userId. */
	public void fetchConversationWithUserId(String userId, AVIMConversationCreatedCallback callback) {
		AVIMClient.getInstance(selfId).createConversation(Arrays.asList(selfId, userId), callback);
	}

	/** The conversation with this id, or null when the current user has none such. */
	public AVIMConversation lookUpConversationById(String conversationId) {
		return AVIMClient.getInstance(selfId).getConversation(conversationId);
	}

	/** The member of a one-to-one conversation who is not the current user. */
	public String getOtherId(AVIMConversation conversation) {
		for (String member : conversation.getMembers()) {
			if (!member.equals(selfId)) {
				return member;
			}
		}
		// With no other member, as in a conversation with oneself, the current user's id is
		// returned.
		return selfId;
	}

	public void setChattingConversationId(String conversationId) {
		chattingConversationId = conversationId;
	}

	class MessageHandler extends AVIMMessageHandler {
		@Override
		public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
			// Messages delivered to another client id are dropped without storing or broadcasting.
			if (!client.getClientId().equals(selfId)) {
				return;
			}
			String text = message.getText();
			// Only non-image texts starting with CMD_PREFIX are commands; they are neither stored
			// nor broadcast.
			if (!(message instanceof AVIMImageMessage) && text != null && text.startsWith(CMD_PREFIX)) {
				onCommand(Utils.parseMsgText(text));
				return;
			}
			String convid = conversation.getConversationId();
			MsgsTable.getCurrentUserInstance().insertMsg(message);
			RoomsTable roomsTable = RoomsTable.getCurrentUserInstance();
			roomsTable.insertRoom(convid, message.getFrom());
			// For the room in front, only the storing and the broadcast happen; ChatActivity
			// reloads on that broadcast.
			if (!convid.equals(chattingConversationId)) {
				roomsTable.increaseUnreadCount(convid);
				// With no UserInfoFactory set, messages are still counted but never notified.
				if (userInfoFactory != null && userInfoFactory.showNotificationWhenNewMessageCome(selfId)) {
					notifyNewMessage(message);
				}
			}
			context.sendBroadcast(new Intent(Constants.BROADCAST_NEW_MESSAGE));
		}
	}

	/** AddBlackList: the sender no longer takes this user's messages; DelBlackList undoes it. */
	private void onCommand(Map<String, String> atts) {
		if ("AddBlackList".equals(atts.get("msg_key"))) {
			// The blacklist entry pairs the userId from the command with the current user.
			SysCache.getInstance().addBlackList(atts.get("userId"), selfId);
		} else if ("DelBlackList".equals(atts.get("msg_key"))) {
			SysCache.getInstance().delBlackList(atts.get("userId"));
		}
	}

	/** Caches the sender off the main thread, then notifies with the sender's name. */
	private void notifyNewMessage(final AVIMTypedMessage message) {
		new NetAsyncTask(context, false) {
			@Override
			protected void doInBack(String taskId) throws Exception {
				// Caching runs in doInBack so that the lookup in showNotification finds the
				// sender.
				userInfoFactory.cacheUserInfoByIdsInBackground(Arrays.asList(message.getFrom()));
			}

			@Override
			protected void onPost(String taskId, Exception e) {
				// The notification is shown whether or not caching failed, since the exception is
				// not checked.
				showNotification(message);
			}
		}.execute();
	}

	private void showNotification(AVIMTypedMessage message) {
		UserInfo userInfo = userInfoFactory.getUserInfoById(message.getFrom());
		String content = message instanceof AVIMImageMessage
				? context.getString(R.string.chat_newMessage_image) : message.getText();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification needs a channel; creating one again with an existing id
		// leaves it in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.chat_newMessage), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Tapping opens the app's launch screen; recent Android versions require FLAG_IMMUTABLE or
		// FLAG_MUTABLE on pending intents.
		Notification notification = builder.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(userInfo.getUsername())
				.setContentText(content)
				.setTicker(context.getString(R.string.chat_newMessage))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.build();
		userInfoFactory.configureNotification(notification);
		// Using the hash of the conversation id as the notification id makes a newer message of
		// the same conversation replace the older notification; two ids with equal hashes would
		// also share one.
		manager.notify(message.getConversationId().hashCode(), notification);
	}
}
