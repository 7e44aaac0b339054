/*
 * Degree-based Mercator helpers: lat2y and y2lat are inverses that express y in degree units,
 * while x2lon and lon2x only rescale by the MathConstants factors.
 */
package com.dornefen.maverick.util;

import com.dornefen.maverick.util.constants.MathConstants;

public class Mercator implements MathConstants {
	
	public static double y2lat(double y) {
		return 57.29577951308232 * (2 * Math.atan(Math.exp(Math.PI * y/ 180)) - Math.PI / 2);
	}

	public static double lat2y(double a) {
		return 57.29577951308232 * Math.log(Math.tan(Math.PI / 4 + 0.017453292519943295 * a / 2));
	}

	public static double x2lon(double x) {
		return RAD2DEG * x;
	}

	public static double lon2x(double a) {
		return DEG2RAD * a;
	}
	
}
