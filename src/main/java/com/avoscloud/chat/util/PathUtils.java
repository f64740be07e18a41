package com.avoscloud.chat.util;

import android.os.Environment;

import java.io.File;

public class PathUtils {

	/**
	 * The directory for avatars; created when missing.
	 */
	public static File getAvatarDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "RapidChat/avatar");
		dir.mkdirs();
		return dir;
	}
}
