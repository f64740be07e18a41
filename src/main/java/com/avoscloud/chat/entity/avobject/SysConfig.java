/*
 * System settings stored as an AVObject of class SysConfig: a password key, a thumbnail size, a
 * first-run prompt text, and admin identifiers kept both as an ID and as an object ID. Each is
 * read and written under its key constant.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * 系统参数配置实体
 * 
 * 
 */
@AVClassName("SysConfig")
public class SysConfig extends AVObject {
	public static final String PASSWORDKEY = "PasswordKey";
	public static final String THUMBNAILS = "thumbnails";
    public static final String FIRST_PROMPT = "FirstPrompt";
    public static final String ADMIN_OBJECTID = "AdminObjectID";
    public static final String ADMIN_ID = "AdminID";
	/**
	 * The admin is kept two ways, under AdminID and AdminObjectID, each with its own getter and
	 * setter.
	 */
	public String getAdminID() {
		return getString(ADMIN_ID);
	}

	public void setAdminID(String id) {
        this.put(ADMIN_ID, id);
	}

    public String getAdminObjectID() {
        return getString(ADMIN_OBJECTID);
    }
    public void setFirstPrompt(String prompt) {
        this.put(FIRST_PROMPT, prompt);
    }

    public String getFirstPrompt() {
        return getString(FIRST_PROMPT);
    }

    public void setAdminObjectID(String id) {
        this.put(ADMIN_OBJECTID, id);
    }
	
	/**
	 * Thumbnails is the only integer setting here; the others are strings.
	 */
	public int getThumbnails() {
		return getInt(THUMBNAILS);
	}

	public void setThumbnails(int size) {
        this.put(THUMBNAILS, size);
	}

	public String getPasswordKey() {
		return getString(PASSWORDKEY);
	}

	public void setPasswordKey(String key) {
        this.put(PASSWORDKEY, key);
	}
}
