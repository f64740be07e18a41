/*
 * Shows one image full screen, loaded from a local path or else a URL. The static go methods put
 * the path, URL and message fields into the intent and keep the destroy listener in a static field
 * for the new instance. For an incoming message with text, onCreate reads a duration from that
 * text and, once the image has loaded, counts it down once a second. finish stops the countdown
 * and, if the image was shown in that mode, deletes the message and tells the listener.
 */
package com.avoscloud.leanchatlib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avoscloud.leanchatlib.R;
import com.avoscloud.leanchatlib.db.MsgsTable;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Map;

public class ImageBrowserActivity extends BaseActivity {

  private ImageView imageView;
  private TextView timerText;
  private View timeLayout;
  private String msgId = "";
  private String msgText = "";
  private boolean isComMsg = false;
  private int duration = 0 ; //photo 保存的时间
  private boolean isDestroyMode = false;
  /**
   * Static, so the next instance can reach it; each call to go overwrites it, also with null.
   */
  private static ChatActivity.DestroyListener mDestroyListener = null;
  private final static String PATH = "path", URL = "url";
  private static final String MSG_ID = "msgId";
  private static final String MSG_TEXT = "msgText";
  private static final String ISCOMMSG = "isComMsg";


  public static void go(
          final Context context,
          String path,
          String url) {
    // With empty text and isComMsg false, onCreate never takes the countdown path.
    go(context, path, url, "", "", false, null);
  } //go

  public static void go(
      final Context context,
      String path,
      String url,
      String msgId,
      String msgText,
      final boolean isComMsg,
      ChatActivity.DestroyListener destroyListener) {

    mDestroyListener = destroyListener;

    Intent intent = new Intent(context, ImageBrowserActivity.class);
    intent.putExtra(MSG_ID, msgId);
    intent.putExtra(PATH, path);
    intent.putExtra(URL, url);
    intent.putExtra(MSG_TEXT, msgText);
    intent.putExtra(ISCOMMSG, isComMsg);
    context.startActivity(intent);
  } //go

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chat_image_brower_layout);

    imageView = (ImageView) findViewById(R.id.imageView);
    timerText = (TextView)findViewById(R.id.timerText);
    timeLayout = findViewById(R.id.layout_time);

    Intent intent = getIntent();
    String path = intent.getStringExtra(PATH);
    String url = intent.getStringExtra(URL);
    msgText = intent.getStringExtra(MSG_TEXT);
    isComMsg = intent.getBooleanExtra(ISCOMMSG, false);

    // Only an incoming message with non-empty text starts the countdown.
    if(isComMsg && ((null != msgText) && (!msgText.isEmpty()))) {
      msgId = intent.getStringExtra(MSG_ID);

      final Map<String, String> textAtts = Utils.parseMsgText(msgText);
      // Throws NumberFormatException if "destroy_dur" is missing or not a number.
      duration = Integer.parseInt(textAtts.get("destroy_dur"));

      PhotoUtils.displayImageCacheElseNetwork(path, url, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
          // Set only on a successful load, so a failed or cancelled load, or closing before the
          // image loads, never deletes the message.
          isDestroyMode = true;
          imageView.setImageBitmap(bitmap);
          timeLayout.setVisibility(View.VISIBLE);
          timerText.setText(textAtts.get("destroy_dur"));
          timerHandler.postDelayed(timerRunnable, 1000);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
      });
    } else  {
      PhotoUtils.displayImageCacheElseNetwork(imageView, path, url);
    } //if isComMsg
  } //onCreate

  /**
   * Any tap closes the viewer; in destroy mode that also deletes the message before the countdown
   * ends.
   */
  public void onClickMainUI(View v) {
    finish();
  }


  /**
   * Created while the activity is being built on the main thread, so ticks run there and may touch
   * views.
   */
  Handler timerHandler = new Handler();
  Runnable timerRunnable = new Runnable() {
    @Override
    public void run() {
      duration--;
      // With duration 3 the text shows 3, then 2, 1 and 0 a second apart; the next tick makes it
      // -1 and finishes, so "0" stays up for a full second.
      if ( -1 >= duration ) { //-1 is used to display longer the "0"
        finish();
      } else {
        if ( null != timerText ) {
          timerText.setText (Integer.toString(duration));
        }
        timerHandler.postDelayed(this, 1000);
      } //if (duration)
    } //run()
  }; //timerRunnable

  @Override
  public void finish() {
    // Drops a pending tick so it cannot call finish again after this one.
    timerHandler.removeCallbacks(timerRunnable);

    if ( isDestroyMode) {
      // Runs on every finish in destroy mode, whether by tap, back or the timer.
      MsgsTable.getCurrentUserInstance().deleteMsg(msgId);
      if(null != mDestroyListener) {
        mDestroyListener.onDone("deleted");
      }
    } //if(isDestroyMode)

    super.finish();
  } //finish

  @Override
  protected void onDestroy() {
    // Destroyed without finish (e.g. on rotation): no tick may reach this dead instance.
    timerHandler.removeCallbacks(timerRunnable);
    super.onDestroy();
  }

}
