/*
 * Settings screen with a header that shows a title and a back button, plus click handlers that
 * take a View. The handlers open the profile, invite, notification, password, about and favorites
 * screens, show an update dialog, run a timed cleaning spinner, and log out. Logout tears down
 * local state in a fixed order. Once the chat client reports it has closed, logout finishes the
 * story screen and this screen and broadcasts an exit request.
 */
package com.android.dblside.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avoscloud.chat.service.UpdateService;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.ui.profile.ProfileNotifySettingActivity;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.db.DBHelper;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends BaseActivity{
    protected HeaderLayout headerLayout=null;
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initHeader();
    }
    private void initHeader(){
        headerLayout=(HeaderLayout)findViewById(R.id.headerLayout);
        headerLayout.showTitle(getString(R.string.settings_title));
        headerLayout.showLeftBackButton();
    }

    public void onClickProfile(View v){
        Intent it=new Intent(ctx,ProfileActivity.class);
        ctx.startActivity(it);
    }
    public void onClickInviteFriend(View v){
        Intent it=new Intent(ctx,InviteFriendsActivity.class);
        ctx.startActivity(it);
    }

    public void onClickNotify(View v){
        Utils.goActivity(ctx, ProfileNotifySettingActivity.class);
    }

    public void onClickUpgrade(View v){
        // UpdateService is fetched as a shared instance and asked to confirm an update against the
        // file App reports.
        UpdateService upService=UpdateService.getInstance(this);
        upService.showSureUpdateDialog(this, App.getUpgradeFile());
    }
    public void onClickAbout(View v){
        Intent it = new Intent(ctx,AboutActivity.class);
        startActivity(it);
    }
    public void onClickCleanCache(View v){
        // The spinner stays up for a fixed 2000 ms and is then hidden; nothing else is done in
        // between.
        showSpinnerDialog(getString(R.string.settings_cleanning));
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     // The task runs once, so cancelling the Timer here lets its
                                     // background thread end.
                                     timer.cancel();
                                     // TimerTask.run executes on the Timer's thread, so hiding the
                                     // dialog is posted back to the UI thread.
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             hideSpinnerDialog();
                                         }
                                     });
                                 }
                             },
                2000);
    }
    public void onClickModifyPassword(View v){
        Intent it=new Intent(ctx,ModifyPasswordActivity.class);
        ctx.startActivity(it);
    }
    /**
     * Teardown order is database helper, then user session, then chat client; the screen work
     * waits for the client's close callback.
     */
    public void onClickLogout(View v){
        showSpinnerDialog("正在注销...");
        //////////////////////////////////////////注销流程//////////////////////////////////////////
        //关闭数据库
        DBHelper.getCurrentUserInstance().closeHelper();
        //清除用户信息
        AVUser.logOut();
        //关闭AVIMClient,退出登录
        ChatManager.getInstance().closeWithCallback(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVException e) {
                // MyStoryActivity is reached through a static instance field. The BROADCAST_MAINUI
                // intent with type BROADCAST_EXIT_APP asks the main UI to exit. These steps run
                // whether or not e is set.
                MyStoryActivity.instance.finish();
                Intent intent=new Intent(Constants.BROADCAST_MAINUI);
                intent.putExtra("type",Constants.BROADCAST_EXIT_APP);
                sendBroadcast(intent);
                finish();
                hideSpinnerDialog();
            }
        });

    }


    /**
     * Opens the story center in favorites mode for the logged-in user, passing that user's
     * objectId and curuser true.
     */
    public void onClickMyFavorite(View v){
        Intent it=new Intent(ctx,StoryCenterActivity.class);
        it.putExtra("from","favorite");
        it.putExtra("user", AVUser.getCurrentUser().getObjectId());
        it.putExtra("curuser",true);
        startActivity(it);
    }
}
