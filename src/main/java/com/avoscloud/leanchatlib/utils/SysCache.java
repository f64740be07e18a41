/*
 * Holds process-wide values in memory in one lazily created instance: a block list keyed by
 * another user's id, a thumbnail number and three strings. Nothing here is persisted, so every
 * value returns to its initial one when the process restarts.
 */
package com.avoscloud.leanchatlib.utils;

import java.util.HashMap;
import java.util.Map;

public class SysCache {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static SysCache cache = null;
    /**
     * Maps a blocked user's id to the id stored with it. Membership is decided by a non-null
     * value, not just by the key.
     */
    private Map<String, String> mBlackList = new HashMap<String, String>();

    /**
     * Starts at 100 until setThumbnails changes it.
     */
    private int thumbnails = 100;

    private String adminObjectID = "";
    private String firstPrompt = "";
    private String passwordKey = "";

    public static SysCache getInstance() {
        if (cache == null) {
            cache = new SysCache();
        }
        return cache;
    }

    public void addBlackList(String otherid, String userid) {
        if (otherid == null || mBlackList == null) {
            return;
        }
        // Adding the same otherid again replaces the stored userid.
        mBlackList.put(otherid, userid);
    }

    public void delBlackList(String otherid) {
        if (otherid == null || mBlackList == null || mBlackList.size() <= 0) {
            return;
        }
        mBlackList.remove(otherid);
    }

    public boolean isBlackList(String otherid) {
        if (otherid == null || mBlackList == null) {
            return false;
        }

        String userid = mBlackList.get(otherid);
        // An entry added with a null userid reads as absent here, because get returns null both
        // for that entry and for a missing key.
        if (userid == null) {
            return false;
        }

        return true;
    }

    public int getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(int thumbnails) {
        this.thumbnails = thumbnails;
    }

    public String getAdminObjectID() {
        return adminObjectID;
    }

    public void setAdminObjectID(String adminObjectID) {
        this.adminObjectID = adminObjectID;
    }

    public String getFirstPrompt() {
        return firstPrompt;
    }

    public void setFirstPrompt(String firstPrompt) {
        this.firstPrompt = firstPrompt;
    }

    public String getPasswordKey() {
        return passwordKey;
    }

    public void setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
    }
}
