/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A `_User` row: username, password (written, never read back), mobilePhoneNumber, and the app's
 * own fields. The current user is kept across restarts until logOut.
 */
@AVClassName("_User")
public class AVUser extends AVObject {
	private static AVUser current;
	private static boolean currentLoaded;

	/** Forgets the in-memory session, so the next getCurrentUser reads the stored one. */
	static void reset() {
		current = null;
		currentLoaded = false;
	}

	public static AVUser getCurrentUser() {
		if (!currentLoaded && Store.context != null) {
			currentLoaded = true;
			String id = Store.session();
			Map<String, Object> row = id == null ? null : Store.row("_User", id);
			current = row == null ? null : AVObject.fromRow(AVUser.class, "_User", row, Collections.<String>emptySet());
		}
		return current;
	}

	/** Makes the user the current one, kept across restarts when save is true. */
	public static void changeCurrentUser(AVUser user, boolean save) {
		current = user;
		currentLoaded = true;
		if (save) {
			Store.setSession(user == null ? null : user.getObjectId());
		}
	}

	public static void logOut() {
		changeCurrentUser(null, true);
	}

	/** Makes the user current; 211 when no user has the name, 210 when the password is wrong. */
	public static AVUser logIn(final String username, String password) throws AVException {
		List<Map<String, Object>> rows = Store.select("_User", r -> username.equals(r.get("username")));
		if (rows.isEmpty()) {
			throw new AVException(211, "Could not find user.");
		}
		if (!password.equals(rows.get(0).get("password"))) {
			throw new AVException(210, "The username and password mismatch.");
		}
		AVUser user = AVObject.fromRow(AVUser.class, "_User", rows.get(0), Collections.<String>emptySet());
		changeCurrentUser(user, true);
		return user;
	}

	public String getUsername() {
		return getString("username");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public String getMobilePhoneNumber() {
		return getString("mobilePhoneNumber");
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		put("mobilePhoneNumber", mobilePhoneNumber);
	}

	/** Saving checks that username (202) and mobilePhoneNumber (214) are not another user's. */
	@Override
	public void save() throws AVException {
		super.save();
		data.remove("password");
	}

	/**
	 * Creates this user from setUsername/setPassword (and any fields put) and makes it the current
	 * user: 200 without a username, 201 without a password, 202 when the name is taken.
	 */
	public void signUp() throws AVException {
		if (TextUtils.isEmpty(getUsername())) {
			throw new AVException(200, "Username is missing or empty.");
		}
		if (TextUtils.isEmpty((String) data.get("password"))) {
			throw new AVException(201, "Password is missing or empty.");
		}
		save();
		changeCurrentUser(this, true);
	}

	/** Sets a new password when oldPassword is this user's password, else fails with 210. */
	public void updatePassword(String oldPassword, String newPassword) throws AVException {
		Map<String, Object> row = Store.row("_User", getObjectId());
		if (row == null) {
			throw new AVException(211, "Could not find user.");
		}
		if (!oldPassword.equals(row.get("password"))) {
			throw new AVException(210, "The username and password mismatch.");
		}
		Store.save("_User", getObjectId(), Collections.<String, Object>singletonMap("password", newPassword));
	}

	public static AVQuery<AVUser> getQuery() {
		return new AVQuery<AVUser>("_User", AVUser.class);
	}

	/** The user's followers: `_Follower` rows (user, follower) standing for the follower. */
	public static <T extends AVUser> AVQuery<T> followerQuery(String userObjectId, Class<T> userClass) {
		return relation("_Follower", "follower", userObjectId, userClass);
	}

	/** The users the user follows: `_Followee` rows (user, followee) standing for the followee. */
	public static <T extends AVUser> AVQuery<T> followeeQuery(String userObjectId, Class<T> userClass) {
		return relation("_Followee", "followee", userObjectId, userClass);
	}

	private static <T extends AVUser> AVQuery<T> relation(String cls, String key, String userObjectId,
			Class<T> userClass) {
		AVQuery<T> q = new AVQuery<T>(cls, userClass);
		q.relKey = key;
		q.whereEqualTo("user", new Store.Pointer("_User", userObjectId));
		return q;
	}

	public void followInBackground(String userObjectId, final FollowCallback callback) {
		follow(userObjectId, true, callback);
	}

	public void unfollowInBackground(String userObjectId, final FollowCallback callback) {
		follow(userObjectId, false, callback);
	}

	/** Replaces or removes the `_Followee` row of this user and the `_Follower` row of the target. */
	private void follow(String userObjectId, boolean follow, final FollowCallback callback) {
		final Store.Pointer me = new Store.Pointer("_User", getObjectId());
		final Store.Pointer target = new Store.Pointer("_User", userObjectId);
		Store.delete("_Followee", r -> Store.same(r.get("user"), me) && Store.same(r.get("followee"), target));
		Store.delete("_Follower", r -> Store.same(r.get("user"), target) && Store.same(r.get("follower"), me));
		AVException error = null;
		if (follow) {
			try {
				Map<String, Object> followee = new HashMap<>();
				followee.put("user", me);
				followee.put("followee", target);
				Store.save("_Followee", null, followee);
				Map<String, Object> follower = new HashMap<>();
				follower.put("user", target);
				follower.put("follower", me);
				Store.save("_Follower", null, follower);
			} catch (AVException e) {
				error = e;
			}
		}
		final AVException e = error;
		if (callback != null) {
			Store.post(() -> callback.done(e));
		}
	}

	/** Sends a reset code to the phone; 213 when no user has that phone. */
	public static void requestPasswordResetBySmsCodeInBackground(final String phone,
			final RequestMobileCodeCallback callback) {
		AVException error = null;
		if (Store.select("_User", r -> phone.equals(r.get("mobilePhoneNumber"))).isEmpty()) {
			error = new AVException(213, "Could not find user with the mobile phone number.");
		} else {
			Store.sendSmsCode(phone);
		}
		final AVException e = error;
		Store.post(() -> callback.done(e));
	}

	/** Sets the password of the user whose phone was sent this code; 603 for any other code. */
	public static void resetPasswordBySmsCodeInBackground(String smsCode, String newPassword,
			final UpdatePasswordCallback callback) {
		AVException error = null;
		final String phone = Store.useSmsCode(smsCode);
		List<Map<String, Object>> rows = phone == null ? Collections.<Map<String, Object>>emptyList()
				: Store.select("_User", r -> phone.equals(r.get("mobilePhoneNumber")));
		try {
			if (rows.isEmpty()) {
				throw new AVException(603, "Invalid SMS code.");
			}
			Store.save("_User", (String) rows.get(0).get("objectId"),
					Collections.<String, Object>singletonMap("password", newPassword));
		} catch (AVException e) {
			error = e;
		}
		final AVException e = error;
		Store.post(() -> callback.done(e));
	}
}
