/* Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location.LocationClientOption):
 * holds the settings the app makes. */
package com.baidu.location;

public class LocationClientOption {

	private String mProdName;
	private boolean mOpenGps;
	private String mCoorType;
	private int mScanSpan;
	private boolean mIsNeedAddress;
	private boolean mIgnoreKillProcess;

	public void setProdName(String prodName) {
		mProdName = prodName;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
		mIgnoreKillProcess = ignoreKillProcess;
	}
}
