/*
 * For a given user id, fetches the chat conversation with that user and, once it arrives, sends a
 * command text into it saying that the logged-in user added that user to, or removed them from,
 * the blacklist. The two methods differ only in the key inside the text.
 */
package com.avoscloud.chat.service;

import android.content.Context;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageAgent;
import com.avoscloud.leanchatlib.utils.Utils;

public class MessageService {
	public static void addBlackList(final Context ctx,String userid) {
		ChatManager.getInstance().fetchConversationWithUserId(userid, new AVIMConversationCreatedCallback() {

			@Override
			public void done(AVIMConversation conversation, AVException e) {
				// The text is sent only when Utils.filterException accepts the result; otherwise
				// nothing is sent and the caller gets no result.
				if (Utils.filterException(ctx, e)) {
					// Fields are separated by the \001 control character: the key, then userId set
					// to the current user's object id, then the literal text "null".
					String content="\001msg_key=AddBlackList\001"+
							"userId="+AVUser.getCurrentUser().getObjectId()+
							"\001null";
					MessageAgent messageAgent=new MessageAgent(conversation);
					messageAgent.sendCmdText(content);
				}
			}
		});		
	}
	public static void delBlackList(final Context ctx,String userid) {
		ChatManager.getInstance().fetchConversationWithUserId(userid, new AVIMConversationCreatedCallback() {

			@Override
			public void done(AVIMConversation conversation, AVException e) {
				if (Utils.filterException(ctx, e)) {
					String content="\001msg_key=DelBlackList\001"+
							"userId="+AVUser.getCurrentUser().getObjectId()+
							"\001null";
					MessageAgent messageAgent=new MessageAgent(conversation);
					messageAgent.sendCmdText(content);
				}
			}
		});		
	}	
}
