/*
 * Shows one status in a StatusDetailFragment under a header. The header's right button opens a
 * full-screen menu for downloading or sharing the status image. Both menu actions fetch the image
 * from the fragment's URL in a background NetAsyncTask, then either save it to the photo album or
 * pass the local path to SendtoFriendActivity. dispatchTouchEvent records where each touch starts;
 * on a mostly horizontal swipe it calls changeStory, which uses the "position" extra and the
 * app-wide story list adapter to open the neighbouring status and finish this one. Results from
 * the gallery are forwarded to EditPhotoActivity.
 */
package com.android.dblside.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.fragment.StatusDetailFragment;
import com.android.dblside.utils.ImageUtil;
import com.android.dblside.utils.ScreenUtils;
import com.avos.avoscloud.AVObject;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.utils.ErrCodeUtils;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.ProviderPathUtils;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

import java.util.List;

public class StatusDetailActivity extends BaseActivity {

	private static final int GALLERY_REQUEST = 5;
	private static final int GALLERY_KITKAT_REQUEST = 6;
	private HeaderLayout headerLayout;
	private StatusDetailFragment mFragment = null;
	private float mStartX = 0;
	private float mStartY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title window feature must be requested before any content view is set, so it
		// comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statusdetail);		
		
		initHeader();
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		// On a new instance the field is still null, so the fragment is added to
		// fragment_container and shown in the same transaction.
		if (mFragment == null) {
			mFragment = new StatusDetailFragment();	
			transaction.add(R.id.fragment_container, mFragment);
		} 
		
		transaction.show(mFragment);
		transaction.commit();
		
	}

	private void initHeader() {
		headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
		headerLayout.showTitle(R.string.status_detail_title);
		headerLayout.showLeftBackButton();
		headerLayout.showRightImageButton(R.drawable.chat_btn_cbb, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickAdd(v);
					}
				});
	}
	
	public void onClickAdd(View v) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.menu_story_detail, null);
		// The popup fills the window and is focusable. The background drawable is a translucent
		// black (alpha 0xa0) that dims the screen behind the menu.
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new ColorDrawable(0xa0000000));
		pop.setFocusable(true);
		pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	

		// Tapping anywhere on the menu's root layout closes it, which acts as cancel.
		RelativeLayout layout_main = (RelativeLayout) view.findViewById(R.id.layout_main);
		layout_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
			}
		});		
		
		LinearLayout btn_download = (LinearLayout) view.findViewById(R.id.btn_download);
		btn_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}	
				
				// doInBack runs off the UI thread and reads the URL from the fragment. onPost then
				// shows a toast for an exception or for a null path, and saves the file otherwise.
				// imgFile starts as "", so it is null only when getBitmapFromWeb returns null.
				new NetAsyncTask(ctx, "正在下载图片...") {
					private String imgFile = "";

					@Override
					protected void doInBack(String taskid) throws Exception {
						String url = mFragment.getImageUrl();
						imgFile = ImageUtil.getBitmapFromWeb(ctx, url);
					}

					@Override
					protected void onPost(String taskid, Exception e) {
						if (e != null) {
							Utils.toast(ctx, ErrCodeUtils.getMessage(e));
						} else if (imgFile == null) {
							Utils.toast(ctx, "下载图片失败");
						} else {
							// call image utility to save image to the phone
							// photo sub album
							ImageUtil.savePhotoAlbum(ctx, imgFile);				
						}
					}
				}.execute();
			}
		});
		
  		LinearLayout btn_share = (LinearLayout) view.findViewById(R.id.btn_share);
  		btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
				// Same download as the download button; only the success branch differs, opening
				// the send screen instead of saving.
				new NetAsyncTask(ctx, "正在下载图片...") {
					private String imgFile = "";

					@Override
					protected void doInBack(String taskid) throws Exception {
						String url = mFragment.getImageUrl();
						imgFile = ImageUtil.getBitmapFromWeb(ctx, url);
					}

					@Override
					protected void onPost(String taskid, Exception e) {
						if (e != null) {
							Utils.toast(ctx, ErrCodeUtils.getMessage(e));
						} else if (imgFile == null) {
							Utils.toast(ctx, "下载图片失败");
						} else {
							// call share activity
							Intent intent = new Intent(StatusDetailActivity.this, SendtoFriendActivity.class );
							// imgFile is the local path returned by getBitmapFromWeb; it is null
							// when the download failed.
							intent.putExtra("path", imgFile);
							intent.putExtra("duration", 0);
							startActivity(intent);
						}
					}
				}.execute();
				
			}
		});
	}	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// On back-key release the activity finishes only when the fragment's onBackKeyCode returns
		// true. This method reports false for every key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mFragment.onBackKeyCode()) {
				finish();
			}
			break;
		}
		return false;
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both gallery request codes share this path. The resolved file path goes to
		// EditPhotoActivity with from="story" and mode 1, and this activity then finishes.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case GALLERY_KITKAT_REQUEST:
			case GALLERY_REQUEST:

				if (data == null) {
					ToastUtil.makeText(StatusDetailActivity.this, "选择照片失败！",
							Toast.LENGTH_LONG).show();
					return;
				}
				Uri mUri = null;

				if (requestCode == GALLERY_REQUEST) {
					mUri = data.getData();
				} else {
					mUri = data.getData();
					// Only the read and write grant bits from the returned intent are kept, and
					// that access is made persistent on the URI.
					final int takeFlags = data.getFlags()
							& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					// 权限持久化
					getContentResolver().takePersistableUriPermission(mUri,
							takeFlags);
				}

				Intent intent = new Intent(ctx, EditPhotoActivity.class);
				intent.putExtra("from", "story");
				intent.putExtra("mode", 1); // mode for story
				intent.putExtra("imgFile", ProviderPathUtils.getPath(ctx, mUri));
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * On touch-down the start point is stored and the fragment's touch flag is cleared. On
	 * touch-up a swipe counts when the horizontal distance is over a quarter of the screen width
	 * and the vertical drift is under a tenth of the screen height. Example on a 1080×1920 screen:
	 * down at x=900 and up at x=500 with 100 px of drift gives dx=-400 (beyond -270) and 100<192,
	 * so changeStory(1) runs. The event is always passed to super, so child views still receive
	 * it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
	    if(ev.getAction() == MotionEvent.ACTION_DOWN) {
	    	mStartX = ev.getX();
	    	mStartY = ev.getY();
	    	mFragment.touch = false;
	     } else if (ev.getAction() == MotionEvent.ACTION_UP) {
	        float vertical;
	        float horizontal;
	        float endx = ev.getX();
	        float endy = ev.getY();
	        horizontal = endx - mStartX;
	        if (horizontal > ScreenUtils.getScreenWidth(ctx) / 4 || horizontal < -ScreenUtils.getScreenWidth(ctx) / 4) {
	        	vertical = Math.abs(endy - mStartY);
	        	if (vertical < ScreenUtils.getScreenHeight(ctx) / 10) {
	        		mFragment.touch = true;
	        		if (0 < horizontal ){
	        			// toRight 
	        			changeStory(0);
	        		} else {
	        			//toLeft
	        			changeStory(1);
	        		}
	        	}
	        }
	     }
	    return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * direction == 0 means the previous story; any other value means the next. Nothing happens
	 * while the fragment reports comments shown at the touch start point.
	 */
	private void changeStory(int direction){
		
		// The empty branch ignores the swipe when comments are shown at the point where the touch
		// started.
		if(mFragment != null && mFragment.isCommentShown(mStartX, mStartY)) {
    	} else {
			BaseListAdapter<_Status> mAdapter = App.getStoryListAdapter();
			if (mAdapter != null) {
				
				Intent intent = getIntent();
				// Statuses opened from the reminder list carry this tag. Their position indexes
				// the reminder list, not the story list, so swiping does nothing.
				String tag = intent.getStringExtra("tag");
				if ("StatusReminderActivity".equalsIgnoreCase(tag)) {
					return;
				}
				
				// The position defaults to 0. Example: from position 3, direction 0 opens 2 and
				// direction 1 opens 4. Moving past either end shows a toast and stays put.
				int pos = intent.getIntExtra("position", 0);

				if (direction == 0) {
				    pos--;
				} else {
					pos++;
				}
				
				if (pos < 0) {
					Utils.toast(this, "当前是第一个故事");
					return;
				}

				if (pos >= mAdapter.getCount()) {
					Utils.toast(this, "当前是最后一个故事");
					return;
				}

				
			    List<_Status> datas = mAdapter.getDatas();
			    if (datas != null) {
			    	AVObject avo = datas.get(pos);
			    	if (avo != null) {
			    		String statusid = avo.getObjectId();
				    	// The new instance gets the same tag, the new position and the object id,
				    	// so later swipes continue from there. The slide animation matches the
				    	// direction, and finishing this instance keeps the back stack from
				    	// growing.
				    	Intent i = new Intent(this, StatusDetailActivity.class);
				    	i.putExtra("tag", tag);
				    	i.putExtra("position", pos);
				    	i.putExtra("statusid", statusid);
				    	
				    	startActivity(i);
				    	if (direction == 0) {
				    	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				    	} else {
				    		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				    	}
				    	finish();		
			    	}							    	
			    }		
			}
			 				
    	}
	}
}
