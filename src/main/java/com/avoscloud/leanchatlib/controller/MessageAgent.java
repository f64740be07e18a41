package com.avoscloud.leanchatlib.controller;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMImageMessage;
import com.avos.avoscloud.im.v2.AVIMTextMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.db.MsgsTable;
import com.avoscloud.leanchatlib.db.RoomsTable;
import com.avoscloud.leanchatlib.utils.PathUtils;
import com.avoscloud.leanchatlib.utils.SysCache;
import com.avoscloud.leanchatlib.utils.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends into one conversation. A sent text or image is kept in the sender's own room; a command
 * text is not. The SendCallback runs on the UI thread.
 */
public class MessageAgent {
	private AVIMConversation conversation;
	private SendCallback sendCallback;

	public MessageAgent(AVIMConversation conversation) {
		this.conversation = conversation;
	}

	public void setSendCallback(SendCallback sendCallback) {
		this.sendCallback = sendCallback;
	}

	public void sendText(String content) {
		AVIMTextMessage message = new AVIMTextMessage();
		message.setText(content);
		send(message, true);
	}

	public void sendImage(String localPath) {
		sendImage(localPath, false, 0);
	}

	/**
	 * The image is copied into the chat files first, so a later photo saved under the same name
	 * does not replace it. A burn-after-reading image carries "destroy_dur=<seconds>" in its text.
	 */
	public void sendImage(String localPath, boolean destroy, int seconds) {
		String chatPath = PathUtils.getChatFilePath(Utils.uuid());
		try {
			copy(localPath, chatPath);
		} catch (IOException e) {
			onResult(null, e);
			return;
		}
		AVIMImageMessage message = new AVIMImageMessage(chatPath);
		if (destroy) {
			message.setText("\001destroy_dur=" + seconds + "\001null");
		}
		send(message, true);
	}

	/** Sends a command text ("\001msg_key=...") that the receiver acts on instead of showing. */
	public void sendCmdText(String content) {
		AVIMTextMessage message = new AVIMTextMessage();
		message.setText(content);
		send(message, false);
	}

	private void send(final AVIMTypedMessage message, final boolean keep) {
		final String otherId = ChatManager.getInstance().getOtherId(conversation);
		// The other member blacklisted this user: the message is refused before it leaves.
		if (keep && SysCache.getInstance().isBlackList(otherId)) {
			onResult(null, new AVException(Constants.AVIMMessageStatusRejected, "对方已拒收你的消息"));
			return;
		}
		conversation.sendMessage(message, new AVIMConversationCallback() {
			@Override
			public void done(AVException e) {
				if (e == null && keep) {
					MsgsTable.getCurrentUserInstance().insertMsg(message);
					RoomsTable.getCurrentUserInstance().insertRoom(conversation.getConversationId(), otherId);
				}
				onResult(message, e);
			}
		});
	}

	private void onResult(final AVIMTypedMessage message, final Exception e) {
		if (sendCallback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (e != null) {
					sendCallback.onError(e);
				} else {
					sendCallback.onSuccess(message);
				}
			}
		});
	}

	private static void copy(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public interface SendCallback {
		void onError(Exception e);

		void onSuccess(AVIMTypedMessage msg);
	}
}
