// Replaces the jcoord library (uk.me.jstott.jcoord, not on any registry here) with only the
// members the app calls; the OS grid (OSGB36) math is handed to org.locationtech.proj4j.
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * Ordnance Survey National Grid reference: easting/northing in metres on OSGB36.
 */
public class OSRef {
	private final double easting, northing;

	public OSRef(double easting, double northing) {
		this.easting = easting;
		this.northing = northing;
	}

	/** Parses a grid reference of two letters and an even number of digits, e.g. "TQ300800". */
	public OSRef(String ref) {
		ref = ref.replace(" ", "").toUpperCase();
		int l1 = ref.charAt(0) - 'A', l2 = ref.charAt(1) - 'A';
		if (l1 > 7) l1--; // no I
		if (l2 > 7) l2--;
		double e100 = ((l1 + 3) % 5) * 5 + (l2 % 5);
		double n100 = 19 - (l1 / 5) * 5 - (l2 / 5);
		String digits = ref.substring(2);
		int half = digits.length() / 2;
		double scale = Math.pow(10, 5 - half);
		double e = half > 0 ? Integer.parseInt(digits.substring(0, half)) * scale : 0;
		double n = half > 0 ? Integer.parseInt(digits.substring(half, 2 * half)) * scale : 0;
		easting = e100 * 100000 + e;
		northing = n100 * 100000 + n;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	/** Latitude/longitude on the OSGB36 datum (use LatLng.toWGS84() for GPS coordinates). */
	public LatLng toLatLng() {
		ProjCoordinate p = LatLng.transform(LatLng.OSGRID, LatLng.OSGB36, easting, northing);
		return new LatLng(p.y, p.x);
	}

	/** Two letters and three digits each of easting and northing (100 m), e.g. "TQ300800". */
	public String toSixFigureString() {
		int e100 = (int) Math.floor(easting / 100000);
		int n100 = (int) Math.floor(northing / 100000);
		char first;
		if (n100 < 5)
			first = e100 < 5 ? 'S' : 'T';
		else if (n100 < 10)
			first = e100 < 5 ? 'N' : 'O';
		else
			first = 'H';
		int index = 'A' + (4 - (n100 % 5)) * 5 + (e100 % 5);
		if (index >= 'I')
			index++;
		int e = (int) Math.floor((easting - 100000 * e100) / 100);
		int n = (int) Math.floor((northing - 100000 * n100) / 100);
		return String.format("%c%c%03d%03d", first, (char) index, e, n);
	}
}
