/*
 * Reads and writes three notification switches in SharedPreferences, using one private file per
 * user named after the current user's objectId, or default_pref when nobody is logged in. Each
 * getter falls back to a boolean resource when its key was never written.
 */
package com.avoscloud.chat.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.dblside.R;
import com.avos.avoscloud.AVUser;

/**
 * 当前用户的通知设置
 */
public class PreferenceMap {
	public static final String NOTIFY_WHEN_NEWS = "notifyWhenNews";
	public static final String VOICE_NOTIFY = "voiceNotify";
	public static final String VIBRATE_NOTIFY = "vibrateNotify";

	private SharedPreferences pref;

	public PreferenceMap(Context context, String prefName) {
		pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	public static PreferenceMap getCurUserPrefDao(Context context) {
		AVUser user = AVUser.getCurrentUser();
		// The file is chosen once here, so a PreferenceMap created before login keeps using
		// default_pref after login.
		return new PreferenceMap(context, user == null ? "default_pref" : user.getObjectId());
	}

	public boolean isNotifyWhenNews(Context context) {
		return pref.getBoolean(NOTIFY_WHEN_NEWS, context.getResources().getBoolean(R.bool.defaultNotifyWhenNews));
	}

	public boolean isVoiceNotify(Context context) {
		return pref.getBoolean(VOICE_NOTIFY, context.getResources().getBoolean(R.bool.defaultVoiceNotify));
	}

	public boolean isVibrateNotify(Context context) {
		return pref.getBoolean(VIBRATE_NOTIFY, context.getResources().getBoolean(R.bool.defaultVibrateNotify));
	}

	public void setNotifyWhenNews(boolean notify) {
		// commit writes the change to disk before returning.
		pref.edit().putBoolean(NOTIFY_WHEN_NEWS, notify).commit();
	}

	public void setVoiceNotify(boolean notify) {
		pref.edit().putBoolean(VOICE_NOTIFY, notify).commit();
	}

	public void setVibrateNotify(boolean notify) {
		pref.edit().putBoolean(VIBRATE_NOTIFY, notify).commit();
	}
}
