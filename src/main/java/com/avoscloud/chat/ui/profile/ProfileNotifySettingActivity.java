/*
 * Binds the three notification check boxes to the current user's PreferenceMap. Each box is first
 * set from its stored value and only then given a listener, and each listener writes just its own
 * setting back on every change. The map is fetched once, and all three listeners share it.
 */
package com.avoscloud.chat.ui.profile;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.avoscloud.chat.R;
import com.avoscloud.chat.service.PreferenceMap;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.view.HeaderLayout;

/**
 * Notification settings screen: the notify, voice and vibrate switches of the current user.
 */
public class ProfileNotifySettingActivity extends BaseActivity {
  protected HeaderLayout headerLayout = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profile_setting_notify_layout);
    initHeader();
    initSwitches();
  }

  private void initSwitches() {
    // A single map instance is captured by all three listeners, so it is declared final.
    final PreferenceMap preferenceMap = PreferenceMap.getCurUserPrefDao(ctx);
    // The check box ids come from a different R class than the layout and header ids.
    CheckBox notifyView = (CheckBox) findViewById(com.android.dblside.R.id.notifyWhenNews);
    CheckBox voiceView = (CheckBox) findViewById(com.android.dblside.R.id.voiceNotify);
    CheckBox vibrateView = (CheckBox) findViewById(com.android.dblside.R.id.vibrateNotify);
    // The boxes are filled before any listener is attached, so loading the stored values does not
    // write them back.
    notifyView.setChecked(preferenceMap.isNotifyWhenNews(ctx));
    voiceView.setChecked(preferenceMap.isVoiceNotify(ctx));
    vibrateView.setChecked(preferenceMap.isVibrateNotify(ctx));
    notifyView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        preferenceMap.setNotifyWhenNews(isChecked);
      }
    });
    voiceView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        preferenceMap.setVoiceNotify(isChecked);
      }
    });
    vibrateView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        preferenceMap.setVibrateNotify(isChecked);
      }
    });
  }

  private void initHeader() {
    headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
    headerLayout.showTitle(getString(R.string.profile_notifySetting));
    headerLayout.showLeftBackButton();
  }
}
