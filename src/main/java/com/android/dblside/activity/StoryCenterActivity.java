/*
 * Shows a pageable list of stories in an XListView, fetched by ContentTask from StatusService and
 * chosen by the "from" extra: one user's stories for profile, favourites for favorite, otherwise
 * all or friends' stories as the radio buttons select. Refresh and load-more both go through
 * addItemToContainer, and the results land in handleData on the main thread. The adapter is shared
 * through App so StoryBrowserActivity can swipe through the same list. Receivers let other screens
 * refresh or close this page or show the new-message tip. Leaving by back key, menu or right swipe
 * goes through backMainActivity.
 */
package com.android.dblside.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.adapter.StatusListAdapter;
import com.android.dblside.utils.ScreenUtils;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.service.CacheService;
import com.avoscloud.chat.service.StatusReminderService;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.config.Constants;
import com.avoscloud.leanchatlib.db.RoomsTable;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.PreferencesUtil;
import com.avoscloud.leanchatlib.utils.ProviderPathUtils;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

/**
 *  双面圈.
 */
@SuppressLint({ "InflateParams", "InlinedApi" })
public class StoryCenterActivity extends BaseActivity implements XListView.IXListViewListener {
	
	// Points at the most recently created instance, set in initView.
	public static StoryCenterActivity instance = null;
	
	public static final int REFRESH_LIST_MSG = 1001;
	
	// Passed as the row limit to every StatusService query, so a load-more asks for up to 15 more
	// stories.
	private static final int ONE_PAGE_SIZE = 15;
	// Static, so it is shared by every instance in the process. While true, leaving opens
	// ConversationRecentActivity directly and location is requested. Once cleared, later instances
	// broadcast "MainUI" instead.
	// Each entry after a login or registration sets it again (ConversationRecentActivity).
	static boolean mFirstEnter = true;
	
	private StatusListAdapter mAdapter = null;
	private XListView mListView = null;
	private int currentPage = 0;
	// Offset passed to the StatusService queries: onRefresh resets it to 0 and onLoadMore sets it
	// to the adapter's count, so after 15 rows the next page starts at row 15.
	private int skip = 0;
	
	protected HeaderLayout headerLayout = null;
	
	private View progressbarLayout = null;

	private View messageTipView = null;
	
	private ContentTask mNetTask = null;
	
	// True selects all stories and false selects friends' stories; it is consulted only when
	// "from" is neither profile nor favorite.
	private boolean mAllStory = true;
	
	private AVUser mFromUser = null;
	private boolean mFromCuruser = false;
	private String mFromUserid = "";
	private String mFrom = "";
	
	private RefreshReceiver receiver = null;
	private MessageReceiver msgReceiver = null;
	
	private float mStartX =  0;  
	private float mStartY =  0; 
	
	//提醒
	private View mReminderView = null;
	private TextView mReminderTv = null;
	// Gate so only one reminder count request runs at a time: cleared when the task starts and set
	// again when it finishes.
	private boolean mReminderRequested = true;
	// Set when the reminder screen is opened, so the next onResume hides the badge instead of
	// fetching the count again.
	private boolean mReminderReturn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storycenter);
		
		initView();
	}

	@Override
	public void onDestroy() {
		// Unregisters the receivers added in initBroadcast and cancels a running fetch;
		// onPostExecute checks isCancelled, so handleData is not reached after this.
		super.onDestroy();
		if(receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		if(msgReceiver != null) {
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		if(mNetTask != null) {
			mNetTask.cancel(true);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key returns to the main screen only while mFirstEnter is set; otherwise
			// this page just finishes. Returning false leaves the key unconsumed.
			if(mFirstEnter) {
				backMainActivity(false);
			}
			
	    	finish();
	    	
			break;
		default:
			break;
		}
		return false;
	}
	
	//程序的主界面可点击的地方
	public void onClickMenu(View v) {
		backMainActivity(true);
		
		finish();
	}
	
	// showMenu travels as the "show" extra, either in the ConversationRecentActivity intent on the
	// first exit or in the BROADCAST_MAINUI broadcast afterwards.
	private void backMainActivity(boolean showMenu) {
		if(mFirstEnter) {
			mFirstEnter = false; 
			
			Intent intent = new Intent(this, ConversationRecentActivity.class);
			intent.putExtra("show", showMenu);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
		   	final Intent intent = new Intent(Constants.BROADCAST_MAINUI);
		   	intent.putExtra("type", Constants.BROADCAST_SHOW_MAINUI);
		   	intent.putExtra("show", showMenu);
		   	sendBroadcast(intent);
		}
	}
	
	public void onClickAdd(View v) {
		
		View view = LayoutInflater.from(this).inflate(R.layout.menu_story_camera, null);
		// A focusable popup covering the whole window over a translucent dark background; a tap on
		// its layout_main area dismisses it.
		final PopupWindow pop = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
		
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new ColorDrawable(0xA0000000));
		pop.setFocusable(true);
		pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		
		RelativeLayout layout_main = (RelativeLayout) view.findViewById(R.id.layout_main);
		layout_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		
		LinearLayout btn_album = (LinearLayout) view.findViewById(R.id.btn_album);
		btn_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				// The album result comes back through onActivityResult, whose request code 9162
				// case handles the picked photo.
				PhotoUtils.pickImage(StoryCenterActivity.this);
			}
		});
		
		LinearLayout btn_camera = (LinearLayout) view.findViewById(R.id.btn_camera);
		btn_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				
				final Intent intent = new Intent(ctx, DoubleCamActivity.class);
			   	intent.putExtra("from", "story");
			   	// Request code 0 has no case in onActivityResult, so nothing runs when the camera
			   	// screen returns.
			   	startActivityForResult(intent, 0);
			}
		});
	}
	
	private void initView(){
		// Profile and favorite show the user header and hide the radio group; moments hides the
		// header and starts on the friends' list by checking radio_my; any other source hides the
		// header.
		instance = this;
		
		mFrom = getIntent().getStringExtra("from");
		mFromCuruser = getIntent().getBooleanExtra("curuser", false);
		mFromUserid = getIntent().getStringExtra("user");
		
		View layout_user = findViewById(R.id.layout_user);
		if(!"profile".equalsIgnoreCase(mFrom) && !"favorite".equalsIgnoreCase(mFrom)) {
			if("moments".equalsIgnoreCase(mFrom)) {
				
				layout_user.setVisibility(View.GONE);
				mAllStory = false;
						
				RadioButton radio_my = (RadioButton)findViewById(R.id.radio_my);
				radio_my.setChecked(true);
			} else {
				layout_user.setVisibility(View.GONE);
			}
		} else {
			
			findViewById(R.id.radio_group).setVisibility(View.GONE);
			
			if(mFromCuruser) {
				mFromUser = AVUser.getCurrentUser();
			} else {
				mFromUser = CacheService.lookupUser(mFromUserid);
			}
			
			ImageView avatarView = (ImageView) findViewById(R.id.img_user_avatar);
			// mFromUser comes from the current login when the "curuser" extra is true, otherwise
			// from CacheService by the "user" id extra.
			UserService.displayAvatar(User.getAvatarUrl(mFromUser), avatarView);
			
			TextView userTv = (TextView) findViewById(R.id.tv_user_name);
			userTv.setText(mFromUser.getUsername());
			ImageView genderView = (ImageView) findViewById(R.id.iv_gender);
			// An isAdmin value of 1 shows the team logo in place of the gender icon.
			if(1 == mFromUser.getInt("isAdmin")) {
				genderView.setImageResource(R.drawable.home_teamlogo);
			} else if(User.getGender(mFromUser) == User.Gender.Male) {
				genderView.setImageResource(R.drawable.home_male);
			} else {
				genderView.setImageResource(R.drawable.home_female);
			}
			
			layout_user.setVisibility(View.VISIBLE);
		}
		
		mReminderView = findViewById(R.id.layout_reminder);
		mReminderTv = (TextView) findViewById(R.id.tv_remind);
		
		// The extras and mAllStory must be set before this, since initListView starts the first
		// fetch. progressbarLayout is assigned afterwards, but the fetch result is delivered on
		// the main thread only after initView returns.
		initListView();
		initBroadcast();
		
		getLocation(this);
		
		progressbarLayout = findViewById(R.id.layout_progressbar);
		progressbarLayout.setVisibility(View.VISIBLE);
		
		messageTipView = findViewById(R.id.iv_newmessage_tips);
		// The new-message tip shows if the current user has unread conversations; MessageReceiver
		// can show it later.
		int unreadcount = RoomsTable.getCurrentUserInstance().queryUnreadCount();
    	if(unreadcount > 0) {
    		messageTipView.setVisibility(View.VISIBLE);
    	}
    	 
		setRefreshTime();
	}
	
	private void initListView() {
		mAdapter = new StatusListAdapter(this);
		
		mListView = (XListView) findViewById(R.id.list_status);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		// Publishes this list so StoryBrowserActivity can step through it; onResume publishes it
		// again.
		App.setStoryListAdapter(mAdapter);
		onRefresh();
	}

	private void initBroadcast() {
		if(receiver == null) {
			receiver = new RefreshReceiver();
			IntentFilter filter = new IntentFilter("storyCenter");   
			registerReceiver(receiver, filter); 
		}
		if(msgReceiver == null) {
			msgReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter("NewMessage");
			registerReceiver(msgReceiver, filter); 
		}
	}

	
	private void getNewReminder() {
		if(mReminderRequested) {
		NetAsyncTask task = new NetAsyncTask(ctx, false) {
			
			private int count = 0;
			
			@Override
			protected void doInBack(String taskid) throws Exception {
					mReminderRequested = false;
					count = StatusReminderService.count();
			}
			
			@Override
			protected void onPost(String taskid, Exception e) {
				mReminderRequested = true;
				// The activity may have finished while the count was fetched, so its views are
				// left alone.
				if (((Activity) ctx).isFinishing()) {
					return;
				}

				// When filterException returns false the badge is left as it was.
				if (!StoryCenterActivity.this.filterException(e)) {
					return;
				}
				
				if(count > 0) {
					mReminderView.setVisibility(View.VISIBLE);
					mReminderTv.setText("" + count);
				} else {
					mReminderView.setVisibility(View.GONE);
				}
			}
		};
		task.execute();
	   }
	}
	
	// Type 1 (refresh) replaces the list and type 2 (load-more) appends to it. A null result means
	// the fetch failed: the list is left as it was, its refresh or load-more ends and a toast is
	// shown. An empty load-more result shows the "no more" message.
	private void handleData(List<_Status> result, int type) {
		hideProgressBar();
		if (result == null) {
			Utils.toast(ctx, "获取故事列表失败");
			mListView.stopRefresh();
			mListView.stopLoadMore();
		} else {		
			if (type == 1) {
				mAdapter.clear();
				mAdapter.setDatas(result);
				mAdapter.notifyDataSetChanged();

				mListView.stopRefresh();
			} else if (type == 2) {
				mListView.stopLoadMore();

				if (!(result == null) && result.size()>0) {
					mAdapter.addItemLast(result);
					mAdapter.notifyDataSetChanged();
				} else {
					ToastUtil
							.makeText(
									this,
									getString(R.string.chat_base_list_view_noMore),
									Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		// Always starts again from offset 0; handleData then replaces the list because type is 1.
		setRefreshTime();

		skip = 0;
		addItemToContainer(currentPage, 1);
	}

	@Override
	public void onLoadMore() {
		// Example: with 30 rows shown, skip becomes 30 and the next 15 are appended via type 2.
		skip = mAdapter.getCount();
		addItemToContainer(++currentPage, 2);
	}
	
	private void addItemToContainer(int pageindex, int type) {
		// Only one fetch runs at a time. A refresh or load-more requested while a task is RUNNING
		// is dropped, not queued, even though skip has already been changed; its indicator stops.
		if (mNetTask == null
				|| AsyncTask.Status.RUNNING != mNetTask.getStatus()) {
			mNetTask = new ContentTask(this, type);
			mNetTask.execute();
		} else if (type == 1) {
			mListView.stopRefresh();
		} else {
			mListView.stopLoadMore();
		}
	}

	private void setRefreshTime() {
		// The label shows month, day and time of the latest refresh request, e.g. "03-14
		// 09:05:07".
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		mListView.setRefreshTime(formatter.format(curDate));
	}
	
	private void hideProgressBar() {
		// Also enables pull-to-load-more, which initListView leaves off until the first result
		// arrives.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListView.setPullLoadEnable(true);
				progressbarLayout.setVisibility(View.GONE);
			}
		});
	}
	
	public void onClickAllStory(View v) {
		// Only a real switch clears the list, shows the spinner and refetches; tapping the
		// selected tab again does nothing.
		if(!mAllStory) {
			mAllStory = true;
			progressbarLayout.setVisibility(View.VISIBLE);
			mAdapter.clear();
			onRefresh();
		}
	}
	
	public void onClickMyStory(View v) {
		if(mAllStory) {
			mAllStory = false;
			progressbarLayout.setVisibility(View.VISIBLE);
			mAdapter.clear();
			onRefresh();
	 
			StatusService.readFriendsStatus();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed returns from the album or the editors are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		switch (requestCode) {
		// 相册选图返回
		case 9162: {
			if (data == null) {
				ToastUtil.makeText(this, "选择照片失败！", Toast.LENGTH_LONG).show();
				break;
			}

			Uri uri = data.getData();
			String localSelectPath = ProviderPathUtils.getPath(ctx, uri);

			final String outputPath = FileUtil.getOutputPath(ctx);
			// The picked image is compressed into a new output file, which EditPhotoActivity then
			// opens in mode 1 as a story.
			PhotoUtils.compressImage(ctx, localSelectPath, outputPath, new PhotoUtils.ICompressListener() {
				@Override
				public void onComplete(Point out) {
					final Intent intent = new Intent(ctx, EditPhotoActivity.class);
				   	intent.putExtra("from", "story");
				   	intent.putExtra("mode", 1);
				   	intent.putExtra("imgFile", outputPath);
				   	startActivityForResult(intent, 0);
				}
			});
			
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	//触屏事件捕获  
	public boolean dispatchTouchEvent(MotionEvent event) {  
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {  
	        mStartX = event.getX();  
	        mStartY = event.getY();  
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {  
	        float diffX = event.getX() - mStartX;  
	        float diffY = Math.abs(event.getY() - mStartY);  
	        // A right swipe wider than a third of the screen and shorter than a tenth of its
	        // height leaves the page; on 1080x1920 that is over 360 px sideways and under 192 px
	        // vertically.
	        if (diffX > ScreenUtils.getScreenWidth(ctx)/3 && diffY < ScreenUtils.getScreenHeight(ctx)/10) {
	        	backMainActivity(false);
	        	
	        	finish();
	        }  
	    }  
	    return super.dispatchTouchEvent(event);  
	}
	
	public void onClickReminder(View v) {
		mReminderReturn = true;
		
		final Intent intent = new Intent(this, StatusReminderActivity.class);
	   	startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		
		// The new-story flag is cleared before refreshing, so each flagged story triggers one
		// refresh.
		if(PreferencesUtil.hasNewStory(ctx)) {
			PreferencesUtil.setNewStory(ctx, false);
			onRefresh();
		}
		
		// The reminder badge is handled only when opened from "main".
		if("main".equalsIgnoreCase(mFrom)) {
			if(mReminderReturn) {
				mReminderView.setVisibility(View.GONE);
			} else {
				getNewReminder();
			}
			
			mReminderReturn = false;
		}
		// Republished on each resume so StoryBrowserActivity browses this list even if another
		// instance set its own adapter meanwhile.
		App.setStoryListAdapter(mAdapter);
		super.onResume();
	}

	private class ContentTask extends AsyncTask<String, Integer, List<_Status>> {
		/**
		 * 1 for refresh or 2 for load-more, passed through to handleData.
		 */
		private int mType = 1;

		public ContentTask(Context context, int type) {
			mType = type;
		}

		@Override
		protected List<_Status> doInBackground(String... params) {
			
			List<_Status> list = null;
			// The query is chosen when the task runs and reads skip and mAllStory at that moment,
			// not when the task was created.
			if("profile".equalsIgnoreCase(mFrom)) {
				list = StatusService.getGlobalStatus(skip, ONE_PAGE_SIZE, mFromUser);
			} else if("favorite".equalsIgnoreCase(mFrom)){
			    list = StatusService.getFavoriteStatusDatas(skip, ONE_PAGE_SIZE);
			} else {
				if(mAllStory) {
					list = StatusService.getGlobalStatus(skip, ONE_PAGE_SIZE, null);
				} else {
					list = StatusService.getFriendsStatus(skip, ONE_PAGE_SIZE);
				}
			}
			
			return list;
		}

		@Override
		protected void onPostExecute(List<_Status> result) {
			// A task cancelled in onDestroy must not touch views of the destroyed page.
			if (isCancelled()) {
				return;
			}
			
			handleData(result, mType);
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	messageTipView.setVisibility(View.VISIBLE);
	    }
	}
	
	public class RefreshReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// A "key" of "exit" closes this page; any other value, including none, triggers a
	    	// refresh.
	    	String key = intent.getExtras().getString("key");
	    	if("exit".equalsIgnoreCase(key)) {
	    		finish();
	    	} else {
	    		 onRefresh();
	    	}
	    }
	}
	
	private void getLocation(final Context context) {
		// Location is requested only while mFirstEnter is set. The client scans every 1000 ms and
		// stops after the first non-null result, which is saved as an address string in
		// preferences.
		if(mFirstEnter) {
			final LocationClient locationClient = new LocationClient(context);
			LocationClientOption option = new LocationClientOption();
			option.setProdName("avosim");
			option.setOpenGps(true); // 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			option.setScanSpan(1000);
			option.setOpenGps(true);
			option.setIsNeedAddress(true);
			option.setIgnoreKillProcess(true);
			locationClient.setLocOption(option);

			locationClient.registerLocationListener(new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation location) {
					if (location != null) {
						final String addr = location.getAddrStr();
						PreferencesUtil.setLocation(context , addr);
					    if (locationClient != null && locationClient.isStarted()) {
							locationClient.stop();
						}
					}
				}
			});
			locationClient.start();
		}
    }
}
