package com.avoscloud.leanchatlib.utils;

import android.os.Environment;

import java.io.File;

public class PathUtils {

	/**
	 * Path of the chat file named id, in the chat file directory.
	 */
	public static String getChatFilePath(String id) {
		File dir = new File(Environment.getExternalStorageDirectory(), "RapidChat/chat");
		dir.mkdirs();
		return new File(dir, id).getAbsolutePath();
	}
}
