/*
 * Shows the current user's header (avatar, name, gender or admin badge) above a paged
 * pull-to-refresh list of stories read from StatusService. Refresh and load-more both go through
 * addItemToContainer, which starts a ContentTask that reads ONE_PAGE_SIZE rows from the offset in
 * skip; handleData then replaces or appends adapter rows. Only one ContentTask runs at a time, and
 * the adapter is also published through App.setStoryListAdapter.
 */
package com.android.dblside.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.adapter.MyStatusListAdapter;
import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.entity.avobject.User;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.service.StatusService;
import com.avoscloud.chat.service.UserService;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 我的故事
 */
@SuppressLint({"InflateParams", "InlinedApi"})
public class MyStoryActivity extends BaseActivity implements XListView.IXListViewListener{

	// Set in initView and not cleared in onDestroy, so it keeps pointing at the most recently
	// created instance.
	public static MyStoryActivity instance = null;//本实例对象
	
	private MyStatusListAdapter mAdapter = null;//内容列表适配类
	private XListView mListView = null;// 内容列表
	
	public static final int REFRESH_LIST_MSG = 1001;//更新主界面内容列表
	private static final int ONE_PAGE_SIZE = 15;//每页最大行数
	
	private int currentPage = 0;
	// Offset passed to StatusService: 0 for a refresh, the adapter's row count for load-more;
	// after one full page of 15 rows the next read starts at row 15.
	private int skip = 0;
	
	protected HeaderLayout headerLayout = null;// 头部
	private View progressbarLayout = null;// 进度条模块
	
	// Kept so onDestroy can cancel it and addItemToContainer can refuse a second request while it
	// runs.
	private ContentTask mNetTask = null;//获取数据的异步线程

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);//不需要标题模块
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystory);
		//初始化界面
		initView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
       // Cancelling makes onPostExecute skip handleData, so no view is updated after destroy.
       if(mNetTask != null){
    	   //移除异步任务
    	   mNetTask.cancel(true);
       }
	}
	
	@Override
	protected void onResume() {
		//设置内容列表适配类
		App.setStoryListAdapter(mAdapter);
		// The adapter is published again on every resume, not only once in initListView.
		super.onResume();
	}
	
	/**
	 * 返回事件
	 * */
	public void onClickBack(View v){
		finish();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		instance = this;
		//进度条模块
		progressbarLayout = findViewById(R.id.layout_progressbar);
		progressbarLayout.setVisibility(View.VISIBLE);
		
		//设置界面
		View ig_settings = findViewById(R.id.ig_settings);
		ig_settings.setVisibility(View.VISIBLE);
		
		//头像
		ImageView avatarView = (ImageView)findViewById(R.id.img_user_avatar);
		UserService.displayAvatar(User.getAvatarUrl(AVUser.getCurrentUser()), avatarView);
		
		//用户名
		TextView userTv = (TextView)findViewById(R.id.tv_user_name);
		userTv.setText(AVUser.getCurrentUser().getUsername());
		
		//用户性别
		ImageView genderView = (ImageView)findViewById(R.id.iv_gender);
		// An isAdmin value of 1 shows the team logo in place of the gender icon.
		if(1 == AVUser.getCurrentUser().getInt("isAdmin")){
			genderView.setImageResource(R.drawable.home_teamlogo);
		}else if (User.getGender(AVUser.getCurrentUser()) == User.Gender.Male) {
			genderView.setImageResource(R.drawable.home_male);
		} else {
			genderView.setImageResource(R.drawable.home_female);
		}
		
		//初始化listview
	    initListView();
	    //设置刷新时间
	    setRefreshTime();
	}
	
	/**
	 * 初始化listview
	 */
	private void initListView(){
		//设置内容适配类
		mAdapter = new MyStatusListAdapter(this);
		//列表控件
		mListView = (XListView) findViewById(R.id.list_status);
		// Load-more stays off until the first response arrives; hideProgressBar switches it on.
		mListView.setPullLoadEnable(false);
		//设置加载事件 显示下拉刷新图标 显示刷新时间 显示上拉加载图标
		mListView.setXListViewListener(this);
		//设置适配类
		mListView.setAdapter(mAdapter);
		//设置列表适配
		App.setStoryListAdapter(mAdapter);
		//首次加载列表数据
		onRefresh();
	}
	
	// A null result means the read failed: both animations stop and the rows stay as they were.
	// Type 1 replaces all rows with the result; type 2 appends it, and an empty page shows the
	// no-more toast instead.
	private void handleData(List<_Status> result,int type){
	    //隐藏进度条
	    hideProgressBar(); 
	    
	    if(result == null){
	    	Utils.toast(ctx, "获取故事列表失败");
	    	mListView.stopRefresh();
	    	mListView.stopLoadMore();
	    	return;
	    }
	    //刷新类型
        if(type == 1){
        	//清空列表内容
        	mAdapter.clear();
        	//添加列表内容
        	mAdapter.setDatas(result);
        	//通知数据改变 进行UI更新
        	mAdapter.notifyDataSetChanged();
        	//停止动画
        	mListView.stopRefresh();
        }else if(type == 2){
        	//停止动画
        	mListView.stopLoadMore();
        	if (result != null && result.size() > 0) {
				//添加列表内容
				mAdapter.addItemLast(result);
				//通知数据改变 进行UI更新
				mAdapter.notifyDataSetChanged();
			} else {
				ToastUtil.makeText(ctx, getString(R.string.chat_base_list_view_noMore), Toast.LENGTH_SHORT).show();
			}
        }
	}
	
	/**
	 * 下拉刷新事件
	 */
	@Override
	public void onRefresh() {
		//设置下拉后刷新时间
		setRefreshTime();
		// A refresh always restarts from offset 0.
		skip = 0;
		addItemToContainer(currentPage, 1);
	}
	
	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoadMore() {
		// The next page starts after the rows already shown.
		skip = mAdapter.getCount();
		addItemToContainer(++currentPage, 2);
	}
	
	/**
	 * 从服务器读取故事列表
	 */
	private class ContentTask extends AsyncTask<String, Integer, List<_Status>> {
		
		private int mType = 1;//1为下拉刷新 2为上拉加载更多
		
		public ContentTask(Context context, int type) {
			mType = type;
		}
		
		@Override
		protected List<_Status> doInBackground(String... params) {
			// skip is read when the background work runs, not when the task is created.
			return StatusService.getGlobalStatus(skip, ONE_PAGE_SIZE, AVUser.getCurrentUser());
		}
		
		@Override
		protected void onPostExecute(List<_Status> result) {
			if (!isCancelled()) {
				handleData(result, mType);
			}
		}
	}
	
	/**
	 * 添加列表内容
	 * @type :1为下拉刷新 2为上拉加载更多
	 */
	private void addItemToContainer(int pageindex, int type) {
		// A request arriving while a task still runs is dropped, and its pull animation is stopped
		// so the list does not stay in the loading state.
		if (mNetTask != null
				&& AsyncTask.Status.RUNNING == mNetTask.getStatus()) {
			//丢弃本次请求，并停止其动画
			if (type == 1) {
				mListView.stopRefresh();
			} else {
				mListView.stopLoadMore();
			}
			return;
		}
		mNetTask = new ContentTask(this, type);
		mNetTask.execute();
	}
	
	/**
	 * 设置当前刷新的时间
	 * */
	private void setRefreshTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		mListView.setRefreshTime(formatter.format(curDate));
	}
	
	/**
	 * 隐藏菊花并显示listview
	 * */
	private void hideProgressBar() {
		// Runs on the UI thread; because load-more is enabled here, paging becomes possible only
		// after the first response, even a failed one.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mListView.setPullLoadEnable(true);
				progressbarLayout.setVisibility(View.GONE);
			}
		});
	}
	
	public void onClickSettings(View v) {
		//跳转到设置界面
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

}
