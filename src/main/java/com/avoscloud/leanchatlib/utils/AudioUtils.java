/*
 * Plays audio resources one at a time from a single shared instance; each play call stops and
 * releases the player it still holds before it creates the next one.
 */
package com.avoscloud.leanchatlib.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioUtils {

	private static AudioUtils mInstance = null;

	private Context mContext = null;

	private MediaPlayer mCurrentMediaPlayer;

	private AudioUtils(Context context) {
		mContext = context;
	}

	/**
	 * Only the context from the first call is kept; any context passed on later calls is ignored.
	 */
	public static synchronized AudioUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AudioUtils(context);
		}
		return mInstance;
	}

	public void play(int resId) {

		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
		mCurrentMediaPlayer = MediaPlayer.create(mContext, resId);

		// MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
		// plays.
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.start();
			mCurrentMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mCurrentMediaPlayer.stop();
							mCurrentMediaPlayer.release();
							mCurrentMediaPlayer = null;
						}

					});
		}

	}

}
