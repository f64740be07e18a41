/*
 * Shows one user's profile, chosen by the USER_ID extra, and lets the current user chat with, add,
 * delete or blacklist that user. onCreate binds the header and views and then resolves the user,
 * first from CacheService and, if it is not cached, from the server through UserService,
 * registering the fetched user in the cache. initView then decides friendship from the cached
 * friend ids, or from a fetched friends list, and sets which buttons show. queryBlackList is
 * always the last step: it sets the blacklist toggle, fills the profile fields and hides the
 * spinner that initData opened, while any failure in this chain finishes the activity.
 */
package com.avoscloud.chat.ui.contact;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.R;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.AddRequestService;
import com.avoscloud.chat.service.BlackListService;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.MessageService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.chat.ChatRoomActivity;
import com.avoscloud.chat.util.StatusNetAsyncTask;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.avoscloud.leanchatlib.view.LoadingDialog;
import com.zcw.togglebutton.ToggleButton;

import java.util.List;

public class ContactPersonInfoActivity extends BaseActivity {
  /**
   * Intent extra key for the shown user's object id; every goPersonInfo overload puts it and
   * initData reads it.
   */
  public static final String USER_ID = "userId";
  /**
   * Intent extra key for the boolean put by the three-argument goPersonInfo.
   */
  public static final String FROM_STATUS = "fromStatus";
  private String userId = "";
  /**
   * Resolved in initData from the cache or the server; initView, the toggle listener and the click
   * handlers all read it after that.
   */
  private AVUser user;

  private ImageView avatarView;
  private ImageView avatarArrowView;
  private TextView usernameView;
  private TextView commentView;
  private TextView phoneView;
  private TextView genderView;
  private Button chatBtn;
  private Button addFriendBtn;
  private View delfriendLayout;
  private View blacklistLayout;
  private ToggleButton mBlackListBtn;
  /**
   * Set to true in the background task of initView when the user appears in the fetched friends
   * list, then read in its onPost.
   */
  private boolean followStatus;

  public static void goPersonInfo(Context ctx, String userId) {
    Intent intent = new Intent(ctx, ContactPersonInfoActivity.class);
    intent.putExtra(USER_ID, userId);
    ctx.startActivity(intent);
  }

  public static void goPersonInfo(Context ctx, String userId, boolean fromStatus) {
    Intent intent = new Intent(ctx, ContactPersonInfoActivity.class);
    intent.putExtra(USER_ID, userId);
    intent.putExtra(FROM_STATUS, fromStatus);
    ctx.startActivity(intent);
  }

  /**
   * Registering the passed user first lets initData find it in the cache and skip the server
   * lookup.
   */
  public static void goPersonInfo(Context ctx, AVUser source) {
    CacheService.registerUser(source);
    Intent intent = new Intent(ctx, ContactPersonInfoActivity.class);
    intent.putExtra(USER_ID, source.getObjectId());
    ctx.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before setContentView adds content, so this call comes
    // first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_person_info_activity);
    initHeader();
    // findView must run before initData, because initData can call initView straight away when the
    // user is already cached.
    findView();
    initData();
  }

  private HeaderLayout headerLayout = null;

  private void initHeader() {
    headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
    headerLayout.showTitle(getString(R.string.contact_personalInfo));
    headerLayout.showLeftBackButton();
  }

  private void initData() {
    userId = getIntent().getStringExtra(USER_ID);
    user = CacheService.lookupUser(userId);
    // 可能是找陌生人，要从云端获得他(她)的数据
    showSpinnerDialog();
    if (user == null) {
      new NetAsyncTask(ctx, false) {

        @Override
        protected void doInBack(String taskid) throws Exception {
          user = UserService.findUser(userId);
          // Turning a null result into an exception sends the not-found case down the same error
          // branch as a failed request.
          if (user == null) {
            throw new Exception("用户不存在");
          }
        }

        @Override
        protected void onPost(String taskid, Exception e) {
          // A failed lookup, or an id the server does not know, shows the error and closes the
          // screen.
          if (e != null) {
            Utils.toast(ctx, ErrCodeUtils.getMessage(e));
            finish();
          } else {
            // The user is non-null here because doInBack throws when it is not.
            if (user != null) {
              CacheService.registerUser(user);
            }
            initView();
          }
        }
      }.execute();
    } else {
      initView();
    }
  }

  private void findView() {
    avatarView = (ImageView) findViewById(R.id.avatar_view);
    avatarArrowView = (ImageView) findViewById(R.id.avatar_arrow);
    usernameView = (TextView) findViewById(R.id.username_view);
    commentView = (TextView) findViewById(R.id.comment_view);
    genderView = (TextView) findViewById(R.id.sexView);
    chatBtn = (Button) findViewById(R.id.chatBtn);
    addFriendBtn = (Button) findViewById(R.id.addFriendBtn);
    phoneView = (TextView) findViewById(R.id.phoneView);
    delfriendLayout = findViewById(R.id.delfriend_layout);
    blacklistLayout = findViewById(R.id.layout_blacklist);
    mBlackListBtn = (ToggleButton) findViewById(R.id.blacklistSwitch);
    // The server record is saved or deleted first, and the local MessageService blacklist is
    // changed only when filterException accepts the callback's exception, so a failed request
    // leaves local state alone.
    mBlackListBtn.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
      @Override
      public void onToggle(boolean on) {
        if (on) {
          // 加入黑名单
          BlackListService.saveInBackground(user, new SaveCallback() {
            @Override
            public void done(AVException e) {
              if (filterException(e)) {
                MessageService.addBlackList(ctx, user.getObjectId());
              }
            }
          });
        } else {
          BlackListService.deleteInBackground(user, new DeleteCallback() {
            @Override
            public void done(AVException e) {
              if (filterException(e)) {
                MessageService.delBlackList(ctx, user.getObjectId());
              }
            }
          });
        }
      }
    });
  }

  private void initView() {
    avatarArrowView.setVisibility(View.INVISIBLE);
    // contains here needs an exact id match, while the server check below uses equalsIgnoreCase,
    // so an id differing only in letter case fails this test and falls through to the server
    // check.
    List<String> cacheFriends = CacheService.getFriendIds();
    // 从缓存获得现在有没有好友关系
    boolean isFriend = cacheFriends.contains(user.getObjectId());
    // 更新好友信息
    if (isFriend) {
      chatBtn.setVisibility(View.VISIBLE);
      delfriendLayout.setVisibility(View.VISIBLE);
      queryBlackList();
      // 现在还不是好友
    } else {
      chatBtn.setVisibility(View.GONE);
      delfriendLayout.setVisibility(View.GONE);
      // Not in the cached friends: chat and delete start hidden until the server friends list says
      // otherwise.
      new StatusNetAsyncTask(this) {
        @Override
        protected void doInBack() throws Exception {
          List<AVUser> list = UserService.findFriends();
          // A linear scan that stops at the first matching id; an empty list leaves followStatus
          // false.
          for (int i = 0; i < list.size(); i++) {
            AVUser item = list.get(i);
            if (item.getObjectId().equalsIgnoreCase(user.getObjectId())) {
              followStatus = true;
              break;
            }
          }
        }

        @Override
        protected void onPost(Exception e) {
          if (filterException(e)) {
            // A match shows chat, delete and blacklist and hides add; no match shows only add.
            // Both cases go on to queryBlackList.
            if (followStatus) {
              chatBtn.setVisibility(View.VISIBLE);
              delfriendLayout.setVisibility(View.VISIBLE);
              addFriendBtn.setVisibility(View.GONE);
              blacklistLayout.setVisibility(View.VISIBLE);
            } else {
              addFriendBtn.setVisibility(View.VISIBLE);
              blacklistLayout.setVisibility(View.GONE);
            }
            queryBlackList();
          } else {
            finish();
          }
        }
      }.execute();

    }
  }

  private void queryBlackList() {
    // Counts blacklist records between the current user and this one: a count of 0 turns the
    // toggle off, and any positive count, such as 1, turns it on.
    BlackListService.countInBackground(AVUser.getCurrentUser(), user, new CountCallback() {
      @Override
      public void done(int count, AVException e) {
        if (filterException(e)) {
          if (count == 0) {
            mBlackListBtn.setToggleOff();
          } else {
            mBlackListBtn.setToggleOn();
          }
          // The profile fields are filled only after the friendship and blacklist queries succeed,
          // so the spinner covers the whole loading chain.
          updateView(user);
          hideSpinnerDialog();
        } else {
          finish();
        }
      }
    });
  }

  /**
   * The parameter shadows the field; both callers pass the field.
   */
  private void updateView(AVUser user) {
    if (user != null) {
      String avatar = User.getAvatarUrl(user);
      UserService.displayAvatar(avatar, avatarView);
      usernameView.setText(user.getUsername());
      genderView.setText(User.getGenderDesc(user));
      commentView.setText(user.getString("comment"));
      // 如果是好友关系，再判断是否为本地联系人
      if (chatBtn.getVisibility() == View.VISIBLE) {
        new NetAsyncTask(ctx, false) {
          private boolean exist = false;

          @Override
          protected void doInBack(String taskid) throws Exception {
            String phone = user.getMobilePhoneNumber();
            // A null phone skips the lookup and leaves exist false, so the number is shown only
            // for a friend whose phone matches a local contact.
            if (phone != null) {
              exist = Utils.isExistContact(ctx, phone);
            }
          }

          @Override
          protected void onPost(String taskid, Exception e) {
            // An error in the contact lookup is ignored and leaves phoneView unchanged.
            if (e == null) {
              if (exist) {
                phoneView.setText(user.getMobilePhoneNumber());
              }
            }
          }
        }.execute();
      }
    }
  }

  /**
   * Opens the chat with this user by object id and closes the profile.
   */
  public void onChat(View v) {
    ChatRoomActivity.chatByUserId(this, user.getObjectId());
    finish();
  }

  /**
   * Only sends the add request; the buttons on this screen stay as they are.
   */
  public void onAddFriend(View v) {
    AddRequestService.createAddRequestInBackground(ctx, user);
  }

  public void onClickMyStory(View v) {
    Intent intent = new Intent();
    // Opens an activity in another package by explicit component, passing the raw intent userId
    // with curuser set to false, then closes this screen.
    ComponentName comp = new ComponentName("com.android.dblside", "com.android.dblside.activity.UserStoryActivity");
    intent.setComponent(comp);
    intent.setAction("android.intent.action.VIEW");
    intent.putExtra("from", "profile");
    intent.putExtra("user", userId);
    intent.putExtra("curuser", false);
    startActivity(intent);
    finish();
  }

  public void onClickDelFriend(View v) {

    // Confirmation dialog; cancel has no listener, so it only closes the dialog.
    new AlertDialog.Builder(ctx).setMessage(R.string.contact_deleteContact)
            .setPositiveButton(R.string.common_sure, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The loading dialog is dismissed whatever the result; on success the buttons
                // switch to the same state as initView's not-a-friend branch.
                final LoadingDialog loadingDialog = showSpinnerDialog("正在删除...");
                UserService.removeFriend(AVUser.getCurrentUser(), user,
                        new SaveCallback() {
                  @Override
                  public void done(AVException e) {
                    loadingDialog.dismiss();
                    if (filterException(e)) {
                      chatBtn.setVisibility(View.GONE);
                      delfriendLayout.setVisibility(View.GONE);
                      addFriendBtn.setVisibility(View.VISIBLE);
                      blacklistLayout.setVisibility(View.GONE);
                    }
                  }
                });
              }
            }).setNegativeButton(
            R.string.chat_common_cancel, null).show();
  }
}
