/*
 * Offers social sign-in through QQ, WeChat and Sina Weibo next to links to the plain register and
 * login screens, and turns each provider's profile into an AVUser account. Each provider path
 * first gets an identifier and a profile (nickname, avatar URL, gender) through its SDK callbacks,
 * then all three meet in registerSocialUser, which logs in when a user with that nickname exists
 * and signs up otherwise. WeChat auth responses and profile JSON are handled as messages on
 * mHandler, which initView publishes in App.mLoginHandle; Weibo relies on onActivityResult being
 * forwarded to LoginAPI; QQ works through IUiListener callbacks. mNetTask holds the running
 * account task so that cancelling the spinner dialog can stop it.
 */
package com.android.dblside.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.utils.ImageUtil;
import com.android.dblside.weibo.AccessTokenKeeper;
import com.android.dblside.weibo.LoginAPI;
import com.android.dblside.weibo.UsersAPI;
import com.android.dblside.wxapi.WXUtils;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;
import com.avoscloud.leanchatlib.utils.SysCache;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录方式模块的界面
 * */
public class LoginModeActivity extends BaseActivity {

    /**
     * Holds the account task started by registerSocialUser; the spinner's cancel listener set in
     * getQQUserInfo cancels it and resets it to null.
     */
    private AsyncTask<Void, Void, Void> mNetTask = null;

    //新浪的登录实现类
    private LoginAPI mWeiboAPI = null;
    //新浪的验证信息
    private AuthInfo mAuthInfo = null;
    //新浪的登录监听实现类
    private AuthListener mLoginListener = new AuthListener();

    /**
     * Created anew on every QQ button press; getQQUserInfo reads its token, so it must be set
     * before that call.
     */
    private Tencent mTencent;//腾讯的登录实现类

    //handle msg
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: {
                    hideSpinnerDialog();
                    ToastUtil.makeText(ctx, getString(R.string.wx_toast_login_fail), Toast.LENGTH_LONG).show();
                    break;
                }
                case 0: {
                    // Only ERR_OK goes on, casting the response to SendAuth.Resp and passing its
                    // code to WXUtils to fetch the profile; denial and user cancel just close the
                    // spinner, and denial also shows a toast.
                    BaseResp resp = (BaseResp) msg.obj;
                    switch (resp.errCode) {
                        case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                            // 登录失败，拒绝认证
                            hideSpinnerDialog();
                            ToastUtil.makeText(ctx, getString(R.string.wx_toast_login_errauth), Toast.LENGTH_LONG).show();
                            break;
                        }
                        case BaseResp.ErrCode.ERR_USER_CANCEL: {
                            // 用户取消
                            hideSpinnerDialog();
                            break;
                        }
                        case BaseResp.ErrCode.ERR_OK: {
                            // 用户同意
                            String code = ((SendAuth.Resp) resp).code;
                            WXUtils.getInstance().getUserInfo(code);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    try {
                        String json = (String) msg.obj;
                        JSONObject jsonObject = new JSONObject(json);
                        // The _wx suffix keeps WeChat nicknames apart from the _qq and _wb names
                        // the other providers produce, which matters because registerSocialUser
                        // looks users up by nickname alone.
                        String nickname = (String) jsonObject.get("nickname") + "_wx";
                        String figureurl = (String) jsonObject.get("headimgurl");
                        // Replaces the last character of the avatar URL with 132, so a URL ending
                        // in /0 ends in /132 instead; an empty URL is left unchanged.
                        if (!figureurl.isEmpty()) {
                            figureurl = figureurl.substring(0, figureurl.length() - 1);
                            figureurl = figureurl + "132";
                        }
                        String openid = jsonObject.getString("openid");
                        // Sex 1 maps to 男; every other value is registered as 女.
                        int sex = jsonObject.getInt("sex");
                        if (1 == sex) {
                            registerSocialUser(openid, nickname, figureurl, "男");
                        } else {
                            registerSocialUser(openid, nickname, figureurl, "女");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideSpinnerDialog();
                        ToastUtil.makeText(ctx, getString(R.string.wx_toast_login_fail), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 2: {
                    LoginModeActivity.this.finish();
                    break;
                }
                default:
                    hideSpinnerDialog();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    //微信登录实现类
    private IWXAPI mWeixinAPI = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set, so this runs ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginmode);
        //初始化界面
        initView();
    }

    //初始化界面
    private void initView() {
        // Publishing mHandler through App.mLoginHandle is what lets the messages handled above
        // reach this screen.
        App.mLoginHandle = mHandler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag stays true from resume until destroy; pausing does not clear it.
        App.mLoginModeUI = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.mLoginModeUI = false;
    }

    //注册
    public void onClickRegist(View v) {
        Utils.goActivity(ctx, EntryRegisterActivity.class);
    }

    //登录
    public void onClickLogin(View v) {
        Utils.goActivity(ctx, EntryLoginActivity.class);
    }


    public void onClickQQLogin(View v) {
        // A fresh Tencent instance requests the all scope on each press; BaseUiListener receives
        // the result carrying the openid.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mTencent.login(this, "all", new BaseUiListener());
    }

    /**
     * 微信登录
     */
    public void onClickWeixinLogin(View v) {
        //是否安装了微信
        if (mWeixinAPI == null) {
            // The API object is created once and reused, but the installed check runs on every
            // press, so a missing app only shows a toast and never opens the spinner.
            mWeixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        }
        if (!mWeixinAPI.isWXAppInstalled()) {
            Utils.toast(this, R.string.wechat_toast_notinstall);
        } else {
            // The spinner opened here is closed by the handler cases above on failure or cancel,
            // or by the account task when it fails.
            showSpinnerDialog();
            mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "login";
            mWeixinAPI.sendReq(req);
        }
    }

    //新浪微博登录
    public void onClickSinaLogin(View v) {
        // LoginAPI and AuthInfo are built on first use and reused; each press reattaches
        // mLoginListener before starting login.
        if (mWeiboAPI == null) {
            //初始化微博登录
            mWeiboAPI = new LoginAPI(ctx);
        }
        if (mAuthInfo == null) {
            //初始化微博验证信息
            mAuthInfo = new AuthInfo(ctx, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        }
        //授权登陆
        mWeiboAPI.setWeiboAuthInfo(mAuthInfo, mLoginListener);
        mWeiboAPI.login();
    }

    /**
     * 授权监听类
     * */
    private class AuthListener implements WeiboAuthListener {

        /**
         * Only a parsed token with a valid session continues; otherwise the callback returns with
         * no toast and no spinner. A valid token is stored with AccessTokenKeeper, then the uid
         * from the bundle is used to read the profile, which SinaRequestListener turns into an
         * account.
         */
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            String idstr = values.getString("uid");
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
            if (accessToken != null && accessToken.isSessionValid()) {
                showSpinnerDialog(getString(R.string.prompt_loginning));
                //保存授权
                AccessTokenKeeper.writeAccessToken(ctx, accessToken);
                UsersAPI userApi = new UsersAPI(ctx, "YOUR_WEIBO_APP_KEY", accessToken);
                //用户接口调用 通过idstr获得用户信息
                userApi.show(idstr, new SinaRequestListener());

            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            hideSpinnerDialog();
            ToastUtil.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            hideSpinnerDialog();
            ToastUtil.makeText(ctx, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the Weibo profile JSON into registerSocialUser arguments: the name plus _wb, the
     * avatar_hd URL, and idstr as the identifier that feeds the password.
     */
    private class SinaRequestListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String nickname = jsonObject.getString("name") + "_wb";
                String figureurl = jsonObject.getString("avatar_hd");
                String gender = jsonObject.getString("gender");
                String idstr = jsonObject.getString("idstr");
                // Gender m in any case maps to 男; any other value maps to 女.
                if ("m".equalsIgnoreCase(gender)) {
                    registerSocialUser(idstr, nickname, figureurl, "男");
                } else {
                    registerSocialUser(idstr, nickname, figureurl, "女");
                }
            } catch (JSONException e) {
                // A missing field hides the spinner without a toast.
                e.printStackTrace();
                hideSpinnerDialog();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            hideSpinnerDialog();
        }
    }

    /**
     * 获取qq用户信息
     * */
    private void getQQUserInfo(final String openid) {
        showSpinnerDialog(getString(R.string.prompt_loginning));
        // Cancelling the spinner dialog stops any running account task, and it also makes the
        // profile callback below skip registration, since that callback first checks that the
        // spinner is still showing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mNetTask != null) {
                    mNetTask.cancel(true);
                    mNetTask = null;
                }
            }
        });
        UserInfo info = new UserInfo(this, mTencent.getQQToken());
        info.getUserInfo(new IUiListener() {

            @Override
            public void onComplete(Object response) {
                // If the user dismissed the spinner before the profile arrived, the response is
                // dropped.
                if (spinnerIsShow()) {
                    JSONObject json = (JSONObject) response;
                    try {
                        String nickname = json.getString("nickname") + "_qq";
                        String figureurl = json.getString("figureurl_qq_2");
                        String gender = json.getString("gender");
                        // The QQ gender text is passed unchanged; registerSocialUser maps only 男
                        // to Male, so any other text becomes Female.
                        registerSocialUser(openid, nickname, figureurl, gender);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideSpinnerDialog();
                    }
                }
            }

            @Override
            public void onError(UiError uiError) {
                hideSpinnerDialog();

            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 注册（或登录）QQ、微信、微博用户
     * 用户名是昵称，密码由账号的 openid（微博为 idstr）生成，昵称相同的另一账号登录不进来
     * */
    private void registerSocialUser(final String uid, final String nickname,
                                    final String figureurl, final String gender) {
        // The password is the md5 of the provider id joined with the app's password key, so the
        // same provider account always produces the same password and can log in again. The task
        // runs the lookup, login or sign-up off the UI thread, and onPost decides between staying
        // here and moving on.
        mNetTask = new NetAsyncTask(ctx, false) {
            protected void doInBack(String taskid) throws Exception {
                List<AVUser> list = UserService.searchUser(nickname);
                // Whether the user exists is decided by the nickname alone; the uid only takes
                // part through the derived password.
                if (list.size() > 0) {
                    AVUser avUser = AVUser.logIn(nickname,
                            Utils.md5(uid + SysCache.getInstance().getPasswordKey()));
                    if (avUser != null) {
                        PreferencesUtil.saveLastUser(LoginModeActivity.this, avUser.getUsername());
                        UserService.updateUserLocation(ctx);
                        // Switches the session to the logged-in user before its profile is
                        // refreshed by updateUserInfo.
                        AVUser.changeCurrentUser(avUser, true);
                        UserService.updateUserInfo();
                    }
                } else {
                    AVUser avUser = UserService.signUp(nickname,
                            Utils.md5(uid + SysCache.getInstance().getPasswordKey()));
                    // 设置性别
                    if ("男".equalsIgnoreCase(gender)) {
                        User.setGender(avUser, User.Gender.Male);
                    } else {
                        User.setGender(avUser, User.Gender.Female);
                    }
                    // The gender set above is persisted by this save, before the avatar step.
                    avUser.setFetchWhenSave(true);
                    avUser.save();
                    PreferencesUtil.saveLastUser(LoginModeActivity.this, avUser.getUsername());
                    UserService.updateUserLocation(ctx);
                    // The avatar download is skipped once the task is cancelled or when there is
                    // no URL, and a null path from the download leaves no avatar saved.
                    if (!isCancelled() && figureurl != null) {
                        // 下载头像
                        String bitmapPath = ImageUtil.getFigureBitmap(LoginModeActivity.this, figureurl);
                        if (bitmapPath != null) {
                            UserService.saveAvatar(bitmapPath);
                        }
                    }
                }
            }

            // Cancelled and failed tasks hide the spinner, and a failure also toasts the backend
            // error message; success moves on to the main activity through
            // ConversationRecentActivity.
            protected void onPost(String taskid, Exception e) {
                if (isCancelled()) {
                    hideSpinnerDialog();
                } else if (e != null) {
                    Utils.toast(ctx, ErrCodeUtils.getMessage(e));
                    hideSpinnerDialog();
                } else {
                    ConversationRecentActivity.goMainActivityFromActivity(LoginModeActivity.this);
                }
            }
        }.execute();
    }

    /**
     * Handles only the QQ login step: the openid in the result starts getQQUserInfo, while errors,
     * cancels and JSON parse failures do nothing, and no spinner is open yet at this stage.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onComplete(Object response) {
            JSONObject object = (JSONObject) response;
            try {
                String openidString = object.getString("openid");
                getQQUserInfo(openidString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded to LoginAPI only after a Weibo login has been started, when
        // mWeiboAPI exists.
        super.onActivityResult(requestCode, resultCode, data);
        //新浪微博回调
        if (mWeiboAPI != null) {
            mWeiboAPI.onActivityResult(requestCode, resultCode, data);
        }
    }
}
