/*
 * Share sheet for one local image, whose path and self-destruct duration come from the launching
 * intent. It can return to the caller, forward to a friend-sending screen, save to the album, or
 * share to WeChat chat or timeline or to Weibo. WeChat shares first upload a compressed copy as an
 * AVFile and cache the returned URL in mServerFile, so later shares reuse it. Weibo replies arrive
 * through onNewIntent and end in onResponse. An OK result carrying a friends map sends the image
 * to each user id over a fetched conversation. A spinner covers pending work and is hidden on
 * pause, on back, and in the callbacks.
 */
package com.android.dblside.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.android.dblside.R;
import com.android.dblside.utils.BitmapCache;
import com.android.dblside.utils.ImageUtil;
import com.android.dblside.weibo.WeiboApi;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avoscloud.chat.util.SerializableMap;
import com.avoscloud.leanchatlib.activity.BaseActivity;
import com.avoscloud.leanchatlib.controller.ChatManager;
import com.avoscloud.leanchatlib.controller.MessageAgent;
import com.avoscloud.leanchatlib.utils.PathUtils;
import com.avoscloud.leanchatlib.utils.PhotoUtils;
import com.avoscloud.leanchatlib.utils.ToastUtil;
import com.avoscloud.leanchatlib.utils.Utils;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class ShareActivity extends BaseActivity implements IWeiboHandler.Response{
    private static final String WX_APP_ID="YOUR_WECHAT_APP_ID";
    /**
     * Local image path from the "imgFile" extra; every share path reads it.
     */
    private String mImgFile="";
    /**
     * Null until the first successful upload, then holds the remote URL so sendImage skips
     * uploading again.
     */
    private String mServerFile=null;
    private String mThumbnails="";
    /**
     * Taken from the "duration" extra, default 0; only a value above 0 makes friend sends use the
     * duration overload.
     */
    private int mDestroyDur=0;
    /**
     * Cleared on the first send-story click so that the result is set only once.
     */
    private boolean mUntreated=true;
    /**
     * Created lazily by whichever WeChat button is tapped first, then reused by both.
     */
    private IWXAPI wxApi=null;
    private Map<String,String> mFriends=null;
    /**
     * One instance is shared by every friend send started in onActivityResult.
     */
    protected MessageAgent.SendCallback defaultSendCallback=new DefaultSendCallback();
    private WeiboApi mWeiboApi=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initView();
    }

    private void initView(){
        mImgFile=getIntent().getStringExtra("imgFile");
        mDestroyDur=getIntent().getIntExtra("duration",0);
        mWeiboApi=new WeiboApi(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onClickMainLayout(View v){
        finish();
    }

    public void onClickBackLayout(View v){}

    /**
     * synchronized plus the flag make only the first click return RESULT_OK, with no data, and
     * finish; later clicks do nothing.
     */
    public synchronized void onClickSendStory(View v){
        if(mUntreated){
            mUntreated=false;
            setResult(RESULT_OK,null);
            finish();
        }
    }

    /**
     * Forwards the same path and duration; it is started with startActivity, so no result comes
     * back from it here.
     */
    public void onClickSendFriend(View v){
        Intent it=new Intent(this,SendtoFriendActivity.class);
        it.putExtra("path",mImgFile);
        it.putExtra("duration",mDestroyDur);
        startActivity(it);
    }

    public void onClickSaveLocal(View v){
        ImageUtil.savePhotoAlbum(ctx, mImgFile);
    }

    public void onClickWechatFriend(View v){
        if(wxApi==null){
            wxApi= WXAPIFactory.createWXAPI(this, WX_APP_ID);
            wxApi.registerApp(WX_APP_ID);
        }

        wechatShare(0);
    }

    public void onClickWechatCircle(View v){
        if(wxApi==null){
            wxApi= WXAPIFactory.createWXAPI(this, WX_APP_ID);
            wxApi.registerApp(WX_APP_ID);
        }
        wechatShare(1);
    }

    /**
     * flag 0 maps to WXSceneSession (chat); any other value maps to WXSceneTimeline. For example,
     * onClickWechatCircle passes 1 and gets the timeline.
     */
    private void wechatShare(final int flag){
        showSpinnerDialog();
        // If WeChat is missing, the spinner is hidden here. On the upload path it stays until
        // onPause, or until onError when the image cannot be compressed.
        if( !wxApi.isWXAppInstalled()){
            hideSpinnerDialog();
            ToastUtil.makeText(ShareActivity.this, R.string.wechat_toast_notinstall,Toast.LENGTH_LONG).show();
        }else{
           // The share carries a webpage link to the uploaded image URL, not the image bytes.
           sendImage(mImgFile,new UploadCallback() {
               @Override
               public void onError(Exception e) {
                   hideSpinnerDialog();
               }

               @Override
               public void onSuccess(String url) {
                   WXWebpageObject webpage = new WXWebpageObject();
                   webpage.webpageUrl = url;
                   WXMediaMessage msg = new WXMediaMessage(webpage);
                   msg.title = "闪乐";
                   msg.description = "来自闪乐的分享，快快下载体验";
                   // A 64x64 thumbnail of the local image is fetched through BitmapCache for the
                   // message preview.
                   Bitmap thumb = BitmapCache.getInstance().getBitmap(ShareActivity.this, mImgFile,64,64,true);
                   msg.setThumbImage(thumb);

                   SendMessageToWX.Req req = new SendMessageToWX.Req();
                   // The current time in milliseconds serves as the request's transaction id.
                   req.transaction = String.valueOf(System.currentTimeMillis());
                   req.message = msg;
                   req.scene = flag==0?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
                   wxApi.sendReq(req);
                   // The thumbnail bitmap is recycled only after sendReq has been handed the
                   // message.
                   thumb.recycle();
               }
           });
        }
    }

    public void onClickWeibo(View v){
        // The spinner shown here is hidden when the screen pauses or on back; the Weibo result
        // comes back through onNewIntent.
        showSpinnerDialog();
        mWeiboApi.sendMessage("来自闪乐的消息", mImgFile);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // WeiboApi parses the returned intent and reports to this activity as the
        // IWeiboHandler.Response.
        mWeiboApi.handleWeiboResponse(intent,this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Only OK, cancel and fail get a toast; any other code is ignored.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                ToastUtil.makeText(this,R.string.weibosdk_toast_share_success,Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                ToastUtil.makeText(this,R.string.weibosdk_toast_share_canceled,Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                ToastUtil.makeText(this,this.getString(R.string.weibosdk_toast_share_failed)
                                + "Error Message: " + baseResp.errMsg,Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Hiding on pause clears spinners left by the WeChat upload path or the Weibo send when
        // another app takes over.
        hideSpinnerDialog();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the WeiboApi created in initView.
        mWeiboApi.destory();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first dismisses a visible spinner; only a back press with no spinner
                // finishes the screen. Returning false leaves the event unconsumed.
                if (spinnerIsShow()) {
                    hideSpinnerDialog();
                } else {
                    finish();
                }
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch checks only resultCode, so any request returning RESULT_OK takes this path;
        // other codes do nothing.
        switch (resultCode) {
            case RESULT_OK:
                // The "friends" extra holds a SerializableMap whose values are used as user ids;
                // its keys are not read.
                SerializableMap serializableMap = (SerializableMap)data.getExtras().get("friends");
                mFriends = serializableMap.getMap();
                if(mFriends.isEmpty()){
                    ToastUtil.makeText(this,getString(R.string.share_toast_nosel_friend),Toast.LENGTH_LONG).show();
                }else{
                    for(Iterator<Map.Entry<String,String>> it=mFriends.entrySet().iterator();it.hasNext();){
                        Map.Entry<String,String> entry=it.next();
                        String userId=entry.getValue();
                        // One asynchronous conversation fetch starts per friend, so with three
                        // friends three sends run independently.
                        ChatManager.getInstance().fetchConversationWithUserId(
                                userId,
                                new AVIMConversationCreatedCallback() {
                                    @Override
                                    public void done(AVIMConversation avimConversation, AVException e) {
                                        // A send starts only when Utils.filterException accepts
                                        // the fetch result.
                                        if (Utils.filterException(ShareActivity.this, e)) {
                                            showSpinnerDialog(getString(R.string.share_toast_sending_picture));
                                            MessageAgent messageAgent = new MessageAgent(avimConversation);
                                            messageAgent.setSendCallback(defaultSendCallback);
                                            if(mDestroyDur>0){
                                                messageAgent.sendImage(mImgFile,true,mDestroyDur);
                                            }else{
                                                messageAgent.sendImage(mImgFile);
                                            }
                                        }
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    /**
     * Either returns the cached URL at once, or compresses the image to a new file, uploads it,
     * and reports the URL asynchronously.
     */
    private void sendImage(String imagePath,final ShareActivity.UploadCallback callback){
        try {
            if(mServerFile!=null){
                callback.onSuccess(mServerFile);
            }else{
                // The compressed copy goes to a new uuid-named chat file path; compressImage
                // returns the output size used later for the thumbnail.
                String newPath = PathUtils.getChatFilePath(Utils.uuid());
                final Point output = PhotoUtils.compressImage(imagePath, newPath);
                // The upload is named with a fresh uuid plus ".jpg", independent of the local file
                // name.
                final AVFile file = AVFile.withAbsoluteLocalPath(Utils.uuid()+".jpg",newPath);
                file.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // On a failed upload only a toast is shown; callback is not invoked.
                        if (e != null) {
                            ToastUtil.makeText(ShareActivity.this, getString(R.string.share_toast_upload_fail),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The thumbnail size is derived from the compressed dimensions and
                            // used to build the thumbnail URL stored in mThumbnails.
                            Point thumbnails=PhotoUtils.getThumbnailsSize(output.x,output.y);
                            mThumbnails=file.getThumbnailUrl(true,thumbnails.x,thumbnails.y);
                            mServerFile=file.getUrl();
                            callback.onSuccess(mServerFile);
                        }
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer percentDone) {
                        // Upload progress is printed to standard output only.
                        System.out.println("uploading: " + percentDone);
                    }
                });
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            // onError fires only when compressing or reading the file throws synchronously, not
            // when the upload fails.
            callback.onError(e1);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * Every friend send shares this callback. Each result hides the spinner, and the first success
     * finishes the screen even if other sends are still pending.
     */
    class DefaultSendCallback implements MessageAgent.SendCallback {
        @Override
        public void onError(Exception e) {
            hideSpinnerDialog();
            ToastUtil.makeText(ShareActivity.this,"发送照片失败！",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(AVIMTypedMessage message) {
            hideSpinnerDialog();
            ToastUtil.makeText(ShareActivity.this,"发送照片成功！",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }
    /**
     * onSuccess receives the remote URL of the uploaded image; onError receives the exception from
     * local file handling.
     */
    public interface UploadCallback{
        void onSuccess(String url);
        void onError(Exception e);
    }
}
