/*
 * Counts, pages through, creates and deletes comments on a status, each comment linked to its
 * status by a "statusid" field. Creating a comment saves it first, blocking, and then, when the
 * status author is someone else, queues a reminder for that author through StatusReminderService.
 */
package com.avoscloud.chat.service;

import android.content.Context;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avoscloud.chat.entity.avobject.StatusComment;

import java.util.List;

public class StatusCommentService {
	
  /**
   * Counts every comment on the status, from any user, and blocks until the number arrives.
   */
  public static int count(String statusid) throws AVException {
    AVQuery <StatusComment> q =  AVObject.<StatusComment>getQuery(StatusComment.class);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.whereEqualTo("statusid", statusid);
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
   * Results are newest first; with skip 20 and limit 10 the call returns the 21st to 30th newest
   * comments. include("source") loads each comment's author along with it, so the author can be
   * read without a second query.
   */
  public static List<StatusComment> findComments(String statusid,int skip, int limit) throws AVException {
    	AVQuery<StatusComment> q =AVObject.getQuery(StatusComment.class);
        q.include("source");
        q.whereEqualTo("statusid", statusid);
        q.orderByDescending("createdAt");
    	q.skip(skip);
        q.limit(limit);
    	q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        return q.find();
  }  
  
  public static void createComment(Context ctx,String sourceid,String image,String statusid,String message,String location) throws Exception{
	  // The image argument is not stored on the comment; it only goes into the reminder.
	  final StatusComment add=new StatusComment();
	  add.setStatusID(statusid);
	  add.setSource(AVUser.getCurrentUser());
	  add.setMessage(message);
	  add.setLocation(location);
	  add.save();
	  // The ids are compared ignoring case; the author is reminded of others' comments. A null
	  // sourceid throws here, after the comment is already saved.
	  if(!sourceid.equalsIgnoreCase(AVUser.getCurrentUser().getObjectId())){
	  	// reminder type 4: comment
	  	StatusReminderService.addInBackground(sourceid, statusid, 4,image,message,null);
	  }
  }
  
  public static void delete(String commentid,DeleteCallback callback) throws AVException{
	  AVQuery<StatusComment> q =  AVObject.<StatusComment>getQuery(StatusComment.class);
	  // Matching on objectId removes at most the one comment with that id; the callback receives
	  // the outcome.
	  q.whereEqualTo("objectId", commentid);
	  q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	  q.deleteAllInBackground(callback);
  }
}
