/*
 * Callback that RefreshTask runs after its background work succeeds, to redraw the screen.
 */
package com.avoscloud.chat.util;

public interface Refreshable {
	void refresh();
}
