/*
 * Sets a new password using an SMS code passed in through the smsCode intent extra, after checking
 * locally that the new password is not empty and matches its confirmation. The reset itself is
 * done by AVUser.resetPasswordBySmsCodeInBackground, whose callback hides the spinner and then
 * either shows the error or confirms and closes the screen.
 */
package com.android.dblside.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.avoscloud.chat.ui.entry.EntryBaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends EntryBaseActivity {

    private EditText newpwdEdit;
    private View modifyButton;
    protected HeaderLayout headerLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_pwd_activity);
        //初始化头部布局
        initHeader();
        //初始化view事件
        initView();
    }

    /**
     * view事件
     * */
    private void initView() {
        newpwdEdit = (EditText) findViewById(R.id.newPasswordEdit);
        modifyButton = findViewById(R.id.btn_modify);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                modifyPassword();
            }
        });
    }

    /**
     * 初始化头部布局
     * */
    private void initHeader() {
        headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
        headerLayout.showTitle(getString(R.string.reset_password));
        headerLayout.showLeftBackButton();
    }

    /**
     * Validation stops at the first failed check, and no request is sent and no spinner shown
     * until both checks pass; a password of spaces counts as non-empty.
     */
    private void modifyPassword() {
        EditText ensurePasswordEdit = (EditText) findViewById(R.id.ensurePasswordEdit);
        final String newpassword = newpwdEdit.getText().toString();
        final String againPassword = ensurePasswordEdit.getText().toString();
        if (TextUtils.isEmpty(newpassword)) {
            Utils.toast(ctx, R.string.newpassword_can_not_null);
        } else if (!againPassword.equals(newpassword)) {
            Utils.toast(ctx, R.string.password_not_consistent);
        } else {
        	showSpinnerDialog();
        	// The code is read from the launching intent at submit time, not in onCreate.
        	final String smsCode = getIntent().getStringExtra("smsCode");
            AVUser.resetPasswordBySmsCodeInBackground(smsCode, newpassword, new UpdatePasswordCallback() {
				
				@Override
				public void done(AVException e) {
					// The spinner is hidden first so that it closes on both outcomes.
					hideSpinnerDialog();
					if (e != null) {
                        Utils.toast(ctx, ErrCodeUtils.getMessage(e));
                    } else {
                        Utils.toast(ctx, R.string.modifySucceed);
                        finish();
                    }
				}
			});
        }
    }
}
