/*
 * Login screen that prefills the username, checks that both fields are non-empty, and logs in on a
 * NetAsyncTask. On success it remembers the username, updates the user's location, signals
 * App.mLoginHandle and opens the main screen; on failure it shows the error message.
 */
package com.android.dblside.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.dblside.App;
import com.android.dblside.R;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;
import com.avoscloud.leanchatlib.utils.Utils;

public class EntryLoginActivity extends BaseActivity {
  private EditText usernameEdit;
  private EditText passwordEdit;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.entry_login_activity);
    initView();
  }

  private void initView() {
    usernameEdit = (EditText) findViewById(R.id.et_username);
    passwordEdit = (EditText) findViewById(R.id.et_password);
    // A signed-in user's name wins over the saved last user. Focus goes to the password field
    // whenever a username is prefilled.
    if (AVUser.getCurrentUser() != null) {
      usernameEdit.setText(AVUser.getCurrentUser().getUsername());
      passwordEdit.requestFocus();
    } else {
      String lastUser = PreferencesUtil.getLastUser(this);
      usernameEdit.setText(lastUser);
      if (lastUser.isEmpty()) {
        usernameEdit.requestFocus();
      } else {
        passwordEdit.requestFocus();
      }
    }
  }

  public void onClickLogin(View v) {
    final String name = usernameEdit.getText().toString();
    final String password = passwordEdit.getText().toString();
    if (TextUtils.isEmpty(name)) {
      Utils.toast(ctx, R.string.username_cannot_null);
    } else if (TextUtils.isEmpty(password)) {
      Utils.toast(ctx, R.string.password_can_not_null);
    } else {
      showSpinnerDialog(getString(R.string.prompt_loginning));
      // Login, last-user saving and the location update all run in doInBack, off the UI thread.
      // Any exception they throw reaches onPost as e.
      new NetAsyncTask(ctx, false) {
        @Override
        protected void doInBack(String taskid) throws Exception {
          AVUser avUser = AVUser.logIn(name, password);
          // The username is saved and the location updated only when logIn returned a user.
          if (avUser != null) {
            PreferencesUtil.saveLastUser(EntryLoginActivity.this, name);
            UserService.updateUserLocation(ctx);
          }
        }

        @Override
        protected void onPost(String taskid, Exception e) {
          // If the spinner was dismissed while the request ran, the result is dropped and nothing
          // further happens.
          if (spinnerIsShow()) {
            if (e != null) {
              Utils.toast(ctx, ErrCodeUtils.getMessage(e));
              hideSpinnerDialog();
            } else {
              // 通知登录成功
              App.mLoginHandle.sendEmptyMessage(2);
              // On success the spinner is not hidden here; the screen moves straight on to the
              // main activity.
              ConversationRecentActivity.goMainActivityFromActivity(EntryLoginActivity.this);
            }
          }
        }
      }.execute();
    }
  }

  public void onClickRetrievePwd(View v) {
    Intent intent = new Intent(this, RetrievePasswordActivity.class);
    startActivity(intent);
  }
}
