/*
 * Holds an immutable latitude and longitude as integer microdegrees, e.g. 51500000 for 51.5
 * degrees.
 */
package com.dornefen.maverick.util;

/** A point in microdegrees (E6). */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(final int aLatitudeE6, final int aLongitudeE6) {
		this.mLatitudeE6 = aLatitudeE6;
		this.mLongitudeE6 = aLongitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
