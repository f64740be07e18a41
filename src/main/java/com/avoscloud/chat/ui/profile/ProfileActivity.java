package com.avoscloud.chat.ui.profile;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.avoscloud.chat.R;
import com.avoscloud.leanchatlib.activity.BaseActivity;

/**
 * Hosts a ProfileFragment in fragment_container. It is added and shown in a single committed
 * transaction when onCreate runs; after a recreation the restored fragment is shown instead.
 */
public class ProfileActivity extends BaseActivity {

  private ProfileFragment fragment = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    FragmentManager fm = getFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    fragment = (ProfileFragment) fm.findFragmentById(R.id.fragment_container);
    if (fragment == null) {
      fragment = new ProfileFragment();
      transaction.add(R.id.fragment_container, fragment);
    }
    transaction.show(fragment);
    transaction.commit();
  }
}
