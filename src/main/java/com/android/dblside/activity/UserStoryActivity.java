/*
 * Shows a paged list of status posts, either those queried for a chosen user ("profile") or
 * favorite posts ("favorite"), with pull-to-refresh and load-more through an XListView. onCreate
 * reads the intent extras, fills the user header, builds the adapter and starts the first refresh.
 * Each refresh or load-more runs a ContentTask whose result goes through handleData into the
 * adapter, which is also registered with App. The skip field carries the query offset from the UI
 * thread to the task, and only one task runs at a time. A camera button opens a popup to pick or
 * shoot a photo, and a long rightward swipe closes the screen.
 */
package com.android.dblside.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.ProviderPathUtils;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.view.HeaderLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

@SuppressLint({"InflateParams","InlinedApi"} )
@SuppressWarnings("deprecation")
public class UserStoryActivity extends BaseActivity implements
	XListView.IXListViewListener
{
	// Number of statuses asked for per query; a full first page of 15 makes the next load-more
	// start at skip 15.
	private static final int ONE_PAGE_SIZE = 15;
	public static final int REFRESH_LIST_MSG = 1001;

	private StatusListAdapter mAdapter = null;
	private XListView mListView = null;

	private int currentPage = 0;
	// Query offset read by ContentTask: 0 on refresh, or the adapter's current row count on
	// load-more.
	private int skip = 0;
	
	protected HeaderLayout headerLayout = null;

	private View progressbarLayout = null;
	// The last task started; addItemToContainer checks its status so only one load runs at a time,
	// and onDestroy cancels it.
	private ContentTask mNetTask = null;
	
	// Whose header and statuses are shown; set only for the "profile" and "favorite" sources, so
	// it stays null for "moments".
	private AVUser mFromUser = null;
	
	private boolean mFromCuruser = false;
	private String mFromUserid = "";
	private String mFrom = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Must come before setContentView, which initView calls; requesting a window feature after
		// content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storycenter);
		initView();
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Cancelling keeps a late result from reaching handleData after the views are gone;
		// onPostExecute also checks isCancelled.
		if(mNetTask != null){
			mNetTask.cancel(true);
		}
	}
	
	@Override
	protected void onResume() {
		// Registers this screen's adapter with App again each time it comes to the front;
		// initListView already did so once before the first resume.
		App.setStoryListAdapter(mAdapter);
		super.onResume();
	}
	
	/**
	 * 点击返回按钮
	 * @param v
	 */
	public void onClickMenu(View v){
		finish();
	}
	
	/**
	 * 点击相机
	 * @param v
	 */
	public void onClickAdd(View v){

		View view = LayoutInflater.from(this).inflate(R.layout.menu_story_camera, null);
		
		// Full-screen and focusable with a translucent dark background, so the popup covers the
		// screen and takes touches until dismissed.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new ColorDrawable(0xA0000000));
		pop.setFocusable(true);
		pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		
		RelativeLayout layout_main = (RelativeLayout) view.findViewById(R.id.layout_main);
		// A tap on the background outside the two buttons closes the popup with no other action.
		layout_main.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( pop != null && pop.isShowing() ){
					pop.dismiss();
				}
			}
		});
		LinearLayout btn_album = (LinearLayout) view.findViewById(R.id.btn_album);
		btn_album.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( pop != null && pop.isShowing() ){
					pop.dismiss();
				}
				PhotoUtils.pickImage(UserStoryActivity.this);
			}
		});
		LinearLayout btn_camera = (LinearLayout) view.findViewById(R.id.btn_camera);
		btn_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( pop != null && pop.isShowing() ){
					pop.dismiss();
				}
				Intent intent = new Intent(ctx, DoubleCamActivity.class);
				intent.putExtra("from", "story");
				// Started with request code 0, which onActivityResult does not handle, so the
				// camera result is not read here.
				startActivityForResult( intent, 0 );
			}
		});
	}
	
	
	/**
	 * 初始化
	 */
	private void initView(){
		
		// "from" picks the source, "curuser" says whether to show the signed-in user, and "user"
		// is the id looked up in the cache otherwise.
		mFrom = getIntent().getStringExtra("from");
		mFromCuruser = getIntent().getBooleanExtra("curuser", false);
		mFromUserid = getIntent().getStringExtra("user");

		ImageView imgMenu = (ImageView)findViewById(R.id.img_menu);
		imgMenu.setImageResource(R.drawable.chat_common_base_header_back_btn);

		//从个人信息进入
		if( "profile".equalsIgnoreCase(mFrom)){
			View radioGroup = findViewById(R.id.radio_group);
			radioGroup.setVisibility(View.GONE);
			
			if( mFromCuruser ){
				mFromUser = AVUser.getCurrentUser();
			}
			else{
				mFromUser = CacheService.lookupUser( mFromUserid );
			}
			
			ImageView avatarView = (ImageView) findViewById(R.id.img_user_avatar);
			String avatarUrl = User.getAvatarUrl(mFromUser);
			UserService.displayAvatar(avatarUrl, avatarView);
			
			TextView userTv =(TextView)findViewById( R.id.tv_user_name );
			userTv.setText( mFromUser.getUsername() );

			ImageView genderView = (ImageView) findViewById(R.id.iv_gender);
			
			// An isAdmin value of 1 shows the team logo in place of the gender icon.
			int isAdmin = mFromUser.getInt("isAdmin");
			
			if( 1 == isAdmin ){
				genderView.setImageResource(R.drawable.home_teamlogo);
			}
			else{
				if(User.getGender(mFromUser) == User.Gender.Male) {
					genderView.setImageResource(R.drawable.home_male);
				} else {
					genderView.setImageResource(R.drawable.home_female);
				}
			}
			View userLayout = findViewById( R.id.layout_user );
			userLayout.setVisibility(View.VISIBLE);
		}
		else if( "favorite".equalsIgnoreCase(mFrom)){
			View radioGroup = findViewById(R.id.radio_group);
			radioGroup.setVisibility(View.GONE);
			
			if( mFromCuruser ){
				mFromUser = AVUser.getCurrentUser();
			}
			else{
				mFromUser = CacheService.lookupUser( mFromUserid );
			}
			
			ImageView avatarView = (ImageView) findViewById(R.id.img_user_avatar);
			String avatarUrl = User.getAvatarUrl(mFromUser);
			UserService.displayAvatar(avatarUrl, avatarView);
			
			TextView userTv =(TextView)findViewById( R.id.tv_user_name );
			userTv.setText( mFromUser.getUsername() );

			ImageView genderView = (ImageView) findViewById(R.id.iv_gender);
			
			int isAdmin = mFromUser.getInt("isAdmin");
			
			if( 1 == isAdmin ){
				genderView.setImageResource(R.drawable.home_teamlogo);
			}
			else{
				if(User.getGender(mFromUser) == User.Gender.Male) {
					genderView.setImageResource(R.drawable.home_male);
				} else {
					genderView.setImageResource(R.drawable.home_female);
				}
			}
			View userLayout = findViewById( R.id.layout_user );
			userLayout.setVisibility(View.VISIBLE);
		}
		else if( "moments".equalsIgnoreCase(mFrom)){
			// Hides the header and checks the "my" button; ContentTask runs no query for this
			// source, so the list stays empty.
			View userLayout = findViewById( R.id.layout_user );
			userLayout.setVisibility(View.GONE);
			
			RadioButton radio_my = (RadioButton)findViewById( R.id.radio_my);
			radio_my.setChecked(true);
		}
		
		// initListView starts the first refresh before progressbarLayout is found; this works
		// because onPostExecute, which hides the bar, runs on the main thread only after initView
		// returns.
		initListView();
		progressbarLayout = findViewById( R.id.layout_progressbar );
		progressbarLayout.setVisibility(View.VISIBLE);
		setRefreshTime();
	}
	
	/**
	 * 初始化动态列表
	 */
	private void initListView(){
		mAdapter = new StatusListAdapter(this);
		mListView = (XListView)findViewById( R.id.list_status );
		// Load-more stays off until hideProgressBar turns it on when the first load ends.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
        mListView.setAdapter(mAdapter);
        
        App.setStoryListAdapter(mAdapter);
        
        onRefresh();
	}
	
	
	/**
	 * 更新数据
	 * @param result
	 * @param type
	 */
	private void handleData( List<_Status> result, int type ){
		// Type 1 (refresh) replaces the adapter's contents; type 2 (load-more) appends, or shows a
		// no-more toast when the page is empty. A null result only stops both indicators.
		hideProgressBar();
		if( (result != null) ){
			if( type == 1 ){
				mAdapter.clear();
				mAdapter.setDatas( result );
				mAdapter.notifyDataSetChanged();
				mListView.stopRefresh();
			}
			else if( type == 2 ){
				mListView.stopLoadMore();
				if( (result != null) && ( result.size() >0 ) ){
					mAdapter.addItemLast( result );
					mAdapter.notifyDataSetChanged();
				}
				else{
					ToastUtil
							.makeText(
									this,
									getString(R.string.chat_base_list_view_noMore),
									Toast.LENGTH_SHORT).show();
				}
			}
		}
		else{
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}
	}
	
	
	/**
	 * 下拉刷新
	 */
	public void onRefresh() 
	{
		setRefreshTime();
		// Resetting the offset makes the next query start from the first status.
		skip = 0;
		addItemToContainer(currentPage, 1);
    }

	/**
	 * 上载更多
	 */
	public void onLoadMore() 
	{
		// The offset is the number of rows already shown: after two pages of 15, the next query
		// skips 30.
		skip = mAdapter.getCount();
		currentPage++;
		addItemToContainer(currentPage, 2);
	}
	
	private void addItemToContainer(int pageindex, int type) {
		// Only one load runs at a time. A refresh or load-more that arrives while a task is
		// running is dropped, although skip and currentPage have already been changed; its
		// indicator stops.
		if( (mNetTask == null) || (AsyncTask.Status.RUNNING != mNetTask.getStatus()) ) {
			mNetTask = new ContentTask(this, type);
			mNetTask.execute();
		}
		else if( type == 1 ){
			mListView.stopRefresh();
		}
		else{
			mListView.stopLoadMore();
		}
	}
	
	/**
	 * 设置下拉刷新时间
	 */
	private void setRefreshTime()
	{
		// Month-day plus a 24-hour time to the second, shown as the list's last-refresh label.
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		mListView.setRefreshTime(formatter.format(curDate));
	}
	
	private class ContentTask extends AsyncTask<String, Integer, List<_Status> > 
	{
        /**
         * 1 marks a refresh and 2 a load-more, as handleData expects.
         */
        private int mType = 1;
        
        public ContentTask(Context context, int type) {
        	mType = type;
        }

        @Override
        protected List<_Status> doInBackground(String... params) {
			List<_Status> list = null;
			// Only "profile" and "favorite" run a query. For any other source, including "moments"
			// or a missing extra, the result is null and handleData hides the progress bar and
			// ends the refresh or load-more.
			if( "profile".equalsIgnoreCase( mFrom ) ){
				list = StatusService.getGlobalStatus(skip, ONE_PAGE_SIZE, mFromUser);
			}
			else if( "favorite".equalsIgnoreCase( mFrom ) ){
				list = StatusService.getFavoriteStatusDatas(skip, ONE_PAGE_SIZE);
			}			
            return list;
        }

        @Override
        protected void onPostExecute(List<_Status> result) {
            if (!isCancelled()) {
            	handleData(result, mType);
            }
        }
    }
	
	/**
	 * 隐藏progressbar
	 */
	private void hideProgressBar()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				// Enables load-more once any load ends, whether or not it returned data.
				mListView.setPullLoadEnable(true);
				progressbarLayout.setVisibility(View.GONE);
			}
		});
	}
	
	
	/**
	 * 显示我的Story
	 * @param v
	 */
	public void onClickMyStory( View v ){
		// The list is cleared at once, before the query returns, so old rows vanish while the
		// progress bar shows.
		progressbarLayout.setVisibility(View.VISIBLE);
		mAdapter.clear();
		onRefresh();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results with request code 9162 are handled; a null intent shows a failure
		// toast and stops.
		if( resultCode == RESULT_OK ){
			switch (requestCode) {
			case 9162: {
				if (data == null) {
					ToastUtil.makeText(this, "选择照片失败！",
							Toast.LENGTH_LONG).show();
					return;
				}
				// 获得选择照片的路径
				Uri uri = data.getData();
				// The content Uri is turned into a file path, the image is compressed into a fresh
				// output path, and on completion EditPhotoActivity opens on that file in mode 1.
				final String localSelectPath = ProviderPathUtils
						.getPath(ctx, uri);
				final String outputPath = FileUtil.getOutputPath(ctx);
				
				PhotoUtils.compressImage(ctx, localSelectPath, outputPath,
						new PhotoUtils.ICompressListener() {
							@Override
							public void onComplete( Point out ) {
								Intent intent = new Intent(ctx, EditPhotoActivity.class);
								intent.putExtra("from", "story");
								intent.putExtra("mode", 1);
								intent.putExtra("imgFile", outputPath);
								startActivityForResult( intent, 0 );
							}
						});
			}
				break;
			}
		}
	}
	
	// Touch point of the last ACTION_DOWN, compared on ACTION_UP to detect a swipe.
	private float mStartX = 0;
	private float mStartY = 0;
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStartX = event.getX();
            mStartY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float deltaX = event.getX() - mStartX;
            float deltaY = event.getY() - mStartY;
            // A rightward drag wider than a third of the screen, with downward drift under a tenth
            // of its height, closes the screen; on 1080 by 1920 that is over 360 across and under
            // 192 down. deltaY is signed, so upward drift never blocks it.
            if (deltaX > ( ScreenUtils.getScreenWidth(ctx)/3)  && deltaY < (ScreenUtils.getScreenHeight(ctx)/10) ) {
                finish();
            }
        }
		// The event is always passed on, so the list and buttons still receive the swipe's
		// touches.
		return super.dispatchTouchEvent(event);
	}
}
