/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server. */
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

/**
 * A `_Status` row: message, image, source (the sender) and any data fields. Sending puts it into
 * the timeline inbox of each of the sender's followers.
 */
@AVClassName("_Status")
public class AVStatus extends AVObject {
	public enum INBOX_TYPE {
		TIMELINE
	}

	public void setMessage(String message) {
		put("message", message);
	}

	public void setImageUrl(String url) {
		put("image", url);
	}

	/** Each entry becomes a field of the status. */
	public void setData(Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	/** Saves the status with source = the current user and delivers it to the user's followers. */
	public static void sendStatusToFollowersInBackgroud(AVStatus status, final SaveCallback callback) {
		AVException error = null;
		try {
			final AVUser me = AVUser.getCurrentUser();
			status.put("source", me);
			status.save();
			Store.Pointer sent = new Store.Pointer("_Status", status.getObjectId());
			for (Map<String, Object> f : Store.select("_Follower", r -> Store.same(r.get("user"), me))) {
				Map<String, Object> entry = new HashMap<>();
				entry.put("owner", f.get("follower"));
				entry.put("inboxType", INBOX_TYPE.TIMELINE.toString());
				entry.put("status", sent);
				entry.put("read", false);
				Store.save(Store.INBOX, null, entry);
			}
		} catch (AVException e) {
			error = e;
		}
		final AVException e = error;
		if (callback != null) {
			Store.post(() -> callback.done(e));
		}
	}

	/** The number of unread entries in the current user's inbox of that type. */
	public static void getUnreadStatusesCountInBackground(String inboxType, final CountCallback callback) {
		AVStatusQuery q = inboxQuery(AVUser.getCurrentUser(), inboxType);
		q.whereEqualTo("read", false);
		final int n = Store.select(q.className, q.where).size();
		Store.post(() -> callback.done(n, null));
	}

	/** The statuses in the owner's inbox of that type. */
	public static AVStatusQuery inboxQuery(AVUser owner, String inboxType) {
		AVStatusQuery q = new AVStatusQuery(Store.INBOX);
		q.relKey = "status";
		q.whereEqualTo("owner", owner);
		q.whereEqualTo("inboxType", inboxType);
		return q;
	}

	/** The statuses the user sent. */
	public static AVStatusQuery statusQuery(AVUser source) {
		AVStatusQuery q = new AVStatusQuery("_Status");
		q.whereEqualTo("source", source);
		return q;
	}

	/** Deletes the status; an id already deleted is no error. */
	public static void deleteStatusWithIDInBackgroud(String statusId, final DeleteCallback callback) {
		Store.delete("_Status", Store.byId(statusId));
		Store.post(() -> callback.done(null));
	}
}
