/*
 * A like stored as an AVObject of class StatusLikes, linking a source user to a status id.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * 朋友状态like实体
 * 
 * 
 */
@AVClassName("StatusLikes")
public class StatusLikes extends AVObject {
	public static final String SOURCE = "source";
	public static final String STATUS_ID = "statusid";

    private AVUser source = null;

    /**
     * The source user is cached after the first non-null read; the lock serialises the check and
     * the read.
     */
    public synchronized AVUser getSource() {
        if(source == null){
            source = this.getAVUser(SOURCE, AVUser.class);
        }
        return source;
    }

    public void setSource(AVUser source) {
        this.put(SOURCE, source);
    }

	public String getStatusID() {
		return getString(STATUS_ID);
	}

	public void setStatusID(String id) {
		this.put(STATUS_ID, id);
	}
}
