/*
 * Shows the splash screen while the newest SysConfig record is fetched with an AVQuery and cached
 * in SysCache, and then runs an update check. Unless that check asks the app to quit, a Handler
 * message is sent after a delay, so the splash stays up about two seconds in all. The message
 * sends the user to the guide on first launch, to home if a user is logged in, or to login
 * otherwise. With no network, a failed query or no record, only a toast is shown and no navigation
 * is scheduled.
 */
package com.android.dblside.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avoscloud.chat.entity.avobject.SysConfig;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UpdateService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.aidl.UpdateCallBack;
import com.avoscloud.leanchatlib.utils.SysCache;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

public class SplashActivity extends BaseActivity {
    /**
     * Minimum total splash time, counted from mBeginTime.
     */
    private static final long SPLASH_DELAY_MILLIS = 2000;
    /**
     * Preferences file whose "isFirstIn" flag picks the guide route; it is read here but not
     * written.
     */
    private static final String SHAREDPREFERENCES_NAME = "first_pref";
    private static final int GO_GUIDE_MSG = 1001;
    private static final int GO_LOGIN_MSG = 1002;
    private static final int GO_HOME_MSG = 1003;

    /**
     * Captured when the activity is constructed, so time spent on the query and the update check
     * counts against the delay.
     */
    private Date mBeginTime = new Date();
    /**
     * Runs on the main thread; the guide and login cases finish this activity after starting the
     * next one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_GUIDE_MSG:
                    goGuide();
                    break;
                case GO_LOGIN_MSG:
                    Utils.goActivity(ctx, LoginModeActivity.class);
                    finish();
                    break;
                case GO_HOME_MSG:
                    ConversationRecentActivity.goMainActivityFromActivity(SplashActivity.this);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.initView();
        this.getSysConfig();
    }

    private void getSysConfig() {
        if (!Utils.isNetworkAvailable(this.ctx)) {
            ToastUtil.makeText(this.ctx, this.getString(R.string.chat_pleaseCheckNetwork), Toast.LENGTH_SHORT).show();
        } else {
            AVQuery<SysConfig> query = AVObject.getQuery(SysConfig.class);
            // 按创建时间降序排列
            query.orderByDescending("createdAt");
            // 返回最新的一条记录
            query.limit(1);
            // 优先从网络获取，失败时使用缓存
            query.setCachePolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
            query.findInBackground(new FindCallback<SysConfig>() {
                @Override
                public void done(List<SysConfig> sysConfigs, AVException e) {
                    // Exactly one record must come back without error; an empty list, null or
                    // exception leads to the toast.
                    if (sysConfigs != null && e == null && 1 == sysConfigs.size()) {
                        SysConfig sysConfig = sysConfigs.get(0);
                        if (sysConfig != null) {
                            // SysCache is filled before checkUpgrade, so it is populated by the
                            // time any later screen opens.
                            SysCache.getInstance().setAdminObjectID(sysConfig.getAdminObjectID());
                            SysCache.getInstance().setFirstPrompt(sysConfig.getFirstPrompt());
                            SysCache.getInstance().setThumbnails(sysConfig.getThumbnails());
                            SysCache.getInstance().setPasswordKey(sysConfig.getPasswordKey());
                            SplashActivity.this.checkUpgrade();
                        }
                    } else {
                        ToastUtil.makeText(SplashActivity.this, "获取主配置失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void checkUpgrade() {
        UpdateService updateService = UpdateService.getInstance(this);
        updateService.checkUpdate(this, App.getUpgradeFile(), new UpdateCallBack() {
            @Override
            public void callback(int type, String param) {
                // Type 0 finishes and ends the process; any other type goes on to routing.
                if (type == 0) {
                    // 退出程序
                    SplashActivity.this.finish();
                    System.exit(0);
                } else {
                    // runOnUiThread keeps the view updates and message scheduling on the main
                    // thread, whatever thread delivers the callback.
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Date endTime = new Date();
                            long millInterval = endTime.getTime() - mBeginTime.getTime();
                            // Remaining wait: if the checks took 1500 ms, the delay is 500 ms; if
                            // they took 2300 ms, the result is −300 and the delay is raised to 100
                            // ms.
                            long millDelay = SPLASH_DELAY_MILLIS - millInterval;
                            if (0 >= millDelay) {
                                millDelay = 100;
                            }

                            SharedPreferences pref = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
                            // Defaults to true, so a missing preference sends the user to the
                            // guide.
                            boolean isFirstIn = pref.getBoolean("isFirstIn", true);

                            if (!isFirstIn) {
                                // With a logged-in user, profile data is refreshed and the avatar
                                // and loading layout are shown before going home; otherwise the
                                // user goes to login.
                                if (AVUser.getCurrentUser() != null) {
                                    //刷新用户信息
                                    UserService.updateUserInfo();
                                    ImageView avatarView = (ImageView) findViewById(R.id.img_user_avatar);
                                    UserService.displayAvatar(User.getAvatarUrl(AVUser.getCurrentUser()), avatarView);
                                    // 显示加载控件
                                    View loadingLayout = findViewById(R.id.layout_loading);
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    
                                    mHandler.sendEmptyMessageDelayed(GO_HOME_MSG, millDelay);
                                } else {
                                    mHandler.sendEmptyMessageDelayed(GO_LOGIN_MSG, millDelay);
                                }
                            } else {
                                mHandler.sendEmptyMessageDelayed(GO_GUIDE_MSG, millDelay);
                            }
                        }
                    });
                }
            }
        });
    }

    private void initView() {
        ImageView background = (ImageView) this.findViewById(R.id.img_backgroup);
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.start_bg, background);
    }

    /**
     * 进入引导页面
     */
    private void goGuide() {
        Intent intent = new Intent(this, GuideActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back ends the whole process, not just this activity.
                this.finish();
                System.exit(0);
                break;
            }
        }
        return false;
    }
}
