/*
 * Writes crash reports as plain text to a local file for ACRA: send builds a labelled text block
 * from selected report fields, logs it, and hands it to FileHelper.save2File at mFilePath.
 * setFilePath must be called before the first report, because send builds a File from that path.
 * The same StringBuilder is reused for every report.
 */
package com.android.dblside.utils;

import android.content.Context;
import android.util.Log;

import com.avoscloud.leanchatlib.utils.FileHelper;

import java.io.File;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashSender implements ReportSender {

  private static final String TAG = CrashSender.class.getSimpleName();

  /**
   * Reused buffer; gatherInfo clears it at the start of each report so earlier text is not carried
   * into the next one.
   */
  private StringBuilder mSBuilder = new StringBuilder();

  private String mFilePath;

  /**
   * 5 * 1024 * 1024 = 5,242,880 bytes, the default for mMaxFileSize.
   */
  private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

  private long mMaxFileSize = MAX_FILE_SIZE;

  private String mLineSeparator = System.getProperty("line.separator");

  public CrashSender(Context context) {

  }

  @Override
  public void send(CrashReportData crashReportData)
      throws ReportSenderException {
    String crashStr = gatherInfo(crashReportData);
    Log.d(TAG, "crash log : " + crashStr);
    File file = new File(mFilePath);
    // When the existing file is already larger than mMaxFileSize it is deleted before this report
    // is saved; length() is 0 for a missing file, so the first report never triggers a delete.
    if (file.length() > mMaxFileSize) {
      file.delete();
    }
    FileHelper.save2File(crashStr, mFilePath);
  }

  private String gatherInfo(CrashReportData crashReportData) {
    mSBuilder.setLength(0);
    mSBuilder.append(mLineSeparator);
    String crashDate = crashReportData.getProperty(ReportField.USER_CRASH_DATE);
    appendString("crashDate", crashDate);

    String appStartDate = crashReportData.getProperty(ReportField.USER_APP_START_DATE);
    appendString("appStartDate", appStartDate);
    String androidVersion = crashReportData.getProperty(ReportField.ANDROID_VERSION);
    appendString("androidVersion", androidVersion);
    String brand = crashReportData.getProperty(ReportField.BRAND);
    appendString("brand", brand);

    String phoneModel = crashReportData.getProperty(ReportField.PHONE_MODEL);
    appendString("phoneModel", phoneModel);
    String product = crashReportData.getProperty(ReportField.PRODUCT);
    appendString("product", product);
    String pkgName = crashReportData.getProperty(ReportField.PACKAGE_NAME);
    appendString("pkgName", pkgName);

    String appVersionName = crashReportData.getProperty(ReportField.APP_VERSION_NAME);
    appendString("appVersionName", appVersionName);

    String appVersionCode = crashReportData.getProperty(ReportField.APP_VERSION_CODE);
    appendString("appVersionCode", appVersionCode);

    String stackTrace = crashReportData.getProperty(ReportField.STACK_TRACE);
    appendString("STACK_TRACE", stackTrace);

    mSBuilder.append(mLineSeparator);

    return mSBuilder.toString();
  }

  /**
   * Writes one "label : value" line; a null value is appended as the text "null", so a missing
   * report field still shows its label.
   */
  private void appendString(String label, String value) {
    mSBuilder.append(label);
    mSBuilder.append(" : ");
    mSBuilder.append(value);
    mSBuilder.append(mLineSeparator);
  }

  public String getFilePath() {
    return mFilePath;
  }

  public void setFilePath(String mFilePath) {
    this.mFilePath = mFilePath;
  }

  public long getMaxFileSize() {
    return mMaxFileSize;
  }

  public void setMaxFileSize(long mMaxFileSize) {
    this.mMaxFileSize = mMaxFileSize;
  }

}
