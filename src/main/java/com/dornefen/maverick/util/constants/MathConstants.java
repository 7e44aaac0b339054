/*
 * Float pi multiples and degree/radian factors, each computed in double precision and then
 * narrowed to float.
 */
package com.dornefen.maverick.util.constants;

public interface MathConstants {
	/**
	 * Multiplying degrees by this gives radians, e.g. 180 * DEG2RAD is about 3.14159.
	 */
	public static final float DEG2RAD = (float) (2 * Math.PI / 360);
	public static final float RAD2DEG = (float) (360 / (2 * Math.PI));
	public static final float PI = (float) Math.PI;
	public static final float PI_2 = (float) (Math.PI / 2);
	public static final float PI_4 = (float) (Math.PI / 4);
}
