package com.avoscloud.leanchatlib.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.android.dblside.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emoji are written in text as codes like ":smile:", and shown as the matching emoji_* image.
 */
public class EmotionHelper {
	private static final String[] emojiCodes = {":smile:", ":joy:", ":heart_eyes:", ":wink:",
			":cry:", ":angry:", ":thumbsup:", ":thumbsdown:"};
	private static final int[] emojiResIds = {R.drawable.emoji_smile, R.drawable.emoji_joy,
			R.drawable.emoji_heart_eyes, R.drawable.emoji_wink, R.drawable.emoji_cry,
			R.drawable.emoji_angry, R.drawable.emoji_thumbsup, R.drawable.emoji_thumbsdown};
	private static final int ONE_PAGE_SIZE = 4;
	/**
	 * The codes split into pages, one page per grid of the emoji panel.
	 */
	public static List<List<String>> emojiGroups = new ArrayList<List<String>>();

	static {
		for (int i = 0; i < emojiCodes.length; i += ONE_PAGE_SIZE) {
			emojiGroups.add(Arrays.asList(emojiCodes).subList(i, Math.min(i + ONE_PAGE_SIZE, emojiCodes.length)));
		}
	}

	public static int getEmojiResId(String code) {
		for (int i = 0; i < emojiCodes.length; i++) {
			if (emojiCodes[i].equals(code)) {
				return emojiResIds[i];
			}
		}
		return 0;
	}

	/**
	 * The text with every emoji code drawn as its image; the text itself is kept, so toString
	 * gives back the codes. A null text gives "".
	 */
	public static CharSequence replace(Context ctx, String text) {
		if (text == null) {
			return "";
		}
		SpannableString spannable = new SpannableString(text);
		int size = (int) (20 * ctx.getResources().getDisplayMetrics().density);
		for (int i = 0; i < emojiCodes.length; i++) {
			int start = text.indexOf(emojiCodes[i]);
			while (start >= 0) {
				Drawable drawable = ctx.getResources().getDrawable(emojiResIds[i]);
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable), start, start + emojiCodes[i].length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf(emojiCodes[i], start + emojiCodes[i].length());
			}
		}
		return spannable;
	}
}
