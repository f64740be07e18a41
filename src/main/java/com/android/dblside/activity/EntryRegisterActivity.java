/*
 * Runs the sign-up screen, which has two flows. The first asks the server to text a code to the
 * entered phone, then counts down on the code button until it can be pressed again. The second
 * checks the form, has the server verify the code, and then signs the user up off the UI thread.
 * The signed-up user is saved with the chosen gender and phone before the app moves to the main
 * screen. Both flows share handler, runnable and mCountdown: the click callback starts the
 * countdown, and registration success or onDestroy cancels any pending tick.
 */
package com.android.dblside.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.entry.EntryBaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

public class EntryRegisterActivity extends EntryBaseActivity {
	private EditText usernameEdit, passwordEdit, emailEdit, verifyEdit, phoneEdit;
	private View registerButton;
	private RadioGroup sexRadio;
	private Button getverifyBtn;
	/**
	 * Seconds left before the code button is enabled again; at one tick per second, 600 is ten
	 * minutes.
	 */
	private int mCountdown = 600;
	
	protected HeaderLayout headerLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, so this stays ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.entry_register_activity);
		// initHeader runs first, but neither step depends on the other; initView must run before
		// any click can reach register().
		initHeader();
		initView();
	}

	private void initView() {
		usernameEdit = (EditText) findViewById(R.id.usernameEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		emailEdit = (EditText) findViewById(R.id.ensurePasswordEdit);
		phoneEdit = (EditText)findViewById(R.id.phoneEdit);
		verifyEdit = (EditText)findViewById(R.id.verifyEdit);
		getverifyBtn = (Button)findViewById(R.id.btn_getverify);
		sexRadio = (RadioGroup) findViewById(R.id.sexRadio);
		registerButton = findViewById(R.id.btn_register);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	private void initHeader() {
		headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(getString(R.string.register));
		headerLayout.showLeftBackButton();
	}

	/**
	 * Runs the checks in order, and the first failing one shows its toast and ends the method;
	 * only the server's verify callback leads on to sign-up.
	 */
	private void register() {
		final String name = usernameEdit.getText().toString();
		final String password = passwordEdit.getText().toString();
		final String againPassword = emailEdit.getText().toString();
		final String phone = phoneEdit.getText().toString();
		String verify = verifyEdit.getText().toString();

		if (TextUtils.isEmpty(name)) {
			Utils.toast(ctx, R.string.username_cannot_null);
		} else if (TextUtils.isEmpty(password)) {
			Utils.toast(ctx, R.string.password_can_not_null);
		} else if (!againPassword.equals(password)) {
			Utils.toast(ctx, R.string.password_not_consistent);
		} else if (TextUtils.isEmpty(phone)) {
			Utils.toast(ctx, R.string.pnone_can_not_null);
		} else if (TextUtils.isEmpty(verify)) {
			Utils.toast(ctx, R.string.verify_can_not_null);
		} else {
			// The code is checked by the server, and done() runs later with a null exception on
			// success.
			AVOSCloud.verifyCodeInBackground(verify, phone, new AVMobilePhoneVerifyCallback() {
				@Override
				public void done(AVException e) {
					if (e == null) {
						// If no button is checked, getCheckedRadioButtonId returns -1, so an
						// unchosen sex also maps to Female.
						final User.Gender gender = sexRadio.getCheckedRadioButtonId() == R.id.male ? User.Gender.Male
								: User.Gender.Female;
						new NetAsyncTask(ctx, getString(R.string.prompt_loginning)) {
							@Override
							protected void doInBack(String taskid) throws Exception {
								// doInBack runs off the UI thread, and any exception thrown here
								// reaches onPost as e.
								AVUser user = UserService.signUp(name, password);
								User.setGender(user, gender);
								user.setMobilePhoneNumber(phone);
								// Makes the save also fetch the stored fields back into the user
								// object.
								user.setFetchWhenSave(true);
								user.save();
							}
							@Override
							protected void onPost(String taskid, Exception e) {
								if (e != null) {
									Utils.toast(ctx, ErrCodeUtils.getMessage(e));
								} else {
									// Stops the countdown before leaving, so no tick touches the
									// button of a screen that is closing.
									handler.removeCallbacks(runnable);
									Utils.toast(ctx, R.string.registerSucceed);
									UserService.updateUserLocation(ctx);
									ConversationRecentActivity.goMainActivityFromActivity(EntryRegisterActivity.this);
								}
							}
						}.execute();
						
					} else {
						Utils.toast(ctx, R.string.verify_fail);
					}
				}
			});
		}
	}
	
	public void onClickGetVerify(View v) {
		String phone = phoneEdit.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			Utils.toast(ctx, R.string.pnone_can_not_null);
		}else{
			showSpinnerDialog(getString(R.string.getting_verify));
			// Shows a spinner first; done() hides it on both success and failure.
			AVOSCloud.requestSMSCodeInBackground(phone, null, "短信验证", 10, new RequestMobileCodeCallback() {
				@Override
				public void done(AVException e) {
						hideSpinnerDialog();
						if(e != null){
							Utils.toast(ctx, getString(R.string.getting_verify_fail) + "。原因：" + ErrCodeUtils.getMessage(e));
						}else{
							Utils.toast(ctx, getString(R.string.getting_verify_success));
							verifyEdit.requestFocus();
							getverifyBtn.setEnabled(false);
							// restart the countdown for every new code request
							mCountdown = 600;
							getverifyBtn.setText(mCountdown +"秒");
							// The first tick comes one second after the button shows 600.
							handler.postDelayed(runnable, 1000);
						}
				}
			});
		}
	}
	
	/**
	 * Created on the UI thread, so posted ticks run on the UI thread and may change the button.
	 */
	Handler handler = new Handler();
	
	Runnable runnable = new Runnable() 
    {
        public void run() 
        {
        	try{
        		// Trace: from 600, the first tick gives 599 and shows "599秒"; the tick that
        		// reaches 0 enables the button, sets its retry label and posts nothing further.
        		mCountdown--;
        		 if (mCountdown > 0) 
                 {
        			 getverifyBtn.setText(mCountdown + "秒");
        			 handler.postDelayed(this, 1000);
                 }
                 else
                 {
                	 getverifyBtn.setEnabled(true);
                	 getverifyBtn.setText("重新获取");
                 }
        	}catch(Exception ex){
        		
        	}
        	
        }
    };
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Removes any pending tick so it cannot run after the screen is destroyed.
    	handler.removeCallbacks(runnable);
    }
    
}
