/* Stand-in for the Baidu location SDK's LocationClient (com.baidu.location.LocationClient): there is
 * no positioning service on the host, so it finds no fix unless a test sets one with
 * setTestLocation. A set fix is handed to the registered listeners on the main thread after start(). */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static BDLocation sTestLocation;

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	/** For tests only: the fix every client reports from now on; null means no fix. */
	public static void setTestLocation(BDLocation location) {
		sTestLocation = location;
	}

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		mStarted = true;
		final BDLocation location = sTestLocation;
		if (location == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					if (mStarted) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}
}
