package com.avoscloud.chat.ui.profile;

import android.os.Bundle;

import com.avoscloud.chat.R;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.view.HeaderLayout;

/**
 * Notification settings screen. It only inflates its layout and sets a header with a title and
 * back button.
 */
public class ProfileNotifySettingActivity extends BaseActivity {
  protected HeaderLayout headerLayout = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profile_setting_notify_layout);
    initHeader();
  }

  private void initHeader() {
    headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
    headerLayout.showTitle(getString(R.string.profile_notifySetting));
    headerLayout.showLeftBackButton();
  }
}
