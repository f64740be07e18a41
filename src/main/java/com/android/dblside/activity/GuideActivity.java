package com.android.dblside.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.android.dblside.R;
import com.avos.avoscloud.AVUser;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.Utils;

/**
 * First-launch guide. Leaving it stores isFirstIn=false in the preferences SplashActivity reads,
 * then goes on as the splash would for the current user.
 */
public class GuideActivity extends BaseActivity {
    private static final String SHAREDPREFERENCES_NAME = "first_pref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    public void onClickStart(View v) {
        SharedPreferences.Editor editor = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("isFirstIn", false);
        editor.commit();
        if (AVUser.getCurrentUser() != null) {
            ConversationRecentActivity.goMainActivityFromActivity(this);
        } else {
            Utils.goActivity(ctx, LoginModeActivity.class);
            finish();
        }
    }
}
