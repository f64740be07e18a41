/*
 * Shows one story image full screen, loaded from the "url" extra through ImageLoader, with a
 * percentage shown until the load ends. dispatchTouchEvent watches each gesture. A mostly
 * horizontal swipe replaces this screen with the neighbouring story, read from the list adapter
 * that App holds. A plain tap on the main view closes the screen. The touch flag, reset on each
 * press and set by a swipe, is how the tap handler tells the two apart.
 */
package com.android.dblside.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dblside.App;
import com.android.dblside.R;
import com.android.dblside.utils.ScreenUtils;
import com.avos.avoscloud.AVObject;
import com.avoscloud.chat.entity.avobject._Status;
import com.avoscloud.chat.util.StatusUtils;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.adapter.BaseListAdapter;
import com.avoscloud.leanchatlib.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.List;

/**
 * 故事图片浏览页，左右滑动切换故事。
 *
 */
public class StoryBrowserActivity extends BaseActivity {
  /**
   * Intent extra key for the image address; changeStory writes it for the next screen and onCreate
   * reads it back.
   */
  private static final String URL = "url";

  private ImageView imageView;
  /**
   * Where the current gesture began, recorded on ACTION_DOWN and compared against the ACTION_UP
   * position.
   */
  private float mStartX =  0;  
  private float mStartY =  0; 
  private boolean touch = false;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.image_brower_layout);
    final TextView loadPercentagesText = (TextView) findViewById(R.id.loadPercentagesText);
    loadPercentagesText.setVisibility(View.VISIBLE);
    
    String imageUrl = getIntent().getStringExtra(URL);
    
    imageView = (ImageView) findViewById(R.id.imageView);
    ImageLoader.getInstance().displayImage(imageUrl, imageView, StatusUtils.normalImageOptions, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    	loadPercentagesText.setVisibility(View.GONE);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        loadPercentagesText.setVisibility(View.GONE);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
      }
    }, new ImageLoadingProgressListener() {
      @Override
      public void onProgressUpdate(String imageUri, View view, int current, int total) {
        // A total of zero or less means the size is unknown, so the text is left as it is and no
        // division by zero happens. Otherwise the percentage is integer arithmetic, e.g. 512 of
        // 2048 bytes shows "25%".
        if (total > 0) {
          if (current == total) {
        	loadPercentagesText.setVisibility(View.GONE);
          }
          else {
        	loadPercentagesText.setText(current * 100 / total + "%");
          }
        }
      }
    });
  }
  
  //程序的主界面可点击的地方
  public void onClickMainUI(View v) {
	  // The click arrives after dispatchTouchEvent has already handled the same ACTION_UP and set
	  // touch, so a swipe that hit the first or last story shows its toast without also closing
	  // the page.
	  if(!touch) {
			finish();
	  }
  }
  
	@Override
	//触屏事件捕获  
	public boolean dispatchTouchEvent(MotionEvent event) {  
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {  
	        mStartX = event.getX();  
	        mStartY = event.getY();  
	        touch = false;
	    } else if (event.getAction() == MotionEvent.ACTION_UP) {  
	        float diffX = event.getX() - mStartX;  
	        float diffY = Math.abs(event.getY() - mStartY);  
	        // A gesture counts as a swipe only if it moved less than a tenth of the screen height
	        // vertically and more than a quarter of the width sideways; on 1080x1920 that is under
	        // 192 px and over 270 px. A rightward move (positive diffX) goes to the previous
	        // story, a leftward one to the next.
	        if (diffY < ScreenUtils.getScreenHeight(ctx)/10 && Math.abs(diffX) > ScreenUtils.getScreenWidth(ctx)/4) {
	        	 touch = true;
	        	 if (0 < diffX){
        			 changeStory(0);
	        	 }else {  
	        		 changeStory(1);
				}
	        }
	    }  
	    // The event is always passed on, so the click listener still fires after a swipe and
	    // checks touch.
	    return super.dispatchTouchEvent(event);  
	}
	
	/**
	 * type 0 steps back one position and any other value steps forward.
	 */
	private void changeStory(int type) {
		  BaseListAdapter<_Status> adapter = App.getStoryListAdapter();
		  if(adapter != null) {
			  String tag = getIntent().getStringExtra("tag");
			  // When the "tag" extra equals "StatusReminderActivity" (case ignored), a swipe
			  // changes nothing.
			  if(!"StatusReminderActivity".equalsIgnoreCase(tag)) {
				// A missing "position" extra counts as 0. Example: at position 0 a right swipe
				// gives -1 and shows the first-story toast; with 10 stories, a left swipe at
				// position 9 gives 10, which is not below getCount(), so the last-story toast
				// shows.
				int position =  getIntent().getIntExtra("position", 0);
				if(type == 0) {
					position--;
				} else {
					position++;
				}
				if(position < 0) {
					Utils.toast(this, "当前是第一个故事");
				} else if(position >= adapter.getCount()) {
					Utils.toast(this, "当前是最后一个故事");
				} else {
					List<_Status> statuses = adapter.getDatas();
					if(statuses != null) {
						AVObject status = statuses.get(position);
						if(status != null) {
						   	// The new screen gets only the position and the image, not the tag.
						   	// This screen finishes right after starting it, so swipes replace the
						   	// page instead of stacking screens, and the slide animation follows
						   	// the swipe direction.
						   	final Intent intent = new Intent(ctx, StoryBrowserActivity.class);
						   	intent.putExtra("position", position); 
						   	intent.putExtra(URL, status.getString("image"));
						   	startActivity(intent);
						   	if(type == 0) {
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
}
