// Stand-in for the map SDK's MKGeneralListener: the engine's network and key-check callbacks; the stand-in BMapManager never calls them.
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
