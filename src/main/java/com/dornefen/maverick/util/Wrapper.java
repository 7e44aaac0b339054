package com.dornefen.maverick.util;

import android.annotation.TargetApi;
import android.hardware.SensorManager;
import android.media.ExifInterface;

import com.dornefen.maverick.model.Waypoint;

import java.io.File;
import java.io.IOException;

/**
 * Only silences lint for API 9 calls such as SensorManager.getAltitude; callers must check the
 * device version themselves.
 */
@TargetApi(9)
public class Wrapper {

	public static float SensorManager_getAltitude(float p) {
		// Altitude in meters for pressure p in hPa, measured against the standard sea-level
		// pressure of 1013.25 hPa.
		return SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, p);
	}

	public static void writeEXIF(File f, Waypoint wp) {
		try {
			ExifInterface ei = new ExifInterface(f.toString());
			ei.setAttribute("GPSAltitudeRef", wp.getAltitude() > 0 ? "0" : "1");
			// The altitude is an unsigned rational; its sign is in the Ref tag above.
			ei.setAttribute("GPSAltitude", Math.abs(wp.getAltitude()) + "/1");
			// The hemisphere goes in the Ref tags, so makeLatLongString drops the sign.
			ei.setAttribute("GPSLatitudeRef", wp.getLatitude() >= 0 ? "N" : "S");
			ei.setAttribute("GPSLatitude", makeLatLongString(wp.getLatitude()));
			ei.setAttribute("GPSLongitudeRef", wp.getLongitude() >= 0 ? "E" : "W");
			ei.setAttribute("GPSLongitude", makeLatLongString(wp.getLongitude()));
			ei.setAttribute("GPSProcessingMethod", "GPS");
			ei.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts latitude/longitude (in degrees) to degrees in minute/seconds (in
	 * the form of a rational) in order to use with the {@link ExifInterface}
	 * class.
	 */
	public static String makeLatLongString(double coord) {
		// Example: -33.75 gives "33/1,45/1,0/1000". Seconds are truncated to thousandths, not
		// rounded.
		coord = Math.abs(coord);
		int d, m, s;
		d = (int) coord;
		coord -= d;
		coord *= 60;
		m = (int) coord;
		coord -= m;
		coord *= 60;
		s = (int) (1000 * coord);
		return Integer.toString(d) + "/1," + Integer.toString(m) + "/1,"
				+ Integer.toString(s) + "/1000";
	}
}
