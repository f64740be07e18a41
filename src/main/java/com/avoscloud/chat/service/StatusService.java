/*
 * Wraps the backend SDK for a status feed: publishing statuses with an optional image, reading
 * timelines through cloud query strings, marking results with the current user's likes and
 * favorites, managing follow relations and keeping like and favorite counters. Publishing is a
 * callback chain: the image upload, then the save of a StatusDetail counter object, then the send
 * to followers, and any failure is passed straight to the caller's SaveCallback. The list queries
 * build a query string and all pass through getStatusList, which copies detail counters onto each
 * row and sets the praised and collected flags. Many read methods use blocking calls such as find
 * and doCloudQuery, so they hold the calling thread until the server answers.
 */
package com.avoscloud.chat.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVStatusQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.avobject.StatusDetail;
import com.avoscloud.chat.entity.avobject.StatusFavorite;
import com.avoscloud.chat.entity.avobject.StatusLikes;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.pojo.Status;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StatusService {
  /**
   * Relationship codes returned by followStatus; mutual following is 0, not a combination of
   * FOLLOWER and FOLLOWING.
   */
  public static final int FOLLOWER = 1;
  public static final int FOLLOWING = 2;
  public static final int MUTUAL_FOLLOW = 0;
  public static final int NONE_FOLLOW = 3;
  public static final String APP_OBJECTID = "objectId";
  public static final String APP_SOURCE = "source";
  public static final String APP_LIKES_COUNT = "likes";
  public static final String APP_CREATED_AT = "createdAt";
  public static final String APP_FOLLOWEE = "followee";
  public static final String APP_FOLLOWER = "follower";
  public static final String APP_DETAIL = "detail";
  public static final String APP_STATUS_DETAIL = "StatusDetail";
  public static final String APP_MESSAGE = "message";

  public static Object wait = new Object();

  /**
   * 发布微博状态
   *
   * @param ctx
   * @param text
   * @param bitmap
   * @param saveCallback
   */
  public static void sendStatus(final Context ctx, final String text, final Bitmap bitmap,
                                final SaveCallback saveCallback) {
    // Without a bitmap the status is still sent, with empty image URLs and a size of 0x0.
    if (bitmap != null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The JPEG is encoded at quality 100 and the whole byte array is held in memory before the
      // upload starts.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
      byte[] bs = out.toByteArray();
      AVUser user = AVUser.getCurrentUser();
      // The name combines the username with the current millisecond, so repeated uploads by one
      // user get different names.
      String fileName = user.getUsername() + "_" + System.currentTimeMillis();
      final AVFile file = new AVFile(fileName, bs);
      file.saveInBackground(new SaveCallback() {
        @Override
        public void done(AVException e) {
          // On upload failure the status is not sent and the caller sees only the upload error.
          if (e != null) {
            saveCallback.done(e);
            return;
          }
          int w = bitmap.getWidth();
          int h = bitmap.getHeight();
          // The thumbnail size is derived from the original dimensions, and the thumbnail URL is
          // requested at that size.
          Point size = PhotoUtils.getThumbnailsSize(w, h);
          String imgUrl = file.getUrl();
          String imgThumb = file.getThumbnailUrl(true, size.x, size.y);
          // The original width and height are passed along so they can be stored on the status.
          sendStatus(ctx, text, imgUrl, imgThumb, w, h, saveCallback);
        }
      });
    } else {
      sendStatus(ctx, text, "", "", 0, 0, saveCallback);
    }
  }

  public static void sendStatus(final Context ctx, String text, String imgUrl, String imgThumb,
                                int width, int height, final SaveCallback saveCallback) {
    // The counter object is saved first, with both counts at zero, so the status can reference a
    // saved object; if this save fails no status is sent.
    final AVObject statusDetail = new AVObject(APP_STATUS_DETAIL);
    statusDetail.put("likecount", 0);
    statusDetail.put("favoritecount", 0);
    statusDetail.saveInBackground(new SaveCallback() {
      public void done(AVException e) {
        if (e != null) {
          saveCallback.done(e);
        } else {
          AVStatus status = new AVStatus();
          status.setMessage(text);
          status.setImageUrl(imgUrl);
          status.put("location", PreferencesUtil.getLocation(ctx));
          status.put("thumbnails", imgThumb);
          status.put("width", width);
          status.put("height", height);
          // The detail is stored under the "detail" key, which the cloud queries later expand with
          // "include detail".
          Map<String, Object> datas = new HashMap<String, Object>();
          datas.put(APP_DETAIL, statusDetail);
          status.setData(datas);
          // The caller's callback receives the result of this final send, so it reports success
          // only after all earlier steps have succeeded.
          AVStatus.sendStatusToFollowersInBackgroud(status, saveCallback);
        }
      }
    });
  }

  /**
   * 获取好友的最新状态数量
   *
   * @param callback
   */
  public static void getUnreadStatusesCount(CountCallback callback) throws AVException {
    // Counts unread entries in the current user's timeline inbox and reports the number through
    // the callback.
    AVStatus.getUnreadStatusesCountInBackground(AVStatus.INBOX_TYPE.TIMELINE.toString(), callback);
  }

  /**
   * 获取好友的最新状态
   *
   * @return List<_Status>
   */
  public static List<_Status> getFriendsStatus(int skip, int limit) {
    AVUser currUser = AVUser.getCurrentUser();
    // Selects statuses from users the current user follows, minus users blocked in either
    // direction, plus the user's own statuses. Because AND binds tighter than OR, the user's own
    // posts match regardless of the follow and block conditions. "limit skip,limit" is offset then
    // count, so skip 20 and limit 10 yields rows 21 to 30.
    String sql =
        "select include detail,include source, * from _Status where source in (select followee from _Followee where user = pointer('_User', '"
            + currUser.getObjectId()
            + "')) and source not in (select user from BlackList where source = pointer('_User', '"
            + currUser.getObjectId()
            + "')) and source not in (select source from BlackList where user = pointer('_User', '"
            + currUser.getObjectId() + "')) or source = pointer('_User', '"
            + currUser.getObjectId() + "') limit " + skip + "," + limit + " order by -createdAt";
    return getStatusList(sql);
  }

  /**
   * 精简地取出好友状态的信息
   */
  public static void readFriendsStatus() {
    // Asks only for the newest timeline entry and passes a null callback, so the result is not
    // used here; NETWORK_ELSE_CACHE falls back to the cache when the network request fails.
    AVStatusQuery q = AVStatus.inboxQuery(AVUser.getCurrentUser(), AVStatus.INBOX_TYPE.TIMELINE.toString());
    q.orderByDescending(APP_CREATED_AT);
    q.setLimit(1);
    q.setSkip(0);
    q.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    q.findInBackground(null);
  }

  /**
   * 获取状态详细信息
   *
   * @param statusid
   * @return
   * @throws Exception
   */
  public static List<_Status> getStatusDetail(String statusid) throws Exception {
    // The id is bound to the "?" placeholder rather than concatenated, and at most one row comes
    // back, with detail and source expanded.
    String sql =
        "select include detail,include source, * from _Status where objectId = ? limit 0,1";
    AVCloudQueryResult result = AVQuery.doCloudQuery(sql, statusid);
    // A null query result gives null instead of an empty list.
    if (result != null) {
      return (List<_Status>) result.getResults();
    }
    return null;
  }

  /**
   * 获取全球的状态信息
   *
   * @param skip
   * @param limit
   * @param fromuser
   * @return
   */
  public static List<_Status> getGlobalStatus(int skip, int limit, AVUser fromuser) {
    String sql;
    // Without a user the query covers every status; with one it covers only that user's statuses.
    if (fromuser == null) {
      sql =
          "select include detail,include source, * from _Status limit " + skip + ","
              + limit + " order by -createdAt";
    } else {
      sql =
          "select include detail,include source, * from _Status where source = pointer('_User', '"
              + fromuser.getObjectId() + "') limit " + skip + "," + limit
              + " order by -createdAt";
    }
    return getStatusList(sql);
  }

  /**
   * 获取状态信息列表
   *
   * @param sql
   * @return
   */
  private static List<_Status> getStatusList(String sql) {
    List<_Status> list;
    try {
      // Blocking cloud query; the rows come back as _Status objects with detail and source
      // included.
      AVCloudQueryResult result = AVQuery.doCloudQuery(sql);
      if (result != null) {
        list = (List<_Status>) result.getResults();
        ArrayList<String> idlist = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
          AVObject item = list.get(i);
          // The counters live on the linked StatusDetail and are copied onto the row as strings,
          // together with the detail's id, so list code can read them from the status itself.
          StatusDetail detail = (StatusDetail) item.getAVObject("detail");
          if (detail != null) {
            // A detail that lacks either counter throws here, and the catch below then makes the
            // whole method return null rather than a partial list.
            item.put("likecount", detail.get("likecount").toString());
            item.put("favoritecount", detail.get("favoritecount").toString());
            item.put("detailid", detail.getObjectId());
          }
          idlist.add(item.getObjectId());
        }
        // An empty result is returned unchanged, without the like and favorite lookups.
        if (idlist.size() > 0) {
          // 查询对这些状态点赞的用户
          int i;
          // One batch lookup covers all ids; each like record then marks the first row whose id
          // matches, ignoring case. For example, with ids a, b and c and one like record for b,
          // only b gets praised=true, and a and c never get the key at all.
          List<StatusLikes> likes = StatusLikesService.findLikes(idlist);
          for (int k = 0; k < likes.size(); k++) {
            StatusLikes like = likes.get(k);
            String statusid = like.getString("statusid");
            for (i = 0; i < list.size(); i++) {
              AVObject item = list.get(i);
              if (statusid.equalsIgnoreCase(item.getObjectId())) {
                item.put("praised", true);
                break;
              }
            }
          }
          // 查询收藏了这些状态的用户
          List<StatusFavorite> favorites = StatusFavoriteService.findFavorites(idlist);
          for (int k = 0; k < favorites.size(); k++) {
            StatusFavorite favorite = favorites.get(k);
            String statusid = favorite.getString("statusid");
            for (i = 0; i < list.size(); i++) {
              AVObject item = list.get(i);
              if (statusid.equalsIgnoreCase(item.getObjectId())) {
                item.put("collected", true);
                break;
              }
            }
          }
          return list;
        } else {
          return list;
        }
      }
    } catch (Exception e) {
      // Any failure in the query or the lookups gives null, as does a null query result below.
      e.printStackTrace();
      return null;
    }
    return null;
  }

  /**
   * 收藏了微博的信息
   *
   * @param skip
   * @param limit
   * @return
   */
  public static List<_Status> getFavoriteStatusDatas(int skip, int limit) {
    AVUser currentUser = AVUser.getCurrentUser();
    // The subquery limits results to statuses whose ids appear in the current user's
    // StatusFavorite records.
    String sql =
        "select include detail,include source, * from _Status where objectId in (select statusid from StatusFavorite where source = pointer('_User', '"
            + currentUser.getObjectId() + "')) limit " + skip + "," + limit
            + " order by -createdAt";
    return getStatusList(sql);
  }

  /**
   * 从jsonString中获取Map对象
   *
   * @param jsonStr
   * @return
   */
  public static Map<String, Object> getMapForJson(String jsonStr) {
    JSONObject jsonObject;
    try {
      // Invalid JSON throws here, which is printed and gives null.
      jsonObject = new JSONObject(jsonStr);
      @SuppressWarnings("unchecked")
      Iterator<String> keyIter = jsonObject.keys();
      String key;
      Object value;
      Map<String, Object> map = new HashMap<String, Object>();
      // Only top-level keys are copied; nested objects and arrays stay as JSONObject and JSONArray
      // values.
      while (keyIter.hasNext()) {
        key = keyIter.next();
        value = jsonObject.get(key);
        map.put(key, value);
      }
      return map;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 从JSONObject中获取Map对象
   *
   * @param jsonObject
   * @return
   */
  public static Map<String, Object> getMapForJsonObj(JSONObject jsonObject) {
    try {
      @SuppressWarnings("unchecked")
      Iterator<String> keyIter = jsonObject.keys();
      String key;
      Object value;
      Map<String, Object> map = new HashMap<String, Object>();
      while (keyIter.hasNext()) {
        key = keyIter.next();
        value = jsonObject.get(key);
        map.put(key, value);
      }
      return map;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static List<Status> fetchDetailsAndGetStatuses(List<AVStatus> avStatuses, boolean favorite) throws AVException {
    ArrayList<String> idlist = new ArrayList<String>();
    List<Status> statuses = new ArrayList<Status>();
    // A null input list gives an empty result and skips the lookups; otherwise each status is
    // wrapped in input order.
    if (avStatuses != null) {
      for (int i = 0; i < avStatuses.size(); ++i) {
        AVStatus avStatus = avStatuses.get(i);
        Status status = new Status();
        status.setInnerStatus(avStatus);
        statuses.add(status);
        idlist.add(avStatus.getObjectId());
      }
    }
    if (idlist.size() > 0) {
      // 查询对这些状态点赞的用户
      int i;
      // Same flag marking as in getStatusList, but the flags are set on the Status wrappers
      // instead of being put on the backend objects.
      List<StatusLikes> likes = StatusLikesService.findLikes(idlist);
      for (int k = 0; k < likes.size(); k++) {
        StatusLikes statusLikes = likes.get(k);
        String statusid = statusLikes.getString("statusid");
        for (i = 0; i < statuses.size(); i++) {
          Status status = statuses.get(i);
          if (statusid.equalsIgnoreCase(status.getInnerStatus().getObjectId())) {
              status.setPraised(true);
              break;
          }
        }
      }
      // 查询收藏了这些状态的用户
      List<StatusFavorite> favorites = StatusFavoriteService.findFavorites(idlist);
      for (int k = 0; k < favorites.size(); k++) {
        StatusFavorite statusFavorite = favorites.get(k);
        String statusid = statusFavorite.getString("statusid");
        for (i = 0; i < statuses.size(); i++) {
          Status status = statuses.get(i);
          if (statusid.equalsIgnoreCase(status.getInnerStatus().getObjectId())) {
            status.setCollected(true);
            break;
          }
        }
      }
    }
    return statuses;
  }

  public static List<Status> getUserStatusList(AVUser user, int skip, int limit) throws AVException {
    // Blocking query for statuses published by the given user, newest first, paged by skip and
    // limit.
    AVStatusQuery q = AVStatus.statusQuery(user);
    q.orderByDescending(APP_CREATED_AT);
    q.setSkip(skip);
    q.setLimit(limit);
    List<AVStatus> avStatuses = q.find();
    return fetchDetailsAndGetStatuses(avStatuses, true);
  }

  /**
   * 获取指定好友的粉丝
   *
   * @param user
   * @param skip
   * @param limit
   * @return
   * @throws Exception
   */
  public static List<AVUser> getFollowers(AVUser user, int skip, int limit) throws Exception {
    // Users who follow the given user, with the follower pointer expanded.
    AVQuery<AVUser> q = AVUser.followerQuery(user.getObjectId(), AVUser.class);
    q.skip(skip);
    q.limit(limit);
    q.include(APP_FOLLOWER);
    return q.find();
  }

  /**
   * 获取指定用户的关注
   *
   * @param user
   * @param skip
   * @param limit
   * @return
   * @throws Exception
   */
  public static List<AVUser> getFollowings(AVUser user, int skip, int limit) throws Exception {
    // Users the given user follows, with the followee pointer expanded.
    AVQuery<AVUser> q = AVUser.followeeQuery(user.getObjectId(), AVUser.class);
    q.skip(skip);
    q.limit(limit);
    q.include(APP_FOLLOWEE);
    return q.find();
  }

  /**
   * 查询关注的状态
   *
   * @param user
   * @throws AVException
   */
  public static int followStatus(AVUser user) throws AVException {
    boolean isMyFollower = findFollowStatus(user, true);
    boolean isMyFollowing = findFollowStatus(user, false);
    if (isMyFollower && isMyFollowing) {
      return MUTUAL_FOLLOW;
    } else if (isMyFollower) {
      return FOLLOWER;
    } else if (isMyFollowing) {
      return FOLLOWING;
    } else {
      return NONE_FOLLOW;
    }
  }

  public static boolean findFollowStatus(AVUser user, boolean isMyFollower) throws AVException {
    AVUser currentUser = AVUser.getCurrentUser();
    AVQuery<AVUser> q;
    // With true, it checks whether the user is in the current user's follower list; with false,
    // whether the current user follows them.
    if (isMyFollower) {
      q = AVUser.followerQuery(currentUser.getObjectId(), AVUser.class);
      q.whereEqualTo(APP_FOLLOWER, user);
    } else {
      q = AVUser.followeeQuery(currentUser.getObjectId(), AVUser.class);
      q.whereEqualTo(APP_FOLLOWEE, user);
    }
    // Only existence matters, so a single row is enough.
    q.setLimit(1);
    List<AVUser> avUsers = q.find();
    if (avUsers.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * 关注或者取消关注
   *
   * @param user
   * @param follow
   * @param followCallback
   */
  public static void followAction(AVUser user, boolean follow, FollowCallback followCallback) {
    AVUser currentUser = AVUser.getCurrentUser();
    if (follow) {
      // Both branches act for the currently logged-in user and report through the same callback.
      currentUser.followInBackground(user.getObjectId(), followCallback);
    } else {
      currentUser.unfollowInBackground(user.getObjectId(), followCallback);
    }
  }

  /**
   * 返回最近更新过的用户
   *
   * @param skip
   * @param limit
   * @return
   * @throws AVException
   */
  public static List<AVUser> findUsers(int skip, int limit) throws AVException {
    AVQuery<AVUser> q = AVUser.getQuery();
    q.skip(skip);
    q.limit(limit);
    // Most recently updated users come first.
    q.orderByDescending("updatedAt");
    return q.find();
  }

  /**
   * 删除微博状态及其详情
   *
   * @param statusid
   * @param detailid
   * @throws Exception
   */
  public static void delete(String statusid, String detailid) throws Exception {
    AVStatus st = new AVStatus();
    st.setObjectId(statusid);
    // This delete is synchronous; if it throws, the detail delete below is never started.
    st.delete();// 删除状态信息
    String sql = "delete from StatusDetail where objectId = ?";
    // The detail delete runs in the background, and its callback ignores both the result and any
    // error.
    AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
      @Override
      public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {

      }
    }, detailid);
  }

  /**
   * 更新所有赞的个数
   *
   * @param statusid
   * @param count
   */
  public static void saveStatusLikes(String statusid, int count) {
    // The count is concatenated into the query and the id is bound. The value goes into likecount
    // on the _Status row, while getStatusList reads counts from the detail object.
    String sql = "update _Status set likecount=" + count + " where objectId = ?";
    AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
      @Override
      public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {

      }
    }, statusid);
  }

  /**
   * 更新所有赞的个数
   *
   * @param statusid
   */
  public static void saveStatusLikes(String statusid) {
    // Recounts the likes on the server; the same id fills both placeholders.
    String sql =
        "update _Status set likecount=(select count(*) from StatusLikes where statusid=?) where objectId = ?";
    AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
      @Override
      public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {

      }
    }, statusid, statusid);
  }

  /**
   * 更新微博状态收藏个数
   *
   * @param statusid
   * @param count
   */
  public static void saveStatusFavorites(String statusid, int count) {
    // A bare object carrying only the id and the new count is saved in the background, without a
    // callback.
    _Status st = new _Status();
    st.setObjectId(statusid);
    st.put("favoritecount", count);
    List<_Status> list = new ArrayList<_Status>();
    list.add(st);
    AVStatus.saveAllInBackground(list);
  }


  /**
   * 更新所有赞的个数
   *
   * @param statusid
   * @param detailid
   */
  public static void saveStatusLikes(final String statusid, final String detailid) {
    try {
      // The count is taken in the background; on success it is written to the StatusDetail that
      // has the given detailid, and on error nothing is written.
      StatusLikesService.countInBackground(statusid, new CountCallback() {
        public void done(int count, AVException e) {
          if (e == null) {
            // 将点赞数写入状态详情
            StatusDetail statusDetail = new StatusDetail();
            statusDetail.setObjectId(detailid);
            statusDetail.put("likecount", count);
            statusDetail.saveInBackground();
          }
        }
      });
    } catch (AVException e) {
      // Only a synchronous exception from starting the count reaches this catch; errors from the
      // count itself arrive through the callback.
      e.printStackTrace();
    }
  }
}
