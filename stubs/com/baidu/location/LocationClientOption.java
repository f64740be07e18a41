/* Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location.LocationClientOption):
 * takes the settings the app makes; the stand-in LocationClient has no positioning to apply them to. */
package com.baidu.location;

public class LocationClientOption {

	public void setProdName(String prodName) {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}
}
