/*
 * Computes sunrise or sunset as local clock hours from the stored position and time zone, and
 * formats such hours for display.
 */
package com.dornefen.maverick.util;

import android.content.Context;
import android.location.Location;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset for a location by the standard sunrise equation (almanac method). Times are
 * local hours of the given time zone, 0..24; NaN when the sun does not rise or set that day.
 */
public class SunCalculator {
	private final double lat, lon;
	private final TimeZone tz;

	public SunCalculator(Location location, String timeZoneId) {
		lat = location.getLatitude();
		lon = location.getLongitude();
		// An unknown id gives GMT, per TimeZone.getTimeZone.
		tz = TimeZone.getTimeZone(timeZoneId);
	}

	public double computeSunriseTime(double zenith, Calendar date) {
		return compute(zenith, date, true);
	}

	public double computeSunsetTime(double zenith, Calendar date) {
		return compute(zenith, date, false);
	}

	private double compute(double zenith, Calendar date, boolean rise) {
		int day = date.get(Calendar.DAY_OF_YEAR);
		double lngHour = lon / 15;
		// Approximate time as day of year plus a fraction: 6 a.m. local for rise or 6 p.m. for
		// set, shifted by longitude at 15 degrees per hour. At longitude 0 on day 80, sunrise
		// gives t = 80.25.
		double t = day + ((rise ? 6 : 18) - lngHour) / 24;

		// sun's mean anomaly and true longitude
		double m = 0.9856 * t - 3.289;
		// For t = 80.25, m is about 75.8 degrees.
		double l = norm(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);

		// right ascension, in the same quadrant as l, in hours
		double ra = norm(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
		// atan returns -90..90, so ra is moved into the same 90-degree quadrant as l.
		ra += Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90;
		ra /= 15;

		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (cos(zenith) - sinDec * sin(lat)) / (cosDec * cos(lat));
		// Outside -1..1 the sun never crosses the zenith angle that day: above 1 it stays below,
		// and below -1 it stays above.
		if (cosH > 1 || cosH < -1)
			return Double.NaN;

		double h = Math.toDegrees(Math.acos(cosH));
		// Sunrise uses the hour angle east of the meridian, which is 360 minus h.
		if (rise)
			h = 360 - h;
		h /= 15;

		double localMean = h + ra - 0.06571 * t - 6.622;
		// norm is needed because Java's % keeps the sign: -1 % 24 is -1, which norm turns into 23.
		double ut = norm(localMean - lngHour, 24);
		// Takes the zone offset at the date's instant, so daylight saving is included.
		double offset = tz.getOffset(date.getTimeInMillis()) / 3600000.0;
		return norm(ut + offset, 24);
	}

	private static double sin(double deg) {
		return Math.sin(Math.toRadians(deg));
	}

	private static double cos(double deg) {
		return Math.cos(Math.toRadians(deg));
	}

	private static double norm(double v, double range) {
		v %= range;
		return v < 0 ? v + range : v;
	}

	/** Local hours as "HH:mm", or "h:mm AM/PM" when the device uses the 12-hour clock. */
	public static String timeToString(double time, Context ctx) {
		if (Double.isNaN(time))
			return "--:--";
		// Rounding to minutes can reach 24*60, which the modulo wraps to midnight: 23.999 hours
		// gives 00:00.
		int minutes = (int) Math.round(time * 60) % (24 * 60);
		int h = minutes / 60, m = minutes % 60;
		if (DateFormat.is24HourFormat(ctx))
			return String.format("%02d:%02d", h, m);
		// Hour 0 shows as 12 AM and hour 13 as 1 PM.
		return String.format("%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "AM" : "PM");
	}
}
