/*
 * Binds each message row: the sender's name from the UserInfoFactory with the formatted timestamp,
 * then either the text view or the image view. ChatActivity also uses isBurnAfterReading to decide
 * how a tapped image opens.
 */
package com.avoscloud.leanchatlib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.im.v2.AVIMImageMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.UserInfoFactory;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.ViewHolder;

/**
 * A room's messages: the sender, then the text or the image. A received burn-after-reading image
 * is not shown in the list, only a hint to open it.
 */
public class ChatMsgAdapter extends BaseListAdapter<AVIMTypedMessage> {

	public ChatMsgAdapter(Context ctx) {
		super(ctx);
	}

	/** A received image whose text carries "destroy_dur". */
	public static boolean isBurnAfterReading(AVIMTypedMessage msg) {
		// Own images never count, since the sender must differ from the current user; text
		// messages never count either, as only AVIMImageMessage passes.
		return msg instanceof AVIMImageMessage && msg.getText() != null
				&& !msg.getFrom().equals(ChatManager.getInstance().getSelfId())
				&& Utils.parseMsgText(msg.getText()).containsKey("destroy_dur");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chat_item_msg, null, false);
		}
		TextView fromView = ViewHolder.findViewById(convertView, R.id.tv_from);
		TextView textView = ViewHolder.findViewById(convertView, R.id.tv_text);
		ImageView imageView = ViewHolder.findViewById(convertView, R.id.iv_image);
		AVIMTypedMessage msg = datas.get(position);
		UserInfoFactory factory = ChatManager.getInstance().getUserInfoFactory();
		fromView.setText(factory.getUserInfoById(msg.getFrom()).getUsername() + "  "
				+ Utils.millisecsToDateString(msg.getTimestamp()));
		// Rows are recycled, so both visibilities are reset before each bind; otherwise a row that
		// last showed an image would keep the text hidden.
		imageView.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		if (isBurnAfterReading(msg)) {
			// The hint formats the destroy_dur value from the message text into
			// chat_burn_after_reading.
			textView.setText(ctx.getString(R.string.chat_burn_after_reading,
					Utils.parseMsgText(msg.getText()).get("destroy_dur")));
		} else if (msg instanceof AVIMImageMessage) {
			textView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			PhotoUtils.displayImageCacheElseNetwork(imageView, ((AVIMImageMessage) msg).getLocalFilePath(), null);
		} else {
			textView.setText(msg.getText());
		}
		return convertView;
	}
}
