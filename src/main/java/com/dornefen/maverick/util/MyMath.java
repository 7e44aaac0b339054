/*
 * Holds the Gudermannian function and its inverse, plus a modulus that stays non-negative.
 */
package com.dornefen.maverick.util;

import com.dornefen.maverick.util.constants.MathConstants;

public class MyMath implements MathConstants {
	public static double gudermannInverse(final double aLatitude) {
		return Math.log(Math.tan(PI_4 + DEG2RAD * aLatitude / 2));
	}
	
	public static double gudermann(final double aY) {
		return RAD2DEG * Math.atan(Math.sinh(aY));
	}
	
	/**
	 * <code>x mod m</code>
	 */
	public static int mod(int x, int m) {
		// Negative x gets m added until it is non-negative: mod(-7, 5) passes through -2 to give
		// 3.
		if (x > 0)
			x = x % m;
		else
			while (x < 0)
				x += m;
		return x;
	}
}
