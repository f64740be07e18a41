/*
 * Bitmap helpers for rotating, cropping, scaling and combining images, loading them from files or
 * URLs, and saving results. The rotate variants build a Matrix with the rotation followed by an
 * optional horizontal flip and pass it to Bitmap.createBitmap. The combine methods draw two
 * bitmaps onto a fresh ARGB_8888 canvas, stacked or placed by on-screen view positions, and the
 * file-based ones save through FileUtil and return its path. Most loaders print I/O errors and
 * return null or false.
 */
package com.android.dblside.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.avoscloud.chat.util.PhotoUtils;
import com.avoscloud.leanchatlib.utils.FileUtil;
import com.avoscloud.leanchatlib.utils.ToastUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {


  public static Bitmap getRotateBitmap(Bitmap src, float rotateDegree) {
	  return getRotateBitmap(src, rotateDegree, false);
  }

  /**
   * Rotates the whole bitmap by rotateDegree. When mirror is true, the rotated result is also
   * mirrored horizontally.
   */
  public static Bitmap getRotateBitmap(Bitmap src, float rotateDegree, boolean mirror) {
    Matrix matrix = new Matrix();
    matrix.postRotate(rotateDegree);
    if(mirror){
    	matrix.postScale(-1, 1);
    }


    // The result is sized to the rotated bounds, so a 90 degree turn of a 400x300 bitmap yields
    // 300x400; filtering is off.
    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
            matrix, false);
  }

  /**
   * Center-crops src to the width:height aspect ratio, rotates and optionally mirrors the crop,
   * then scales it.
   */
  public static Bitmap getRotateBitmap(Bitmap src, float rotateDegree , boolean mirror, int width, int height){
      int out_width = width;
      int out_height = height;
      int x = 0;
      int y = 0;

      int cropHeight, cropWidth;
      // Compares aspects by cross-multiplying: a relatively taller src keeps full width and cuts
      // height, otherwise it keeps full height. Example: src 1000x800 with width=height=400 gives
      // 320000 < 400000, so the crop is 800x800.
      if (src.getHeight() * width >= src.getWidth() * height) {
          cropHeight = src.getWidth() * height / width;
          cropWidth = src.getWidth();
      } else {
          cropWidth = src.getHeight() * width / height;
          cropHeight = src.getHeight();
      }
      // Centers the crop; for that example x = 100 and y stays 0. Truncating division leaves an
      // odd extra pixel on the right or bottom.
      if (src.getWidth() > cropWidth) {
          x = (src.getWidth() - cropWidth) / 2;
      } else {
          cropWidth = src.getWidth();
      }
      if (src.getHeight() > cropHeight) {
          y = (src.getHeight() - cropHeight) / 2;
      } else {
          cropHeight = src.getHeight();
      }

      Bitmap bitmap;
      Matrix matrix = new Matrix();
      matrix.postRotate(rotateDegree);
      if(mirror){
          matrix.postScale(-1, 1);
      }
      Bitmap tmp_bitmap = Bitmap.createBitmap(src, x, y, cropWidth, cropHeight, matrix, false);
      // Scaling is skipped only when the crop already has the requested size; otherwise the
      // intermediate bitmap is recycled after scaling.
      if (cropWidth == out_width&& cropHeight == out_height) {
          bitmap = tmp_bitmap;
      } else {
          // scaleBitmap takes width then height, so the result is out_height wide and out_width
          // tall; width=400, height=300 gives 300x400.
          bitmap = scaleBitmap(tmp_bitmap, out_height, out_width);
          tmp_bitmap.recycle();
      }

      return bitmap;
  }

  /**
   * Stretches to exactly w by h with independent factors and filtering on; 200x100 scaled to
   * 100x100 uses factors 0.5 and 1.0. Null input returns null; the synchronized modifier
   * serializes calls on the class.
   */
  public synchronized static Bitmap scaleBitmap(Bitmap bitmap, float w, float h) {
    if (bitmap == null) {
      return null;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    Matrix matrix = new Matrix();
    float scale_w = w / width;
    float scale_h = h / height;
    matrix.postScale(scale_w, scale_h);
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }


  /**
   * Stacks foreground below background on a canvas as wide as background and as tall as both
   * heights; a wider foreground is clipped, a narrower one leaves transparent space. Returns null
   * when background is null.
   */
  public static Bitmap combineBitmap(Bitmap background,Bitmap foreground){
      Bitmap  newmap = null;
	  if(background==null){
		  return null;
	  }
	  int bgWidth=background.getWidth();
	  int bgHeight=background.getHeight();
	  int fgHeight=foreground.getHeight();
	  newmap= Bitmap.createBitmap(bgWidth, bgHeight+fgHeight, Bitmap.Config.ARGB_8888);
	  Canvas canvas=new Canvas(newmap);
	  canvas.drawBitmap(background, 0,0,null);
	  canvas.drawBitmap(foreground,0,bgHeight,null);
	  canvas.save(Canvas.ALL_SAVE_FLAG);
	  canvas.restore();
      return newmap;
  }

    /**
     * File-based form of combineBitmap: src1 on top, src2 below, saved as JPEG to dst; a file that
     * cannot be opened returns null. All three bitmaps are recycled after saving.
     */
    public static String combineUpDown(Context context,String src1, String src2, String dst){
      Bitmap background = null,foreground = null,newmap = null;
        try {
            FileInputStream fis1 = new FileInputStream(src1);
            background = BitmapFactory.decodeStream(fis1);
            fis1.close();
            FileInputStream fis2 = new FileInputStream(src2);
            foreground = BitmapFactory.decodeStream(fis2);
            fis2.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int bgWidth=background.getWidth();
        int bgHeight=background.getHeight();
        int fgHeight=foreground.getHeight();
        newmap= Bitmap.createBitmap(bgWidth, bgHeight+fgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(newmap);
        canvas.drawBitmap(background, 0,0,null);
        canvas.drawBitmap(foreground,0,bgHeight,null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        String s = FileUtil.saveBitmap(context, newmap, dst, Bitmap.CompressFormat.JPEG);
        if (background != null) {
            background.recycle();
        }
        if (foreground != null) {
            foreground.recycle();
        }
        if (newmap != null) {
            newmap.recycle();
        }
        return s;
    }

    /**
     * Draws the foreground where fgImageView sits over bgImageView, scaling view pixels by the
     * ratio of the background bitmap to bgImageView's visible size. This assumes the view shows
     * the whole bitmap stretched over that rect, which must have non-zero width and height.
     */
    public static String combineOverlap(Context context, String srcFile1, String srcFile2, String dstFile, View bgImageView, View fgImageView){
        Bitmap background = null,foreground = null,newmap = null;
        background = BitmapCache.getInstance().getBitmap(context, srcFile1);

        Rect bgRect = new Rect();
        bgImageView.getGlobalVisibleRect(bgRect);

        Rect fgViewRect = new Rect();
        fgImageView.getGlobalVisibleRect(fgViewRect);

        int bgWidth=background.getWidth();
        int bgHeight=background.getHeight();

        // Example: a 2000x1000 background shown in a 500x250 rect at (0,100), with the foreground
        // view 50x25 at (100,150), gives a 200x100 foreground at (400,200).
        int fgWidth = fgViewRect.width() * bgWidth / bgRect.width();
        int fgHeight = fgViewRect.height() * bgHeight / bgRect.height();
        // Left and top are taken relative to the background view's own position on screen.
        int fgLeft = (fgViewRect.left - bgRect.left) * bgWidth / bgRect.width();
        int fgTop = (fgViewRect.top - bgRect.top) * bgHeight / bgRect.height();

        foreground = BitmapCache.getInstance().getBitmap(context, srcFile2);
        Rect fgRectSrc = new Rect();
        fgRectSrc.set(0,0,foreground.getWidth(),foreground.getHeight());
        
        Rect fgRectDst = new Rect();
        fgRectDst.set(fgLeft,fgTop,fgLeft + fgWidth,fgTop + fgHeight);

        newmap= Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(newmap);
        canvas.drawBitmap(background,0,0,null);
        // The whole foreground is stretched into fgRectDst, so its own pixel size does not affect
        // placement.
        canvas.drawBitmap(foreground,fgRectSrc,fgRectDst,null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        background.recycle();
        foreground.recycle();
        return FileUtil.saveBitmap(context,newmap,dstFile, Bitmap.CompressFormat.JPEG);
    }

  /**
   * A null path or a file that cannot be opened yields null.
   */
  public static BitmapDrawable getBitmapDrawable(Activity activity, String file){
      Bitmap bm = null;
      BitmapDrawable maskDrawable = null;
      try {
          if(file != null){
              FileInputStream fis1 = new FileInputStream(file);
              bm = BitmapFactory.decodeStream(fis1);
              fis1.close();
              maskDrawable = new BitmapDrawable(activity.getResources(), bm);
          }
      } catch (IOException e) {
          e.printStackTrace();
      }
      return maskDrawable;
  }

  public static void recycle(Bitmap bmp){
      if(bmp != null)
          bmp.recycle();
  }

    /**
     * Downloads imageUri, rounds it with PhotoUtils.toRoundBitmap and saves it as PNG under the
     * fixed name figure.png, returning the path. A malformed URL, I/O failure or out-of-memory
     * decode is printed and returns null.
     */
    public static String getFigureBitmap(Context context,String imageUri) {
        Bitmap bitmap = null;
        String savePath = "";
        try {
            URL myFileUrl = new URL(imageUri);

            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            bitmap = PhotoUtils.toRoundBitmap(bitmap);

            is.close();
            // PNG keeps the alpha channel, which a JPEG save would drop.
            savePath = FileUtil.savePngBitmap(context, bitmap, "figure.png");
            bitmap.recycle();
            return savePath;
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same download path as getFigureBitmap without rounding, saved as JPEG under the fixed name
     * webtemp.jpg.
     */
    public static String getBitmapFromWeb(Context context,String imageUri) {
        Bitmap bitmap = null;
        String savePath = "";
        try {
            URL myFileUrl = new URL(imageUri);

            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            savePath = FileUtil.saveBitmap(context, bitmap, "webtemp.jpg", Bitmap.CompressFormat.JPEG);
            bitmap.recycle();
            return savePath;
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts the image into MediaStore, then broadcasts a scan of the resolved file path. Returns
     * false when the file is not found or the media store does not take it.
     */
    public static boolean savePhotoAlbum(Context ctx, String imgFile) {
        boolean ret = true;
        try {
            // insertImage returns null when the media store rejects the image and throws
            // FileNotFoundException when imgFile cannot be opened; both end with a failure toast
            // and false.
            String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), imgFile, "title", "description");
            if (url == null) {
                ToastUtil.makeText(ctx, "存储失败", Toast.LENGTH_LONG).show();
                return false;
            }
            String path = FileUtil.getFilePathByContentResolver(ctx, Uri.parse(url));
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            ToastUtil.makeText(ctx, "已存储到照片库", Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ToastUtil.makeText(ctx, "存储失败，原因：" + e.getMessage(), Toast.LENGTH_LONG).show();
            ret = false;
        }
        return ret;
    }


}
