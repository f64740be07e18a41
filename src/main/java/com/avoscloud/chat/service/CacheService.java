/*
 * Keeps users in memory by objectId and holds the current friend id list; all of this state is
 * static and shared by every caller.
 */
package com.avoscloud.chat.service;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存中的用户缓存
 */
public class CacheService {
	private static Map<String, AVUser> cachedUsers = new HashMap<String, AVUser>();
	private static List<String> friendIds = new ArrayList<String>();

	public static AVUser lookupUser(String userId) {
		return cachedUsers.get(userId);
	}

	public static void registerUser(AVUser user) {
		cachedUsers.put(user.getObjectId(), user);
	}

	public static List<String> getFriendIds() {
		return friendIds;
	}

	/**
	 * Stores the given list itself, so removeFriend's removal through getFriendIds changes this
	 * same list.
	 */
	public static void setFriendIds(List<String> ids) {
		friendIds = ids;
	}

	/**
	 * Queries only the ids that are not yet cached, in one request: for [a, b, c] with a already
	 * cached, it fetches b and c; when all are cached, no query runs.
	 */
	public static void cacheUsers(List<String> ids) throws Exception {
		List<String> uncached = new ArrayList<String>();
		for (String id : ids) {
			if (!cachedUsers.containsKey(id)) {
				uncached.add(id);
			}
		}
		if (uncached.size() > 0) {
			AVQuery<AVUser> q = AVUser.getQuery();
			q.whereContainedIn("objectId", uncached);
			for (AVUser user : q.find()) {
				registerUser(user);
			}
		}
	}
}
