/*
 * Lists users as rows with avatar, name and radio button, allowing at most one selected row at a
 * time. Selection lives in the states map, keyed by the position as a string, together with
 * mLastSelectedItem, which getView reads to check each radio. Clicks on the radio, row, avatar or
 * name all go through onClickItem, which toggles the selection and reports it to the listener.
 */
package com.android.dblside.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.dblside.R;
import com.android.dblside.activity.SendtoFriendActivity;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.view.ViewHolder;

import java.util.HashMap;
import java.util.Set;

public class SelectFriendAdapter extends BaseListAdapter<AVUser> {

	private SendtoFriendActivity.ISelectListener mListener;
	
	/**
	 * Keyed by list position rather than by user, so a selection follows the position if the data
	 * changes.
	 */
	private HashMap<String, Boolean> states = new HashMap<String, Boolean>();
	/**
	 * -1 means no row is selected.
	 */
	private int mLastSelectedItem = -1;

	public void setSelectListener(SendtoFriendActivity.ISelectListener listener) {
		mListener = listener;
	}

	public SelectFriendAdapter(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Checks only currItem and makes it the last selected item, so a later click on currItem
	 * deselects it and a click on any other row selects that row.
	 */
	public void setSelection(int currItem) {
	    Set<String> keys = states.keySet();
	    for (String key: keys) {
	    	states.put(key, false);
	    }
	    states.put(String.valueOf(currItem), true);
	    mLastSelectedItem = currItem;
	    notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.select_friend_item, null, false);
		View mainLayout = ViewHolder.findViewById(convertView, R.id.layout_main);
		ImageView avatarView = ViewHolder.findViewById(convertView, R.id.tv_avatar);
		TextView userNameText = ViewHolder.findViewById(convertView, R.id.tv_username);
		
		
		AVUser user = datas.get(position);
		String name = user.getUsername();
		String avatarUrl = User.getAvatarUrl(user);
		UserService.displayAvatar(avatarUrl, avatarView);
		userNameText.setText(name);
		
		final RadioButton radio = ViewHolder.findViewById(convertView, R.id.radio_select);
	    radio.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Click on a radio should also trigger a click on the list item.
	        	onClickItem(position, radio);
	        }
	    });
	    
	    mainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickItem(position, radio);
			}
		});

		// The avatar and name get their own listeners because child views that handle clicks do
		// not pass them on to the row.
		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickItem(position, radio);
			}
		});
		userNameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickItem(position, radio);
			}
		});
	    
	    boolean res;
		// A position missing from the map counts as unchecked and is recorded as false, so later
		// reset loops also cover it.
		if (states.get(String.valueOf(position)) != null && states.get(String.valueOf(position))) {
			res = true;
		} else {
			res = false;
			states.put(String.valueOf(position), false);
		}
	    radio.setChecked(res);
	    
		return convertView;
	}
	
	/**
	 * Clicking a different row selects it and reports clicked = true. Clicking the selected row
	 * clears it and reports false; in that branch the reset loop has already cleared the map, so
	 * only the radio view needs unchecking and no refresh is done.
	 */
	private void onClickItem(int position, RadioButton radio) {
		// Reset the previous selected item.
	    Set<String> keys = states.keySet();
	    for (String key: keys) {
	    	states.put(key, false);
	    }
	    
	    // Set the new item.
        boolean clicked = false;
        if (mLastSelectedItem != position) {
        	clicked = true;
        	mLastSelectedItem = position;
            states.put(String.valueOf(position), true);
            notifyDataSetChanged();
        } else {
        	radio.setChecked(false);
        	mLastSelectedItem = -1;
        }
        if (mListener != null) {
        	mListener.onSelected(position, clicked);
        }
	}

}
