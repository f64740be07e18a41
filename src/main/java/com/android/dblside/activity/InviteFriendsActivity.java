/*
 * Invites friends through four channels: Weibo, WeChat, SMS to a picked contact, and QQ, all
 * sending the same title, message and home page. The Weibo client is built in initHeader during
 * onCreate, while the WeChat and QQ clients are built on first click and then reused. Each channel
 * shows a spinner before handing off. SMS sends hide it through sentReceiver, and onPause hides it
 * for the share apps. Weibo results come back as a new intent, which onNewIntent passes to the
 * client, and the client then calls onResponse.
 */
package com.android.dblside.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.utils.SendMessageUtil;
import com.android.dblside.weibo.WeiboApi;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class InviteFriendsActivity extends BaseActivity implements IWeiboHandler.Response {
	
	protected HeaderLayout headerLayout = null;

	private WeiboApi mWeiboApi = null;
	private IWXAPI wxApi = null;
	private Tencent mTencent = null;

	private String mHomePage = "http://www.home.example";
	private String mTitle = "闪乐";    // 邀请标题
	/**
	 * Field initializers run in declaration order, so this must stay below mHomePage, which it
	 * embeds.
	 */
	private String mMessage = "邀请您体验不流痕迹的聊天，阅后即焚。享受迅速又好玩的聊天，所有浏览过的消息都会自动销毁。主页："+mHomePage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_invitefriends);
		initHeader();
	}

	/** 初始化标题栏  */
	private void initHeader() {
		headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(getString(R.string.settings_invite_friend));
		headerLayout.showLeftBackButton();

		// onClickWeiboFriend, onNewIntent and onDestroy all use mWeiboApi, so they rely on this
		// line having run during onCreate.
		mWeiboApi = new WeiboApi(this);
	}

	public void onClickWeiboFriend(View v){
		if (mWeiboApi.isWeiboAppSupportAPI()) {
			// onPause hides this spinner once the share app comes to the front.
			showSpinnerDialog();
			mWeiboApi.sendMessage(mMessage, "");
		} else {
			ToastUtil.makeText(InviteFriendsActivity.this,
					getString(R.string.webo_toast_notinstall), Toast.LENGTH_LONG)
					.show();
		}
	}

	// 邀请 微信好友
	public void onClickWeichatFriend(View v){
		if (wxApi == null) {
			// Built and registered once, then reused on later clicks.
			wxApi = WXAPIFactory.createWXAPI(InviteFriendsActivity.this,
					"YOUR_WECHAT_APP_ID");
			wxApi.registerApp("YOUR_WECHAT_APP_ID");
		}
		// 0 selects the chat-session scene in wechatShare.
		wechatShare(0);
	}
	
	// 邀请 通讯录  好友
	public void onClickAddressbookFriend(View v){
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// onActivityResult does not check the request code, so any result returned to this screen
		// is read as a contact pick.
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resol = getContentResolver();
		// Data is only read on success, since a cancelled pick may carry none.
		if (resultCode == Activity.RESULT_OK) {
			Uri contactData = data.getData();
			// The cursor is managed by the activity, and only its first row is read to get the
			// contact id.
			Cursor c = managedQuery(contactData, null, null, null, null);
			c.moveToFirst();
			String contactId = c.getString(c
					.getColumnIndex(ContactsContract.Contacts._ID));
			// Fetches every phone number of the contact, and each one gets its own text.
			Cursor phone = resol.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID
					+ " = ?", new String[] { contactId }, null);

			// A contact with no numbers sends nothing and shows no spinner.
			if (phone.getCount() > 0) {
				showSpinnerDialog(getString(R.string.invite_sendding));
				while (phone.moveToNext()) {
					String phoneNum = phone.getString(phone
							.getColumnIndex(Phone.NUMBER));
					// Removes spaces only, so "123 456" becomes "123456".
					phoneNum = phoneNum.replace(" ", "");
					// sentReceiver reports the send result and hides the spinner; deliveredReceiver
					// only toasts delivery.
					SendMessageUtil.sendMessage(ctx, mMessage, phoneNum, sentReceiver, deliveredReceiver);
				}
			}
			phone.close();
		}
	}

	// 邀请 QQ 好友
	public void onClickQQFriend(View v){
		// Checks for the QQ app before building the client, so nothing is created when QQ is
		// missing.
		boolean isInstall = Utils.isApkInstalled(InviteFriendsActivity.this, "com.tencent.mobileqq");
		if (!isInstall) {
				ToastUtil
						.makeText(InviteFriendsActivity.this, R.string.qq_toast_notinstall,
								Toast.LENGTH_LONG).show();
		} else {
			if (mTencent == null) {
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
						getApplicationContext());
			}

			showSpinnerDialog();
			Bundle params = new Bundle();
			params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
					QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
			params.putString(QQShare.SHARE_TO_QQ_TITLE, mTitle);
			params.putString(QQShare.SHARE_TO_QQ_SUMMARY, mMessage);
			params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, mHomePage);
			params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,
					"http://ww4.sinaimg.cn/square/d3fee2a8gw1erla4rncz7j2028028a9w.jpg");
			params.putString(QQShare.SHARE_TO_QQ_APP_NAME, mTitle);
			// No listener is passed, so no share result comes back here; the spinner is cleared
			// only by onPause.
			mTencent.shareToQQ(InviteFriendsActivity.this, params, null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The Weibo client reads the result from this intent and calls onResponse on this
		// activity.
		mWeiboApi.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Any code other than these three is ignored with no toast.
		switch (baseResp.errCode) {
		case com.sina.weibo.sdk.constant.Constants.ErrorCode.ERR_OK:
			// 分享成功
			ToastUtil.makeText(this, R.string.weibosdk_toast_invite_success,
					Toast.LENGTH_LONG).show();
			break;
		case com.sina.weibo.sdk.constant.Constants.ErrorCode.ERR_CANCEL:
			// 分享取消
			ToastUtil.makeText(this, R.string.weibosdk_toast_invite_canceled,
					Toast.LENGTH_LONG).show();
			break;
		case com.sina.weibo.sdk.constant.Constants.ErrorCode.ERR_FAIL:
			// 分享失败
			ToastUtil.makeText(
					this,
					getString(R.string.weibosdk_toast_invite_failed)
							+ "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWeiboApi.destory();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears the spinner from every channel when another app comes to the front, since only
		// Weibo and SMS report results here.
		hideSpinnerDialog();
	}
	
	/**
	 * 微信分享网页
	 * 
	 * @param shareTo
	 *            分享到哪：0为会话，1为朋友圈
	 */
	private void wechatShare(int shareTo) {
		// Checks before showing the spinner, so a missing WeChat leaves none on screen.
		if (!wxApi.isWXAppInstalled()) {
			ToastUtil
					.makeText(InviteFriendsActivity.this, R.string.wechat_toast_notinstall,
							Toast.LENGTH_LONG).show();
			return;
		}

		showSpinnerDialog();
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = mHomePage;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = mTitle;
		msg.description = mMessage;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time gives each request its own transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Any value other than 0 goes to the timeline scene.
		req.scene = shareTo == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}
 
	private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context, Intent intent) {
			// getResultCode holds the outcome of the SMS send; every code other than RESULT_OK
			// counts as a failure.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				ToastUtil.makeText(context, "短信发送成功", Toast.LENGTH_SHORT).show();
				break;

			default:
				ToastUtil.makeText(context, "发送失败", Toast.LENGTH_LONG)
						.show();
				break;
			}
			// With several numbers, the first send result already hides the spinner.
			hideSpinnerDialog();
		}
	};
	
	private BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context, Intent intent) {
			// Only shows a toast; it has no effect on the spinner.
			ToastUtil.makeText(context, "对方接收成功", Toast.LENGTH_LONG)
					.show();
		}
	};
}
