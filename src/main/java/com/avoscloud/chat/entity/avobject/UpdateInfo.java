/*
 * One release record in the UpdateInfo class; UpdateService compares getVersion with the installed
 * versionCode, shows getDesc and downloads from getApkUrl.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 版本更新信息实体
 */
@AVClassName("UpdateInfo")
public class UpdateInfo extends AVObject {
	public static final String VERSION = "version";
	public static final String DESC = "desc";
	public static final String APK_URL = "apkUrl";

	public int getVersion() {
		return getInt(VERSION);
	}

	public String getDesc() {
		return getString(DESC);
	}

	public String getApkUrl() {
		return getString(APK_URL);
	}
}
