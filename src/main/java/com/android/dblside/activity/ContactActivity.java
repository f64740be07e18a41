/*
 * Hosts a single ContactFragment in fragment_container, creating and adding one only when none is
 * already attached.
 */
package com.android.dblside.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.android.dblside.R;
import com.android.dblside.fragment.ContactFragment;
import com.avoscloud.leanchatlib.activity.BaseActivity;

public class ContactActivity extends BaseActivity {

	private ContactFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// After a recreation the fragment manager has already restored the fragment; it is reused.
		fragment = (ContactFragment) fm.findFragmentById(R.id.fragment_container);
		// Only on a first creation is no fragment found, so only then is one added.
		if (null == fragment) {
			fragment = new ContactFragment();
			ft.add(R.id.fragment_container, fragment);
		}
		// show makes the fragment visible even if it was restored in a hidden state.
		ft.show(fragment);
		ft.commit();
	}
}
