/*
 * Drives one chat room. onCreate resolves the conversation and wires the list, the MessageAgent
 * and a broadcast receiver. onResume marks the room as the one in front, clears its unread count
 * and reloads; onPause clears that mark. Every reload rebuilds the whole list from MsgsTable, and
 * a reload follows a successful send, ChatManager's new-message broadcast and a closed
 * burn-after-reading image.
 */
package com.avoscloud.leanchatlib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.dblside.R;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMImageMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.leanchatlib.adapter.ChatMsgAdapter;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageAgent;
import com.avoscloud.leanchatlib.db.MsgsTable;
import com.avoscloud.leanchatlib.db.RoomsTable;
import com.avoscloud.leanchatlib.model.UserInfo;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

/**
 * A conversation's room (extra "convid"): its messages, sending text, and the "ChatUI" broadcast
 * (type 0 sends the image at "path" with its "duration"; type 1 reloads the messages).
 */
public class ChatActivity extends BaseActivity {
	public static final String CONVID = "convid";
	protected AVIMConversation conversation;
	protected UserInfo otherInfo;
	private MessageAgent messageAgent;
	private ChatMsgAdapter adapter;
	private ListView messageListView;
	private EditText textEdit;
	private BroadcastReceiver receiver;

	/**
	 * Told when a burn-after-reading image was viewed and removed.
	 */
	public interface DestroyListener {
		void onDone(String result);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		conversation = ChatManager.getInstance().lookUpConversationById(getIntent().getStringExtra(CONVID));
		// Without a known conversation nothing below can work, so the screen closes before the
		// layout or receiver exist; onPause and onDestroy guard for that case.
		if (conversation == null) {
			Utils.toast(this, R.string.chat_conversation_unknown);
			finish();
			return;
		}
		setContentView(R.layout.chat_layout);
		ChatManager chatManager = ChatManager.getInstance();
		otherInfo = chatManager.getUserInfoFactory().getUserInfoById(chatManager.getOtherId(conversation));
		HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(otherInfo.getUsername());
		headerLayout.showLeftBackButton();
		textEdit = (EditText) findViewById(R.id.textEdit);
		messageListView = (ListView) findViewById(R.id.messageListView);
		adapter = new ChatMsgAdapter(this);
		messageListView.setAdapter(adapter);
		messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header rows, so the click position indexes the adapter's data
				// directly.
				onClickMessage(adapter.getDatas().get(position));
			}
		});
		messageAgent = new MessageAgent(conversation);
		messageAgent.setSendCallback(new MessageAgent.SendCallback() {
			@Override
			public void onError(Exception e) {
				Utils.toast(ctx, e.getMessage());
			}

			@Override
			public void onSuccess(AVIMTypedMessage msg) {
				loadMessages();
			}
		});
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing type defaults to 1, so the new-message broadcast and any other ChatUI
				// type reload the list; only type 0 sends. A duration of 5 sends with true and 5,
				// while a missing duration gives 0 and false.
				if (Constants.BROADCAST_CHATUI.equals(intent.getAction()) && intent.getIntExtra("type", 1) == 0) {
					int duration = intent.getIntExtra("duration", 0);
					messageAgent.sendImage(intent.getStringExtra("path"), duration > 0, duration);
				} else {
					loadMessages();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Constants.BROADCAST_CHATUI);
		filter.addAction(Constants.BROADCAST_NEW_MESSAGE);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ChatManager compares incoming messages with this id to skip the unread count and
		// notification for the open room.
		ChatManager.getInstance().setChattingConversationId(conversation.getConversationId());
		RoomsTable.getCurrentUserInstance().clearUnread(conversation.getConversationId());
		loadMessages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (conversation != null) {
			ChatManager.getInstance().setChattingConversationId(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	private void loadMessages() {
		adapter.setDatas(MsgsTable.getCurrentUserInstance().selectMsgs(conversation.getConversationId()));
		adapter.notifyDataSetChanged();
		// Scrolls to the last row; on an empty list this passes -1.
		messageListView.setSelection(adapter.getCount() - 1);
	}

	public void onClickSend(View v) {
		String text = textEdit.getText().toString();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		messageAgent.sendText(text);
		// The field is cleared right after the text is handed over. A send failure is reported by
		// the callback's toast, and the text is not kept.
		textEdit.setText("");
	}

	/**
	 * An image opens in the image browser; a received burn-after-reading one counts down there
	 * and is removed from the room when it closes.
	 */
	private void onClickMessage(AVIMTypedMessage msg) {
		if (!(msg instanceof AVIMImageMessage)) {
			return;
		}
		String path = ((AVIMImageMessage) msg).getLocalFilePath();
		// Only received images with a destroy duration take the burn path. It passes the message
		// id and text along and reloads the room when the browser reports it done.
		if (ChatMsgAdapter.isBurnAfterReading(msg)) {
			ImageBrowserActivity.go(this, path, null, msg.getMessageId(), msg.getText(), true,
					new DestroyListener() {
						@Override
						public void onDone(String result) {
							loadMessages();
						}
					});
		} else {
			ImageBrowserActivity.go(this, path, null);
		}
	}
}
