/*
 * Resets a forgotten password with an SMS code. onClickGetVerify asks AVUser to text a reset code
 * to the entered phone number. On success it disables the request button and starts a countdown,
 * which the shared runnable advances once a second through the handler. modifyPassword checks that
 * the phone, the code and both new-password fields are filled and that the passwords match, then
 * sends the code with the new password. The screen closes on success and shows the mapped error
 * message on failure.
 */
package com.android.dblside.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.avoscloud.chat.ui.entry.EntryBaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

/**
 * 通过短信验证来找回密码
 * 
 * 本方法首先通过 AVUser.requestPasswordResetBySmsCodeInBackground 
 * 方法按用户指定的手机号
 * 请求一个验证码。 
 * 用户获得验证码之后，可以通过AVUser.resetPasswordBySmsCodeInBackground 
 * 方法重设密码
 * 
 */
public class RetrievePasswordActivity extends EntryBaseActivity {
	
	protected HeaderLayout headerLayout = null;
	private EditText phoneEdit;
	private EditText verifyEdit;
	private Button getverifyBtn;     // 获取验证码按钮
	/**
	 * Remaining seconds before another code may be requested. The runnable decrements before it
	 * displays, so the button shows 300秒 first, then 299秒 and so on down to 1秒, and is enabled
	 * again 300 seconds after the request.
	 */
	private int mCountdown = 300;   //重新获取验证码的倒计时（秒）

	Handler handler = new Handler();
	/**
	 * Each run reposts itself one second later only while the count is still positive, so the
	 * chain stops by itself at zero.
	 */
	Runnable runnable = new Runnable() 
	{
		@Override
		public void run() {
			try {
				mCountdown--;
				// Example: at mCountdown 1 the decrement gives 0, so this branch is skipped and
				// the button is re-enabled instead of being reposted.
				if (mCountdown > 0) 
				{
					// 获取验证码等待时间
					getverifyBtn.setText(mCountdown + "秒");
					handler.postDelayed(this, 1000);

				} else {
					getverifyBtn.setEnabled(true);
					getverifyBtn.setText("重新获取");
				}
			} catch (Exception e) {
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Android requires window features to be requested before any content is set, so this must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.retrieve_pwd_activity);
		// initHeader and initView look up views by id, so they only work after setContentView has
		// inflated the layout.
		initHeader();
		initView();
	}

	/**
	 * 初始化UI
	 */
	private void initView() 
	{
		//获取视图
		phoneEdit = ((EditText) findViewById(R.id.phoneEdit));  	// 电话号码
		verifyEdit = ((EditText) findViewById(R.id.verifyEdit)); 	// 验证码
		getverifyBtn = ((Button) findViewById(R.id.btn_getverify));

		
		View modifyButton = findViewById(R.id.btn_modify);
		modifyButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				modifyPassword();   //重新设置密码
			}
		});
	}
	
	/**
	 *  初始化标题
	 */
	private void initHeader() {
		headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(getString(R.string.retrieve_password));
		headerLayout.showLeftBackButton();
	}
	
	/**
	 * 重新设置密码
	 */
	private void modifyPassword()  
	{
		String phone = phoneEdit.getText().toString();        // 输入用户移动电话号码
		final String verify = verifyEdit.getText().toString(); //输入验证码

		if (TextUtils.isEmpty(phone)) 
		{
			// Only the first missing field is reported per click; the later checks run only once
			// the earlier ones pass.
			Utils.toast(ctx, R.string.pnone_can_not_null);   // 用户电话号码不能为空
		} 
		else if (TextUtils.isEmpty(verify)) 
		{
			Utils.toast(ctx, R.string.verify_can_not_null);  //验证码不能为空
		} 
		else 
		{
			EditText newpwdEdit = ((EditText) findViewById(R.id.newPasswordEdit)); 		// 输入新密码
			EditText ensurePasswordEdit = ((EditText) findViewById(R.id.ensurePasswordEdit));   //再次输入密码
			String  newpassword = newpwdEdit.getText().toString();
			String  againPassword = ensurePasswordEdit.getText().toString();
			if (TextUtils.isEmpty(newpassword))   //新密码为空
			{
				Utils.toast(ctx, R.string.newpassword_can_not_null);
			} 
			else if (!againPassword.equals(newpassword)) 
			{
				// The comparison is exact with no trimming, so a trailing space in one field is
				// enough to reject the pair.
				Utils.toast(ctx, R.string.password_not_consistent);
			} 
			else 
			{
				// Both outcomes of the callback hide this dialog again, so it cannot stay on
				// screen after the request returns.
				showSpinnerDialog();
				// 用短信验证码重设密码
				AVUser.resetPasswordBySmsCodeInBackground(verify, newpassword,new UpdatePasswordCallback() 
				{
						@Override
						public void done(AVException e) 
						{
							hideSpinnerDialog();     // 隐藏等待窗口
							if (e != null)           // 请求失败
							{
								Utils.toast(ctx, ErrCodeUtils.getMessage(e));
							} 
							else 
							{
								Utils.toast(ctx, R.string.modifyPwdSucceed); 
								// The activity closes only on success; after a failure the entered
								// values stay so the user can retry.
								finish();            //找回密码成功
							}
						}
					});
			}
		}
	}
	
	// 请求一个验证码以重置密码
	public void onClickGetVerify(View v) 
	{
		String phone = phoneEdit.getText().toString();   //获取电话号码
		if (TextUtils.isEmpty(phone)) 
		{
			Utils.toast(ctx, R.string.pnone_can_not_null);   //电话号码没有输入
		} 
		else 
		{
			showSpinnerDialog(getString(R.string.getting_verify));
			//请求发送重设密码的短信验证码到用户手机
			AVUser.requestPasswordResetBySmsCodeInBackground(phone,new RequestMobileCodeCallback() {

								@Override
								public void done(AVException e) 
								{
									hideSpinnerDialog();    // 隐藏等待对话框
									if (e != null)          // 请求失败
									{
										// On failure the button stays enabled and the countdown is
										// not started, so the user can ask again at once.
										Utils.toast(ctx, getString(R.string.getting_verify_fail) + "。原因："+ ErrCodeUtils.getMessage(e));
									} 
									else                    // 请求成功
									{
										Utils.toast(ctx, getString(R.string.getting_verify_success));
										verifyEdit.requestFocus();
										// Disabling the button prevents a second request, and a
										// second runnable chain, while the countdown runs.
										getverifyBtn.setEnabled(false);  //设置按钮不可用
										mCountdown = 300;  // every new code starts a full countdown
										getverifyBtn.setText(mCountdown + "秒");
										// The first tick comes one second after 300秒 is shown, so
										// each number stays visible for a full second.
										handler.postDelayed(runnable, 1000);
									}
								}
							});
		}
	}
	
	 @Override
	 protected void onDestroy() 
	 {
		// A countdown still running would otherwise keep posting ticks that write to the button of
		// a destroyed screen.
		super.onDestroy();
		//移除倒计时任务
		handler.removeCallbacks(runnable); 
	 }
	
}
