// Stand-in for the map SDK's GeoPoint: a position in micro-degrees (latitude and longitude times 1E6).
package com.baidu.platform.comapi.basestruct;

/**
 * Has no coordinate getters, unlike the SDK's GeoPoint.
 */
public class GeoPoint {

	private int latitudeE6;
	private int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
