// Stand-in for the map SDK's BMapManager: no map service here; init succeeds quietly.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	/**
	 * There is no map engine to start and no key to check, so init always succeeds and the
	 * listener is never called.
	 */
	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}
}
