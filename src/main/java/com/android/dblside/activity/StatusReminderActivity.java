/*
 * Shows a pull-to-refresh list of StatusReminder records. BaseListView pages them in through
 * StatusReminderService.findNewReminders, and the nested ReminderListAdapter renders them. The
 * header's right button asks for confirmation, deletes all reminders in a background task and, on
 * success, empties the adapter. A long press asks before deleting a single reminder through a
 * RefreshTask that targets this Refreshable. Tapping a row opens StatusDetailActivity tagged with
 * this class's name. When the activity is destroyed, every loaded reminder is passed to
 * updateStatus with value 1.
 */
package com.android.dblside.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dblside.R;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.StatusReminder;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.service.StatusReminderService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.chat.ui.contact.ContactPersonInfoActivity;
import com.avoscloud.chat.ui.profile.ProfileActivity;
import com.avoscloud.chat.ui.view.BaseListView;
import com.avoscloud.chat.util.RefreshTask;
import com.avoscloud.chat.util.Refreshable;
import com.avoscloud.chat.util.StatusUtils;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.activity.ImageBrowserActivity;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.controller.EmotionHelper;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.avoscloud.leanchatlib.view.ViewHolder;
import com.dodowaterfall.widget.ScaleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class StatusReminderActivity extends BaseActivity implements Refreshable {

  protected HeaderLayout headerLayout = null;
  protected ReminderListAdapter adapter;
  protected BaseListView<StatusReminder> listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.status_reminder_activity);

    initHeader();
    initView();
   
    // This must run after initView, because refresh relies on the listView set up there.
    refresh();
  }

  private void initHeader() {
		headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(getString(R.string.profile_notify));
		headerLayout.showLeftBackButton();
		headerLayout.showRightImageButton(R.drawable.reminder_btn_clear,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(ctx)
								.setMessage(R.string.contact_clearallReminder)
								.setPositiveButton(R.string.common_sure,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												new NetAsyncTask(ctx,
														"正在清空...") {
													@Override
													protected void doInBack(String taskid)
															throws Exception {
														// The server-side delete runs in the background; the
														// local list is cleared only if no exception is
														// reported.
														StatusReminderService.deleteAll();
													}

													@Override
													protected void onPost(String taskid,
															Exception e) {
														if (e != null) {
															Utils.toast(
																	ctx,
																	ErrCodeUtils
																			.getMessage(e));
														} else {

															adapter.clear();
														    adapter.notifyDataSetChanged();
															Utils.toast(ctx,
																	"清空提醒消息成功！");
														}
													}
												}.execute();
											}
										})
								.setNegativeButton(R.string.chat_common_cancel,
										null).show();
					}
				});
	}  
  
  @Override
  public void refresh(){
    listView.onRefresh();
  }

  private void initView() {
    adapter = new ReminderListAdapter(this);
    listView = (BaseListView) findViewById(R.id.listview);
    listView.init(new BaseListView.DataFactory<StatusReminder>() {
      @Override
      public List<StatusReminder> getDatasInBackground(int skip, int limit, List<StatusReminder> currentDatas)
          throws Exception {
        // BaseListView supplies the skip and limit for each page; the current items are not used.
        return StatusReminderService.findNewReminders(skip, limit);
      }
    }, adapter);
    // Pull-to-load-more is turned off, leaving refresh as the way data loads.
    listView.setPullLoadEnable(false);
    listView.setItemListener(new BaseListView.ItemListener<StatusReminder>() {
      @Override
      public void onItemLongPressed(final StatusReminder item, int position) {
        new AlertDialog.Builder(ctx).setMessage(R.string.contact_deleteReminder)
            .setPositiveButton(R.string.common_sure, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteItem(item);
          }
        }).setNegativeButton(R.string.chat_common_cancel, null).show();
      }
    });
  }

  private void deleteItem(final StatusReminder item) {
    // RefreshTask is given this activity as its Refreshable after the reminder object is deleted
    // in the background.
    new RefreshTask(ctx, this) {
      @Override
      protected void doInBack(String taskid) throws Exception {
        item.delete();
      }
    }.execute();
  }

  public static class ReminderListAdapter extends BaseListAdapter<StatusReminder> {

    public ReminderListAdapter(Context ctx) {
      super(ctx);
    }

    public ReminderListAdapter(Context context, List<StatusReminder> list) {
      super(context, list);
    }

    /**
     * A single PrettyTime instance is shared by all adapters and used by millisecs2DateString.
     */
    public static PrettyTime prettyTime = new PrettyTime();

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
      // Row views are recycled: a row is inflated only when no view is passed in, and
      // ViewHolder.findViewById looks children up on whichever view is used.
      if (conView == null) {
        conView = inflater.inflate(R.layout.reminder_item, null);
      }

      final int pos = position;
      final StatusReminder item = datas.get(pos);
      final View itemLayout = ViewHolder.findViewById(conView, R.id.itemLayout);
      TextView userNameText = ViewHolder.findViewById(conView, R.id.userNameText);
      TextView timeText = ViewHolder.findViewById(conView, R.id.timeText);
      final TextView contentText = ViewHolder.findViewById(conView, R.id.contentText);
      final ImageView avatarView = ViewHolder.findViewById(conView, R.id.avatar);
      final ImageView typeimage = ViewHolder.findViewById(conView, R.id.typeimage);
      final ScaleImageView src = ViewHolder.findViewById(conView, R.id.storyimage);

      // The avatar is set from the source user and then again from the URL from User.getAvatarUrl.
      // The name is set only when a source exists.
      final AVUser from = item.getSource();
      
      UserService.displayAvatar(from, avatarView);
      if (from != null) {
        userNameText.setText(from.getUsername());
      }
      String avatarUrl = User.getAvatarUrl(from);
      UserService.displayAvatar(avatarUrl, avatarView);
      avatarView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Object ids are compared ignoring case. Tapping your own avatar opens ProfileActivity;
          // any other user's opens their contact info.
          AVUser curUser = AVUser.getCurrentUser();

          if (curUser.getObjectId().equalsIgnoreCase(from.getObjectId())) {
            Intent intent = new Intent(ctx, ProfileActivity.class);
            ctx.startActivity(intent);
          } else {
            ContactPersonInfoActivity.goPersonInfo(ctx, from);
          }
        }
      });

      timeText.setText(millisecs2DateString(item.getCreatedAt().getTime()));
      
      final String imageUrl = item.getStatusImage();
      ImageLoader.getInstance().displayImage(imageUrl, src, StatusUtils.normalImageOptions);
      src.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Intent intent = new Intent(ctx,ImageBrowserActivity.class);
            intent.putExtra("url", imageUrl);
            ctx.startActivity(intent);			
		}
      });      

      // Types 0 to 3 hide the text and show a type icon. Type 4 hides the icon and shows the
      // comment, with emotion codes replaced through EmotionHelper.
      switch (item.getType()) {
      case 0: 
    	  contentText.setVisibility(View.GONE);
      	  typeimage.setVisibility(View.VISIBLE); 
    	  typeimage.setImageResource(R.drawable.status_ic_player_liked); 
    	  break;
      case 1:
    	  contentText.setVisibility(View.GONE);
    	  typeimage.setVisibility(View.VISIBLE); 
    	  typeimage.setImageResource(R.drawable.status_ic_player_normal); 
    	  break;
      case 2: 
    	  contentText.setVisibility(View.GONE);
    	  typeimage.setVisibility(View.VISIBLE); 
    	  typeimage.setImageResource(R.drawable.story_collected_yes); 
    	  break;
      case 3: 
    	  contentText.setVisibility(View.GONE);
    	  typeimage.setVisibility(View.VISIBLE); 
    	  typeimage.setImageResource(R.drawable.story_collected_no); 
    	  break;          	  
      case 4:
    	  // text comment: show the comment instead of the type icon
    	  typeimage.setVisibility(View.GONE); 
    	  contentText.setVisibility(View.VISIBLE);
    	  contentText.setText(EmotionHelper.replace(ctx, item.getStatusComment()));
    	  break;
      default: break; 
      }

      itemLayout.setOnClickListener(new View.OnClickListener() {
  		@Override
		public void onClick(View v) {
		    // The extras carry this row's index as "position" and the reminder's status id.
		    // Comment reminders (type 4) also set opencomment to 1 and a reply prefix containing
		    // the sender's username; other types set opencomment to 0.
		    Intent intent = new Intent(ctx, StatusDetailActivity.class);
		    intent.putExtra("tag", "StatusReminderActivity");
		    intent.putExtra("position", pos);
		    intent.putExtra("statusid", item.getStatusID());
		    if (4 == item.getType()) {
		    	intent.putExtra("opencomment", 1);
		    	intent.putExtra("reply", "回复" + from.getUsername() + ": ");
		    } else {
		    	intent.putExtra("opencomment", 0);
		    }
		    
		    ctx.startActivity(intent);		
		}
      });
      
      return conView;
    }

    static public String getDate(Date date) {
      // The absolute format has month, day, hour and minute, with no year.
      SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
      return format.format(date);
    }

    static public String millisecs2DateString(long timestamp) {
      // Timestamps less than 24 hours (86,400,000 ms) old, including future ones, get PrettyTime's
      // relative phrase with all spaces removed. Older ones use the MM-dd HH:mm form from getDate.
      // Example: a reminder 2 hours old shows the relative text, while one 30 hours old shows
      // month, day and time.
      if (System.currentTimeMillis() - timestamp < 1000 * 60 * 60 * 24) {
        return prettyTime.format(new Date(timestamp)).replace(" ", "");
      } else {
        return getDate(new Date(timestamp));
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // Each loaded reminder is updated on this thread after super.onDestroy. An AVException is
    // printed and the loop goes on, so one failed update does not stop the rest.
    List<StatusReminder> datas = adapter.getDatas();
    for (int i = 0; i < datas.size(); i++) {
    	StatusReminder avo = datas.get(i);
    	try{
            StatusReminderService.updateStatus(avo,1);       		
    	} catch (AVException e) {
    		e.printStackTrace();
    	}
    }
  }
}
