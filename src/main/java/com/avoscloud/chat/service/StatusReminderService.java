/*
 * Reads and writes reminders addressed to users, matched by the "userid" field; every query here
 * filters on the logged-in user's object id. A reminder also stores the sending user as "source",
 * plus a status id, a type, an image, a comment text and a numeric status that the count and "new"
 * queries filter on. Other services, such as the comment service, create reminders for another
 * user through addInBackground. updateStatus changes a reminder the caller already holds, without
 * a query.
 */
package com.avoscloud.chat.service;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.avobject.StatusReminder;

import java.util.List;

public class StatusReminderService {

	/**
	 * Requires a logged-in user, since its object id is read directly; blocks until the count of
	 * status-0 reminders arrives.
	 */
	public static int count()throws AVException {
	    AVQuery<StatusReminder> q = AVObject.<StatusReminder>getQuery(StatusReminder.class);
	    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    q.whereEqualTo("userid", AVUser.getCurrentUser().getObjectId());
	    // status 0: new reminders
	    q.whereEqualTo("status", 0);
	    int count=0;
	    try{
	    	count=q.count();
	    }
	    catch(AVException e){
	    	// error 120 counts as zero, others are rethrown
	    	if(e.getCode()!=120)
	    		throw e;
	    }		    
	    return count;
	}
    /**
     * Background version of count with the same conditions; the callback gets the number or the
     * error.
     */
    public static void countInBackground(CountCallback cb) throws AVException{
	  AVQuery<StatusReminder> q = AVObject.<StatusReminder>getQuery(StatusReminder.class);
 	  q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
 	  q.whereEqualTo("userid", AVUser.getCurrentUser().getObjectId());
	  q.whereEqualTo("status", 0);
 	  q.countInBackground(cb);    	
    }
	
	/**
	 * Same filter as count, newest first with the sender included; skip 0 and limit 15 gives the
	 * 15 newest new reminders.
	 */
	public static List<StatusReminder> findNewReminders(int skip, int limit)throws AVException {
		AVQuery<StatusReminder> query = AVObject.<StatusReminder>getQuery(StatusReminder.class);
		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.whereEqualTo("userid", AVUser.getCurrentUser().getObjectId());
		query.whereEqualTo("status", 0);
		query.orderByDescending("createdAt");
		query.include("source");
		query.skip(skip);
		query.limit(limit);
		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
		return query.find();
		
	}
	/**
	 * Unlike findNewReminders, the status to match is a parameter.
	 */
	public static List<StatusReminder> findReminders(int status, int skip, int limit)throws AVException {
		AVQuery<StatusReminder> query = AVObject.<StatusReminder>getQuery(StatusReminder.class);
		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
		query.whereEqualTo("userid", AVUser.getCurrentUser().getObjectId());
		// status -1: any status
		if(-1!=status)
			query.whereEqualTo("status", status);
		query.orderByDescending("createdAt");
		query.include("source");
		query.skip(skip);
		query.limit(limit);
		query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
		return query.find();
		
	}
	/**
	 * userid names the recipient, while source is always the logged-in user; the callback receives
	 * the save outcome.
	 */
	public static void addInBackground(String userid,String statusid,int type,String image,String comment,final SaveCallback cb ) throws Exception {
		final StatusReminder add=new StatusReminder();
		add.setUserId(userid);
		add.setStatusID(statusid);
		add.setSource(AVUser.getCurrentUser());
		add.setType(type);
		add.setStatusImage(image);
		add.setStatusComment(comment);
		add.saveInBackground(cb);		
	}
	/**
	 * Blocking form of addInBackground with identical fields.
	 */
	public static void add(String userid,String statusid,int type,String image,String comment) throws Exception {
		final StatusReminder add=new StatusReminder();
		add.setUserId(userid);
		add.setStatusID(statusid);
		add.setSource(AVUser.getCurrentUser());
		add.setType(type);
		add.setStatusImage(image);
		add.setStatusComment(comment);
		add.save();		
	}
	/**
	 * Changes only the status field on the given reminder and saves it in the background without a
	 * callback, so the caller is not told the outcome.
	 */
	public static void updateStatus(StatusReminder reminder,int status) throws AVException {
		reminder.setStatus(status);
	    reminder.saveInBackground();
	}  
	
	/**
	 * Removes only the current user's reminders for this status, leaving other users' reminders
	 * for it in place.
	 */
	public static void delete(String statusid,  DeleteCallback callback) throws AVException {
		AVQuery<StatusReminder> q = AVObject.<StatusReminder>getQuery(StatusReminder.class);
	    q.whereEqualTo("statusid", statusid);
	    q.whereEqualTo("userid", AVUser.getCurrentUser().getObjectId());
	    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    q.deleteAllInBackground(callback);	    
	}
	/**
	 * Removes every reminder addressed to the current user, whatever its status; the callback
	 * receives the outcome.
	 */
	public static void deleteAll( DeleteCallback callback) throws AVException {
		AVQuery<StatusReminder> q = AVObject.<StatusReminder>getQuery(StatusReminder.class);
	    q.whereEqualTo("userid", AVUser.getCurrentUser().getObjectId());
	    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    q.deleteAllInBackground(callback);	    
	}	
	/**
	 * Blocking form of deleteAll with the same condition.
	 */
	public static void deleteAll() throws AVException {
		AVQuery<StatusReminder> q = AVObject.<StatusReminder>getQuery(StatusReminder.class);
	    q.whereEqualTo("userid", AVUser.getCurrentUser().getObjectId());
	    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    q.deleteAll();
	}
}
