/* Replacement for the cloud SDK: part of its in-process stand-in for the cloud data server (push itself is a plain stand-in). */
package com.avos.avoscloud;

/**
 * This device, saved as an `_Installation` row.
 */
@AVClassName("_Installation")
public class AVInstallation extends AVObject {
	static AVInstallation current;

	public static AVInstallation getCurrentInstallation() {
		if (current == null) {
			current = new AVInstallation();
		}
		return current;
	}
}
