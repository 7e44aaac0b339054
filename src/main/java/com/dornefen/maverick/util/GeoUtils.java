/*
 * Static helpers that take degrees and work in radians on a sphere of radius 6371 km, keeping no
 * state.
 */
package com.dornefen.maverick.util;

/**
 * Great-circle distance and initial bearing on a spherical earth.
 */
public class GeoUtils {
	private static final double EARTH_RADIUS_KM = 6371.0;

	/** Distance in km between two points given in degrees (haversine). */
	public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Taking atan2 of sqrt(a) and sqrt(1-a) stays accurate for both tiny and near-antipodal
		// distances.
		return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Initial bearing from point 1 to point 2 in degrees, 0 = north, clockwise, 0..360. */
	public static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		// atan2 gives -180..180, and adding 360 then taking the remainder maps -90 to 270. From
		// (0,0) to (0,1), y is sin 1° and x is 0, so the result is 90.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
