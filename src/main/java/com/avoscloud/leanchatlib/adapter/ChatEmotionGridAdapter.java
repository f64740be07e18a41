/*
 * Fills an emoji grid page from a list of emoji codes. Each cell inflates chat_emotion_item once,
 * then on every bind sets its image to the resource EmotionHelper gives for that code.
 */
package com.avoscloud.leanchatlib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.dblside.R;
import com.avoscloud.leanchatlib.controller.EmotionHelper;
import com.avoscloud.leanchatlib.view.ViewHolder;

/**
 * One page of the emoji panel: a cell per emoji code, showing its image.
 */
public class ChatEmotionGridAdapter extends BaseListAdapter<String> {

	public ChatEmotionGridAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		// Recycled cells skip inflation and only get a new image.
		if (conView == null) {
			conView = inflater.inflate(R.layout.chat_emotion_item, null);
		}
		ImageView emotionImageView = ViewHolder.findViewById(conView, R.id.emotionImageView);
		emotionImageView.setImageResource(EmotionHelper.getEmojiResId(datas.get(position)));
		return conView;
	}
}
