// Replaces the jcoord library (uk.me.jstott.jcoord, not on any registry here) with only the
// members the app calls; the UTM math is handed to org.locationtech.proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * UTM reference on WGS84: easting/northing in metres, longitude zone 1..60, latitude band letter.
 */
public class UTMRef {
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	private static final CRSFactory crsFactory = new CRSFactory();
	private final double easting, northing;
	private final char latZone;
	private final int lngZone;

	public UTMRef(double easting, double northing, char latZone, int lngZone) {
		this.easting = easting;
		this.northing = northing;
		this.latZone = latZone;
		this.lngZone = lngZone;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	public char getLatZone() {
		return latZone;
	}

	public int getLngZone() {
		return lngZone;
	}

	public LatLng toLatLng() {
		boolean south = Character.toUpperCase(latZone) < 'N';
		ProjCoordinate p = LatLng.transform(crs(lngZone, south), LatLng.WGS84, easting, northing);
		return new LatLng(p.y, p.x);
	}

	/** EPSG:326zz (north) or EPSG:327zz (south). */
	static CoordinateReferenceSystem crs(int zone, boolean south) {
		return crsFactory.createFromParameters("EPSG:" + (south ? 32700 : 32600) + zone,
				"+proj=utm +zone=" + zone + (south ? " +south" : "") + " +datum=WGS84 +units=m +no_defs");
	}

	/** Latitude band letter: C at 80S up to X (72N..84N). */
	static char latZone(double lat) {
		int i = (int) Math.floor((lat + 80) / 8);
		return BANDS.charAt(Math.max(0, Math.min(i, BANDS.length() - 1)));
	}
}
