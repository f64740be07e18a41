/*
 * Stores and looks up blacklist records on the cloud backend, each record pairing a "source" user
 * with a blocked "user". The save methods always take the logged-in user as source, while the
 * count methods accept any source, so a caller can check either direction. Every query tries the
 * network first and falls back to the local cache when that fails.
 */
package com.avoscloud.chat.service;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.avobject.BlackList;

public class BlackListService {
  /**
   * 查看黑名单数量
   * @param source 
   * @param user
   * @return 数量，查询失败时为0
   */
  public static int count(AVUser source,AVUser user) {
    // Both equality conditions apply together, so only records with exactly this source and this
    // user are counted; a result above zero means the pair is recorded.
    AVQuery <BlackList> q =  AVObject.<BlackList>getQuery(BlackList.class);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.whereEqualTo("source", source);
    q.whereEqualTo("user", user);
    int count=0;
    try{
    	// Blocks the calling thread until the count arrives.
    	count=q.count();
    }
    catch(AVException e){
    	// any failure is reported as zero
    }
    return count;
  }
  public static void countInBackground(AVUser source,AVUser user,CountCallback callback) {
	    AVQuery <BlackList> q =  AVObject.<BlackList>getQuery(BlackList.class);
	    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
	    q.whereEqualTo("source", source);
	    q.whereEqualTo("user", user);
	    q.countInBackground(callback);
	}
  /**
   * 添加黑名单
   * @param user
   * @param callback
   */
	public static void saveInBackground(AVUser user,final SaveCallback callback)   {
		// Nothing checks for an existing record first, so saving the same user twice leaves two
		// records.
		final BlackList add=new BlackList();
		add.put("source", AVUser.getCurrentUser());
		add.put("user", user);
		add.saveInBackground(callback);
	}
	/**
	 * 保存
	 * @param user
	 * @throws Exception
	 */
	 public static void save(AVUser  user) throws Exception{
		 final BlackList add=new BlackList();
			add.put("source", AVUser.getCurrentUser());
			add.put("user", user);
			add.save();
	 }
	 /**
	  * 删除黑名单
	  * @param user
	  * @param callback
	  */
  public static void deleteInBackground(AVUser user,DeleteCallback callback) {
    AVQuery<BlackList> q =  AVObject.<BlackList>getQuery(BlackList.class);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.whereEqualTo("source", AVUser.getCurrentUser());
    q.whereEqualTo("user", user);
    // Every record matching the pair is deleted, so duplicate entries all go at once; the callback
    // receives the outcome.
    q.deleteAllInBackground(callback);
  }  
}
