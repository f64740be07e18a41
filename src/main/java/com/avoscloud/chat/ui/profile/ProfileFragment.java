/*
 * Shows the current user's avatar, username and gender, and routes taps to avatar selection, a
 * gender dialog, the QR code screen and the user's story. refresh reads everything straight from
 * AVUser.getCurrentUser and runs after setup, after a saved gender change, and after
 * SelectAvatarActivity returns RESULT_OK. A gender change is saved in the background and, once
 * saved, also registered in CacheService.
 */
package com.avoscloud.chat.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dblside.R;
import com.android.dblside.activity.SelectAvatarActivity;
import com.android.dblside.activity.UserStoryActivity;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.base_activity.BaseFragment;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

/**
 * 我的资料：头像、用户名、性别、二维码、我的故事
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Request code matched in onActivityResult; any other code is ignored there.
	 */
	private static final int REQUEST_AVATAR = 1;
	private ImageView avatarView;
	private TextView usernameView;
	private TextView sexView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		HeaderLayout headerLayout = (HeaderLayout) view.findViewById(R.id.headerLayout);
		headerLayout.showTitle(R.string.profile_title);
		headerLayout.showLeftBackButton();
		avatarView = (ImageView) view.findViewById(R.id.avatar);
		usernameView = (TextView) view.findViewById(R.id.username);
		sexView = (TextView) view.findViewById(R.id.sex);
		view.findViewById(R.id.avatarLayout).setOnClickListener(this);
		view.findViewById(R.id.sexLayout).setOnClickListener(this);
		view.findViewById(R.id.qrcodeLayout).setOnClickListener(this);
		view.findViewById(R.id.storyLayout).setOnClickListener(this);
		// The views must be bound before refresh, which writes into them.
		refresh();
	}

	private void refresh() {
		// Needs a logged-in user, since a null user makes getUsername throw.
		AVUser curUser = AVUser.getCurrentUser();
		UserService.displayAvatar(User.getAvatarUrl(curUser), avatarView);
		usernameView.setText(curUser.getUsername());
		sexView.setText(User.getGenderDesc(curUser));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Branches on the view id; the four ids are the layouts wired up in onActivityCreated.
		if (id == R.id.avatarLayout) {
			startActivityForResult(new Intent(ctx, SelectAvatarActivity.class), REQUEST_AVATAR);
		} else if (id == R.id.sexLayout) {
			showSexDialog();
		} else if (id == R.id.qrcodeLayout) {
			Utils.goActivity(ctx, QrcodeActivity.class);
		} else if (id == R.id.storyLayout) {
			Intent intent = new Intent(ctx, UserStoryActivity.class);
			intent.putExtra("from", "profile");
			intent.putExtra("user", AVUser.getCurrentUser().getObjectId());
			intent.putExtra("curuser", true);
			startActivity(intent);
		}
	}

	private void showSexDialog() {
		final AVUser curUser = AVUser.getCurrentUser();
		// The labels follow enum order, Male then Female, so the index which maps straight to
		// Gender.values()[which], and the ordinal preselects the current choice.
		String[] genders = {getString(R.string.contact_male), getString(R.string.contact_female)};
		new AlertDialog.Builder(ctx).setTitle(R.string.profile_sex)
				.setSingleChoiceItems(genders, User.getGender(curUser).ordinal(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing at once makes a single tap both pick and close; the save runs
						// afterwards.
						dialog.dismiss();
						// The gender is set on the current user object before saving, so it stays
						// changed in memory even if the save fails.
						User.setGender(curUser, User.Gender.values()[which]);
						curUser.saveInBackground(new SaveCallback() {
							@Override
							public void done(AVException e) {
								if (Utils.filterException(ctx, e)) {
									// The user is re-registered and the label refreshed only after
									// a successful save.
									CacheService.registerUser(curUser);
									refresh();
								}
							}
						});
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SelectAvatarActivity 返回 RESULT_OK 表示头像已更新
		if (requestCode == REQUEST_AVATAR && resultCode == Activity.RESULT_OK) {
			refresh();
		}
	}
}
