/*
 * Manages like records for statuses, each tying a status id in "statusid" to the liking user in
 * "source". Counts exist in total and per-user form, blocking and in the background. The list
 * queries either page through one status's likes or pick out the current user's likes among
 * several statuses. saveCount stores a number the caller supplies on the StatusDetail record under
 * "likecount"; nothing here computes it.
 */
package com.avoscloud.chat.service;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.avobject.StatusDetail;
import com.avoscloud.chat.entity.avobject.StatusLikes;

import java.util.ArrayList;
import java.util.List;

public class StatusLikesService {
  /**
   * Blocks until the total like count for the status arrives; code 120 gives 0.
   */
  public static int count(String statusid) throws AVException {
    AVQuery <StatusLikes> q =  AVObject.<StatusLikes>getQuery(StatusLikes.class);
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
  public static void countInBackground(String statusid,CountCallback cb) throws AVException {
    AVQuery <StatusLikes> q =  AVObject.<StatusLikes>getQuery(StatusLikes.class);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.whereEqualTo("statusid", statusid);
    q.countInBackground(cb);
  }  
  /**
   * Number of like records this user has for the status; the save methods don't check for an
   * existing like, so values above 1 are possible.
   */
  public static int count(String statusid,AVUser user) throws AVException {
    AVQuery <StatusLikes> q =  AVObject.<StatusLikes>getQuery(StatusLikes.class);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.whereEqualTo("statusid", statusid);
    q.whereEqualTo("source", user);
    int count=0;
    try{
    	count=q.count();
    }
    catch(AVException e){
    	// As in the total count, only code 120 is turned into 0.
    	if(e.getCode()!=120)
    		throw e;
    }
    return count;
  }  
  public static List<StatusLikes> findLikes(String statusid,int skip, int limit) throws AVException {
    	// Newest first with the liker included; skip 10 and limit 10 gives the 11th to 20th newest
    	// likes.
    	AVQuery<StatusLikes> query=AVObject.getQuery(StatusLikes.class);
        query.include("source");
        query.whereEqualTo("statusid", statusid);
        query.orderByDescending("createdAt");
    	query.skip(skip);
        query.limit(limit);
    	query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        return query.find();
  }
  /**
   * 查询当前用户的喜欢 
   * @param idlist Status记录的Id列表
   * @throws AVException
   */
  public static List<StatusLikes> findLikes(ArrayList<String> idlist) throws AVException {
  	// Only the current user's likes among the given status ids are returned; statuses the user
  	// hasn't liked are absent, and no skip or limit is applied.
  	AVQuery<StatusLikes> q =AVObject.getQuery( StatusLikes.class);
      q.whereContainedIn("statusid", idlist);
      q.whereEqualTo("source", AVUser.getCurrentUser());
      q.orderByDescending("createdAt");
  	  q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
      return q.find();
}    
  public static void saveInBackground(String statusid, final SaveCallback cb) throws Exception {
	  final StatusLikes add=new StatusLikes();
	  add.setStatusID(statusid);
	  add.setSource(AVUser.getCurrentUser());
	  // The callback receives the result of the save.
	  add.saveInBackground(cb);	  
  }
  public static void save(String statusid) throws Exception{
	  final StatusLikes add=new StatusLikes();
	  add.setStatusID(statusid);
	  add.setSource(AVUser.getCurrentUser());
	  add.save();	  
  }
  /**
   * Deletes all of this user's likes on the status in one go, including any duplicates.
   */
  public static void deleteInBackground(String statusid,AVUser user,DeleteCallback cb) throws AVException {
    AVQuery<StatusLikes> q =  AVObject.<StatusLikes>getQuery(StatusLikes.class);
    q.include("source");
    q.whereEqualTo("statusid", statusid);
    q.whereEqualTo("source", user);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.deleteAllInBackground(cb);
  }
  public static void delete(String statusid,AVUser user) throws AVException{
      AVQuery<StatusLikes> q =  AVObject.<StatusLikes>getQuery(StatusLikes.class);
      q.include("source");
      q.whereEqualTo("statusid", statusid);
      q.whereEqualTo("source", user);
      q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
      // Same deletion, blocking the caller.
      q.deleteAll();
  }
  public static void saveCount(String detailid,int count){
	    // Only the id and "likecount" are set, so the save targets the existing record with that
	    // id and updates just that field, with no callback.
	    StatusDetail statusDetail=new StatusDetail();
	    statusDetail.setObjectId(detailid);
	    statusDetail.put("likecount", count);
	    statusDetail.saveInBackground();
  }	  
}
