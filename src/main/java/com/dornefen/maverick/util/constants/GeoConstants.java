/*
 * Declares the earth radius in meters as a constant that implementing classes inherit.
 */
package com.dornefen.maverick.util.constants;

/**
 * Geographic constants.
 * 
 */
public interface GeoConstants {
	public static final int RADIUS_EARTH_METERS = 6378140;
}
