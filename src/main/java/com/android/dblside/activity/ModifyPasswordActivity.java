/*
 * Lets a logged-in user change their password by typing the old one, the new one and a
 * confirmation. initView wires the button to modifyPassword, which checks the inputs locally and
 * only then runs UserService.savePassword in a NetAsyncTask, closing the screen on success.
 */
package com.android.dblside.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.dblside.R;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.entry.EntryBaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

/**
 * 更改密码
 */
public class ModifyPasswordActivity extends EntryBaseActivity {

    private EditText oldpwdEdit;
    private EditText newpwdEdit;
    private View modifyButton;
    protected HeaderLayout headerLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifypassword);
        //初始化头部布局
        initHeader();
        //初始化view事件
        initView();
    }

    /**
     * 初始化头部布局
     * */
    private void initHeader() {
        headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
        headerLayout.showTitle(getString(R.string.modify_password));
        headerLayout.showLeftBackButton();
    }

    /**
     * view事件
     * */
    private void initView() {
        oldpwdEdit = (EditText) findViewById(R.id.oldPasswordEdit);
        newpwdEdit = (EditText) findViewById(R.id.newPasswordEdit);
        modifyButton = findViewById(R.id.btn_modify);
        modifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                modifyPassword();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: empty old password, empty new password,
     * then a confirmation that does not match; the old password itself is only checked by the
     * server call. Whitespace counts as content, so a password of spaces passes the empty checks.
     */
    private void modifyPassword() {
        EditText ensurePasswordEdit = (EditText) findViewById(R.id.ensurePasswordEdit);
        final String oldpassword = oldpwdEdit.getText().toString();
        final String newpassword = newpwdEdit.getText().toString();
        final String againPassword = ensurePasswordEdit.getText().toString();
        if (TextUtils.isEmpty(oldpassword)) {
            Utils.toast(ctx, R.string.oldpassword_can_not_null);
        } else if (TextUtils.isEmpty(newpassword)) {
            Utils.toast(ctx, R.string.newpassword_can_not_null);
        } else if (!againPassword.equals(newpassword)) {
            Utils.toast(ctx, R.string.password_not_consistent);
        } else {
            // The NetAsyncTask shows the prompt_modifying message while savePassword runs off the
            // UI thread; onPost then toasts the backend error, or confirms and closes the screen.
            new NetAsyncTask(ctx, getString(R.string.prompt_modifying)) {

                @Override
                protected void doInBack(String taskid) throws Exception {
                    UserService.savePassword(oldpassword, newpassword);
                }

                @Override
                protected void onPost(String taskid, Exception e) {
                    if (e != null) {
                        Utils.toast(ctx, ErrCodeUtils.getMessage(e));
                    } else {
                        Utils.toast(ctx, R.string.modifySucceed);
                        finish();
                    }
                }
            }.execute();
        }
    }
}
