/*
 * Searches users by exact username and lists the results. The search button trims the text and
 * runs UserService.searchUser in a SimpleNetTask, and the result replaces the adapter's data. Each
 * row shows a name and avatar, hides the add button for the current user, and sends a request
 * through AddRequestService when add is tapped. Tapping a row opens the current user's own profile
 * or the other user's info screen.
 */
package com.avoscloud.chat.ui.contact;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.AddRequestService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.avoscloud.leanchatlib.view.ViewHolder;

import java.util.List;

/**
 * 按用户名查找用户：点一行看资料，点“添加”发好友请求
 */
public class ContactAddFriendActivity extends BaseActivity {
	private EditText searchNameEdit;
	private BaseListAdapter<AVUser> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_add_friend_activity);
		HeaderLayout headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(R.string.contact_findFriends);
		headerLayout.showLeftBackButton();

		searchNameEdit = (EditText) findViewById(R.id.searchNameEdit);
		findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means "  abc " searches for "abc", and an empty box searches for an
				// empty username.
				search(searchNameEdit.getText().toString().trim());
			}
		});

		adapter = new BaseListAdapter<AVUser>(ctx) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every field below is set on each call, not only when the
				// row is inflated.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.contact_add_friend_item, null);
				}
				final AVUser user = datas.get(position);
				((TextView) ViewHolder.findViewById(convertView, R.id.name)).setText(user.getUsername());
				UserService.displayAvatar(User.getAvatarUrl(user), (ImageView) ViewHolder.findViewById(convertView, R.id.avatar));
				// Visibility is reset both ways because a recycled row may previously have shown
				// the current user.
				View addBtn = ViewHolder.findViewById(convertView, R.id.add);
				// 不能向自己发好友请求
				addBtn.setVisibility(user.getObjectId().equals(AVUser.getCurrentUser().getObjectId()) ? View.GONE : View.VISIBLE);
				// A new listener on each bind captures this row's user; otherwise a recycled row
				// would send the request to its previous user.
				addBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddRequestService.createAddRequestInBackground(ctx, user);
					}
				});
				return convertView;
			}
		};
		ListView searchList = (ListView) findViewById(R.id.searchList);
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Comparing objectIds matches the current user even when the search returns a
				// different AVUser instance for them.
				AVUser user = adapter.getDatas().get(position);
				// 点自己进入我的资料
				if (user.getObjectId().equals(AVUser.getCurrentUser().getObjectId())) {
					Utils.goActivity(ctx, ProfileActivity.class);
				} else {
					ContactPersonInfoActivity.goPersonInfo(ctx, user);
				}
			}
		});
	}

	private void search(final String name) {
		new SimpleNetTask(ctx, true) {
			private List<AVUser> users;

			@Override
			protected void doInBack(String taskid) throws Exception {
				// Runs off the main thread; users stays null if the query throws.
				users = UserService.searchUser(name);
			}

			@Override
			protected void onCompleted(String taskid, Exception e) {
				// The list changes only when filterException accepts e, so a failed search keeps
				// the previous results.
				if (filterException(e)) {
					adapter.setDatas(users);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
}
