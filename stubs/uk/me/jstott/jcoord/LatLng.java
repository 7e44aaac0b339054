// Replaces the jcoord library (uk.me.jstott.jcoord, not on any registry here) with only the
// members the app calls; the UTM and OSGB36/OS grid math is handed to org.locationtech.proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Latitude/longitude in degrees on the WGS84 datum, or on OSGB36 after toOSGB36().
 */
public class LatLng {
	// proj4j's core jar has no EPSG registry, so the codes are given by their proj4 definitions
	private static final String OSGB36_TOWGS84 = " +ellps=airy +towgs84=446.448,-125.157,542.06,0.15,0.247,0.842,-20.489";
	private static final CRSFactory crsFactory = new CRSFactory();
	private static final CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
	static final CoordinateReferenceSystem WGS84 = crsFactory.createFromParameters("EPSG:4326", "+proj=longlat +datum=WGS84 +no_defs");
	static final CoordinateReferenceSystem OSGB36 = crsFactory.createFromParameters("EPSG:4277", "+proj=longlat" + OSGB36_TOWGS84 + " +no_defs");
	static final CoordinateReferenceSystem OSGRID = crsFactory.createFromParameters("EPSG:27700",
			"+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000" + OSGB36_TOWGS84 + " +units=m +no_defs");

	private double lat, lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/** Converts this point from WGS84 to the OSGB36 datum in place. */
	public void toOSGB36() {
		ProjCoordinate p = transform(WGS84, OSGB36, lng, lat);
		lng = p.x;
		lat = p.y;
	}

	/** Converts this point from OSGB36 back to WGS84 in place. */
	public void toWGS84() {
		ProjCoordinate p = transform(OSGB36, WGS84, lng, lat);
		lng = p.x;
		lat = p.y;
	}

	/** OS grid reference; as in jcoord the point must already be on OSGB36 (see toOSGB36). */
	public OSRef toOSRef() {
		ProjCoordinate p = transform(OSGB36, OSGRID, lng, lat);
		return new OSRef(p.x, p.y);
	}

	public UTMRef toUTMRef() {
		int zone = (int) Math.floor((lng + 180) / 6) + 1;
		if (zone > 60)
			zone = 60;
		// Norway and Svalbard exceptions of the UTM grid
		if (lat >= 56 && lat < 64 && lng >= 3 && lng < 12)
			zone = 32;
		if (lat >= 72 && lat < 84) {
			if (lng >= 0 && lng < 9) zone = 31;
			else if (lng >= 9 && lng < 21) zone = 33;
			else if (lng >= 21 && lng < 33) zone = 35;
			else if (lng >= 33 && lng < 42) zone = 37;
		}
		ProjCoordinate p = transform(WGS84, UTMRef.crs(zone, lat < 0), lng, lat);
		return new UTMRef(p.x, p.y, UTMRef.latZone(lat), zone);
	}

	static ProjCoordinate transform(CoordinateReferenceSystem from, CoordinateReferenceSystem to, double x, double y) {
		ProjCoordinate out = new ProjCoordinate();
		ctFactory.createTransform(from, to).transform(new ProjCoordinate(x, y), out);
		return out;
	}
}
