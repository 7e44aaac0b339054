/*
 * Stores a box's four edges as integer microdegrees; only the north and west edges can be read
 * back.
 */
package com.dornefen.maverick.util;

/** A box in microdegrees (E6), built from degrees. */
public class BoundingBoxE6 {
	protected final int mLatNorthE6;
	protected final int mLonEastE6;
	protected final int mLatSouthE6;
	protected final int mLonWestE6;

	public BoundingBoxE6(final double north, final double east, final double south, final double west) {
		// The cast truncates toward zero: 51.5000009 gives 51500000 and -0.1234567 gives -123456.
		this.mLatNorthE6 = (int) (north * 1E6);
		this.mLonEastE6 = (int) (east * 1E6);
		this.mLatSouthE6 = (int) (south * 1E6);
		this.mLonWestE6 = (int) (west * 1E6);
	}

	public int getLatNorthE6() {
		return mLatNorthE6;
	}

	public int getLonWestE6() {
		return mLonWestE6;
	}
}
