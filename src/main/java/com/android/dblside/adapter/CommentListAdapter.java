/*
 * Binds StatusComment items to comment_item rows: avatar, name, a relative or absolute time, the
 * message with emotions replaced, and a shortened location. Tapping the avatar opens the signed-in
 * user's own profile or the other user's contact page. Rows can be appended at the bottom or
 * inserted at the top of datas.
 */
package com.android.dblside.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.StatusComment;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.controller.EmotionHelper;
import com.avoscloud.leanchatlib.view.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ocpsoft.prettytime.PrettyTime;

public class CommentListAdapter extends BaseListAdapter<StatusComment>{
	
	/**
	 * One formatter shared by all instances and used by the static millisecs2DateString.
	 */
	public static PrettyTime prettyTime = new PrettyTime();
	
	public CommentListAdapter(Context ctx) {
		super(ctx);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View conView, ViewGroup parent) {
		// A recycled row is reused; every view below is set again so no old values remain.
		if(conView == null) {
			conView = inflater.inflate(R.layout.comment_item,null,false);
		}
		
		ImageView avatarView = ViewHolder.findViewById(conView, R.id.avatarView);
		TextView userNameText = ViewHolder.findViewById(conView, R.id.userNameText);
		TextView timeText = ViewHolder.findViewById(conView, R.id.timeText);
		TextView messageText = ViewHolder.findViewById(conView, R.id.messageText);
		TextView locationText = ViewHolder.findViewById(conView, R.id.locationText);
		
		final StatusComment comment = datas.get( position );
		final AVUser source = comment.getSource();
		String avatarUrl=User.getAvatarUrl(source);
		UserService.displayAvatar(avatarUrl, avatarView);
		userNameText.setText(source.getUsername());
		avatarView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				AVUser curUser = AVUser.getCurrentUser();
				// Object ids are compared ignoring case; a match opens the user's own profile,
				// anything else the contact page.
				if( curUser.getObjectId().equalsIgnoreCase(source.getObjectId()) ){
					Intent intent = new Intent( ctx, ProfileActivity.class );
					ctx.startActivity(intent);
				}
				else{
					ContactPersonInfoActivity.goPersonInfo( ctx, source );
				}
			}
		});
		
		timeText.setText(millisecs2DateString(comment.getCreatedAt().getTime()));
		messageText.setText(EmotionHelper.replace(ctx, comment.getMessage()));
		
		String location =comment.getLocation();
		// getLocation must be non-null here; an empty string hides the row's location view.
		if( location.isEmpty() ){
			locationText.setVisibility(View.GONE);
		}
		else{
			// recycled rows may have hidden the location view
			locationText.setVisibility(View.VISIBLE);
			// The text is cut after the first 市 character, so "AB市CD" shows as "AB市"; without one
			// it shows in full.
			int index = location.indexOf("市");
			if( index >= 0){
				location = location.substring(0, index + 1);
			}
			locationText.setText( location );
		}
		return conView;
	}
	
	public static String getDate( Date date ){
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		return format.format(date); 
	}
	
	public static String millisecs2DateString(long timestamp) {
		long diff = System.currentTimeMillis() - timestamp;
		// Under 24 hours old, PrettyTime's relative text is shown with all spaces removed; older
		// comments show month, day, hours and minutes.
		if (diff < TimeUnit.DAYS.toMillis(1)) {
			return prettyTime.format(new Date(timestamp)).replace(" ", "");
		} else {
			return getDate(new Date(timestamp));
		}
	}
	
    /**
     * 将列表添加到item的底部
     * @param list
     */
	public void addItemLast( List<StatusComment> list )
    {
		datas.addAll(list);
    }
	
    /**
     * 将列表添加到item的最顶部
     * @param list
     */
	public void addItemTop( List<StatusComment> list )
    {
		// Each item goes to index 0 in turn, so the added list ends up reversed: adding [a, b, c]
		// leaves c, b, a above the existing rows.
		for( StatusComment info : list )
		{
			datas.add(0, info);
		}
    }
    
}
