package com.android.dblside.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.dblside.R;
import com.avoscloud.chat.entity.SortUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.view.ViewHolder;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class ContactFragmentAdapter extends BaseListAdapter<SortUser> implements SectionIndexer {
	
	public ContactFragmentAdapter( Context context ) {
		super(context);
	}
	
	/**
	 * The full list, kept beside the displayed datas. setShownDatas changes only datas, so a narrowed
	 * view can be shown while getSource still returns everything.
	 */
	private List<SortUser> mSourceList = new ArrayList<SortUser>();

	/**
	 * 设置数据列表
	 */
	public void setDatas(List<SortUser> datas) {
		super.setDatas(datas);
		
		mSourceList.clear();
		mSourceList.addAll(datas);
	}
	
	/**
	 * 底部添加列表
	 */
	public void addAll(List<SortUser> subDatas) {
		super.addAll(subDatas);
		mSourceList.addAll(subDatas);
	}
	
	/**
	 * 添加元素
	 */
	public void add(SortUser object) {
		super.add(object);
		mSourceList.add(object);
	}
	
	/**
	 * 删除元素
	 */
	public void remove(int position) {
		// The position indexes the shown datas, which after setShownDatas may be narrowed, so the
		// source loses the same contact, found by object.
		SortUser removed = datas.get(position);
		super.remove(position);
		mSourceList.remove(removed);
	}

	/**
	 * 删除元素
	 */
	public void clear() {
		super.clear();
		mSourceList.clear();
	}
	
	public List<SortUser> getSource(){
		return mSourceList;
	}
	
	public void setShownDatas(List<SortUser> datas) {
		// The source itself is shown through a copy, so add and addAll do not put a contact into
		// one list twice.
		super.setDatas(datas == mSourceList ? new ArrayList<SortUser>(datas) : datas);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if( convertView == null ){
			convertView = LayoutInflater.from(ctx).inflate(R.layout.common_user_item, null);
		}
		TextView alpha = ViewHolder.findViewById(convertView, R.id.alpha);
		TextView nameView = ViewHolder.findViewById(convertView, R.id.tv_friend_name);
		ImageView avatarView = ViewHolder.findViewById(convertView, R.id.img_friend_avatar);
		
		final SortUser friend = datas.get(position);
		
		String name = friend.getInnerUser().getUsername();
		String avatarUrl = User.getAvatarUrl(friend.getInnerUser());
		UserService.displayAvatar(avatarUrl, avatarView);
		
		nameView.setText( name );
		avatarView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactPersonInfoActivity.goPersonInfo( ctx, friend.getInnerUser() );
			}
		});
		int section = getSectionForPosition(position);
		// The letter header appears only on the first row of each section. This relies on datas
		// being sorted by sort letters.
		if (position == getPositionForSection(section)) {
			alpha.setVisibility(View.VISIBLE);
			alpha.setText(friend.getSortLetters());
		} else {
			alpha.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section is the first char of the sort letters as stored, and the sort letters must
		// not be empty. getPositionForSection compares it against the uppercased first char.
		return datas.get(position).getSortLetters().charAt(0);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = datas.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		// -1 means no row starts with that letter.
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

}
