/*
 * Opens chat rooms by user id or by conversation and, from a room, starts the single or double
 * camera screens for the current conversation.
 */
package com.avoscloud.chat.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.dblside.activity.DoubleCamActivity;
import com.android.dblside.activity.SignleCamActivity;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.leanchatlib.activity.ChatActivity;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.utils.Utils;

/**
 * 聊天界面: the room, and its cameras, whose photo comes back by the "ChatUI" broadcast.
 */
public class ChatRoomActivity extends ChatActivity {

	/** Opens the one-to-one room with userId, creating the conversation when there is none. */
	public static void chatByUserId(final Activity from, String userId) {
		// The room opens only when Utils.filterException accepts e, so a failed fetch never starts
		// the activity.
		ChatManager.getInstance().fetchConversationWithUserId(userId, new AVIMConversationCreatedCallback() {
			@Override
			public void done(AVIMConversation conversation, AVException e) {
				if (Utils.filterException(from, e)) {
					chatByConversation(from, conversation);
				}
			}
		});
	}

	public static void chatByConversation(Activity from, AVIMConversation conversation) {
		Intent intent = new Intent(from, ChatRoomActivity.class);
		// Only the conversation id travels in the intent, under the CONVID key inherited from
		// ChatActivity.
		intent.putExtra(CONVID, conversation.getConversationId());
		from.startActivity(intent);
	}

	public void onClickDoubleCam(View v) {
		startCamera(DoubleCamActivity.class);
	}

	public void onClickSignleCam(View v) {
		startCamera(SignleCamActivity.class);
	}

	/**
	 * Both camera buttons share this method: "from" is "chat", while "sendto" and "convid" carry
	 * the other member's username and this conversation's id, read from otherInfo and
	 * conversation, which ChatActivity must have set before a click.
	 */
	private void startCamera(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("from", "chat");
		intent.putExtra("sendto", otherInfo.getUsername());
		intent.putExtra("convid", conversation.getConversationId());
		startActivity(intent);
	}
}
