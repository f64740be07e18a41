/*
 * Shows the friend list with incoming add requests above it. onResume calls refresh, whose
 * background task loads the friends and requests. If there is no error and the fragment is still
 * attached, it rebuilds the request rows, hands the sorted friends to the adapter and reapplies
 * the current search text, so a refresh keeps an active filter. Agreeing to a request calls
 * refresh again. filterData reads the adapter's source list and sets only the shown list, so
 * clearing the search shows every friend again.
 */
package com.android.dblside.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dblside.R;
import com.android.dblside.activity.InviteFriendsActivity;
import com.android.dblside.adapter.ContactFragmentAdapter;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.avoscloud.chat.entity.SortUser;
import com.avoscloud.chat.entity.avobject.AddRequest;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.AddRequestService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.base_activity.BaseFragment;
import com.avoscloud.chat.ui.contact.ContactAddFriendActivity;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.discover.DiscoverActivity;
import com.avoscloud.chat.ui.profile.QrcodeActivity;
import com.avoscloud.chat.util.CharacterParser;
import com.avoscloud.chat.util.SimpleNetTask;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 通讯录：发给我的好友请求（可同意），以及按字母分组、可搜索的好友列表
 */
public class ContactFragment extends BaseFragment {
	/**
	 * Shared by sortFriends and filterData so that grouping, ordering and search all use the same
	 * getSelling spelling.
	 */
	private CharacterParser characterParser = CharacterParser.getInstance();
	private ContactFragmentAdapter adapter;
	private EditText searchEdit;
	private LinearLayout newFriendsLayout;
	private TextView newFriendsTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		HeaderLayout headerLayout = (HeaderLayout) getView().findViewById(R.id.headerLayout);
		headerLayout.showTitle(R.string.contact_Friendslist);
		headerLayout.showLeftBackButton();

		ListView listView = (ListView) getView().findViewById(R.id.list_friends);
		View header = LayoutInflater.from(ctx).inflate(R.layout.contact_fragment_header_layout, null);
		// The header is not selectable and takes position 0, so list positions are offset by one
		// from the adapter's items.
		listView.addHeaderView(header, null, false);
		newFriendsLayout = (LinearLayout) header.findViewById(R.id.layout_new);
		newFriendsTitle = (TextView) header.findViewById(R.id.tv_new_name);
		header.findViewById(R.id.layout_addfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(ctx, ContactAddFriendActivity.class);
			}
		});
		header.findViewById(R.id.layout_near).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(ctx, DiscoverActivity.class);
			}
		});
		header.findViewById(R.id.layout_qrcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(ctx, QrcodeActivity.class);
			}
		});
		header.findViewById(R.id.layout_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.goActivity(ctx, InviteFriendsActivity.class);
			}
		});

		adapter = new ContactFragmentAdapter(ctx);
		// The header was added before setAdapter, which older Android versions require.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition accounts for the header, so the friend matches the tapped row.
				SortUser friend = (SortUser) parent.getItemAtPosition(position);
				ContactPersonInfoActivity.goPersonInfo(ctx, friend.getInnerUser());
			}
		});

		searchEdit = (EditText) getView().findViewById(R.id.et_msg_search);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every keystroke, from the full source each time, so deleting
				// characters widens the result again.
				filterData(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to this screen reloads friends and requests, picking up changes made on
		// other screens.
		refresh();
	}

	/**
	 * 重新读取好友和好友请求（同意请求、删除好友后都会回到这里）
	 */
	private void refresh() {
		new SimpleNetTask(ctx, false) {
			// Hold the background results until onCompleted uses them on the UI thread.
			private List<AVUser> friends;
			private List<AddRequest> requests;

			@Override
			protected void doInBack(String taskid) throws Exception {
				friends = UserService.findFriends();
				requests = AddRequestService.findAddRequests();
			}

			@Override
			protected void onCompleted(String taskid, Exception e) {
				// isAdded skips the update when the fragment was detached while loading, since its
				// views and context may be gone.
				if (Utils.filterException(ctx, e) && isAdded()) {
					showAddRequests(requests);
					adapter.setDatas(sortFriends(friends));
					// Reapplies whatever is in the search box so a refresh does not reset the
					// shown list to all friends.
					filterData(searchEdit.getText().toString());
				}
			}
		}.execute();
	}

	private void showAddRequests(List<AddRequest> requests) {
		// Old request rows are removed first so repeated refreshes do not stack duplicates.
		newFriendsLayout.removeAllViews();
		// The "new friends" title appears only when there is at least one request.
		newFriendsTitle.setVisibility(requests.isEmpty() ? View.GONE : View.VISIBLE);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		for (final AddRequest request : requests) {
			View item = inflater.inflate(R.layout.contact_new_friend_item, newFriendsLayout, false);
			AVUser from = request.getFromUser();
			((TextView) item.findViewById(R.id.tv_friend_name)).setText(from.getUsername());
			UserService.displayAvatar(User.getAvatarUrl(from), (ImageView) item.findViewById(R.id.img_friend_avatar));
			item.findViewById(R.id.agreeBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled at once so a second tap cannot send the agreement again while the
					// save is running.
					v.setEnabled(false);
					AddRequestService.agreeAddRequest(request, new SaveCallback() {
						@Override
						public void done(AVException e) {
							if (Utils.filterException(ctx, e)) {
								Utils.toast(ctx, R.string.contact_agreed);
							}
							// Called whether or not the save failed; it rebuilds the request rows,
							// so the button comes back enabled.
							refresh();
						}
					});
				}
			});
			newFriendsLayout.addView(item);
		}
	}

	/**
	 * 按拼音首字母分组排序，非字母开头的归入 "#" 排在最后
	 */
	private List<SortUser> sortFriends(List<AVUser> friends) {
		List<SortUser> sortUsers = new ArrayList<SortUser>();
		for (AVUser friend : friends) {
			SortUser sortUser = new SortUser();
			sortUser.setInnerUser(friend);
			// Takes the first character of the spelling in upper case. A spelling starting with
			// "zh" gives "Z", and one starting with "3" gives "3", which becomes "#".
			String letter = characterParser.getSelling(friend.getUsername()).substring(0, 1).toUpperCase();
			sortUser.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
			sortUsers.add(sortUser);
		}
		// Puts every "#" friend after every lettered one, then orders by the upper-cased full
		// spelling. For "Bob", "alice" and "9x" the order is alice, Bob, 9x.
		Collections.sort(sortUsers, new Comparator<SortUser>() {
			@Override
			public int compare(SortUser a, SortUser b) {
				boolean aOther = a.getSortLetters().equals("#");
				boolean bOther = b.getSortLetters().equals("#");
				if (aOther != bOther) {
					return aOther ? 1 : -1;
				}
				return characterParser.getSelling(a.getInnerUser().getUsername()).toUpperCase()
						.compareTo(characterParser.getSelling(b.getInnerUser().getUsername()).toUpperCase());
			}
		});
		return sortUsers;
	}

	/**
	 * 名字包含输入内容，或名字的拼音以它开头，即保留（不分大小写）
	 */
	private void filterData(String filterStr) {
		// The query is upper-cased once and matched against upper-cased names, so case does not
		// matter.
		String s = filterStr.toUpperCase();
		if (TextUtils.isEmpty(s)) {
			// An empty query shows the whole source list.
			adapter.setShownDatas(adapter.getSource());
		} else {
			List<SortUser> filtered = new ArrayList<SortUser>();
			for (SortUser item : adapter.getSource()) {
				String name = item.getInnerUser().getUsername().toUpperCase();
				// A query of "ZH" keeps a friend whose name lacks "ZH" when the spelling starts
				// with it.
				if (name.contains(s) || characterParser.getSelling(name).toUpperCase().startsWith(s)) {
					filtered.add(item);
				}
			}
			adapter.setShownDatas(filtered);
		}
		// Runs after either branch so the list redraws with the new shown data.
		adapter.notifyDataSetChanged();
	}
}
