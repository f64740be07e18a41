package com.avoscloud.chat.ui.discover;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.avoscloud.chat.R;
import com.avoscloud.leanchatlib.activity.BaseActivity;

/**
 * Hosts a DiscoverFragment in fragment_container. It is added and shown in a single committed
 * transaction when onCreate runs; after a recreation the restored fragment is shown instead.
 */
public class DiscoverActivity extends BaseActivity {

  private DiscoverFragment fragment = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    FragmentManager fm = getFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    fragment = (DiscoverFragment) fm.findFragmentById(R.id.fragment_container);
    if (fragment == null) {
      fragment = new DiscoverFragment();
      transaction.add(R.id.fragment_container, fragment);
    }
    transaction.show(fragment);
    transaction.commit();
  }
}
