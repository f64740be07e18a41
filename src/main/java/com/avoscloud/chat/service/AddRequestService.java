/*
 * Handles friend requests in the AddRequest class. Sending first counts pending requests from the
 * current user to the target and saves a new one only when there is none. Listing fetches the
 * pending requests addressed to the current user, with each sender included. Agreeing makes both
 * users follow each other and then marks the request done.
 */
package com.avoscloud.chat.service;

import android.content.Context;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.avobject.AddRequest;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.leanchatlib.utils.Utils;

import java.util.List;

/**
 * 好友请求：发送、查看发给自己的请求、同意
 */
public class AddRequestService {

	/**
	 * 向 toUser 发送好友请求；已有一条未处理的请求时不再发送。结果以 toast 提示。
	 */
	public static void createAddRequestInBackground(final Context ctx, final AVUser toUser) {
		new SimpleNetTask(ctx, true) {
			// Set on the background thread and read in onCompleted to pick which toast to show.
			private boolean exists;

			@Override
			protected void doInBack(String taskid) throws Exception {
				AVQuery<AddRequest> q = AVObject.getQuery(AddRequest.class);
				q.whereEqualTo(AddRequest.FROM_USER, AVUser.getCurrentUser());
				q.whereEqualTo(AddRequest.TO_USER, toUser);
				q.whereEqualTo(AddRequest.STATUS, AddRequest.STATUS_WAIT);
				// Example: if a request from me to toUser is already waiting, the count is 1, so
				// exists is true and nothing is saved.
				exists = q.count() > 0;
				if (!exists) {
					AddRequest request = new AddRequest();
					request.put(AddRequest.FROM_USER, AVUser.getCurrentUser());
					request.put(AddRequest.TO_USER, toUser);
					request.put(AddRequest.STATUS, AddRequest.STATUS_WAIT);
					request.save();
				}
			}

			@Override
			protected void onCompleted(String taskid, Exception e) {
				// An error takes priority over exists, so a failed count or a failed save shows
				// the failure toast.
				if (e != null) {
					Utils.toast(ctx, R.string.contact_sendRequest_fail);
				} else if (exists) {
					Utils.toast(ctx, R.string.contact_alreadyCreateAddRequest);
				} else {
					Utils.toast(ctx, R.string.contact_sendRequestSucceed);
				}
			}
		}.execute();
	}

	/**
	 * 发给当前用户、还未处理的好友请求，新的在前
	 */
	public static List<AddRequest> findAddRequests() throws AVException {
		AVQuery<AddRequest> q = AVObject.getQuery(AddRequest.class);
		q.whereEqualTo(AddRequest.TO_USER, AVUser.getCurrentUser());
		q.whereEqualTo(AddRequest.STATUS, AddRequest.STATUS_WAIT);
		// include loads the sender with each request, so getFromUser returns a filled user without
		// another query.
		q.include(AddRequest.FROM_USER);
		q.orderByDescending("createdAt");
		return q.find();
	}

	/**
	 * 同意请求：双方互相关注，请求记为已同意
	 */
	public static void agreeAddRequest(final AddRequest request, final SaveCallback callback) {
		final AVUser me = AVUser.getCurrentUser();
		final AVUser from = request.getFromUser();
		// The steps run strictly in order, and a failure at any step goes to callback and skips
		// the rest, so the request keeps STATUS_WAIT unless both follows succeeded.
		me.followInBackground(from.getObjectId(), new FollowCallback() {
			@Override
			public void done(AVException e) {
				if (e != null) {
					callback.done(e);
					return;
				}
				from.followInBackground(me.getObjectId(), new FollowCallback() {
					@Override
					public void done(AVException e) {
						if (e != null) {
							callback.done(e);
							return;
						}
						request.put(AddRequest.STATUS, AddRequest.STATUS_DONE);
						request.saveInBackground(callback);
					}
				});
			}
		});
	}
}
