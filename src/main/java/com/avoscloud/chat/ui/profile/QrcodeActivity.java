/*
 * Shows a 150 by 150 QR code of the text "rapidchat|" followed by the current user's object id.
 * The bitmap is built in a NetAsyncTask that shows a progress message, and it is set on the image
 * view only if the activity is still open.
 */
package com.avoscloud.chat.ui.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.avos.avoscloud.AVUser;
import com.avoscloud.chat.R;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.utils.NetAsyncTask;
import com.avoscloud.leanchatlib.utils.Utils;
import com.avoscloud.leanchatlib.view.HeaderLayout;

public class QrcodeActivity extends BaseActivity {
  private ImageView qrcodeView;
  public static final String USER_ID = "userId";
  private Bitmap qrcodeBmp;

  /**
   * Read once when the activity object is created, so the code encodes the user who was current at
   * that moment.
   */
  private AVUser curUser = AVUser.getCurrentUser();
  private HeaderLayout headerLayout = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.qrcode_activity);
    initHeader();
    findView();
  }

  private void initHeader() {
    headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
    headerLayout.showTitle(getString(R.string.profile_qrcode));
    headerLayout.showLeftBackButton();
  }

  private void findView() {
    qrcodeView = (ImageView) findViewById(R.id.qrcode_view);
    new NetAsyncTask(ctx, "正在生成二维码...") {
      @Override
      protected void doInBack(String taskid) throws Exception {
        qrcodeBmp = Utils.createQRImage("rapidchat|" + curUser.getObjectId(), 150, 150);
      }

      @Override
      protected void onPost(String taskid, Exception e) {
        // Skips the image when the screen is already finishing, or when generation left the bitmap
        // null.
        if (!((Activity) ctx).isFinishing() && qrcodeBmp != null) {
          qrcodeView.setImageBitmap(qrcodeBmp);
        }
      }
    }.execute();
  }

}
