/*
 * Converts between WGS84 degrees and National Grid metres using the library's datum shifts; both
 * directions return a two-element array.
 */
package com.dornefen.maverick.util;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;

/** WGS84 latitude/longitude to and from the OS National Grid (OSGB36), through jcoord. */
public class OSGB36 {

	/** @return [0] northing, [1] easting, in metres. */
	public static double[] LatLon2OSGB(final double lat, final double lon) {
		LatLng ll = new LatLng(lat, lon);
		// Shifts the datum in place before taking the grid reference.
		ll.toOSGB36();
		OSRef os = ll.toOSRef();
		return new double[] { os.getNorthing(), os.getEasting() };
	}

	/** @return [0] latitude, [1] longitude, in degrees (WGS84). */
	public static double[] OSGB2LatLon(final double northing, final double easting) {
		// OSRef takes easting first, unlike this method's arguments. toLatLng gives OSGB36
		// coordinates, which the next line moves to WGS84.
		LatLng ll = new OSRef(easting, northing).toLatLng();
		ll.toWGS84();
		return new double[] { ll.getLat(), ll.getLng() };
	}
}
