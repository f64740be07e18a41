/*
 * A comment stored as an AVObject of class StatusComment. It has typed accessors for its author,
 * status id, message text and location, each read and written under the key constants below.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * 朋友状态评论实体
 * 
 */
@AVClassName("StatusComment")
public class StatusComment extends AVObject {
	public static final String SOURCE = "source";
	public static final String STATUS_ID = "statusid";
	public static final String MESSAGE = "message";
	public static final String LOCATION = "location";

    private AVUser source = null;

    /**
     * The source user is read once and cached; a null result leaves the cache empty, so the next
     * call reads again. The method is synchronized so concurrent callers share one lookup.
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

	public String getMessage() {
		return getString(MESSAGE);
	}

	public void setMessage(String message) {
		this.put(MESSAGE, message);
	}

	public String getLocation() {
		return getString(LOCATION);
	}

	public void setLocation(String location) {
		this.put(LOCATION, location);
	}
}
