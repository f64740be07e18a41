/*
 * A reminder stored as an AVObject of class StatusReminder. It ties a status id and source user to
 * a favorite, a like, a comment text or an image, along with an integer type, an integer status
 * and a user id. Unlike the other status entities, getSource reads the field directly on every
 * call with no cache.
 */
package com.avoscloud.chat.entity.avobject;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * 朋友状态提醒实体
 * 
 * 
 */
@AVClassName("StatusReminder")
public class StatusReminder extends AVObject {
	public static final String SOURCE = "source";
	public static final String STATUS_ID = "statusid";
	public static final String STATUS_FAVORITE = "statusfavorite";
	public static final String STATUS_LIKES = "statuslikes";
	public static final String STATUS_COMMENT = "statuscomment";
	public static final String STATUS_IMAGE = "statusimage";
    public static final String STATUS = "status";
	public static final String TYPE = "type";
    public static final String USERID = "userid";

	public AVUser getSource() {
		return (AVUser) get(SOURCE);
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
	
	/**
	 * The stored value is cast directly, so a field holding another type throws
	 * ClassCastException.
	 */
	public StatusFavorite getStatusFavorite() {
		return (StatusFavorite) get(STATUS_FAVORITE);
	}

	public void setStatusFavorite(StatusFavorite favorite) {
        this.put(STATUS_FAVORITE, favorite);
	}

	public StatusLikes getStatusLikes() {
		return (StatusLikes) get(STATUS_LIKES);
	}

	public void setStatusLikes(StatusLikes likes) {
        this.put(STATUS_LIKES, likes);
	}

	public String getStatusComment() {
		return (String) get(STATUS_COMMENT);
	}

	public void setStatusComment(String comment) {
        this.put(STATUS_COMMENT, comment);
	}

    public String getStatusImage() {
        return (String) get(STATUS_IMAGE);
    }

    public void setStatusImage(String image) {
        this.put(STATUS_IMAGE, image);
    }

	/**
	 * The value is unboxed from Integer, so reading an unset type throws NullPointerException.
	 */
	public int getType() {
		return (Integer) get(TYPE);
	}

	public void setType(int type) {
        this.put(TYPE, type);
	}

    /**
     * Same unboxing as getType: an unset status throws NullPointerException.
     */
    public int getStatus() {
        return (Integer) get(STATUS);
    }

    public void setStatus(int status) {
        this.put(STATUS, status);
    }

    public String getUserId() {
        return (String) get(USERID);
    }

    public void setUserId(String userid) {
        this.put(USERID, userid);
    }
}
