/*
 * Lets the user share one local image, whose path and optional self-destruct duration arrive as
 * intent extras, either to one chosen friend as a chat image or out to a story, WeChat, Weibo or
 * QQ Zone. The friend list is loaded in the background from UserService.findFriends. A search box
 * filters a snapshot of that list, and the selection follows the chosen friend rather than the
 * row. Story, WeChat and QQ Zone shares go through sendImage, which uploads the file and caches
 * its URL, size and thumbnail URL in fields so that later shares reuse them. Every share button
 * sets mSendFlag, which makes finish report RESULT_OK with an exit extra to the caller.
 */
package com.android.dblside.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.adapter.SelectFriendAdapter;
import com.android.dblside.utils.BitmapCache;
import com.android.dblside.weibo.WeiboApi;
import com.android.dblside.widget.InputTextDialog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.chat.ChatRoomActivity;
import com.avoscloud.chat.ui.contact.ContactAddFriendActivity;
import com.avoscloud.chat.ui.view.BaseListView;
import com.avoscloud.chat.ui.view.ClearEditText;
import com.avoscloud.chat.util.CharacterParser;
import com.avoscloud.chat.util.StatusUtils;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageAgent;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享选择好友的界面
 */
public class SendtoFriendActivity extends BaseActivity implements IWeiboHandler.Response {
    protected HeaderLayout headerLayout;
    /**
     * Filled in the background through the DataFactory set up in initListView, with userAdapter as
     * its adapter.
     */
    private BaseListView<AVUser> friendsList;
    private SelectFriendAdapter userAdapter;
    private ClearEditText clearEditText;
    /**
     * Static, but assigned again in every onCreate; filterData uses it to match names.
     */
    private static CharacterParser characterParser;
    /**
     * Full friend list as it was when typing began in an empty search box; filterData always
     * filters this copy and not the shown list, so both narrowing and widening a query work.
     */
    private List<AVUser> mSourceList = new ArrayList<AVUser>();
    /**
     * Empty means the next text change starts a new query and snapshots the adapter's list into
     * mSourceList.
     */
    private String mLastText = "";
    private TextView mSelectTv;
    /**
     * Index into the adapter's current list that onSendToFriend sends to; -1 means none. It starts
     * at 0, so before any row is checked the first shown friend is the one used.
     */
    private int mSelectedPos = 0;
    private AVUser mSelectedFriend = null; // 选中的好友，过滤后按它找回mSelectedPos
    /**
     * Given to every MessageAgent that onSendToFriend creates.
     */
    protected    MessageAgent.SendCallback defaultSendCallback = new DefaultSendCallback();

    private String              mImgFile = "";      // 要发送的图片地址
    private int                 mDestroyDur = 0;    // 阅后既焚的持续时间
    /**
     * Null means nothing is uploaded yet; once set, sendImage skips the upload and every later
     * share reuses this URL.
     */
    private String              mServerFile = null; // 上传到leancloud文件服务的地址
    /**
     * Written by sendImage after an upload and read by onSendToStory.
     */
    private String              mThumbnails = "";   // 缩略图URL
    private int                 mImageWidth = 0;
    private int                 mImageHeight = 0;
    private String              mFrom = "";         // 从哪里跳转过来，如果是从Chat发送则值为chat
    private String              mConvid = "";       // 如果从聊天跳转过来，表示所属的Conversation id
    /**
     * Set at the very start of each share handler, before any check, so even a share that fails or
     * is cancelled makes finish report exit.
     */
    private boolean             mSendFlag = false;  // 发送标志，是否已成功执行发送操作，供finish获取返回值时使用，主要用于退出

    // 用户发送的Conversation
    private AVIMConversation mConversation = null;

    // 微信分享 ///////////////////////////////////////////////////////////////////////////
    private IWXAPI wxApi = null ;

    // 微博分享 ///////////////////////////////////////////////////////////////////////////
    private WeiboApi mWeiboApi = null;

    // QQ分享 ///////////////////////////////////////////////////////////////////////////
    private Tencent             mTencent = null;

    // 基本函数 ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendto_friend);
        characterParser = CharacterParser.getInstance();
        clearEditText = (ClearEditText) findViewById(R.id.et_msg_search);
        friendsList = (BaseListView)findViewById(R.id.list_friends);
        // Either extra is null when the caller leaves it out; DefaultSendCallback checks mFrom for
        // null, and equalsIgnoreCase with a null mConvid simply returns false.
        mFrom = getIntent().getStringExtra("from");
        mConvid = getIntent().getStringExtra("convid");

        // Order matters: initListView creates the adapter that the search watcher reads and the
        // mWeiboApi that onNewIntent and onDestroy use, and refresh needs the list view
        // initialised.
        initHeader();
        initListView();
        initSearchEdit();
        refresh();
    }

    /**
     * 初始化Header栏
     */
    private void initHeader()
    {
        headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);

        headerLayout.showTitle(getString(R.string.sendtofriend_title));

        headerLayout.showLeftBackButton();

        // The right header button opens the add-friend screen.
        headerLayout.showRightImageButton(R.drawable.story_btn_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.goActivity(ctx, ContactAddFriendActivity.class);
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo client comes back with a new intent; passing this makes the result arrive in
        // onResponse.
        mWeiboApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Only the OK, cancel and fail codes show a toast; any other code is ignored. The spinner
        // from onSendWeibo is not hidden here but by onResume.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                ToastUtil.makeText(this, R.string.weibosdk_toast_invite_success, Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                ToastUtil.makeText(this, R.string.weibosdk_toast_invite_canceled, Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                ToastUtil.makeText(this,
                        getString(R.string.weibosdk_toast_invite_failed)+ "Error Message: " + baseResp.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWeiboApi is created in initListView, so this relies on onCreate having run to the end.
        mWeiboApi.destory();
        // Stops any friend load still running in the list view.
        friendsList.cancelLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding on both pause and resume clears spinners left by shares that hand control to
        // another app; the WeChat and Weibo paths show one and do not hide it after the hand-off.
        hideSpinnerDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSpinnerDialog();
    }

    /**
     * 初始化搜索编辑框
     */
    private void initSearchEdit() {
        // Looks up the same view onCreate already stored.
        clearEditText = (ClearEditText) findViewById(R.id.et_msg_search);

        // 根据输入框输入值的改变来过滤搜索
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The snapshot is taken only when the box was empty before this change, because
                // mid-query the adapter holds a filtered subset that must not become the source.
                // Typing "a" then "ab" snapshots the full list on "a" and filters that snapshot by
                // "AB" on the second change.
                if (mLastText.isEmpty())
                {
                    mSourceList = userAdapter.getDatas();
                }

                mLastText = s.toString();
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    private void filterData(String filterStr) {
        // Both query and names are uppercased, so matching ignores case: "li" finds "Alice".
        String s = filterStr.toUpperCase();
        List<AVUser> datas = mSourceList;
        // The friend the user chose is found again in the list shown next, so the selection
        // follows the friend and not the row; while the filter hides that friend nothing is
        // selected.
        // An empty filter shows the snapshot again instead of filtering.
        if (TextUtils.isEmpty(s)) {
            userAdapter.setDatas(mSourceList);
            keepSelection();
            return;
        }

        List<AVUser> filterDateList = new ArrayList<AVUser>();
        filterDateList.clear();

        for (AVUser item : datas) {
            String name = item.getUsername().toUpperCase();
            // A user is kept when the query occurs anywhere in the uppercased name, or when the
            // uppercased result of CharacterParser.getSelling for that name starts with it. Query
            // "AL" keeps "Alice" by the first test alone.
            if (name.indexOf(s) != -1 || characterParser.getSelling(name).toUpperCase().startsWith(s)) {
                filterDateList.add(item);
            }
        }

        userAdapter.setDatas(filterDateList);
        keepSelection();
    }

    private void keepSelection() {
        // With nobody chosen no row is checked, and mSelectedPos keeps its row-0 start.
        if (mSelectedFriend == null) return;
        // indexOf compares with AVUser equals and yields -1 when the filter hides the friend;
        // onSendToFriend treats -1 as no selection.
        mSelectedPos = userAdapter.getDatas().indexOf(mSelectedFriend);
        // Passes the new index to the adapter so the checked row moves with the friend, or is
        // cleared on -1.
        userAdapter.setSelection(mSelectedPos);
    }

    /**
     * 初始化listview
     */
    private void initListView() {
        // The image to share; duration defaults to 0, which means an ordinary image send.
        mImgFile = getIntent().getStringExtra("path");
        mDestroyDur = getIntent().getIntExtra("duration", 0);
        mSelectTv = (TextView)findViewById(R.id.tv_selected_user);

        userAdapter = new SelectFriendAdapter(this);
        // The adapter reports positions in its current, possibly filtered, list.
        userAdapter.setSelectListener(new ISelectListener() {
            @Override
            public void onSelected(int position, boolean checked) {
                if (checked) {
                    mSelectedPos = position;
                    // Read from the list shown now, so the stored friend matches the stored
                    // position even under a filter.
                    AVUser u = userAdapter.getDatas().get(position);
                    mSelectedFriend = u;
                    if (u != null)
                    {
                        mSelectTv.setText(u.getUsername());
                    }
                } else {
                    // Clearing both stops keepSelection from moving a selection the user removed.
                    mSelectedPos = -1;
                    mSelectedFriend = null;
                    mSelectTv.setText("");
                }
            }
        });
        friendsList.init(new BaseListView.DataFactory<AVUser>() {

            @Override
            public List<AVUser> getDatasInBackground(int skip, int limit,
                                                     List<AVUser> currentDatas) throws Exception {
                // skip and limit are ignored and the whole friend list comes back on each load,
                // which matches paging being turned off below.
                return UserService.findFriends();
            }

            @Override
            public void onCompleted(String taskid, Exception e) {

            }

        }, userAdapter);

        friendsList.setPullLoadEnable(false);
        friendsList.setToastIfEmpty(false);

        // 微博分享初始化 ///////////////////////////////////////////////////////////////////////////
        mWeiboApi = new WeiboApi(this);
    }

    private void refresh() {
        // Runs the DataFactory in the background and puts its result into userAdapter.
        friendsList.loadDatas(false, true, true);
    }

    // 分享处理函数 ///////////////////////////////////////////////////////////////////////////

    // 分享给好友的处理函数
    public void onSendToFriend(View v) {
        mSendFlag = true;

        // An empty list or an index of -1 stops here with a toast.
        if (null == userAdapter.getDatas() || 0 == userAdapter.getDatas().size() || -1 == mSelectedPos) {
            ToastUtil.makeText(ctx, getString(R.string.share_toast_nosel_friend), Toast.LENGTH_SHORT).show();
        }
        else {
            // mSelectedPos is read against the list as it is shown now, filtered or not; filterData
            // moves it with the selected friend.
            final AVUser user = userAdapter.getDatas().get(mSelectedPos);
            if (null == user) {
                ToastUtil.makeText(ctx, getString(R.string.share_toast_nosel_friend), Toast.LENGTH_SHORT).show();
            }
            else {
                String uid = user.getObjectId();
                // Gets the one-to-one conversation with this user id; the result arrives in the
                // callback.
                ChatManager.getInstance().fetchConversationWithUserId(uid, new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation avimConversation, AVException e) {
                        // Nothing is sent, and no spinner shown, unless Utils.filterException
                        // returns true for e.
                        if (Utils.filterException(ctx, e)) {
                            showSpinnerDialog(getString(R.string.share_toast_sending_picture));

                            // Kept so DefaultSendCallback.onSuccess can compare its id with
                            // mConvid.
                            mConversation = avimConversation;

                            MessageAgent messageAgent = new MessageAgent(mConversation);
                            messageAgent.setSendCallback(defaultSendCallback);

                            // A positive duration sends the image with the self-destruct flag and
                            // that duration; the default 0 takes the plain send.
                            if (mDestroyDur > 0) {
                                messageAgent.sendImage(mImgFile, true, mDestroyDur);
                            } else {
                                messageAgent.sendImage(mImgFile);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Closes the spinner from onSendToFriend on either outcome; on success it returns exit to the
     * caller and may open the target chat.
     */
    class DefaultSendCallback implements MessageAgent.SendCallback {
        @Override
        public void onError(Exception exception) {
            hideSpinnerDialog();
            ToastUtil.makeText(ctx, "发送照片失败！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(AVIMTypedMessage message) {
            hideSpinnerDialog();
            ToastUtil.makeText(ctx, "发送照片成功！", Toast.LENGTH_LONG).show();

            // The same result that finish would set anyway, since mSendFlag is already true.
            Intent data = new Intent();
            data.putExtra("exit", true);
            setResult(RESULT_OK, data);
            finish();

            // Only when opened from a chat: if the friend's conversation differs from the one it
            // came from, that conversation is opened. With mConvid "c1" and a conversation "c2"
            // the chat room for "c2" starts; equal ids open nothing more.
            if (null != mFrom && "chat".equalsIgnoreCase(mFrom)) {
                if (!mConversation.getConversationId().equalsIgnoreCase(mConvid)) {
                    ChatRoomActivity.chatByConversation(SendtoFriendActivity.this, mConversation);
                }
            }
        }
    }

    // 发布到故事
    public void onSendToStory(View v ) {
        mSendFlag = true;

        // The dialog collects the story title before anything is uploaded.
        final InputTextDialog inputdialog = new InputTextDialog();

        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        inputdialog.show(ft, "Input Text");
        // The listener only fires once the user finishes input, so attaching it after show still
        // catches it.
        inputdialog.setListener(new InputTextDialog.OnInputListener() {
            @Override
            public void onInputComplete(final String title) {
                // Network is checked only after the title is entered.
                if ( !Utils.isNetworkAvailable(ctx)) {
                    ToastUtil.makeText(ctx, getString(R.string.sendstory_pleaseCheckNetwork), Toast.LENGTH_LONG).show();
                } else {
                    showSpinnerDialog(getString(R.string.picture_sending_percentage) + "(0%)...");

                    UploadCallback uploadCallback = new UploadCallback() {
                        @Override
                        public void onError(Exception e) {
                            hideSpinnerDialog();
                        }

                        @Override
                        public void onSuccess(String serverFile) {
                            // Besides title and URL this reads the thumbnail URL, width and height
                            // that sendImage stored before calling onSuccess; on a cache hit they
                            // are the values from the earlier upload.
                            StatusService.sendStatus(ctx, title, serverFile, mThumbnails, mImageWidth, mImageHeight, new SaveCallback() {

                                @Override
                                public void done(AVException e) {
                                    hideSpinnerDialog();
                                    if (e != null) {
                                        Utils.toast(ctx, ErrCodeUtils.getMessage(e));
                                    } else {
                                        // Marks in preferences that a new story exists, only after
                                        // the status was saved without error.
                                        PreferencesUtil.setNewStory(SendtoFriendActivity.this, true);
                                        if (StatusUtils.filterException(ctx, e)) {
                                            ToastUtil.makeText(ctx, "分享到我的故事成功！", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    };

                    sendImage(mImgFile, uploadCallback);
                }
            }
        });
    }

    // 分享到微信好友的处理函数
    public void onSendWechatFriend(View v) {
        // Created once and reused by both WeChat handlers.
        mSendFlag = true;
        if (null == wxApi) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }

        // 0 selects the chat-session scene in wechatShare.
        wechatShare(0);
    }

    // 分享到微信朋友圈的处理函数
    public void onSendWechatCircle(View v) {
        mSendFlag = true;
        if (null == wxApi) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }

        // Any non-zero flag selects the timeline scene.
        wechatShare(1);
    }

    private void wechatShare(final int flag) {
        mSendFlag = true;
        showSpinnerDialog(getString(R.string.picture_sending_percentage) + "(0%)...");

        // The spinner is shown first and taken down again when WeChat is not installed.
        if (false == wxApi.isWXAppInstalled()) {
            hideSpinnerDialog();
            ToastUtil.makeText(this, R.string.wechat_toast_notinstall, Toast.LENGTH_LONG).show();
        } else {
            UploadCallback uploadCallback = new UploadCallback() {
                @Override
                public void onError(Exception e) {
                    hideSpinnerDialog();
                }

                @Override
                public void onSuccess(String serverFile) {
                    // 初始化一个WXWebpageObject，填写url
                    WXWebpageObject webpage = new WXWebpageObject();
                    // Shares a web page pointing at the uploaded image URL rather than the image
                    // bytes.
                    webpage.webpageUrl = serverFile;

                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = "闪乐";
                    msg.description = "来自闪乐的分享，快快下载体验";

                    // A 64 by 64 thumbnail is built from the local file through BitmapCache.
                    Bitmap thumb = BitmapCache.getInstance().getBitmap(SendtoFriendActivity.this, mImgFile, 64, 64, true);
                    msg.setThumbImage(thumb);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds tags this request as its transaction id.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = (0 == flag) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                    wxApi.sendReq(req);

                    // The bitmap is recycled right after sendReq, so nothing here may read it
                    // afterwards.
                    thumb.recycle();
                }
            };

            sendImage(mImgFile, uploadCallback);
        }
    }

    // 分享到微博的处理函数
    public void onSendWeibo(View v) {
        mSendFlag = true;
        // Weibo gets the local image path directly with no upload; its result comes back through
        // onNewIntent and onResponse.
        if (mWeiboApi.isWeiboAppSupportAPI()) {
            showSpinnerDialog();

            mWeiboApi.sendMessage("来自闪乐的消息", mImgFile);
        } else {
            ToastUtil.makeText(this, getString(R.string.webo_toast_notinstall), Toast.LENGTH_LONG).show();
        }
    }

    // 分享到QQ空间的处理函数
    public void onSendQQZone(View v) {
        mSendFlag = true;
        // QQ Zone sharing needs the QQ app, checked by package name.
        if (false == Utils.isApkInstalled(this, "com.tencent.mobileqq")) {
            ToastUtil.makeText(this, R.string.qq_toast_notinstall, Toast.LENGTH_LONG).show();
        } else {
            if (null == mTencent) {
                // Created once and reused on later QQ shares.
                mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
            }

            showSpinnerDialog(getString(R.string.picture_sending_percentage) + "(0%)...");

            UploadCallback uploadCallback = new UploadCallback() {
                @Override
                public void onError(Exception e) {
                    hideSpinnerDialog();
                }

                @Override
                public void onSuccess(String serverFile) {
                    // Swaps the upload-progress spinner for one that says QQ is launching.
                    hideSpinnerDialog();
                    showSpinnerDialog("启动QQ客户端...");

                    final Bundle params = new Bundle();

                    // iType is fixed to ImageStyle, 1, so the check against ImageTextStyle, 6,
                    // always passes and the target URL is set.
                    final int ImageStyle = 1;
                    final int ImageTextStyle = 6;
                    int iType = ImageStyle;

                    // 分享类型
                    params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, iType);
                    // 标题
                    params.putString(QzoneShare.SHARE_TO_QZONE_KEY_TITLE, "闪乐");
                    // 摘要
                    params.putString(QzoneShare.SHARE_TO_QZONE_KEY_SUMMARY, "来自闪乐分享的照片");
                    // 跳转URL
                    if (ImageTextStyle != iType) {
                        params.putString(QzoneShare.SHARE_TO_QZONE_KEY_TARGET_URL, mServerFile);
                    }

                    // 图片链接
                    ArrayList<String> arrayList = new ArrayList<String>();
                    // The only image is the uploaded one; mServerFile equals the serverFile passed
                    // in, since sendImage hands over that field.
                    arrayList.add(mServerFile);

                    params.putStringArrayList(QzoneShare.SHARE_TO_QZONE_KEY_IMAGE_URL, arrayList);

                    // Each of the three listener outcomes hides the spinner.
                    mTencent.shareToQzone(SendtoFriendActivity.this, params, new IUiListener() {
                        @Override
                        public void onCancel() {
                            hideSpinnerDialog();
                        }

                        @Override
                        public void onError(UiError err) {
                            ToastUtil.makeText(ctx, "分享失败，错误信息：" + err.errorMessage, Toast.LENGTH_LONG).show();
                            hideSpinnerDialog();
                        }

                        @Override
                        public void onComplete(Object response) {
                            hideSpinnerDialog();
                            ToastUtil.makeText(ctx, "分享到QQ空间成功！", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };

            sendImage(mImgFile, uploadCallback);
        }
    }

    // 其他函数 ///////////////////////////////////////////////////////////////////////////
    public interface UploadCallback {
        /**
         * sendImage calls this only when the local file cannot be read; a failed server save is
         * reported by a toast inside sendImage instead.
         */
        void onError(Exception e);

        /**
         * Receives the public URL of the uploaded image.
         */
        void onSuccess(String serverFile);
    }

    // 上传图片，已上传过则直接使用已有的服务器地址
    private void sendImage(String absolutePath, final UploadCallback uploadCallback) {
        try {
            // On a cache hit the spinner shows 100% and onSuccess runs at once, before sendImage
            // returns.
            if (null != mServerFile) {
                showSpinnerDialog(getString(R.string.picture_sending_percentage) + "(100%)...");
                uploadCallback.onSuccess(mServerFile);
            } else {
                // Size is read from the local file before upload and stored only after the save
                // succeeds.
                final Point output = PhotoUtils.getImageSize(absolutePath);
                // A random uuid name with a .jpg ending is used whatever the source file is
                // called.
                final AVFile file = AVFile.withAbsoluteLocalPath(Utils.uuid() + ".jpg", absolutePath);
                file.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // mServerFile stays null after a failed save, so the next share tries the
                        // upload again.
                        if (e != null) {
                            hideSpinnerDialog();
                            ToastUtil.makeText(SendtoFriendActivity.this, getString(R.string.share_toast_upload_fail),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Thumbnail dimensions come from the full size through
                            // PhotoUtils.getThumbnailsSize.
                            Point thumbnailPoint = PhotoUtils.getThumbnailsSize(output.x, output.y);
                            mThumbnails = file.getThumbnailUrl(true, thumbnailPoint.x, thumbnailPoint.y);

                            // All four fields are set before onSuccess so callbacks such as the
                            // story upload can read them.
                            mServerFile = file.getUrl();
                            mImageWidth = output.x;
                            mImageHeight = output.y;

                            uploadCallback.onSuccess(mServerFile);
                        }
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer percentDone) {
                        // The inherited dialog is updated only while it is showing, so progress
                        // arriving after it was hidden does not bring it back.
                        if (null != dialog && dialog.isShowing()) {
                            dialog.updateMessage(getString(R.string.picture_sending_percentage) + "(" + percentDone + "%)...");
                        }
                    }
                });
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first or
            // this will not compile; both report through onError, which for these callers hides
            // the spinner.
            e.printStackTrace();
            uploadCallback.onError(e);
        } catch (IOException e) {
            e.printStackTrace();
            uploadCallback.onError(e);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On back release a shown spinner is dismissed first; only when none is showing does the
        // screen close.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (spinnerIsShow()) {
                    hideSpinnerDialog();
                } else {
                    finish();
                }
                break;
        }

        // Returns false so the event is not marked as handled here.
        return false;
    }

    /**
     * 选择监听器
     */
    public interface ISelectListener {
        /**
         * position indexes the adapter's current list; checked is false when a row is deselected.
         */
        void onSelected(int position, boolean checked);
    }

    @Override
    public void finish() {
        // Without a share attempt the result is left as it is and no exit extra is sent.
        if (mSendFlag) {
            Intent data = new Intent();
            data.putExtra("exit", true);
            setResult(RESULT_OK, data);
        }

        super.finish();
    }
}
