/*
 * Lists users with their stored location text and avatar. Once the activity exists, it sets the
 * header, builds the adapter and immediately loads the first LIMIT users from
 * StatusService.findUsers at offset 0 in a SimpleNetTask. The result replaces the adapter data
 * when Utils.filterException accepts it. Tapping a row opens the current user's profile or the
 * other user's info screen.
 */
package com.avoscloud.chat.ui.discover;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.base_activity.BaseFragment;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.avoscloud.leanchatlib.view.ViewHolder;

import java.util.List;

/**
 * 发现：最近更新过的用户及其位置，点一行看资料
 */
public class DiscoverFragment extends BaseFragment {
	/**
	 * Page size for the single load; this screen requests no further pages.
	 */
	private static final int LIMIT = 50;
	private BaseListAdapter<AVUser> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.discover_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super sets ctx, which the adapter, the task and the toasts below use, so it must run
		// first.
		super.onActivityCreated(savedInstanceState);
		HeaderLayout headerLayout = (HeaderLayout) getView().findViewById(R.id.headerLayout);
		headerLayout.showTitle(R.string.discover_title);
		headerLayout.showLeftBackButton();

		adapter = new BaseListAdapter<AVUser>(ctx) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.discover_near_people_item, null);
				}
				AVUser user = datas.get(position);
				((TextView) ViewHolder.findViewById(convertView, R.id.name_text)).setText(user.getUsername());
				// location is the plain string written by UserService.updateUserLocation;
				// TextUtils.isEmpty covers both a missing and an empty value, and discover_unknown
				// is shown instead.
				String location = user.getString(User.LOCATION);
				((TextView) ViewHolder.findViewById(convertView, R.id.distance_text))
						.setText(TextUtils.isEmpty(location) ? ctx.getString(R.string.discover_unknown) : location);
				UserService.displayAvatar(User.getAvatarUrl(user), (ImageView) ViewHolder.findViewById(convertView, R.id.avatar));
				return convertView;
			}
		};
		// getView is non-null here because onCreateView has already returned the inflated layout.
		ListView listView = (ListView) getView().findViewById(R.id.list_near);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Matching by objectId sends the current user to ProfileActivity instead of the
				// contact info screen.
				AVUser user = adapter.getDatas().get(position);
				// 点自己进入我的资料
				if (user.getObjectId().equals(AVUser.getCurrentUser().getObjectId())) {
					startActivity(new Intent(ctx, ProfileActivity.class));
				} else {
					ContactPersonInfoActivity.goPersonInfo(ctx, user);
				}
			}
		});

		// The load starts on every onActivityCreated, so recreating the fragment fetches the list
		// again.
		new SimpleNetTask(ctx, true) {
			private List<AVUser> users;

			@Override
			protected void doInBack(String taskid) throws Exception {
				users = StatusService.findUsers(0, LIMIT);
			}

			@Override
			protected void onCompleted(String taskid, Exception e) {
				if (Utils.filterException(ctx, e)) {
					// On failure the adapter keeps its empty data.
					adapter.setDatas(users);
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
}
