package com.avoscloud.chat.ui.entry;

import com.avoscloud.leanchatlib.activity.BaseActivity;

/**
 * Base of the sign-up and password screens.
 */
public class EntryBaseActivity extends BaseActivity {
}
