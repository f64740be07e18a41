package com.android.dblside.activity;

import android.app.Activity;
import android.content.Intent;

import com.avos.avoscloud.AVUser;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.controller.ChatManager;

/**
 * 最近会话（主界面）
 */
public class ConversationRecentActivity extends BaseActivity {

    /**
     * Entry after any login or registration: sets up the chat for the logged-in user and opens the
     * story centre as the first page. This activity itself is opened when the story centre is first
     * left.
     */
    public static void goMainActivityFromActivity(Activity from) {
        ChatManager.getInstance().setupDatabaseWithSelfId(AVUser.getCurrentUser().getObjectId());
        Intent intent = new Intent(from, StoryCenterActivity.class);
        intent.putExtra("from", "main");
        from.startActivity(intent);
        from.finish();
    }
}
