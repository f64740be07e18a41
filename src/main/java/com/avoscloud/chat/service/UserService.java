/*
 * Wraps the app's cloud calls for users: avatar display with a default image, lookup by id or
 * exact username, sign-up, avatar and password changes, location saving and ending a friendship.
 * Calls that fetch or change users also register them in CacheService, and findFriends replaces
 * CacheService's friend id list. Methods that throw block on the network, so callers run them off
 * the main thread, as the screens do through SimpleNetTask.
 */
package com.avoscloud.chat.service;

import android.content.Context;
import android.widget.ImageView;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户相关的云端操作
 */
public class UserService {
	/**
	 * The default avatar is shown while loading, for a null or empty URL, and on failure; images
	 * are cached in memory and on disk.
	 */
	private static DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_avatar)
			.showImageForEmptyUri(R.drawable.default_avatar)
			.showImageOnFail(R.drawable.default_avatar)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	public static void displayAvatar(String imageUrl, ImageView avatarView) {
		ImageLoader.getInstance().displayImage(imageUrl, avatarView, avatarOptions);
	}

	public static void displayAvatar(AVUser user, ImageView avatarView) {
		displayAvatar(User.getAvatarUrl(user), avatarView);
	}

	public static AVUser findUser(String id) throws AVException {
		AVQuery<AVUser> q = AVUser.getQuery();
		q.whereEqualTo("objectId", id);
		List<AVUser> users = q.find();
		// Returns null when no user has that id.
		return users.isEmpty() ? null : users.get(0);
	}

	/**
	 * The users the current user follows. Their ids also become CacheService's friend ids.
	 */
	public static List<AVUser> findFriends() throws AVException {
		AVQuery<AVUser> q = AVUser.followeeQuery(AVUser.getCurrentUser().getObjectId(), AVUser.class);
		// include asks the server to return each followee filled in rather than as a bare pointer.
		q.include("followee");
		List<AVUser> friends = q.find();
		List<String> ids = new ArrayList<String>();
		for (AVUser friend : friends) {
			CacheService.registerUser(friend);
			ids.add(friend.getObjectId());
		}
		// The old id list is replaced, not merged, so users who are no longer followed drop out.
		CacheService.setFriendIds(ids);
		return friends;
	}

	public static List<AVUser> searchUser(String name) throws AVException {
		AVQuery<AVUser> q = AVUser.getQuery();
		// Matches the username exactly, so a partial name finds nobody.
		q.whereEqualTo("username", name);
		return q.find();
	}

	public static AVUser signUp(String name, String password) throws AVException {
		AVUser user = new AVUser();
		user.setUsername(name);
		user.setPassword(password);
		user.signUp();
		return user;
	}

	public static void saveAvatar(String path) throws Exception {
		AVUser user = AVUser.getCurrentUser();
		// For user u and path /sdcard/a.jpg, the file is named u_a.jpg; the upload must finish
		// before getUrl has a value to store.
		AVFile file = AVFile.withAbsoluteLocalPath(user.getUsername() + "_" + new File(path).getName(), path);
		file.save();
		user.put(User.AVATAR, file.getUrl());
		user.save();
		// Re-registering makes cached lookups see the new avatar.
		CacheService.registerUser(user);
	}

	public static void savePassword(String oldPassword, String newPassword) throws AVException {
		AVUser.getCurrentUser().updatePassword(oldPassword, newPassword);
	}

	/**
	 * Refreshes the current user's cached copy from the server.
	 */
	public static void updateUserInfo() {
		final AVUser user = AVUser.getCurrentUser();
		if (user == null) {
			return;
		}
		// Runs on its own thread because findUser blocks; errors are only printed, and the cache
		// keeps its old copy.
		new Thread() {
			@Override
			public void run() {
				try {
					AVUser fresh = findUser(user.getObjectId());
					if (fresh != null) {
						CacheService.registerUser(fresh);
					}
				} catch (AVException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Saves the last known address (PreferencesUtil's location) on the current user.
	 */
	public static void updateUserLocation(Context context) {
		AVUser user = AVUser.getCurrentUser();
		// With no logged-in user nothing is saved; otherwise the value is written to the user in
		// the background without a callback.
		String location = PreferencesUtil.getLocation(context);
		if (user != null) {
			user.put(User.LOCATION, location);
			user.saveInBackground();
		}
	}

	/**
	 * Ends the friendship both ways: me stops following other, then other stops following me.
	 */
	public static void removeFriend(final AVUser me, final AVUser other, final SaveCallback saveCallback) {
		me.unfollowInBackground(other.getObjectId(), new FollowCallback() {
			@Override
			public void done(AVException e) {
				if (e != null) {
					saveCallback.done(e);
					return;
				}
				// The id leaves the cached friend list as soon as me's unfollow succeeds, before
				// other's unfollow runs; saveCallback receives the second step's result, which is
				// null on success.
				CacheService.getFriendIds().remove(other.getObjectId());
				other.unfollowInBackground(me.getObjectId(), new FollowCallback() {
					@Override
					public void done(AVException e) {
						saveCallback.done(e);
					}
				});
			}
		});
	}
}
