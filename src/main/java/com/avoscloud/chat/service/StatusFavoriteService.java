/*
 * Keeps per-user favorite records for statuses, each linked to its status by "statusid" and to the
 * user by "source". Counts come in a total and a per-user form, both blocking and in the
 * background. Saves take the logged-in user as source, while deletes take the user as a parameter.
 * saveCount writes a tally onto the StatusDetail record under the favoritecount field; nothing
 * here connects it to the count methods, so the caller must supply the number.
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
import com.avoscloud.chat.entity.avobject.StatusFavorite;

import java.util.ArrayList;
import java.util.List;

public class StatusFavoriteService {
	/**
	 * Field name under which saveCount stores the tally on StatusDetail.
	 */
	public static final String STATUS_FAVORITE_COUNT="favoritecount";

  /**
   * Total favorites on the status across all users; blocks until the number arrives.
   */
  public static int count(String statusid) throws AVException {
    AVQuery <StatusFavorite> q =  AVObject.<StatusFavorite>getQuery(StatusFavorite.class);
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
  public static void countInBackground(String statusid,CountCallback callback) throws AVException {
    AVQuery <StatusFavorite> q =  AVObject.<StatusFavorite>getQuery(StatusFavorite.class);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.whereEqualTo("statusid", statusid);
    q.countInBackground(callback);
  }
  /**
   * With both conditions this is the number of favorite records this user holds for the status;
   * since the saves don't check for an earlier record, it can exceed 1.
   */
  public static int count(String statusid,AVUser user) throws AVException {
	    AVQuery <StatusFavorite> q =  AVObject.<StatusFavorite>getQuery(StatusFavorite.class);
	    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    q.whereEqualTo("statusid", statusid);
	    q.whereEqualTo("source", user);
	    int count=0;
	    try{
	    	count=q.count();
	    }
	    catch(AVException e){
	    	// As in the total count, code 120 yields 0 and any other failure propagates.
	    	if(e.getCode()!=120)
	    		throw e;
	    }
	    return count;
  }  
  public static List<StatusFavorite> findFavorites(String statusid, int skip, int limit) throws AVException {
    	// Newest first with each favoriting user included; skip 0 and limit 20 gives the 20 newest
    	// favorites.
    	AVQuery<StatusFavorite> q =AVObject.getQuery( StatusFavorite.class);
        q.include("source");
        // no status id: favorites of all statuses
        if(statusid!=null&&!statusid.isEmpty())
        	q.whereEqualTo("statusid", statusid);
        q.orderByDescending("createdAt");
    	q.skip(skip);
        q.limit(limit);
    	q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        return q.find();
  }
  /**
   * Returns only the current user's favorites among the listed statuses, newest first; a listed
   * status the user has not favorited simply has no entry, and no skip or limit is set here.
   */
  public static List<StatusFavorite> findFavorites(ArrayList<String> idlist) throws AVException {
  	AVQuery<StatusFavorite> q =AVObject.getQuery( StatusFavorite.class);
      q.whereContainedIn("statusid", idlist);
      q.whereEqualTo("source", AVUser.getCurrentUser());
      q.orderByDescending("createdAt");
  	  q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
      return q.find();
} 
  public static void saveInBackground(String statusid,final SaveCallback callback)  throws Exception  {
	  final StatusFavorite add=new StatusFavorite();
	  add.setStatusID(statusid);
	  add.setSource(AVUser.getCurrentUser());
	  // The callback receives the outcome; nothing checks for an existing favorite first.
	  add.saveInBackground(callback);
  }
  public static void save(String statusid) throws Exception{
	  final StatusFavorite add=new StatusFavorite();
	  add.setStatusID(statusid);
	  add.setSource(AVUser.getCurrentUser());
	  add.save();	  
  }
  /**
   * Removes every favorite record this user holds for the status, so duplicates are deleted
   * together.
   */
  public static void deleteInBackground(String statusid,AVUser user,DeleteCallback callback) throws AVException {
    AVQuery<StatusFavorite> q =  AVObject.<StatusFavorite>getQuery(StatusFavorite.class);
    q.include("source");
    q.whereEqualTo("statusid", statusid);
    q.whereEqualTo("source", user);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.deleteAllInBackground(callback);
  }
  public static void delete(String statusid,AVUser user) throws AVException {
	    AVQuery<StatusFavorite> q =  AVObject.<StatusFavorite>getQuery(StatusFavorite.class);
	    q.include("source");
	    q.whereEqualTo("statusid", statusid);
	    q.whereEqualTo("source", user);
	    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    // Blocking form of the same deletion.
	    q.deleteAll();
  }  
  public static void saveCount(String detailid,int count){
	    // The new object only carries the id and the count, so the background save targets the
	    // existing record with this id and writes that one field; no callback is passed, so the
	    // caller is not told the outcome.
	    StatusDetail statusDetail=new StatusDetail();
	    statusDetail.setObjectId(detailid);
	    statusDetail.put(StatusFavoriteService.STATUS_FAVORITE_COUNT, count);
	    statusDetail.saveInBackground();
  }	
}
